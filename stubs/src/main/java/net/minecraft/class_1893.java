// Stand-in for Minecraft's Enchantments (class_1893): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_1893 {
    public static final class_5321<class_1887> field_9101 = of("mending");
    public static final class_5321<class_1887> field_9110 = of("looting");
    public static final class_5321<class_1887> field_9112 = of("bane_of_arthropods");
    public static final class_5321<class_1887> field_9115 = of("sweeping_edge");
    public static final class_5321<class_1887> field_9118 = of("sharpness");
    public static final class_5321<class_1887> field_9119 = of("unbreaking");
    public static final class_5321<class_1887> field_9121 = of("knockback");
    public static final class_5321<class_1887> field_9123 = of("smite");
    public static final class_5321<class_1887> field_9124 = of("fire_aspect");
    public static final class_5321<class_1887> field_9131 = of("efficiency");

    private class_1893() {
    }

    private static class_5321<class_1887> of(String id) {
        return class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("enchantment")), class_2960.method_60656(id));
    }
}
