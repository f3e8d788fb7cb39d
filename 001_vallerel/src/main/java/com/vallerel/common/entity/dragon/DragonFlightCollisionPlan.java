/*
 * Breaks a movement displacement into equal collision substeps no longer than a maximum length,
 * and supplies the velocity response after a swept impact. plan works out how many substeps the
 * distance needs and caps them at 64. When the cap is hit, it shortens the displacement and marks
 * the sweep incomplete. The nested Plan record carries the result and answers progress fractions.
 * maximumSubstepForBody derives a substep length from body size that can be fed to plan, and
 * resolveImpact strips the into-surface part of a velocity.
 */
package com.vallerel.common.entity.dragon;

/**
 * Splits movement into bounded collision substeps so fast travel cannot step through geometry.
 */
public final class DragonFlightCollisionPlan {
    public static final double DEFAULT_MAXIMUM_SUBSTEP_BLOCKS = 0.35;
    public static final int MAXIMUM_SUBSTEPS = 64;
    /**
     * Smallest substep length plan accepts; the largest it accepts is one block.
     */
    private static final double MINIMUM_SUBSTEP_BLOCKS = 0.05;

    private DragonFlightCollisionPlan() {
    }

    public static Plan plan(FlightVector displacement, boolean destinationLoaded) {
        return plan(displacement, DEFAULT_MAXIMUM_SUBSTEP_BLOCKS, destinationLoaded);
    }

    public static Plan plan(FlightVector displacement,
                            double maximumSubstepBlocks,
                            boolean destinationLoaded) {
        if (displacement == null
                || !Double.isFinite(maximumSubstepBlocks)
                || maximumSubstepBlocks < MINIMUM_SUBSTEP_BLOCKS
                || maximumSubstepBlocks > 1.0) {
            throw new IllegalArgumentException("A finite bounded collision displacement is required");
        }

        double distance = displacement.length();
        // A negligible displacement becomes one zero-length substep that counts as a complete
        // sweep, so callers need no special case for standing still.
        if (distance <= 1.0E-12) {
            return new Plan(
                    FlightVector.ZERO,
                    FlightVector.ZERO,
                    1,
                    maximumSubstepBlocks,
                    destinationLoaded,
                    true);
        }

        // Example: distance 1.0 at a maximum of 0.35 gives ceil(2.857) = 3 substeps of about 0.333
        // blocks each.
        int requiredSubsteps = Math.max(1, (int) Math.ceil(distance / maximumSubstepBlocks));
        int substeps = Math.min(MAXIMUM_SUBSTEPS, requiredSubsteps);
        // Example: distance 30 at 0.35 needs 86 substeps. Only 64 are used, the displacement is
        // capped to the 22.4 blocks they can cover, and completeSweep is false, so the rest of the
        // motion is not swept this call.
        boolean completeSweep = requiredSubsteps <= MAXIMUM_SUBSTEPS;
        FlightVector plannedDisplacement = completeSweep
                ? displacement
                : displacement.limited(maximumSubstepBlocks * MAXIMUM_SUBSTEPS);
        return new Plan(
                plannedDisplacement,
                plannedDisplacement.scale(1.0 / substeps),
                substeps,
                maximumSubstepBlocks,
                destinationLoaded,
                completeSweep);
    }

    /** Keeps each collision test no larger than one-quarter of the smallest physical extent, within safe bounds. */
    public static double maximumSubstepForBody(double smallestBodyExtent) {
        if (!Double.isFinite(smallestBodyExtent) || smallestBodyExtent <= 0.0) {
            throw new IllegalArgumentException("A finite positive body extent is required");
        }
        // Example: an extent of 0.6 gives 0.15, an extent of 4 gives 1.0, clamped down to 0.35,
        // and anything under 0.6 is raised to the 0.15 floor.
        return Math.clamp(smallestBodyExtent * 0.25, 0.15, DEFAULT_MAXIMUM_SUBSTEP_BLOCKS);
    }

    /** Removes inward velocity and scales the remaining sliding velocity by the retention factor. */
    public static FlightVector resolveImpact(FlightVector velocity,
                                             FlightVector collisionNormal,
                                             double tangentialRetention) {
        if (velocity == null
                || collisionNormal == null
                || !Double.isFinite(tangentialRetention)
                || tangentialRetention < 0.0
                || tangentialRetention > 1.0) {
            throw new IllegalArgumentException("A finite swept-impact response is required");
        }
        // A zero or degenerate normal gives no direction to slide along, so all velocity is
        // dropped.
        FlightVector normal = collisionNormal.normalizedOrZero();
        if (normal.length() <= 1.0E-12) {
            return FlightVector.ZERO;
        }
        // Only a negative dot product, meaning motion into the surface, is removed; motion away
        // from it is left alone. Example: velocity (0, -2, 3) on normal (0, 1, 0) becomes (0, 0,
        // 3), then a retention of 0.5 gives (0, 0, 1.5).
        double intoSurface = Math.min(0.0, velocity.dot(normal));
        FlightVector nonPenetrating = velocity.subtract(normal.scale(intoSurface));
        return nonPenetrating.scale(tangentialRetention);
    }

    /** Immutable substep plan for one displacement. */
    public record Plan(FlightVector displacement,
                       FlightVector displacementPerSubstep,
                       int substeps,
                       double maximumSubstepBlocks,
                       boolean destinationLoaded,
                       boolean completeSweep) {
        public Plan {
            if (displacement == null
                    || displacementPerSubstep == null
                    || substeps < 1
                    || substeps > MAXIMUM_SUBSTEPS
                    || !Double.isFinite(maximumSubstepBlocks)
                    || displacementPerSubstep.length() > maximumSubstepBlocks + 1.0E-9) {
                throw new IllegalArgumentException("Collision substeps must be finite and bounded");
            }
        }

        public boolean mustStopAtLoadedBoundary() {
            // An unloaded destination means the mover must halt at the edge of loaded terrain
            // rather than complete the displacement.
            return !destinationLoaded;
        }

        public double fractionAfterSubstep(int completedSubsteps) {
            if (completedSubsteps < 0 || completedSubsteps > substeps) {
                throw new IllegalArgumentException("Collision substep index is outside the plan");
            }
            // Valid indices run from 0 to substeps inclusive; 2 of 3 completed gives about 0.667.
            return (double) completedSubsteps / substeps;
        }
    }
}
