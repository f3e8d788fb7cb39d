/*
 * Lays out a 7 × 7 grid of regional structure starts at fixed chunk offsets from a canonical
 * start, and maps each start to its block tile around the island center. The tiles run
 * contiguously from -850 to 850 on both axes. remember marks a placement as using this grid and
 * stores the canonical start per biome source and seed. rememberedCanonicalStart later recovers
 * that start only for chunks that sit at one of the 49 offsets. Placements are held in a weak,
 * synchronized set.
 */
package com.vallerel.common.worldgen.volcano;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_1966;
import net.minecraft.class_3341;
import net.minecraft.class_6871;

/** Stable world-region blocks for the authored Helheim-island regional biome terrain. */
public final class RedDeathVolcanoRegionalLayout {
    /**
     * Equals the step between consecutive START_OFFSETS entries.
     */
    static final int REGIONAL_START_OFFSET_CHUNKS = 15;

    private static final int[] START_OFFSETS = {-45, -30, -15, 0, 15, 30, 45};
    /**
     * Index i of START_OFFSETS pairs with index i of both tile arrays. Each max + 1 is the next
     * min, so the tiles neither gap nor overlap. The inner tiles are 240 wide and the outer two
     * are 250 and 251.
     */
    private static final int[] TILE_MIN_BLOCK = {-850, -600, -360, -120, 120, 360, 600};
    // Inclusive block offsets from the island center. Regional starts advance by 240 blocks.
    private static final int[] TILE_MAX_BLOCK = {-601, -361, -121, 119, 359, 599, 850};

    /** Configured structure-set placements that use this sparse grid. */
    private static final Set<class_6871> MARKED_PLACEMENTS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static final RegionalCanonicalStartCache<class_1966> CANONICAL_STARTS =
            new RegionalCanonicalStartCache<>();

    private RedDeathVolcanoRegionalLayout() {}

    /**
     * The placement set and the start cache are updated separately, not as one atomic step.
     */
    public static void remember(final class_6871 placement, final class_1966 biomeSource,
                                final long levelSeed, final class_1923 canonicalStart) {
        synchronized (MARKED_PLACEMENTS) {
            MARKED_PLACEMENTS.add(placement);
        }
        CANONICAL_STARTS.remember(biomeSource, levelSeed, canonicalStart);
    }

    public static boolean isMarked(final class_6871 placement) {
        synchronized (MARKED_PLACEMENTS) {
            return MARKED_PLACEMENTS.contains(placement);
        }
    }

    /** Returns the remembered canonical start for this source and seed if the regional start belongs to it. */
    static Optional<class_1923> rememberedCanonicalStart(
            final class_1966 biomeSource, final long levelSeed, final class_1923 regionalStart) {
        // Empty when nothing is remembered for this source and seed, or when regionalStart is not
        // at a grid offset from the remembered start.
        return CANONICAL_STARTS.find(biomeSource, levelSeed)
                .filter(canonical -> isRegionalStart(canonical, regionalStart.field_9181, regionalStart.field_9180));
    }

    public static boolean isRegionalStart(final class_1923 canonicalStart, final int chunkX, final int chunkZ) {
        // Both axis offsets must match an entry. Example: (15, -30) gives indices 4 and 1, so
        // true. (16, 0) gives false.
        return tileIndex(chunkX - canonicalStart.field_9181) >= 0
                && tileIndex(chunkZ - canonicalStart.field_9180) >= 0;
    }

    /** Bounds of the terrain tile that belongs to the given regional start. */
    static Optional<class_3341> pieceBounds(
            final class_1923 canonicalStart,
            final class_1923 regionalStart,
            final int minimumBuildHeight,
            final int maximumBuildHeight) {
        // Example: a start offset by (-45, 0) chunks gives tile (0, 3). That is X from center-850
        // to center-601 and Z from center-120 to center+119, with Y from the minimum to
        // maximumBuildHeight - 1.
        final int tileX = tileIndex(regionalStart.field_9181 - canonicalStart.field_9181);
        final int tileZ = tileIndex(regionalStart.field_9180 - canonicalStart.field_9180);
        if (tileX < 0 || tileZ < 0) return Optional.empty();
        final int centerX = canonicalStart.method_33940();
        final int centerZ = canonicalStart.method_33942();
        return Optional.of(new class_3341(
                centerX + TILE_MIN_BLOCK[tileX], minimumBuildHeight, centerZ + TILE_MIN_BLOCK[tileZ],
                centerX + TILE_MAX_BLOCK[tileX], maximumBuildHeight - 1, centerZ + TILE_MAX_BLOCK[tileZ]));
    }

    /**
     * 7 × 7 = 49.
     */
    static int regionalStartCount() { return START_OFFSETS.length * START_OFFSETS.length; }

    /** Constant maximum structure-piece reach in chunks. */
    static int maximumReferenceDistanceChunks() { return 8; }

    /**
     * Linear search over the seven offsets. Returns -1 for any offset that is not exactly on the
     * grid.
     */
    private static int tileIndex(final int chunkOffset) {
        for (int index = 0; index < START_OFFSETS.length; index++)
            if (START_OFFSETS[index] == chunkOffset) return index;
        return -1;
    }
}
