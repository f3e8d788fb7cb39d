// Stand-in for Minecraft's Stats (class_3468): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_3468 {
    public static final class_3448<class_1792> field_15372 = new class_3448<>("used");
    public static final class_2960 field_15384 = class_2960.method_60656("custom_15384");

    private class_3468() {
    }
}
