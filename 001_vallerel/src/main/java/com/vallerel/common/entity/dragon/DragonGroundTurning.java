package com.vallerel.common.entity.dragon;

/** Derives dragon turning from a measured travelled distance. */
public final class DragonGroundTurning {
    /** Per-tick turn limit applied to threat headings. */
    public static final float THREAT_TURN_DEGREES_PER_TICK = 14.0F;

    private DragonGroundTurning() {
    }

    /** True for a finite, non-negative distance below 1.0E-5. */
    public static boolean isStationary(double measuredTravelledDistance) {
        return Double.isFinite(measuredTravelledDistance)
                && measuredTravelledDistance >= 0
                && measuredTravelledDistance < 1.0E-5;
    }

    /** Turns toward a threat by at most the threat turn rate. */
    public static float threatHeading(float currentYaw, float desiredYaw) {
        return boundedHeading(currentYaw, desiredYaw, THREAT_TURN_DEGREES_PER_TICK);
    }

    /** Turns toward a contact by at most four degrees. */
    public static float contactHeading(float currentYaw, float desiredYaw) {
        return boundedHeading(currentYaw, desiredYaw, 4F);
    }

    /**
     * A non-finite current yaw resets to 0; a non-finite desired yaw keeps the current heading
     * unchanged.
     */
    private static float boundedHeading(float currentYaw, float desiredYaw, float maximumRate) {
        if (!Float.isFinite(currentYaw)) {
            return 0F;
        }
        if (!Float.isFinite(desiredYaw)) {
            return currentYaw;
        }
        // Wrapping the difference first makes the turn take the short way, so 350 to 10 degrees
        // turns +20 and is then clamped.
        return currentYaw
                + Math.clamp(NightFuryMountedLook.wrap(desiredYaw - currentYaw),
                -maximumRate, maximumRate);
    }

    /** Turning radius scales with body width; the turn follows the distance travelled. */
    public static float heading(float currentYaw,
                                float desiredYaw,
                                double measuredTravelledDistance,
                                double maximumHalfWidth) {
        // The radius is 0.45 times the half width, at least 0.75, or 1.35 when the width is not
        // finite; a half width of 4 gives 1.8.
        return headingWithRadius(currentYaw, desiredYaw, measuredTravelledDistance,
                Math.max(0.75, Double.isFinite(maximumHalfWidth) ? maximumHalfWidth * 0.45 : 1.35));
    }

    /** Uses a tighter turning radius for close goals. */
    public static float approachHeading(float currentYaw,
                                        float desiredYaw,
                                        double measuredTravelledDistance,
                                        double maximumHalfWidth) {
        return headingWithRadius(currentYaw, desiredYaw, measuredTravelledDistance,
                Math.max(0.35, Double.isFinite(maximumHalfWidth) ? maximumHalfWidth * 0.2 : 0.6));
    }

    private static float headingWithRadius(
            float currentYaw,
            float desiredYaw,
            double measuredTravelledDistance,
            double turningRadius
    ) {
        if (!Float.isFinite(currentYaw)) {
            return 0F;
        }
        // Standing still or a bad distance means no turn, so the dragon never spins in place.
        if (!Float.isFinite(desiredYaw)
                || !Double.isFinite(measuredTravelledDistance)
                || measuredTravelledDistance <= 1.0E-5) {
            return currentYaw;
        }
        // The turn angle is the arc angle for the distance travelled, capped at 10 degrees. For
        // example 0.1 blocks on a 1.8 radius is about 3.2 degrees.
        float maximum = (float) Math.min(10D, Math.toDegrees(measuredTravelledDistance
                / turningRadius));
        return currentYaw + Math.clamp(NightFuryMountedLook.wrap(desiredYaw - currentYaw),
                -maximum, maximum);
    }
}
