package com.vallerel.common.entity.dragon;

/**
 * Decides when an unsupported dragon should resume mounted flight.
 */
public final class DragonAirborneHandoffRules {
    /** Unsupported ticks needed before a dragon counts as genuinely airborne. */
    public static final int GENUINE_AIRBORNE_MINIMUM_UNSUPPORTED_TICKS = 8;
    /** Ground clearance needed before a dragon counts as genuinely airborne. */
    public static final double GENUINE_AIRBORNE_MINIMUM_CLEARANCE = 8.5;

    private DragonAirborneHandoffRules() {
    }

    /**
     * Counts consecutive unsupported ticks outside water and lava. Saturates at Integer.MAX_VALUE.
     */
    public static int nextUnsupportedTicks(
            final int currentTicks,
            final boolean physicallySupported,
            final boolean inWater,
            final boolean inLava
    ) {
        // Support or fluid resets the count; a negative input counts as zero before incrementing.
        if (physicallySupported || inWater || inLava) {
            return 0;
        }
        return currentTicks == Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : Math.max(0, currentTicks) + 1;
    }

    /** Resumes when unsupported and either already airborne with its owner or clear of the ground long enough. */
    public static boolean shouldResumeMountedFlight(
            final boolean physicallySupported,
            final boolean inWater,
            final boolean inLava,
            final boolean ownerFlightEstablished,
            final int unsupportedTicks,
            final double clearance
    ) {
        if (physicallySupported || inWater || inLava) {
            return false;
        }
        // Owner flight alone suffices; otherwise both 8 unsupported ticks and 8.5 blocks of finite
        // clearance are needed.
        return ownerFlightEstablished
                || unsupportedTicks >= GENUINE_AIRBORNE_MINIMUM_UNSUPPORTED_TICKS
                && Double.isFinite(clearance)
                && clearance >= GENUINE_AIRBORNE_MINIMUM_CLEARANCE;
    }

    /**
     * Yaw of the horizontal aim vector, or the fallback yaw when that vector is nearly zero.
     *
     * @return Minecraft yaw, where south/positive Z is zero degrees.
     */
    public static float headAimYawDegrees(
            final float bodyYawDegrees,
            final double localX,
            final double localZ
    ) {
        if (!Float.isFinite(bodyYawDegrees) || !Double.isFinite(localX) || !Double.isFinite(localZ)) {
            throw new IllegalArgumentException("Head-aim inputs must be finite");
        }

        final double horizontalLengthSquared = localX * localX + localZ * localZ;
        // Below about 1e-4 blocks horizontally the angle is undefined, so body yaw is kept.
        if (horizontalLengthSquared < 1.0E-8D) {
            return bodyYawDegrees;
        }
        // atan2(-x, z) gives zero for positive Z and 90 for negative X, matching Minecraft yaw.
        return (float) Math.toDegrees(Math.atan2(-localX, localZ));
    }
}
