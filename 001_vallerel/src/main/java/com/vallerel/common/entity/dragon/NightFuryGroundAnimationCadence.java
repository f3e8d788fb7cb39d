/*
 * Turns a ground clip, the distance moved and the model scale into an animation playback
 * multiplier relative to a life-stage cadence. target gives a fixed rate for walk and other clips
 * and a distance-matched rate for run. sample adds a per-tick rate limit for run only, so callers
 * feed back the previous sample each tick.
 */
package com.vallerel.common.entity.dragon;

public final class NightFuryGroundAnimationCadence {
    public static final double WALK_MULTIPLIER = 1.5D;

    /** Blocks covered per authored tick of the run clip at model scale 1. */
    public static final double RUN_REFERENCE_BLOCKS_PER_AUTHORED_TICK = 0.5762D;
    public static final double MINIMUM_STAGE_MULTIPLIER = 0.65D;
    public static final double MAXIMUM_STAGE_MULTIPLIER = 1.80D;
    /**
     * Scaled by the stage cadence in sample; at stage 1 the run rate moves at most 0.12 per tick.
     */
    public static final double MAXIMUM_CHANGE_PER_TICK = 0.12D;

    private NightFuryGroundAnimationCadence() {
    }

    public static double target(
            String pClip,
            double pDistance,
            double pModelScale,
            double pStageCadence
    ) {
        // The stage cadence must be finite and within (0, 4]; otherwise this throws, even for
        // walk.
        if (!Double.isFinite(pStageCadence)
                || pStageCadence <= 0.0D
                || pStageCadence > 4.0D) {
            throw new IllegalArgumentException(
                    "A valid life-stage cadence is required");
        }
        if ("walk".equals(pClip)) {
            return pStageCadence * WALK_MULTIPLIER;
        }
        // Other clips, and run with a non-finite or non-positive scale, fall back to the plain
        // stage cadence.
        if (!"run".equals(pClip)
                || !Double.isFinite(pModelScale)
                || pModelScale <= 0.0D) {
            return pStageCadence;
        }

        // Negative distance counts as 0 and non-finite distance as 0, so the result then clamps up
        // to the minimum.
        double distance = Double.isFinite(pDistance)
                ? Math.max(0.0D, pDistance)
                : 0.0D;
        double authoredRun =
                RUN_REFERENCE_BLOCKS_PER_AUTHORED_TICK * pModelScale;
        // e.g. distance 0.5762 at scale 2 and stage 1 gives 0.5, clamped up to 0.65; distance
        // 0.8643 at scale 1 gives 1.5.
        return Math.clamp(distance / authoredRun,
                MINIMUM_STAGE_MULTIPLIER * pStageCadence,
                MAXIMUM_STAGE_MULTIPLIER * pStageCadence);
    }

    public static double sample(
            String pClip,
            double pDistance,
            double pModelScale,
            double pStageCadence,
            double pPreviousCadence
    ) {
        double target = target(
                pClip,
                pDistance,
                pModelScale,
                pStageCadence
        );
        if (!"run".equals(pClip)) {
            return target;
        }

        // A non-finite previous value restarts from the stage cadence.
        double previous = Double.isFinite(pPreviousCadence)
                ? Math.clamp(pPreviousCadence,
                MINIMUM_STAGE_MULTIPLIER * pStageCadence,
                MAXIMUM_STAGE_MULTIPLIER * pStageCadence)
                : pStageCadence;
        double limit = MAXIMUM_CHANGE_PER_TICK * pStageCadence;
        // e.g. stage 1, previous 1.0 and target 1.5 step to 1.12.
        return previous + Math.clamp(target - previous, -limit, limit);
    }
}
