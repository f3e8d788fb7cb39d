// Stand-in for Minecraft's MusicTracker (class_1142): which music is playing, following the open screen.
package net.minecraft;

public class class_1142 {
    private final class_310 client;
    private class_5195 current;

    public class_1142(class_310 client) {
        this.client = client;
    }

    /**
     * This only records the screen's music; nothing is played, unlike in Minecraft.
     */
    public void method_18669() {
        class_5195 wanted = client.field_1755 == null ? null : client.field_1755.method_50024();
        if (current == null && wanted != null) current = wanted;
    }

    public void method_50025(class_5195 music) {
        if (current == music) current = null;
    }

    public class_5195 current() {
        return current;
    }
}
