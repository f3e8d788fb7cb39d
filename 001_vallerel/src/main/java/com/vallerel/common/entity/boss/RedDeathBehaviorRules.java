/*
 * Stateless predicates and one chooser for the boss's targeting, attack start, bite prediction,
 * fire protection and bite hit decisions. Each method reads only its arguments and returns a
 * decision, so callers must supply the current ticks, distances and flags every time they ask.
 * Non-finite numbers and out-of-range limits make the boolean checks return false rather than
 * throw. The exceptions are inactivityElapsed, which throws on a negative delay, and chooseAttack,
 * which throws on a null previous attack.
 */
package com.vallerel.common.entity.boss;

import net.minecraft.class_243;

final class RedDeathBehaviorRules {
    private RedDeathBehaviorRules() {
    }

    static boolean isEligiblePlayer(boolean alive, boolean creative, boolean spectator) {
        return alive && !creative && !spectator;
    }

    static boolean isInsideHorizontalRadius(double x, double z, double originX, double originZ, double radius) {
        // A NaN or infinite coordinate, or a negative radius, rejects the point here instead of
        // letting NaN comparisons decide.
        if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(originX)
                || !Double.isFinite(originZ) || !Double.isFinite(radius) || radius < 0) {
            return false;
        }
        double dx = x - originX;
        double dz = z - originZ;
        // Squared distances are compared, so no square root is taken; Y is ignored and the
        // boundary counts as inside, e.g. offset (3, 4) with radius 5 gives 25 <= 25.
        return dx * dx + dz * dz <= radius * radius;
    }

    static boolean inactivityElapsed(long lastActivityTick, long currentTick, int requiredIdleTicks) {
        if (requiredIdleTicks < 0) {
            throw new IllegalArgumentException("A delay cannot be negative");
        }
        // A negative last tick means no recorded activity, and a current tick earlier than the
        // last one also fails; e.g. last 100, current 160, required 60 gives 60 >= 60, true.
        return lastActivityTick >= 0 && currentTick >= lastActivityTick
                && currentTick - lastActivityTick >= requiredIdleTicks;
    }

    /**
     * Allows a ranged attack once the cooldown is over, the chase has lasted long enough, the
     * distance is within range and the target is in sight.
     */
    static boolean canStartRangedAttack(
            int cooldown,
            int chaseTicks,
            int settleTicks,
            double horizontalDistance,
            double minDistance,
            double maxDistance,
            boolean clearLineOfSight) {
        // Every clause must hold; e.g. cooldown 0, chase 40, settle 40 and distance 12 within
        // 8..30 passes, but chase 39 fails; a zero maxDistance fails even when minDistance is
        // zero.
        return cooldown <= 0
                && settleTicks >= 0
                && chaseTicks >= settleTicks
                && Double.isFinite(horizontalDistance) && horizontalDistance >= 0
                && Double.isFinite(minDistance) && minDistance >= 0
                && Double.isFinite(maxDistance) && maxDistance > 0
                && maxDistance >= minDistance
                && horizontalDistance >= minDistance
                && horizontalDistance <= maxDistance
                && clearLineOfSight;
    }

    /** A preemptive opportunity lets the bite start before the minimum chase time. */
    static boolean canStartBiteApproach(
            int cooldown,
            int chaseTicks,
            int settleTicks,
            double mouthDistance,
            double preemptiveMaxDistance,
            boolean preemptiveOpportunity,
            boolean terrainSafe,
            boolean clearLineOfSight) {
        // Only the chase-time check can be skipped by the preemptive flag; cooldown, range,
        // terrain and sight still apply, and unlike the ranged check there is no minimum distance.
        return cooldown <= 0
                && settleTicks >= 0
                && (preemptiveOpportunity || chaseTicks >= settleTicks)
                && Double.isFinite(mouthDistance) && mouthDistance >= 0
                && Double.isFinite(preemptiveMaxDistance) && preemptiveMaxDistance > 0
                && mouthDistance <= preemptiveMaxDistance
                && terrainSafe
                && clearLineOfSight;
    }

    /**
     * True when the target is inside the mouth contact sphere, or will pass through it within the
     * preview tick window given its current relative velocity. Receding, stationary or too distant
     * targets produce no opportunity.
     */
    static boolean isPreemptiveBiteOpportunity(
            class_243 targetOffsetFromMouth,
            class_243 relativeTargetVelocity,
            int earliestPreviewTick,
            int latestPreviewTick,
            double contactRadius,
            double preemptiveMaxDistance) {
        // Rejects null or non-finite vectors, a window that is negative or reversed, and a max
        // range smaller than the contact radius.
        if (!isFinite(targetOffsetFromMouth) || !isFinite(relativeTargetVelocity)
                || !Double.isFinite(contactRadius) || !Double.isFinite(preemptiveMaxDistance)
                || earliestPreviewTick < 0
                || latestPreviewTick < earliestPreviewTick
                || contactRadius <= 0
                || preemptiveMaxDistance < contactRadius) {
            return false;
        }
        double radiusSq = contactRadius * contactRadius;
        double currentDistanceSq = targetOffsetFromMouth.method_1027();
        // A target already inside the sphere counts even if it is moving away; the boundary is
        // inclusive.
        if (currentDistanceSq <= radiusSq) {
            return true;
        }
        // Beyond the max range no motion is predicted, however fast the target approaches.
        if (currentDistanceSq > preemptiveMaxDistance * preemptiveMaxDistance) {
            return false;
        }
        double velocitySq = relativeTargetVelocity.method_1027();
        // A near-zero squared relative speed counts as stationary, which also avoids dividing by a
        // tiny value below.
        if (velocitySq < 1.0E-7) {
            return false;
        }
        double towardTick = targetOffsetFromMouth.method_1026(relativeTargetVelocity);
        // A non-negative dot product means the offset is not shrinking, so the closest point is
        // now, and the check above already found that outside the sphere.
        if (towardTick >= 0) {
            return false;
        }
        // For linear motion p + v*t the nearest tick is -(p.v)/|v|^2, clamped to the window; e.g.
        // p=(20,0,0), v=(-2,0,0) gives t=10, and a 0..5 window clamps it to 5, leaving offset 10,
        // inside radius 14.
        double closestTick = -towardTick / velocitySq;
        closestTick = Math.clamp(closestTick, earliestPreviewTick, latestPreviewTick);
        class_243 closestOffset = targetOffsetFromMouth.method_1019(relativeTargetVelocity.method_1021(closestTick));
        return closestOffset.method_1027() <= radiusSq;
    }

    /**
     * A null vector counts as non-finite, so the guard above also covers null arguments.
     */
    private static boolean isFinite(class_243 vector) {
        return vector != null
                && Double.isFinite(vector.field_1352)
                && Double.isFinite(vector.field_1351)
                && Double.isFinite(vector.field_1350);
    }

    /**
     * Interrupts the current action for a preemptive bite only outside a non-interruptible attack
     * frame.
     */
    static boolean shouldInterruptForPreemptiveBite(
            boolean eligible,
            boolean nonInterruptibleAttackFrame,
            int cooldown,
            boolean preemptiveOpportunity,
            boolean assertPath) {
        // A ready bite with a path still does nothing during a non-interruptible frame.
        return eligible
                && !nonInterruptibleAttackFrame
                && cooldown <= 0
                && preemptiveOpportunity
                && assertPath;
    }

    /**
     * Protects the fire breath during its windup and until the first shot, unless the target is
     * already in physical contact with the mouth. A published shot frame is always protected.
     */
    static boolean protectFireCommitment(
            boolean inWindup,
            boolean shooting,
            int elapsedShootingTicks,
            int firstShotTick,
            boolean publishedShotFrame,
            double mouthEdgeDistance,
            double contactRadius) {
        // This return comes before the contact test, so a published shot frame stays protected
        // even when the target touches the mouth.
        if (shooting && publishedShotFrame) {
            return true;
        }
        // Covers the whole windup and shooting ticks up to and including firstShotTick; e.g. with
        // firstShotTick 3, elapsed 3 is protected and elapsed 4 is not.
        boolean protectedWindupOrOneShotPublication =
                inWindup || (shooting && elapsedShootingTicks <= firstShotTick);
        // A negative or non-finite edge distance never counts as contact, so protection stays in
        // force.
        boolean hasPhysicallyContactedTarget = Double.isFinite(mouthEdgeDistance)
                && mouthEdgeDistance >= 0.0
                && mouthEdgeDistance <= contactRadius;
        return protectedWindupOrOneShotPublication && !hasPhysicallyContactedTarget;
    }

    /**
     * NONE is both the result when nothing is ready and a valid previous marker.
     */
    enum Attack {
        NONE,
        FIRE,
        BITE
    }

    /**
     * When both attacks are ready, alternates with the previous attack.
     */
    static Attack chooseAttack(boolean fireReady, boolean biteReady, Attack lastAttack) {
        // Null is rejected rather than being treated as NONE.
        if (lastAttack == null) {
            throw new IllegalArgumentException("The previous attack marker is required");
        }
        if (fireReady && biteReady) {
            // After FIRE the result is BITE; after BITE or NONE it is FIRE.
            return lastAttack == Attack.FIRE ? Attack.BITE : Attack.FIRE;
        }
        if (fireReady) {
            return Attack.FIRE;
        }
        if (biteReady) {
            return Attack.BITE;
        }
        return Attack.NONE;
    }

    /**
     * Replans once the lane has been blocked for at least the grace period.
     */
    static boolean shouldReplanBlockedLane(int blockedTicks, int graceTicks) {
        // A grace of zero or less never triggers a replan, however long the lane is blocked.
        return graceTicks > 0 && blockedTicks >= graceTicks;
    }

    /** Uses phase-local ticks for the hit window. */
    static boolean shouldApplyBiteHit(
            int phaseAgeTicks,
            int hitStartTick,
            int hitEndTick,
            boolean alreadyApplied,
            double horizontalMouthDistance,
            double maxMouthDistance,
            boolean clearLineOfSight,
            boolean mouthFacingTarget) {
        // The window is inclusive at both ends, e.g. start 10 and end 14 allows ages 10 to 14, and
        // alreadyApplied blocks a second hit in the same window.
        return !alreadyApplied
                && hitStartTick >= 0
                && hitEndTick >= hitStartTick
                && phaseAgeTicks >= hitStartTick
                && phaseAgeTicks <= hitEndTick
                && Double.isFinite(horizontalMouthDistance) && horizontalMouthDistance >= 0
                && Double.isFinite(maxMouthDistance) && maxMouthDistance > 0
                && horizontalMouthDistance <= maxMouthDistance
                && clearLineOfSight
                && mouthFacingTarget;
    }
}
