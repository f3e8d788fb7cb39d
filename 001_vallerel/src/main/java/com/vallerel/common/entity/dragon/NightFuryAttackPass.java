/*
 * Geometry for a straight strafing pass over a target. The factory methods fix a center above the
 * target, a heading from dragon to target using only field_1352 and field_1350, and an entry and
 * exit on either side. The instance tests measure the dragon's offset from center along direction,
 * negative on the entry side and positive past the target, to decide when it has reached entry,
 * may turn, has cleared or may fire. The static helpers give waypoints and tests that need no
 * pass.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_243;

/** Deterministic lateral intercept path. */
public record NightFuryAttackPass(class_243 center, class_243 direction, class_243 entry, class_243 exit) {
    public static final double STANDOFF = 42.0;
    public static final double ALTITUDE = 9.0;
    public static final double TURN_CLEARANCE = 28.0;
    public static final double TURN_MOVE_MODIFIER = 1.9;
    public static final int MINIMUM_SHOT_INTERVAL_TICKS = 100;
    public static final int MAXIMUM_LEG_TICKS = 240;
    public static final double RIVAL_TURN_BACK_DISTANCE = 48.0;

    public static NightFuryAttackPass toward(class_243 pDragon, class_243 pTarget, class_243 pMotion) {
        return toward(pDragon, pTarget, pMotion, 0);
    }

    public static NightFuryAttackPass toward(class_243 pDragon, class_243 pTarget, class_243 pMotion,
            int pCooldownTicks) {
        // Only the field_1352 and field_1350 differences count, so height never changes the
        // heading.
        class_243 radial = new class_243(pTarget.field_1352 - pDragon.field_1352, 0.0,
                pTarget.field_1350 - pDragon.field_1350);
        // When dragon and target share a column, horizontal motion sets the heading; with none
        // either, a fixed (0, 0, 1) is used.
        if (radial.method_37268() < 1.0E-6) {
            radial = new class_243(pMotion.field_1352, 0.0, pMotion.field_1350);
        }
        if (radial.method_37268() < 1.0E-6) radial = new class_243(0.0, 0.0, 1.0);
        class_243 direction = radial.method_1029();
        class_243 center = new class_243(pTarget.field_1352, pTarget.field_1351 + ALTITUDE, pTarget.field_1350);
        double speed = Math.clamp(pMotion.method_37267(), 0.35, 2.8);
        double currentDistance = radial.method_37267();
        // Example: currentDistance 50, speed 1.0, cooldown 60 give (50 + 36 + 40) * 0.5 + 8 = 71,
        // so extension is 29 and entry uses 71 against an exit of 42; a cooldown of 20 or less
        // gives no extension.
        double readyDistance = (currentDistance + 36.0
                + speed * Math.max(0, pCooldownTicks - 20)) * 0.5 + 8.0;
        double extension = pCooldownTicks <= 20
                ? 0.0 : Math.clamp(readyDistance - STANDOFF, 0.0, 90.0);
        // The entry moves farther out while the cooldown runs; the exit stays at STANDOFF.
        return new NightFuryAttackPass(center,
                direction, center.method_1020(direction.method_1021(STANDOFF + extension)),
                center.method_1019(direction.method_1021(STANDOFF)));
    }

    /** Intercepts a hostile dragon, matching its height when it is airborne. */
    public static NightFuryAttackPass towardRival(class_243 pDragon, class_243 pTarget, class_243 pMotion,
            boolean pAirborneTarget) {
        // Keeps the heading from toward but rebuilds center and puts entry and exit both STANDOFF
        // out, so a rival pass is never extended.
        NightFuryAttackPass pass = toward(pDragon, pTarget, pMotion, 0);
        class_243 center = new class_243(pTarget.field_1352,
                pAirborneTarget ? aerialPassHeight(pDragon.field_1351, pTarget.field_1351) : pass.center.field_1351,
                pTarget.field_1350);
        return new NightFuryAttackPass(center, pass.direction,
                center.method_1020(pass.direction.method_1021(STANDOFF)),
                center.method_1019(pass.direction.method_1021(STANDOFF)));
    }

    /** Keeps the pass within eight blocks of the target's height. */
    public static double aerialPassHeight(double pCurrentY, double pTargetY) {
        // Example: target at 64 and dragon at 80 give 72; a dragon at 60 stays at 60.
        return Math.clamp(pCurrentY, pTargetY - 8.0,
                pTargetY + 8.0);
    }

    /**
     * True once the dragon is at least the turn-back distance from the target
     * horizontally and still moving away from it.
     */
    public static boolean shouldTurnBackToRival(class_243 pPosition, class_243 pMotion,
            class_243 pKnownTarget) {
        class_243 away = pPosition.method_1020(pKnownTarget).method_18805(1.0, 0.0, 1.0);
        return away.method_37267() >= RIVAL_TURN_BACK_DISTANCE
                && away.method_1026(pMotion) > 0.0;
    }

    /** A point ahead along the current horizontal heading, or the position itself when too slow. */
    public static class_243 firingRunWaypoint(class_243 pPosition, class_243 pMotion) {
        double speed = pMotion.method_37267();
        // Below 0.35 or non-finite speed there is no usable heading, so the position itself comes
        // back.
        if (!Double.isFinite(speed) || speed < 0.35) return pPosition;
        // Speed 1 gives 14; speed 0.5 gives 11, raised to 12; speed 4 gives 32, capped at 28.
        double distance = Math.clamp(speed * 6.0 + 8.0, 12.0, 28.0);
        return pPosition.method_1031(pMotion.field_1352 / speed * distance, 0.0,
                pMotion.field_1350 / speed * distance);
    }

