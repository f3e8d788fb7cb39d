// Stand-in for Minecraft's StatusEffects (class_1294): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_1294 {
    public static final class_6880<class_1291> field_5909 = register("slowness", new class_1291(class_4081.field_18272, 0x8BAFE0) { }
            .method_5566(class_5134.field_23719, class_2960.method_60656("effect.slowness"), -0.15, class_1322.class_1323.field_6331));
    /**
     * This poison never damages: unlike Minecraft's, it keeps the base update methods.
     */
    public static final class_6880<class_1291> field_5899 = register("poison", new class_1291(class_4081.field_18272, 0x87A363) { });

    private class_1294() { }

    private static class_6880<class_1291> register(String id, class_1291 effect) {
        return class_7923.field_41174.method_47983(class_2378.method_10230(class_7923.field_41174, class_2960.method_60656(id), effect));
    }
}
