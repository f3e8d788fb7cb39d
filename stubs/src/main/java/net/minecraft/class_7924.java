// Stand-in for Minecraft's RegistryKeys (class_7924): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = key("item");
    public static final class_5321<class_2378<class_2248>> field_41254 = key("block");
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = key("entity_type");
    public static final class_5321<class_2378<class_1291>> field_41208 = key("mob_effect");
    public static final class_5321<class_2378<class_2591<?>>> field_41255 = key("block_entity_type");
    public static final class_5321<class_2378<class_2960>> field_41263 = key("custom_stat");
    public static final class_5321<class_2378<class_3917<?>>> field_41207 = key("menu");
    public static final class_5321<class_2378<class_1761>> field_44688 = key("creative_mode_tab");
    public static final class_5321<class_2378<class_9331<?>>> field_49659 = key("data_component_type");
    public static final class_5321<class_2378<class_3611>> field_41270 = key("fluid");
    public static final class_5321<class_2378<class_3414>> field_41225 = key("sound_event");
    public static final class_5321<class_2378<class_2396<?>>> field_41210 = key("particle_type");
    public static final class_5321<class_2378<class_7151<?>>> field_41231 = key("worldgen/structure_type");
    public static final class_5321<class_2378<class_3773>> field_41227 = key("worldgen/structure_piece");
    public static final class_5321<class_2378<class_6875<?>>> field_41228 = key("worldgen/structure_placement");
    public static final class_5321<class_2378<class_3828<?>>> field_41230 = key("worldgen/structure_processor");
    public static final class_5321<class_2378<class_1959>> field_41236 = key("worldgen/biome");
    public static final class_5321<class_2378<class_3195>> field_41246 = key("worldgen/structure");
    public static final class_5321<class_2378<class_7059>> field_41248 = key("worldgen/structure_set");
    public static final class_5321<class_2378<class_8110>> field_42534 = key("damage_type");
    public static final class_5321<class_2378<class_1937>> field_41223 = key("dimension");

    private class_7924() {
    }

    private static <T> class_5321<class_2378<T>> key(String id) {
        return class_5321.method_29180(class_2960.method_60656(id));
    }
}