    public boolean reachedEntry(class_243 pPosition) {
        double along = pPosition.method_1020(center).method_1026(direction);
        // Reached once within 8 of entry's offset or farther out on the entry side, and within 6
        // of center's height.
        return along <= -entry.method_1022(center) + 8.0
                && Math.abs(pPosition.field_1351 - center.field_1351) <= 6.0;
    }

    /** A point beyond the entry on the outward side of the pass. */
    public class_243 outboundWaypoint(class_243 pPosition) {
        double outwardDistance = -pPosition.method_1020(center).method_1026(direction);
        // Aims 32 beyond whichever is farther out, entry or dragon, so the waypoint keeps leading
        // outward.
        return center.method_1020(direction.method_1021(
                Math.max(entry.method_1022(center), outwardDistance) + 32.0));
    }

    public boolean canBeginTurn(class_243 pPosition, class_243 pMotion) {
        double speed = pMotion.method_37267();
        // Also needs horizontal motion pointing against direction, outward from the target, with a
        // ratio of at least 0.9.
        return reachedEntry(pPosition) && speed >= 0.35
                && -(pMotion.field_1352 * direction.field_1352 + pMotion.field_1350 * direction.field_1350)
                        / speed >= 0.9;
    }

    /** Begin the pass only once the dragon is far enough away and heading straight at the target. */
    public static boolean canBeginApproach(class_243 pPosition, class_243 pMotion, class_243 pTarget) {
        class_243 offset = pTarget.method_1020(pPosition);
        double distance = offset.method_37267();
        double speed = pMotion.method_37267();
        // Needs at least 20 away, speed 0.35 and a heading within about 10 degrees of the target,
        // as 0.985 is the cosine of roughly 9.9 degrees.
        return distance >= 20.0 && speed >= 0.35
                && (offset.field_1352 * pMotion.field_1352 + offset.field_1350 * pMotion.field_1350)
                        / (distance * speed) >= 0.985;
    }

    /** Turns toward the target by at most 22 degrees, placing the waypoint 32 blocks ahead. */
    public static class_243 turnWaypoint(class_243 pPosition, class_243 pMotion, class_243 pTarget) {
        double heading = pMotion.method_37268() > 1.0E-6
                ? Math.atan2(pMotion.field_1350, pMotion.field_1352)
                : Math.atan2(pTarget.field_1350 - pPosition.field_1350, pTarget.field_1352 - pPosition.field_1352);
        double desired = Math.atan2(pTarget.field_1350 - pPosition.field_1350,
                pTarget.field_1352 - pPosition.field_1352);
        // Wraps the difference into minus pi to pi: heading 170 degrees and desired -170 give 20,
        // not -340, so the turn takes the short way.
        double difference = Math.atan2(
                Math.sin(desired - heading), Math.cos(desired - heading));
        double lead = heading + Math.clamp(difference, -Math.toRadians(22.0), Math.toRadians(22.0));
        return new class_243(pPosition.field_1352 + Math.cos(lead) * 32.0,
                pTarget.field_1351, pPosition.field_1350 + Math.sin(lead) * 32.0);
    }

    public boolean clearedTarget(class_243 pPosition) {
        // Cleared once at least 28 past center on the exit side.
        return pPosition.method_1020(center).method_1026(direction) >= TURN_CLEARANCE;
    }

    /** Requires line of sight and a target-aligned shot from the inbound side of the pass. */
    public boolean canFire(class_243 pPosition, class_243 pMotion, class_243 pAim, boolean pLineOfSight) {
        return canFire(pPosition, pMotion, pAim, pLineOfSight, false);
    }

    /** Aerial targets may be above or below the usual breath-firing vertical band. */
    public boolean canFireAirborne(class_243 pPosition, class_243 pMotion, class_243 pAim,
            boolean pLineOfSight) {
        return canFire(pPosition, pMotion, pAim, pLineOfSight, true);
    }

    private boolean canFire(class_243 pPosition, class_243 pMotion, class_243 pAim, boolean pLineOfSight,
            boolean pAirborneTarget) {
        class_243 toTarget = pAim.method_1020(pPosition);
        double horizontal = toTarget.method_37267();
        double speed = pMotion.method_37267();
        double height = pPosition.field_1351 - pAim.field_1351;
        // Needs sight, speed 0.35, 7 to 36 away, height 2 to 28 above the aim or within 35 degrees
        // for airborne targets, still inbound below -5, and aim within about 28 degrees, the
        // cosine 0.88.
        return pLineOfSight && speed >= 0.35 && horizontal >= 7.0 && horizontal <= 36.0
                && (pAirborneTarget ? Math.abs(Math.atan2(height, horizontal))
                        <= Math.toRadians(35.0)
                : height >= 2.0 && height <= 28.0)
                && pPosition.method_1020(center).method_1026(direction) < -5.0
                && (toTarget.field_1352 * pMotion.field_1352 + toTarget.field_1350 * pMotion.field_1350)
                        / (horizontal * speed) >= 0.88;
    }
}
