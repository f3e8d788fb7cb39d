/*
 * Holds stateless numeric rules for recalling a dragon. They cover how far from the owner to stage
 * it, how long to wait, what counts as progress or a stall, when it has arrived, and which offsets
 * to try when placing it.
 */
package com.vallerel.common.server.dragon;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_3532;

final class DragonRecallRules {
    static final int MINIMUM_APPROACH_DISTANCE_BLOCKS = 24;
    static final int MAXIMUM_APPROACH_DISTANCE_BLOCKS = 248;
    static final int ARRIVAL_CONFIRMATION_RADIUS_BLOCKS = 48;
    static final int CANDIDATE_DIRECTIONS = 12;
    static final int CANDIDATE_RINGS = 5;

    /**
     * The golden angle, π(3−√5), is about 2.4 radians. Stepping by it spreads successive candidate
     * directions around the circle without repeating.
     */
    private static final double GOLDEN_ANGLE_RADIANS =
            Math.PI * (3.0D - Math.sqrt(5.0D));

    private DragonRecallRules() {
    }

    /**
     * Allows 4 ticks per block plus a grace period, clamped to between 600 and 12000 ticks.
     * Examples: a squared distance of 10000 gives 100 blocks, and 400+200 = 600. A squared
     * distance of 250000 gives 500 blocks, and 2000+200 = 2200. Non-finite or negative input
     * yields 600.
     */
    static int approachTimeoutTicks(double pDistanceSquared) {
        if (!Double.isFinite(pDistanceSquared) || pDistanceSquared < 0.0D) {
            return 600;
        }
        double travelTicks = Math.ceil(Math.sqrt(pDistanceSquared) * 4.0D);
        return (int) Math.min(
                12000.0D,
                Math.max(600.0D, travelTicks + SERVERBOUND_GRACE_TICKS)
        );
    }

    /**
     * This is a compile-time constant, so using it above its declaration still works.
     */
    private static final int SERVERBOUND_GRACE_TICKS = 10 * 20;

    /**
     * Takes the smaller of view and simulation distance, steps one chunk inside, subtracts 8
     * blocks and halves, then clamps the result to 24..248. Example: view 12, simulation 10 gives
     * 9*16-8 = 136, then 68. Simulation 2 gives 8/2 = 4, which is raised to 24.
     */
    static int approachDistanceBlocks(int pViewDistanceChunks, int pSimulationDistanceChunks) {
        int activeDistance = Math.min(pViewDistanceChunks, pSimulationDistanceChunks);
        int insideEdge = Math.max(0, activeDistance - 1) * 16 - 8;
        return class_3532.method_15340(
                insideEdge / 2,
                MINIMUM_APPROACH_DISTANCE_BLOCKS,
                MAXIMUM_APPROACH_DISTANCE_BLOCKS
        );
    }

    static boolean shouldMaterialize(
            boolean pResolvedFromRecallTicket,
            boolean pSameDimension,
            boolean pPositionTicking
    ) {
        // Any one condition is enough: a ticket-based resolution, a different dimension, or a
        // position that is not ticking.
        return pResolvedFromRecallTicket || !pSameDimension || !pPositionTicking;
    }

    static boolean isSafeStagingDistance(double pHorizontalDistanceSquared) {
        // At least 24 blocks horizontally. NaN and infinite distances fail.
        return Double.isFinite(pHorizontalDistanceSquared) && pHorizontalDistanceSquared >= 24.0D * 24.0D;
    }

    static boolean hasReachedOwner(
            double pBodyGapSquared,
            double pFeetHeightDifference,
            boolean pGrounded
    ) {
        // Requires the dragon to be grounded, within a 1.75-block horizontal body gap, and within
        // 1.25 blocks of the owner's feet height. A NaN gap fails the finiteness test.
        return pGrounded
                && Double.isFinite(pBodyGapSquared)
                && pBodyGapSquared >= 0.0D
                && pBodyGapSquared <= 1.75D * 1.75D
                && Math.abs(pFeetHeightDifference) <= 1.25D;
    }
    /**
     * Landing commits within 21 blocks horizontally, which is closer than the 24-block staging
     * minimum.
     */
    static boolean shouldCommitLanding(double pHorizontalDistanceSquared) {
        return Double.isFinite(pHorizontalDistanceSquared)
                && pHorizontalDistanceSquared <= 21.0D * 21.0D;
    }

