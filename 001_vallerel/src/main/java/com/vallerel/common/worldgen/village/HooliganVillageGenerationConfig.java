/*
 * Decides per chunk, from the world seed and chunk coordinates alone, whether a Hooligan village
 * may be attempted, and checks that two positions are far enough apart. The constructor rejects a
 * non-positive denominator and a negative spacing, so both checks use the values directly.
 */
package com.vallerel.common.worldgen.village;

/**
 * Deterministic one-in-N attempt chance and minimum spacing for Hooligan villages.
 */
public record HooliganVillageGenerationConfig(int attemptDenominator, int minimumSpacingBlocks) {
    public static final HooliganVillageGenerationConfig DEFAULT = new HooliganVillageGenerationConfig(8, 384);

    public HooliganVillageGenerationConfig {
        if (attemptDenominator <= 0) {
            throw new IllegalArgumentException("Village attempt denominator must be positive");
        }
        if (minimumSpacingBlocks < 0) {
            throw new IllegalArgumentException("Village minimum spacing cannot be negative");
        }
    }

    public boolean shouldAttempt(long worldSeed, int chunkX, int chunkZ) {
        long value = worldSeed;
        value ^= chunkX * 341873128712L;
        value ^= chunkZ * 132897987541L;
        // The unsigned remainder keeps a negative mixed value in the range 0 to N-1. A given seed
        // and chunk always give the same answer, and a denominator of 1 attempts every chunk.
        return Long.remainderUnsigned(mix64(value), attemptDenominator) == 0L;
    }

    /** Compares the squared distance against the squared minimum spacing. */
    public boolean satisfiesSpacing(int firstX, int firstZ, int secondX, int secondZ) {
        long deltaX = (long) firstX - secondX;
        long deltaZ = (long) firstZ - secondZ;
        long minimum = minimumSpacingBlocks;
        // Squaring avoids a square root: with the default 384 the threshold is 147456, so offsets
        // of 300 and 240 give 147600 and pass.
        return deltaX * deltaX + deltaZ * deltaZ >= minimum * minimum;
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
