package com.vallerel.common.entity.dragon;

/**
 * Pure predicates for Night Fury natural spawning.
 */
public final class NightFurySpawnRules {
    /** A natural candidate passes one roll in two. */
    public static final int NATURAL_SPAWN_ROLL_BOUND = 2;

    /**
     * Minimum distance between wild Night Furies.
     */
    public static final double MINIMUM_WILD_SEPARATION_BLOCKS = 128.0D;

    /**
     * Day-time window, in ticks, treated as after dark.
     */
    public static final long AFTER_DARK_START_TICK = 13_000L;
    public static final long AFTER_DARK_END_TICK = 23_000L;
    private static final long DAY_TICKS = 24_000L;

    private NightFurySpawnRules() {
    }

    public static boolean requiresNaturalGate(boolean pNatural, boolean pChunkGeneration) {
        return pNatural || pChunkGeneration;
    }

    public static boolean passesNaturalRarityRoll(int pRoll) {
        // The roll must come from [0, NATURAL_SPAWN_ROLL_BOUND). Any other value is a caller error
        // and throws rather than counting as a pass or a fail.
        if (pRoll < 0 || pRoll >= NATURAL_SPAWN_ROLL_BOUND) {
            throw new IllegalArgumentException("Natural Night Fury spawn roll is outside its bound");
        }
        return pRoll == 0;
    }

    public static boolean allowsSpawnLighting(boolean pIgnoresLightRequirements,
                                              boolean pCanSeeSky,
                                              long pDayTime) {
        // pDayTime is not used here; lighting depends only on the ignore flag and sky visibility.
        return pIgnoresLightRequirements || pCanSeeSky;
    }

    /** Whether the time of day falls in the after-dark window. */
    public static boolean isAfterDark(long pDayTime) {
        // floorMod keeps negative or multi-day times inside 0..23999, so -1000 maps to 23000,
        // which falls outside the window.
        long dayTick = Math.floorMod(pDayTime, DAY_TICKS);
        // The start tick is inclusive and the end tick is exclusive, so 13000 counts as after dark
        // and 23000 does not.
        return dayTick >= AFTER_DARK_START_TICK && dayTick < AFTER_DARK_END_TICK;
    }

    /**
     * Spawns outside the natural gate always pass; gated ones need the rarity roll and no nearby
     * living wild Night Fury.
     */
    public static boolean allowsSpawn(boolean pNaturalGate,
                                      int pRoll,
                                      boolean pNearbyAliveWildNightFury) {
        // The roll is only checked when the gate applies, so an out-of-range roll throws only for
        // gated spawns.
        return !pNaturalGate
                || (passesNaturalRarityRoll(pRoll) && !pNearbyAliveWildNightFury);
    }
}
