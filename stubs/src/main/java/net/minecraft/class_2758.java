// Stand-in for Minecraft's IntProperty (class_2758): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.stream.IntStream;

public final class class_2758 extends class_2769<Integer> {
    /**
     * Minecraft throws on a min below 0 or a max not above min; this stub does not.
     */
    private class_2758(String name, int min, int max) {
        super(name, IntStream.rangeClosed(min, max).boxed().toList());
    }

    public static class_2758 method_11867(String name, int min, int max) { return new class_2758(name, min, max); }
}
