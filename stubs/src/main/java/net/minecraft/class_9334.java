// Stand-in for Minecraft's DataComponentTypes (class_9334): the component types this mod names, registered by identifier.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = register("custom_data", class_9279.CODEC);
    public static final class_9331<class_9279> field_49609 = register("entity_data", class_9279.CODEC);
    public static final class_9331<class_9279> field_49611 = register("block_entity_data", class_9279.CODEC);
    /**
     * In this stub, item_name, banner_patterns and potion_contents get no codec, so method_57875
     * returns null for them; Minecraft gives each type a codec.
     */
    public static final class_9331<class_2561> field_49631 = register("item_name", null);
    public static final class_9331<class_9280> field_49637 = register("custom_model_data", Codec.INT.xmap(class_9280::new, class_9280::comp_2382));
    public static final class_9331<class_9307> field_49619 = register("banner_patterns", null);
    public static final class_9331<class_9209> field_49646 = register("map_id", Codec.INT.xmap(class_9209::new, class_9209::comp_2315));
    public static final class_9331<class_1844> field_49651 = register("potion_contents", null);

    private class_9334() {
    }

    private static <T> class_9331<T> register(String name, Codec<T> codec) {
        return class_2378.method_10230(class_7923.field_49658, class_2960.method_60656(name), class_9331.<T>method_57873().method_57881(codec).method_57880());
    }
}
