// Stand-in for Minecraft's SoundManager (class_1144): the playing sounds are held and moving ones ticked.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    private final List<class_1113> playing = new ArrayList<>();

    public void method_4873(class_1113 sound) {
        playing.add(sound);
    }

    public void method_4870(class_1113 sound) {
        playing.remove(sound);
    }

    public boolean isPlaying(class_1113 sound) {
        return playing.contains(sound);
    }

    public void method_18670(boolean paused) {
        if (paused) return;
        for (class_1113 sound : List.copyOf(playing)) {
            if (sound instanceof class_1101 moving) {
                moving.method_16896();
                if (moving.method_4793()) playing.remove(sound);
            } else {
                // Still sounds end on the first tick; Minecraft's play until their audio ends.
                playing.remove(sound);
            }
        }
    }
}
