/*
 * Picks one volcano start from the level seed and a biome probe. It walks a grid of chunk
 * positions spaced 8 apart and shifted by the seed, over the square that covers the outer radius.
 * It keeps positions whose block distance from the origin is between 3300 and 6000, and scores
 * each one by sampling its center and 288 ring points. A candidate with a deep-ocean center and
 * every ring sample ocean beats all others, and ties among those go to the smallest seed hash. If
 * no candidate meets that test, the highest fallback score wins. The public overload turns a biome
 * source into the OceanProbe that the grid search uses.
 */
package com.vallerel.common.worldgen.volcano;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_5742;
import net.minecraft.class_6544;
import net.minecraft.class_6880;
import net.minecraft.class_6908;

/**
 * Deterministically chooses one canonical volcano start chunk inside the distance annulus,
 * preferring candidates that are fully surrounded by ocean and otherwise the most ocean-heavy one.
 */
public final class RedDeathVolcanoRingSelector {
    static final int MIN_DISTANCE_BLOCKS = 3300;
    static final int MAX_DISTANCE_BLOCKS = 6000;
    /**
     * Grid spacing in chunks, and also the modulus for the seed-derived phase, so each phase is 0
     * to 7.
     */
    static final int SEARCH_STEP_CHUNKS = 8;
    /** Quart-space Y of block height 64, where biomes are sampled. */
    static final int SURFACE_QUART_Y = class_5742.method_33100(64);

    /**
     * Three interior rings of 32 samples give 96 offsets, which come before the buffer offsets in
     * the combined probe list.
     */
    private static final int[] INTERIOR_FIELD_RADII = {470, 620, 780};
    private static final int INTERIOR_SAMPLES_PER_RING = 32;
    /** Radial distances beyond the 850-block perimeter at which buffer rings are sampled. */
    private static final int[] BUFFER_CLEARANCES = {50, 130, 230, 370};
    private static final int BUFFER_SAMPLES_PER_RING = 48;

    private static final List<SampleOffset> INTERIOR_FIELD_OFFSETS = createRingOffsets(INTERIOR_FIELD_RADII, INTERIOR_SAMPLES_PER_RING);
    private static final List<SampleOffset> BUFFER_OFFSETS = createBufferOffsets();
    /**
     * Static fields initialize in textual order, so this must stay after the two lists it joins.
     */
    private static final List<SampleOffset> OCEAN_PROBE_OFFSETS = createOceanProbeOffsets();

    /**
     * Multipliers that spread chunk coordinates across the 64-bit rank input.
     * RedDeathVolcanoStructure.shapeSeed uses the same pair.
     */
    private static final long X_MIX = 341873128712L;
    private static final long Z_MIX = 132897987541L;

    private RedDeathVolcanoRingSelector() {
    }

    /**
     * Each probe converts block X and Z to quart coordinates and samples the biome at the surface
     * quart Y with the given climate sampler. It then reduces the biome to an OceanKind.
     */
    public static class_1923 select(class_1966 biomeSource, class_6544.class_6552 climateSampler, long levelSeed) {
        return select(levelSeed, (blockX, blockZ) -> classify(biomeSource.method_38109(
                class_5742.method_33100(blockX),
                SURFACE_QUART_Y,
                class_5742.method_33100(blockZ),
                climateSampler
        )));
    }

