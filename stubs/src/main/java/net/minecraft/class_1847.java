// Stand-in for Minecraft's Potions (class_1847): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_1847 {
    public static final class_6880<class_1842> field_8991 = new class_6880.class_6883<>(
            class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("potion")), class_2960.method_60656("water")), new class_1842());

    private class_1847() {
    }
}
