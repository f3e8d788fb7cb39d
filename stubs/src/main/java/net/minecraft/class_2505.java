// Stand-in for Minecraft's NbtSizeTracker (class_2505): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_2505 {
    public static class_2505 method_53898() { return new class_2505(); }
}
