/*
 * Block with a RedDeathWreckAnchorBlockEntity and a boolean WATERLOGGED state property that starts
 * false. Its shape is class_259.method_1073() for every state; it has an empty loot list and gives
 * field_8037 as its pick stack. While WATERLOGGED is true it reports class_3612.field_15910 as its
 * fluid and schedules a tick for that fluid on each neighbor update.
 */
package com.vallerel.common.block;

import com.vallerel.common.block.entity.RedDeathWreckAnchorBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_3726;
import net.minecraft.class_3737;
import net.minecraft.class_4538;
import net.minecraft.class_8567;

import org.jetbrains.annotations.Nullable;

public final class RedDeathWreckAnchorBlock extends class_2237 implements class_3737 {
    /**
     * Reuses the shared class_2741.field_12508 property rather than defining a new one.
     */
    public static final class_2746 WATERLOGGED = class_2741.field_12508;
    /**
     * The codec rebuilds the block from properties alone through the constructor reference.
     */
    private final MapCodec<RedDeathWreckAnchorBlock> codec = method_54094(RedDeathWreckAnchorBlock::new);

    public RedDeathWreckAnchorBlock(class_2251 properties) {
        super(properties);
        // WATERLOGGED defaults to false; method_9515 must register the property for this state to
        // be valid.
        this.method_9590(this.method_9564().method_11657(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return codec;
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 ctx) {
        return class_259.method_1073();
    }

    @Override
    protected class_3610 method_9545(class_2680 state) {
        // States that are not waterlogged fall back to the superclass fluid.
        return state.method_11654(WATERLOGGED)
            ? class_3612.field_15910.method_15729(false)
            : super.method_9545(state);
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState,
                                       class_1936 level, class_2338 pos, class_2338 neighborPos) {
        if (state.method_11654(WATERLOGGED)) {
            // The tick delay comes from field_15910.method_15789(level); the state itself passes
            // unchanged to super.
            level.method_39281(pos, class_3612.field_15910, class_3612.field_15910.method_15789(level));
        }
        return super.method_9559(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected java.util.List<class_1799> method_9560(class_2680 state, class_8567.class_8568 builder) {
        // An empty list, so loot yields nothing when the block goes.
        return java.util.List.of();
    }

    @Override
    public class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state) {
        // Returns field_8037 rather than an item stack of this block.
        return class_1799.field_8037;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new RedDeathWreckAnchorBlockEntity(pos, state);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Registration here is what lets the constructor and the fluid checks read WATERLOGGED.
        builder.method_11667(WATERLOGGED);
    }
}