    static class_1923 select(long levelSeed, OceanProbe oceanProbe) {
        Candidate bestBuffered = null;
        Candidate bestFallback = null;
        // floorDiv(6000, 16) + 1 = 376, so the scanned square spans chunks -376..376 and covers
        // every block within 6000 of the origin.
        int maxChunk = Math.floorDiv(MAX_DISTANCE_BLOCKS, 16) + 1;
        // Takes the low 32 bits of the mixed seed, and floorMod keeps negative values in 0..7. A
        // phase of 3, for example, starts the X loop at -373.
        int chunkPhaseX = Math.floorMod((int) mix(levelSeed ^ 0x52eddea7bda05e11L), SEARCH_STEP_CHUNKS);
        int chunkPhaseZ = Math.floorMod((int) mix(levelSeed ^ 0x7139d4a7c15f17L), SEARCH_STEP_CHUNKS);

        for (int chunkX = -maxChunk + chunkPhaseX; chunkX <= maxChunk; chunkX += SEARCH_STEP_CHUNKS) {
            for (int chunkZ = -maxChunk + chunkPhaseZ; chunkZ <= maxChunk; chunkZ += SEARCH_STEP_CHUNKS) {
                class_1923 candidatePosition = new class_1923(chunkX, chunkZ);
                // Drops the square's corners and the inner disc. The test uses block distance,
                // with both bounds inclusive.
                if (!insideAnnulus(candidatePosition)) {
                    continue;
                }
                Evaluation evaluation = evaluate(candidatePosition, oceanProbe);
                long rank = candidateRank(levelSeed, chunkX, chunkZ);
                Candidate candidate = new Candidate(candidatePosition, evaluation.fallbackScore(), rank);
                // Only fully buffered candidates compete here, and among them the smallest
                // unsigned rank wins whatever the score.
                if (evaluation.fullyBuffered() && (bestBuffered == null || candidate.precedes(bestBuffered))) {
                    bestBuffered = candidate;
                }
                // Every annulus candidate is tracked as a fallback, so a position exists even when
                // none is fully buffered.
                if (bestFallback == null || candidate.isBetterFallbackThan(bestFallback)) {
                    bestFallback = candidate;
                }
            }
        }

        return (bestBuffered != null ? bestBuffered : bestFallback).position();
    }

    static boolean insideAnnulus(class_1923 position) {
        long x = position.method_33940();
        long z = position.method_33942();
        long distanceSquared = x * x + z * z;
        return distanceSquared >= (long) MIN_DISTANCE_BLOCKS * MIN_DISTANCE_BLOCKS
                && distanceSquared <= (long) MAX_DISTANCE_BLOCKS * MAX_DISTANCE_BLOCKS;
    }

    static List<SampleOffset> bufferOffsets() {
        return BUFFER_OFFSETS;
    }

    static List<SampleOffset> interiorFieldOffsets() {
        return INTERIOR_FIELD_OFFSETS;
    }

    static List<SampleOffset> oceanProbeOffsets() {
        return OCEAN_PROBE_OFFSETS;
    }

    /**
     * Calls the probe 289 times per candidate: once at the center, then once per offset, interior
     * rings first.
     */
    private static Evaluation evaluate(class_1923 candidate, OceanProbe oceanProbe) {
        int centerX = candidate.method_33940();
        int centerZ = candidate.method_33942();
        OceanKind center = oceanProbe.sample(centerX, centerZ);
        int oceanSamples = 0;
        int deepOceanSamples = 0;

        for (SampleOffset offset : OCEAN_PROBE_OFFSETS) {
            OceanKind biome = oceanProbe.sample(centerX + offset.x(), centerZ + offset.z());
            if (biome.isOcean()) {
                oceanSamples++;
            }
            if (biome == OceanKind.DEEP_OCEAN) {
                deepOceanSamples++;
            }
        }

        // Needs a deep-ocean center and all 288 ring samples to be ocean of either kind.
        boolean fullyBuffered = center == OceanKind.DEEP_OCEAN && oceanSamples == OCEAN_PROBE_OFFSETS.size();
        // The ring terms add at most 288 * 11 = 3168, so any deep-ocean center outscores every
        // other center. Ocean and land centers can overlap. Example: an ocean center with 200
        // ocean samples, 50 of them deep, scores 1000 + 2000 + 50 = 3050.
        int fallbackScore = switch (center) {
            case DEEP_OCEAN -> 10_000;
            case OCEAN -> 1_000;
            case LAND -> 0;
        };
        fallbackScore += oceanSamples * 10 + deepOceanSamples;

        return new Evaluation(fullyBuffered, fallbackScore);
    }

