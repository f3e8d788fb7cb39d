// Stand-in for Minecraft's BlockTags (class_3481): the tags this mod names, by their vanilla ids; class_2246 binds their members.
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_15462 = method_15069("saplings");
    public static final class_6862<class_2248> field_15466 = method_15069("sand");
    public static final class_6862<class_2248> field_15468 = method_15069("wooden_slabs");
    public static final class_6862<class_2248> field_15471 = method_15069("planks");
    public static final class_6862<class_2248> field_15475 = method_15069("logs");
    public static final class_6862<class_2248> field_15502 = method_15069("wooden_stairs");
    public static final class_6862<class_2248> field_15503 = method_15069("leaves");
    public static final class_6862<class_2248> field_16443 = method_15069("beds");
    public static final class_6862<class_2248> field_17619 = method_15069("wooden_fences");
    public static final class_6862<class_2248> field_20339 = method_15069("flowers");
    public static final class_6862<class_2248> field_22414 = method_15069("climbable");
    public static final class_6862<class_2248> field_23062 = method_15069("gold_ores");
    public static final class_6862<class_2248> field_25806 = method_15069("base_stone_overworld");
    public static final class_6862<class_2248> field_28988 = method_15069("iron_ores");
    public static final class_6862<class_2248> field_28989 = method_15069("diamond_ores");
    public static final class_6862<class_2248> field_28990 = method_15069("redstone_ores");
    public static final class_6862<class_2248> field_28991 = method_15069("lapis_ores");
    public static final class_6862<class_2248> field_29193 = method_15069("coal_ores");
    public static final class_6862<class_2248> field_29194 = method_15069("emerald_ores");
    public static final class_6862<class_2248> field_29195 = method_15069("copper_ores");
    public static final class_6862<class_2248> field_29822 = method_15069("dirt");
    public static final class_6862<class_2248> field_29823 = method_15069("snow");
    public static final class_6862<class_2248> field_35567 = method_15069("animals_spawnable_on");
    public static final class_6862<class_2248> field_39030 = method_15069("overworld_natural_logs");
    public static final class_6862<class_2248> field_44470 = method_15069("replaceable_by_trees");

    private class_3481() {
    }

    private static class_6862<class_2248> method_15069(String id) {
        return class_6862.method_40092(class_7924.field_41254, class_2960.method_60656(id));
    }
}