    static boolean hasReachedCommittedLanding(
            double pBodyGapSquaredAtCommit,
            double pHeightDifference,
            boolean pGrounded
    ) {
        // This applies exactly the same thresholds as hasReachedOwner.
        return hasReachedOwner(pBodyGapSquaredAtCommit, pHeightDifference, pGrounded);
    }

    /**
     * Finds the horizontal gap between two axis-aligned boxes. An axis where the boxes overlap
     * contributes 0. Example: dragon X [0,4] and owner X [6,7] give dx = 2, so with overlapping Z
     * the result is 4.
     */
    static double horizontalBodyGapSquared(
            double pDragonMinX,
            double pDragonMaxX,
            double pDragonMinZ,
            double pDragonMaxZ,
            double pOwnerMinX,
            double pOwnerMaxX,
            double pOwnerMinZ,
            double pOwnerMaxZ
    ) {
        double dx = Math.max(
                0.0D,
                Math.max(pDragonMinX - pOwnerMaxX, pOwnerMinX - pDragonMaxX)
        );
        double dz = Math.max(
                0.0D,
                Math.max(pDragonMinZ - pOwnerMaxZ, pOwnerMinZ - pDragonMaxZ)
        );
        return dx * dx + dz * dz;
    }

    private static final double MIN_PROGRESS_SQUARED = 4.0D;

    static boolean madeMeaningfulProgress(
            double pBestDistanceSquared,
            double pCurrentDistanceSquared
    ) {
        // The margin is 4 in squared units, not blocks. Example: with best 100, current 95 counts
        // (99 < 100), but current 96.5 does not (100.5).
        return pCurrentDistanceSquared + MIN_PROGRESS_SQUARED < pBestDistanceSquared;
    }

    static boolean hasStalled(long pNow, long pLastProgressTick, int pStallTimeoutTicks) {
        // A negative timeout turns stall detection off.
        return pStallTimeoutTicks >= 0
                && pNow - pLastProgressTick >= pStallTimeoutTicks;
    }

    static boolean isNearExpectedArrival(class_2338 pActual, class_2338 pExpected) {
        // Long arithmetic keeps the squared deltas from overflowing int. Only X and Z are
        // compared.
        long deltaX = (long) pActual.method_10263() - pExpected.method_10263();
        long deltaZ = (long) pActual.method_10260() - pExpected.method_10260();
        long radius = ARRIVAL_CONFIRMATION_RADIUS_BLOCKS;
        return deltaX * deltaX + deltaZ * deltaZ <= radius * radius;
    }

    /**
     * Valid attempts are 0..59. The ring is attempt/12 and the direction is attempt%12. The base
     * angle comes from the UUID hash mapped to [0, 2π). The radius shrinks 4 blocks per ring but
     * never below 24. Example: attempt 13 uses ring 1, direction 1, and a radius of
     * approachDistance−4. Coordinates are floored, and Y is always 0.
     */
    static class_2338 candidateOffset(UUID pDragonId, int pApproachDistance, int pAttempt) {
        if (pAttempt < 0 || pAttempt >= CANDIDATE_DIRECTIONS * CANDIDATE_RINGS) {
            throw new IllegalArgumentException("Unknown dragon recall placement attempt: " + pAttempt);
        }
        int ring = pAttempt / CANDIDATE_DIRECTIONS;
        int direction = pAttempt % CANDIDATE_DIRECTIONS;
        double identityAngle =
                Integer.toUnsignedLong(pDragonId.hashCode()) / 4_294_967_296D * Math.PI * 2.0D;
        double angle = identityAngle + direction * GOLDEN_ANGLE_RADIANS;
        int radius = Math.max(MINIMUM_APPROACH_DISTANCE_BLOCKS, pApproachDistance - ring * 4);

        return new class_2338(
                class_3532.method_15357(Math.cos(angle) * radius),
                0,
                class_3532.method_15357(Math.sin(angle) * radius)
        );
    }
}
