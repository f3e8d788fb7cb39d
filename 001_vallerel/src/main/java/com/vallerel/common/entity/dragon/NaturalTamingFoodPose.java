package com.vallerel.common.entity.dragon;

/**
 * Blend weight of the eating pose: it eases in over 10 ticks once eating
 * stops and eases out over the last 12 ticks while eating.
 */
public final class NaturalTamingFoodPose {
    private static final double RELEASE_TICKS = 12D;

    private NaturalTamingFoodPose() {
    }

    /**
     * Returns 0 when elapsed is not finite or the duration is 1 frame or less. Inactive: 5 frames
     * gives smooth(0.5) = 0.5.
     */
    public static float blend(boolean active, double elapsedFrames, int durationFrames) {
        if (!Double.isFinite(elapsedFrames) || durationFrames <= 1) {
            return 0F;
        }
        if (!active) {
            return smooth(elapsedFrames / 10D);
        }
        // The last 12 frames before durationFrames - 1 ramp from 1 down to 0, and earlier frames
        // stay at 1.
        double finalFrame = (double) durationFrames - 1D;
        return smooth((finalFrame - elapsedFrames) / RELEASE_TICKS);
    }

    private static float smooth(double value) {
        value = Math.clamp(value, 0D, 1D);
        return (float) (value * value * (3D - 2D * value));
    }
}
