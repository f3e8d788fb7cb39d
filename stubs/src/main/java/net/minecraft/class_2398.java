// Stand-in for Minecraft's ParticleTypes (class_2398): the particle types this mod names, registered by identifier.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11201 = register("field_11201", new class_2400());
    public static final class_2400 field_11203 = register("field_11203", new class_2400());
    public static final class_2400 field_11205 = register("field_11205", new class_2400());
    public static final class_2400 field_11207 = register("field_11207", new class_2400());
    public static final class_2400 field_11211 = register("field_11211", new class_2400());
    public static final class_2400 field_11216 = register("field_11216", new class_2400());
    public static final class_2396<class_2392> field_11218 = register("field_11218", new class_2396<>());
    public static final class_2400 field_11237 = register("field_11237", new class_2400());
    public static final class_2400 field_11239 = register("field_11239", new class_2400());
    public static final class_2400 field_11240 = register("field_11240", new class_2400());
    public static final class_2400 field_11251 = register("field_11251", new class_2400());
    public static final class_2400 field_18306 = register("field_18306", new class_2400());
    public static final class_2400 field_29643 = register("field_29643", new class_2400());
    public static final class_2400 field_29644 = register("field_29644", new class_2400());
    static final class_2396<class_2390> DUST = register("dust", new class_2396<>());

    private class_2398() {
    }

    private static <T extends class_2396<?>> T register(String name, T type) {
        // Each identifier is built from a made-up prefix plus the field name, so it does not match
        // the particle id Minecraft registers for that type.
        return class_2378.method_10230(class_7923.field_41180, class_2960.method_60656("standin." + name), type);
    }
}
