// Stand-in for Minecraft's Blender (class_6748): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_6748 {
    private static final class_6748 field_35501 = new class_6748();

    public static class_6748 method_39336() {
        return field_35501;
    }
}
