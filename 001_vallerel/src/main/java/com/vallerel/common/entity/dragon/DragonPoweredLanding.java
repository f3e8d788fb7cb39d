/*
 * Stateless rules for a dragon's powered landing: when to face its motion, a horizontal velocity
 * that eases into the landing point, fanned candidate spots for a SIT landing, and a cap on sink
 * rate so height is lost across the approach. horizontal hands each axis to
 * NightFuryFlightRules.acceleratedLandingComponent along with the current velocity component.
 */
package com.vallerel.common.entity.dragon;

/**
 * Pure landing movement rules.
 */
public final class DragonPoweredLanding {
    private DragonPoweredLanding() {
    }

    /** Flight may leave hover once there is real travel and meaningful distance left. */
    public static boolean orientToMotion(double horizontalSpeed, double remainingDistance) {
        // Non-finite input gives false, so hovering continues.
        return Double.isFinite(horizontalSpeed)
                && Double.isFinite(remainingDistance)
                && horizontalSpeed > 0.12
                && remainingDistance > 0.8;
    }

    /** Approaches at most at the given speed, slowing as the remaining distance shrinks. */
    public static Horizontal horizontal(
            double currentX,
            double currentZ,
            double offsetX,
            double offsetZ,
            double cruiseSpeed
    ) {
        if (!Double.isFinite(currentX)
                || !Double.isFinite(currentZ)
                || !Double.isFinite(offsetX)
                || !Double.isFinite(offsetZ)
                || !Double.isFinite(cruiseSpeed)
                || cruiseSpeed < 0.0) {
            throw new IllegalArgumentException("Finite landing movement required");
        }
        double horizontalDistance = Math.hypot(offsetX, offsetZ);
        // Speed is 18% of the remaining distance, capped at cruise. At 10 blocks with cruise 1.0
        // it is 1.0; at 2 blocks it is 0.36, so the dragon slows near the point.
        double speed = Math.min(cruiseSpeed, horizontalDistance * 0.18);
        // This scales the offset to length speed; below 1e-6 it yields zero instead of dividing.
        double scale = horizontalDistance > 1.0E-6 ? speed / horizontalDistance : 0.0;
        return new Horizontal(
                NightFuryFlightRules.acceleratedLandingComponent(currentX, offsetX * scale),
                NightFuryFlightRules.acceleratedLandingComponent(currentZ, offsetZ * scale));
    }

    /** Candidate SIT landing offsets fanned out alternately to both sides of the current yaw. */
    public static Horizontal sitLandingOffset(float bodyYaw, double height, int attemptIndex) {
        if (!Float.isFinite(bodyYaw)
                || !Double.isFinite(height)
                || attemptIndex < 0
                || attemptIndex >= 36) {
            throw new IllegalArgumentException("Invalid SIT approach candidate");
        }
        int imageIndex = attemptIndex % 12;
        // Image indexes 0 to 11 map to 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6. Times 30 degrees,
        // that is straight ahead, then alternating sides out to 150, then 180 behind.
        int sidePair = (imageIndex + 1) / 2 * (imageIndex % 2 == 0 ? -1 : 1);
        double yawOffset = sidePair * 30.0;
        double angle = Math.toRadians(bodyYaw + yawOffset);
        // The base radius is clamped to 10..24 blocks (height 30 gives 27, clamped to 24). Each
        // further ring of 12 attempts adds 4, so attempts 24 to 35 sit 8 blocks further out.
        double radius = Math.clamp(height * 0.9, 10.0, 24.0)
                + (attemptIndex / 12) * 4.0;
        // (-sin, cos) is Minecraft's forward vector for a yaw, so yaw 0 points toward +Z.
        return new Horizontal(-Math.sin(angle) * radius, Math.cos(angle) * radius);
    }

    /** Limits descent so the height is lost over the remaining horizontal flight, not after arrival. */
    public static double diagonalDescent(
            double desiredDescent,
            double height,
            double horizontalDistance,
            double cruiseSpeed
    ) {
        if (!Double.isFinite(desiredDescent)
                || !Double.isFinite(height)
                || !Double.isFinite(horizontalDistance)
                || !Double.isFinite(cruiseSpeed)) {
            throw new IllegalArgumentException("Finite descent required");
        }
        // Close to the ground or nearly overhead, the desired descent passes through unchanged.
        if (height <= 2.0 || horizontalDistance <= 1.0) {
            return desiredDescent;
        }
        double clearance = Math.max(0.25, height - 1.5);
        double ticks = Math.max(1.0, horizontalDistance / Math.max(0.08, cruiseSpeed));
        // Example: height 11.5 gives clearance 10; distance 20 at cruise 0.5 is 40 ticks, so the
        // sink cap is 0.25. A desired -0.6 becomes -0.25. A climb (positive value) is returned as
        // is. The cap never drops below 0.025.
        return Math.max(desiredDescent, -Math.max(0.025, clearance / ticks));
    }

    public record Horizontal(double x, double z) {
    }
}
