package com.vallerel.common.entity.dragon;

/**
 * Checks a first-person camera aim sample: a unit direction, an eye offset near the one the
 * server expects, and a sample taken under the current pose epoch that is recent enough.
 */
public final class MountedCameraAimRules {
    /** Directions travel as floats, so their length may stray slightly from one. */
    public static final double UNIT_TOLERANCE = 1.0E-3D;
    /** How far, in blocks at scale one, the claimed eye may sit from the expected eye. */
    public static final double MAXIMUM_EYE_OFFSET = 0.75D;
    /** How many ticks a sample stays usable after it was taken. */
    public static final long MAXIMUM_SAMPLE_AGE_TICKS = 10L;

    private MountedCameraAimRules() {
    }

    /**
     * Null never counts as a unit direction. With the 0.001 tolerance a length of 0.9995 passes
     * and 1.002 fails.
     */
    public static boolean unitDirection(FlightVector direction) {
        return direction != null && Math.abs(direction.length() - 1.0D) <= UNIT_TOLERANCE;
    }

    /**
     * The tolerance grows with the mount's scale, since its eye moves further with it.
     */
    public static boolean validOffset(FlightVector offset, FlightVector expected, float scale) {
        // A scale of 2 allows 1.5 blocks. A zero, negative, NaN or infinite scale rejects every
        // offset, as does a null vector.
        return offset != null && expected != null && Float.isFinite(scale) && scale > 0.0F
                && offset.subtract(expected).length() <= MAXIMUM_EYE_OFFSET * scale;
    }

    /**
     * A sample is fresh when it was taken under the current epoch, not in the future, and no more
     * than {@link #MAXIMUM_SAMPLE_AGE_TICKS} ticks ago.
     */
    public static boolean fresh(long nowTick, long sampleTick, long currentEpoch, long sampleEpoch) {
        // Epochs must match exactly, so a sample from before a pose change is never fresh. A
        // sample stamped after now is rejected rather than read as age zero. At 10 ticks old it
        // passes, at 11 it fails.
        return currentEpoch == sampleEpoch && sampleTick <= nowTick
                && nowTick - sampleTick <= MAXIMUM_SAMPLE_AGE_TICKS;
    }
}
