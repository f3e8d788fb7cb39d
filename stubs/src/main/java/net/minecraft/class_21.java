// Stand-in for Minecraft's MapDecorationTypes (class_21): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_21 {
    public static final class_6880<class_20> field_110 = new class_6880.class_6883<>(
            class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("map_decoration_type")), class_2960.method_60656("red_x")),
            new class_20(class_2960.method_60656("red_x"), true));

    private class_21() {
    }
}