    /**
     * The deep tag is checked first, so a biome carrying both tags classifies as DEEP_OCEAN.
     */
    private static OceanKind classify(class_6880<class_1959> biome) {
        if (biome.method_40220(class_6908.field_36508)) {
            return OceanKind.DEEP_OCEAN;
        }
        if (biome.method_40220(class_6908.field_36509)) {
            return OceanKind.OCEAN;
        }
        return OceanKind.LAND;
    }

    /**
     * Buffer radii come out as 900, 980, 1080 and 1220 blocks, and 48 samples each give 192
     * offsets.
     */
    private static List<SampleOffset> createBufferOffsets() {
        int[] radii = new int[BUFFER_CLEARANCES.length];
        for (int index = 0; index < BUFFER_CLEARANCES.length; index++) {
            radii[index] = 850 + BUFFER_CLEARANCES[index];
        }
        return createRingOffsets(radii, BUFFER_SAMPLES_PER_RING);
    }

    private static List<SampleOffset> createRingOffsets(int[] radii, int samplesPerRing) {
        List<SampleOffset> offsets = new ArrayList<>(radii.length * samplesPerRing);
        for (int radius : radii) {
            for (int sample = 0; sample < samplesPerRing; sample++) {
                // Angles step evenly from 0, so sample 0 lies on the positive X axis. Rounding
                // snaps points to whole blocks, e.g. radius 900, sample 12 of 48 gives (0, 900).
                double angle = Math.PI * 2.0D * sample / samplesPerRing;
                offsets.add(new SampleOffset(
                        (int) Math.round(Math.cos(angle) * radius),
                        (int) Math.round(Math.sin(angle) * radius)
                ));
            }
        }
        // The unmodifiable copy keeps the shared offsets from being changed through the accessors.
        return List.copyOf(offsets);
    }

    private static List<SampleOffset> createOceanProbeOffsets() {
        List<SampleOffset> offsets = new ArrayList<>(INTERIOR_FIELD_OFFSETS.size() + BUFFER_OFFSETS.size());
        offsets.addAll(INTERIOR_FIELD_OFFSETS);
        offsets.addAll(BUFFER_OFFSETS);
        return List.copyOf(offsets);
    }

    /**
     * Gives candidates a seed-dependent order: the same seed and position always rank the same,
     * while different seeds reorder the sites.
     */
    private static long candidateRank(long levelSeed, int chunkX, int chunkZ) {
        return mix(levelSeed ^ ((long) chunkX * X_MIX) ^ ((long) chunkZ * Z_MIX));
    }

    /**
     * Xor-shift and multiply rounds that spread every input bit across the result. The same rounds
     * are inlined in RedDeathVolcanoStructure.shapeSeed.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    @FunctionalInterface
    interface OceanProbe {
        OceanKind sample(int blockX, int blockZ);
    }

    enum OceanKind {
        LAND,
        OCEAN,
        DEEP_OCEAN;

        boolean isOcean() {
            return this != LAND;
        }
    }

    record SampleOffset(int x, int z) {
    }

    private record Evaluation(boolean fullyBuffered, int fallbackScore) {
    }

    private record Candidate(class_1923 position, int fallbackScore, long rank) {
        /**
         * Compares rank first, then field_9181, then field_9180, so distinct positions never tie
         * and the result does not depend on scan order.
         */
        private boolean precedes(Candidate other) {
            int rankComparison = Long.compareUnsigned(rank, other.rank);
            if (rankComparison != 0) {
                return rankComparison < 0;
            }
            int xComparison = Integer.compare(position.field_9181, other.position.field_9181);
            return xComparison != 0 ? xComparison < 0 : position.field_9180 < other.position.field_9180;
        }

        /**
         * A higher fallback score wins, and equal scores defer to precedes.
         */
        private boolean isBetterFallbackThan(Candidate other) {
            return fallbackScore > other.fallbackScore
                    || fallbackScore == other.fallbackScore && precedes(other);
        }
    }
}
