// Stand-in for Minecraft's Blocks (class_2246): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10010 = register("block_10010", new class_2465(solid()));
    public static final class_2248 field_10016 = register("block_10016", new class_2248(solid()));
    public static final class_2248 field_10020 = register("block_10020", new class_2354(solid()));
    public static final class_2248 field_10034 = register("block_10034", new class_2248(solid()));
    public static final class_2248 field_10036 = register("fire", new class_2248(class_4970.class_2251.method_9637().method_9634().replaceable()));
    public static final class_2248 field_10056 = register("block_10056", new class_2248(solid()));
    public static final class_2248 field_10065 = register("block_10065", new class_2248(solid()));
    public static final class_2248 field_10071 = register("block_10071", new class_2482(solid()));
    public static final class_2248 field_10075 = register("block_10075", new class_2248(solid()));
    public static final class_2248 field_10092 = register("block_10092", new class_2248(solid()));
    public static final class_2248 field_10099 = register("block_10099", new class_2248(solid()));
    /**
     * Sand is a plain block here and does not fall, unlike Minecraft's sand; gravel below is the
     * same.
     */
    public static final class_2248 field_10102 = register("sand", new class_2248(solid()));
    public static final class_2248 field_10108 = register("block_10108", new class_2248(solid()));
    public static final class_2248 field_10112 = register("block_10112", new class_2248(solid()));
    public static final class_2248 field_10113 = register("block_10113", new class_2248(solid()));
    public static final class_2248 field_10115 = register("block_10115", new class_2248(solid()));
    public static final class_2248 field_10119 = register("block_10119", new class_2248(solid()));
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637().air()));
    public static final class_2248 field_10146 = register("block_10146", new class_2248(solid()));
    /**
     * Lava has no fluid-state override here, unlike Water below, so it does not report the lava
     * fluid as Minecraft's lava block does.
     */
    public static final class_2248 field_10164 = register("lava", new class_2248(fluid()));
    public static final class_2248 field_10181 = register("block_10181", new Lit(solid()));
    public static final class_2248 field_10194 = register("block_10194", new class_2248(solid()));
    public static final class_2248 field_10211 = register("block_10211", new class_2248(solid()));
    public static final class_2248 field_10214 = register("block_10214", new class_2248(solid()));
    public static final class_2248 field_10219 = register("grass_block", new class_2248(solid()));
    public static final class_2248 field_10225 = register("block_10225", new class_2248(solid()));
    public static final class_2248 field_10238 = register("block_10238", new class_2248(solid()));
    public static final class_2248 field_10240 = register("block_10240", new class_2248(solid()));
    public static final class_2248 field_10244 = register("block_10244", new class_2465(solid()));
    public static final class_2248 field_10251 = register("block_10251", new class_2248(solid()));
    public static final class_2248 field_10253 = register("block_10253", new class_2248(solid()));
    public static final class_2248 field_10255 = register("gravel", new class_2248(solid()));
    public static final class_2248 field_10291 = register("block_10291", new class_2349(solid()));
    public static final class_2248 field_10293 = register("wheat", new class_2302(class_4970.class_2251.method_9637().method_9634()));
    public static final class_2248 field_10295 = register("block_10295", new class_2248(solid()));
    public static final class_2248 field_10313 = register("block_10313", new class_2248(solid()));
    public static final class_2248 field_10336 = register("block_10336", new class_2248(solid()));
    public static final class_2248 field_10340 = register("stone", new class_2248(solid()));
    public static final class_2248 field_10344 = register("block_10344", new class_2248(solid()));
    public static final class_2248 field_10362 = register("farmland", new class_2344(solid()));
    public static final class_2248 field_10376 = register("block_10376", new class_2248(solid()));
    public static final class_2248 field_10380 = register("block_10380", new class_2248(solid()));
    public static final class_2248 field_10382 = register("water", new Water(fluid()));
    public static final class_2248 field_10384 = register("block_10384", new class_2248(solid()));
    public static final class_2248 field_10402 = register("block_10402", new class_2248(solid()));
    public static final class_2248 field_10416 = register("block_10416", new class_2248(solid()));
    public static final class_2248 field_10422 = register("block_10422", new class_2248(solid()));
    public static final class_2248 field_10428 = register("block_10428", new class_2248(solid()));
    public static final class_2248 field_10436 = register("block_10436", new class_2465(solid()));
    public static final class_2248 field_10445 = register("cobblestone", new class_2248(solid()));
    public static final class_2248 field_10465 = register("structure_block", new class_2248(class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F)));
    public static final class_2248 field_10460 = register("block_10460", new class_2248(solid()));
    public static final class_2248 field_10463 = register("block_10463", new class_2248(solid()));
    public static final class_2248 field_10477 = register("block_10477", new class_2248(solid()));
    public static final class_2248 field_10479 = register("block_10479", new class_2248(solid()));
    public static final class_2248 field_10490 = register("block_10490", new class_2248(solid()));
    public static final class_2248 field_10491 = register("block_10491", new class_2248(solid()));
    public static final class_2248 field_10520 = register("block_10520", new class_2248(solid()));
    public static final class_2248 field_10534 = register("block_10534", new class_2248(solid()));
    public static final class_2248 field_10556 = register("block_10556", new class_2248(solid()));
    public static final class_2248 field_10559 = register("block_10559", new class_2248(solid()));
    public static final class_2248 field_10566 = register("dirt", new class_2248(solid()));
    public static final class_2248 field_10569 = register("block_10569", new class_2349(solid()));
    public static final class_2248 field_10580 = register("block_10580", new class_2248(solid()));
    public static final class_2248 field_10597 = register("block_10597", new class_2248(solid()));
    public static final class_2248 field_10609 = register("carrots", new class_2302(class_4970.class_2251.method_9637().method_9634()));
    public static final class_2248 field_16328 = register("block_16328", new class_2248(solid()));
    public static final class_2248 field_16333 = register("block_16333", new Lit(solid()));
    public static final class_2248 field_16334 = register("block_16334", new Lit(solid()));
    public static final class_2248 field_16541 = register("block_16541", new Waterlogged(solid()));
    public static final class_2248 field_16999 = register("block_16999", new class_2248(solid()));
    public static final class_2248 field_17350 = register("block_17350", new Lit(solid()));
    public static final class_2248 field_20421 = register("block_20421", new class_2248(solid()));
    public static final class_2248 field_20422 = register("block_20422", new class_2248(solid()));
    public static final class_2248 field_22091 = register("block_22091", new class_2248(solid()));
    public static final class_2248 field_22110 = register("block_22110", new class_2248(solid()));
    public static final class_2248 field_23151 = register("block_23151", new class_2248(solid()));
    public static final class_2248 field_23869 = register("block_23869", new class_2248(solid()));
    public static final class_2248 field_23874 = register("block_23874", new class_2248(solid()));
    public static final class_2248 field_23875 = register("block_23875", new class_2248(solid()));
    public static final class_2248 field_23876 = register("block_23876", new class_2248(solid()));
    public static final class_2248 field_23880 = register("block_23880", new class_2248(solid()));
    public static final class_2248 field_23985 = register("block_23985", new class_2465(solid()));
    public static final class_2248 field_27114 = register("block_27114", new class_2248(solid()));
    public static final class_2248 field_27165 = register("block_27165", new class_2248(solid()));
    public static final class_2248 field_27879 = register("block_27879", new class_2248(solid()));
    public static final class_2248 field_28411 = register("block_28411", new class_2248(solid()));
    public static final class_2248 field_28681 = register("block_28681", new class_2248(solid()));
    public static final class_2248 field_28685 = register("block_28685", new class_2248(solid()));
    public static final class_2248 field_28686 = register("block_28686", new class_2248(solid()));
    public static final class_2248 field_28888 = register("block_28888", new class_2248(solid()));
    public static final class_2248 field_29031 = register("block_29031", new class_2248(solid()));
    public static final class_2248 field_29032 = register("block_29032", new class_2248(solid()));
    public static final class_2248 field_46282 = register("pumpkin", new class_2248(solid()));
    public static final class_2248 field_46283 = register("melon", new class_2248(solid()));
    public static final class_2248 field_9979 = register("block_9979", new class_2248(solid()));
    public static final class_2248 field_9987 = register("block_9987", new class_2248(solid()));
    public static final class_2248 field_9989 = register("block_9989", new class_2248(solid()));
    public static final class_2248 field_9993 = register("block_9993", new class_2248(solid()));

    static {
        // Vanilla blocks named only by the mod's structure templates.
        register("oak_fence", new class_2354(solid()));
        register("oak_fence_gate", new class_2349(solid()));
        register("oak_door", new class_2323(new class_8177("oak", true), solid()));
        register("red_bed", new class_2244(solid()));
        // The vanilla block tags that the mod reads, with their vanilla members among the blocks registered here; the
        // others (logs, leaves, planks, ores, snow, climbable, ...) hold none of them.
        class_2370<class_2248> blocks = (class_2370<class_2248>) class_7923.field_41175;
        blocks.bindTagIds(class_3481.field_15466, "sand");
        blocks.bindTagIds(class_3481.field_16443, "red_bed");
        blocks.bindTagIds(class_3481.field_17619, "oak_fence");
        blocks.bindTagIds(class_3481.field_25806, "stone");
        blocks.bindTagIds(class_3481.field_29822, "dirt", "grass_block");
        blocks.bindTagIds(class_3481.field_35567, "grass_block");
        blocks.bindTagIds(class_3481.field_44470, "water");
    }

    private class_2246() {
    }

    /**
     * Every block built from these settings gets strength 1.5 for both hardness and blast
     * resistance, unlike Minecraft, where each block has its own values.
     */
    private static class_4970.class_2251 solid() {
        return class_4970.class_2251.method_9637().method_9632(1.5F);
    }

    private static class_4970.class_2251 fluid() {
        return class_4970.class_2251.method_9637().method_9629(-1.0F, 100.0F).method_9634().replaceable().mapColor(class_3620.field_16019);
    }

    private static class_2248 register(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), block);
    }

    private static final class Water extends class_2248 {
        Water(class_4970.class_2251 settings) {
            super(settings);
        }

        @Override
        protected class_3610 method_9545(class_2680 state) {
            // Every water state gives the still source fluid, as there is no level property;
            // Minecraft's water block reports flowing water for levels above zero.
            return class_3612.field_15910.method_15729(false);
        }
    }

    private static final class Lit extends class_2248 {
        Lit(class_4970.class_2251 settings) {
            super(settings);
        }

        @Override
        protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
            builder.method_11667(class_2741.field_12548);
        }
    }

    private static final class Waterlogged extends class_2248 implements class_3737 {
        Waterlogged(class_4970.class_2251 settings) {
            super(settings);
        }

        @Override
        protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
            // Only the waterlogged property is added, with no fluid-state override, whereas
            // Minecraft's waterloggable blocks report water while the property is true.
            builder.method_11667(class_2741.field_12508);
        }
    }
}
