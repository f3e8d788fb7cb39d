// Stand-in for Minecraft's MusicSound (class_5195): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_5195(class_6880<class_3414> sound, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
}
