// Stand-in for Minecraft's MultiNoiseUtil (class_6544): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_6544 {
    private class_6544() {
    }

    public static final class class_6552 {
    }
}
