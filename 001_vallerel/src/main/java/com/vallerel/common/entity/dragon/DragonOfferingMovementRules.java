/*
 * Stateless geometry on the horizontal X/Z plane for walking a dragon toward a point: yaw
 * wrapping, a capped step toward a target, and how far a point strays from the start-to-target
 * line. stepTowards and stationaryBodyYaw reject non-finite input, while lateralDeviation does no
 * checks. PlanarStep returns the chosen move together with the distances before and after it, so
 * callers can test progress without working them out again.
 */
package com.vallerel.common.entity.dragon;

/** Deterministic planar movement primitives. */
public final class DragonOfferingMovementRules {
    private DragonOfferingMovementRules() {
    }

    /** Returns a finite yaw inside Minecraft's normalized interval. */
    public static float stationaryBodyYaw(float bodyYaw) {
        validateFinite(bodyYaw, "bodyYaw");
        // Java's % keeps the sign of the dividend, so modulo lies in (-360, 360), and the ternary
        // folds it into [-180, 180). For example, 540 becomes 180 and then -180, and -200 becomes
        // 160.
        float modulo = bodyYaw % 360.0F;
        return modulo >= 180.0F
                ? modulo - 360.0F
                : modulo < -180.0F ? modulo + 360.0F : modulo;
    }

    public static PlanarStep stepTowards(
            double currentX,
            double currentZ,
            double targetX,
            double targetZ,
            double maximumStep
    ) {
        validateFinite(currentX, "currentX");
        validateFinite(currentZ, "currentZ");
        validateFinite(targetX, "targetX");
        validateFinite(targetZ, "targetZ");
        validateFinite(maximumStep, "maximumStep");
        if (maximumStep <= 0.0) {
            throw new IllegalArgumentException("Maximum step must be positive");
        }
        double deltaX = targetX - currentX;
        double deltaZ = targetZ - currentZ;
        double distanceBefore = Math.hypot(deltaX, deltaZ);
        // Within 1e-9 of the target, the step and both distances are zero, so makesProgress
        // reports false and no division by a near-zero distance happens.
        if (distanceBefore <= 1.0E-9) {
            return new PlanarStep(0.0, 0.0, 0.0, 0.0);
        }
        // The scale caps the move at maximumStep and never overshoots. A delta of (6, 8) is
        // distance 10; with step 2 the scale is 0.2, the move is (1.2, 1.6) and distanceAfter is
        // 8. With step 20 the scale is 1 and distanceAfter is 0.
        double scale = Math.min(1.0, maximumStep / distanceBefore);
        double applied = deltaX * scale;
        double appliedZ = deltaZ * scale;
        return new PlanarStep(
                applied,
                appliedZ,
                distanceBefore,
                Math.hypot(deltaX - applied, deltaZ - appliedZ));
    }

    /** Distance from a point to the line through start and target. */
    public static double lateralDeviation(
            double startX,
            double startZ,
            double targetX,
            double targetZ,
            double pointX,
            double pointZ
    ) {
        double segmentX = targetX - startX;
        double segmentZ = targetZ - startZ;
        double length = Math.hypot(segmentX, segmentZ);
        if (length <= 1.0E-9) {
            // Start and target coincide, so there is no line, and the result is the plain distance
            // from the point to start.
            return Math.hypot(pointX - startX, pointZ - startZ);
        }
        double relativeX = startX - pointX;
        double relativeZ = startZ - pointZ;
        // The 2D cross product divided by the segment length gives the distance to the unbounded
        // line. For start (0,0), target (10,0) and point (3,4): |10*-4 - (-3)*0| / 10 = 4.
        return Math.abs(segmentX * relativeZ - relativeX * segmentZ) / length;
    }

    private static void validateFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    public record PlanarStep(
            double deltaX,
            double deltaZ,
            double distanceBefore,
            double distanceAfter
    ) {
        public boolean makesProgress() {
            // The comparison is strict, so a zero-length step counts as no progress.
            return distanceAfter < distanceBefore;
        }
    }
}
