/*
 * Builds the start for one regional volcano start. It takes the canonical start remembered by
 * RedDeathVolcanoRegionalLayout, or otherwise runs the ring selector, then asks the layout for the
 * bounds this start contributes. It returns one RedDeathVolcanoPiece centered on the canonical
 * start. The piece center and shape seed depend only on the level seed and the canonical start, so
 * every regional start builds slices of the same volcano.
 */
package com.vallerel.common.worldgen.volcano;

import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_7151;

/**
 * Volcano structure whose regional starts all resolve to one canonical volcano start and
 * contribute their share of its footprint.
 */
public final class RedDeathVolcanoStructure extends class_3195 {
    public static final MapCodec<RedDeathVolcanoStructure> CODEC = method_42699(RedDeathVolcanoStructure::new);

    public RedDeathVolcanoStructure(class_3195.class_7302 settings) {
        super(settings);
    }

    @Override
    protected Optional<class_3195.class_7150> method_38676(class_3195.class_7149 context) {
        // This position keys the remembered lookup and also chooses which share of the footprint
        // pieceBounds returns.
        class_1923 preselectedStart = context.comp_568();
        class_1923 canonicalStart = RedDeathVolcanoRegionalLayout.rememberedCanonicalStart(
                context.comp_563(), context.comp_567(), preselectedStart
        ).orElseGet(() -> RedDeathVolcanoRingSelector.select(
                context.comp_563(), context.comp_564().method_42371(), context.comp_567()
        ));

        Optional<class_3341> footprint = RedDeathVolcanoRegionalLayout.pieceBounds(
                canonicalStart,
                preselectedStart,
                context.comp_569().method_31607(),
                context.comp_569().method_31600()
        );
        // Empty means this regional start covers none of the footprint, so nothing is generated
        // here.
        if (footprint.isEmpty()) {
            return Optional.empty();
        }

        int x = canonicalStart.method_33940();
        int z = canonicalStart.method_33942();
        // Clamps comp_562().method_16398() + 2 into comp_569()'s range, from method_31607() up to
        // method_31600() - 1. For example, 80 in a -64..320 range gives 82.
        int y = Math.max(
                context.comp_569().method_31607(),
                Math.min(
                        context.comp_569().method_31600() - 1,
                        context.comp_562().method_16398() + 2
                )
        );
        long shapeSeed = shapeSeed(context.comp_567(), canonicalStart.field_9181, canonicalStart.field_9180);
        class_2338 referencePosition = new class_2338(x, y, z);
        return Optional.of(new class_3195.class_7150(
                referencePosition,
                builder -> builder.method_35462(new RedDeathVolcanoPiece(x, z, shapeSeed, footprint.orElseThrow()))
        ));
    }

    @Override
    public class_7151<?> method_41618() {
        return BDAWorldgenTypes.RED_DEATH_VOLCANO.get();
    }

    /**
     * Uses the selector's coordinate multipliers, its X-phase xor constant and its mix rounds, so
     * the result depends only on the level seed and the canonical chunk.
     */
    public static long shapeSeed(long levelSeed, int chunkX, int chunkZ) {
        long value = levelSeed
                ^ ((long) chunkX * 341873128712L)
                ^ ((long) chunkZ * 132897987541L)
                ^ 0x52eddea7bda05e11L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
