/*
 * Decision helpers that take plain values for defense and rest, in four groups. Gates decide
 * detection, assistance, disengaging, returning to bed, sleeping and bola throws. A score ranks
 * targets. Two geometry routines lead a gravity projectile and spot an incoming one. Every radius
 * gate goes through inside, so a radius of zero or less turns that check off.
 */
package com.vallerel.common.entity.hooligan;

/**
 * Pure predicates for hooligan defense.  The entity supplies current game observations; this
 * type holds no state of its own.
 */
public final class HooliganDefenseRules {
    private static final double MELEE_GUARD_DISTANCE = 4.75D;
    private static final double MINIMUM_PROJECTILE_SPEED_SQUARED = 0.0025D;
    private static final double MAXIMUM_PROJECTILE_INTERCEPT_TICKS = 20.0D;
    private static final double PROJECTILE_GUARD_RADIUS_SQUARED = 1.5D * 1.5D;
    private static final double MINIMUM_LEAD_TICKS = 1.0D;
    private static final int LEAD_REFINEMENT_STEPS = 4;

    private HooliganDefenseRules() {}

    public static int residencePathAccuracy(final boolean finalWaypoint) {
        // Only the final waypoint needs to be reached within one block.
        return finalWaypoint ? 1 : 0;
    }

    /**
     * Whether a resident may head back to bed: only at night and with nothing else going on.
     */
    public static boolean mayReturnToBed(
            final boolean night,
            final boolean trading,
            final boolean hasTarget,
            final boolean hiding,
            final boolean burning,
            final boolean personalRetaliation,
            final boolean nearbyThreat
    ) {
        return night && !trading && !hasTarget && !hiding && !burning
                && !personalRetaliation && !nearbyThreat;
    }

    public static boolean mayDetect(
            final boolean enabled,
            final boolean sleeping,
            final double distanceFromAdult,
            final double distanceFromDefenseOrigin,
            final int detect,
            final int pursuit
    ) {
        // The candidate must be within detect of the adult and within pursuit of the defense
        // origin; either radius set to zero or less blocks detection.
        return enabled && !sleeping && inside(distanceFromAdult, detect)
                && inside(distanceFromDefenseOrigin, pursuit);
    }

    public static boolean mayAssist(final double distanceFromAlert, final int assistRadius) {
        return inside(distanceFromAlert, assistRadius);
    }

    public static boolean mustDisengage(
            final boolean targetAlive,
            final double distanceFromDefenseOrigin,
            final int disengageRadius
    ) {
        // With a radius of zero or less, inside is false, so this always disengages.
        return !targetAlive || !inside(distanceFromDefenseOrigin, disengageRadius);
    }

    /** Lower is better. */
    public static double engagementScore(
            final double distance,
            final int otherDefenders,
            final boolean currentTarget,
            final boolean threatensSelf,
            final boolean threatensChild,
            final boolean hostilePlayer
    ) {
        // Example: distance 10, one other defender, current target, threatens a child gives 10 +
        // 32 - 8 - 24 = 10. A negative defender count counts as zero. The 48 self-threat bonus
        // outweighs one extra defender's 32 penalty.
        return distance
                + Math.max(0, otherDefenders) * 32.0D
                - (currentTarget ? 8.0D : 0.0D)
                - (threatensSelf ? 48.0D : 0.0D)
                - (threatensChild ? 24.0D : 0.0D)
                - (hostilePlayer ? 8.0D : 0.0D);
    }

    public static boolean isWildDragonDefenseTarget(
            final boolean adultHooligan,
            final boolean dragon,
            final boolean alive,
            final boolean tamed,
            final boolean owned,
            final boolean allied
    ) {
        return adultHooligan && dragon && alive && !tamed
                && !owned && !allied;
    }

    /**
     * A bola is only thrown by an adult at a visible wild dragon between 4 and 32 blocks away, once
     * the cooldown has run out.
     */
    public static boolean mayBeginBolaThrow(
            final boolean adultHooligan,
            final boolean wildDragon,
            final boolean visible,
            final double distance,
            final int cooldown
    ) {
        // Both distance bounds are inclusive; a negative cooldown also counts as run out.
        return adultHooligan && wildDragon && visible && cooldown <= 0
                && distance >= HooliganGameplayConstants.BOLA_MINIMUM_THROW_DISTANCE
                && distance <= HooliganGameplayConstants.BOLA_MAXIMUM_THROW_DISTANCE;
    }

    /**
     * Predictive aim for a gravity projectile.  The target centre is moved along its velocity for the
     * flight time and raised by the projectile's drop over that time.  The flight time is refined a
     * few times from the distance to the predicted point.
     */
    public static ProjectileAim leadProjectile(
            final double shooterX, final double shooterY, final double shooterZ,
            final double targetX, final double targetY, final double targetZ,
            final double velocityX, final double velocityY, final double velocityZ,
            final double projectileSpeed, final double gravity,
            final double maximumTicks
    ) {
        // NaN and infinite values are rejected; zero gravity is allowed, but maximumTicks must be
        // at least 1.
        if (!Double.isFinite(projectileSpeed) || !Double.isFinite(gravity)
                || !Double.isFinite(maximumTicks)
                || projectileSpeed <= 0.0D || gravity < 0.0D || maximumTicks < MINIMUM_LEAD_TICKS) {
            throw new IllegalArgumentException("Projectile flight inputs must be finite and positive");
        }
        // The first estimate is the straight-line distance over speed, for example 20 / 2 = 10
        // ticks, kept within 1 and maximumTicks.
        double ticks = clamp(distance(shooterX, shooterY, shooterZ, targetX, targetY, targetZ)
                / projectileSpeed, MINIMUM_LEAD_TICKS, maximumTicks);
        // Exactly four passes, with no convergence test. Each pass recomputes flight time to where
        // the target would be after the previous estimate.
        for (int repetition = 0; repetition < LEAD_REFINEMENT_STEPS; repetition++) {
            final double leadX = targetX + velocityX * ticks;
            final double leadY = targetY + velocityY * ticks;
            final double leadZ = targetZ + velocityZ * ticks;
            ticks = clamp(distance(shooterX, shooterY, shooterZ, leadX, leadY, leadZ)
                    / projectileSpeed, MINIMUM_LEAD_TICKS, maximumTicks);
        }
        final double aimX = targetX + velocityX * ticks;
        // Drop compensation raises the aim by g t squared over 2; with gravity 0.05 and 10 ticks,
        // that is 2.5 higher.
        final double aimY = targetY + velocityY * ticks + 0.5D * gravity * ticks * ticks;
        final double aimZ = targetZ + velocityZ * ticks;
        return new ProjectileAim(aimX, aimY, aimZ, ticks);
    }

    public static boolean shouldGuardMelee(
            final boolean attackOpening,
            final boolean guardBroken,
            final double distance,
            final boolean targetSwinging,
            final double facingDot
    ) {
        // Guards unless it is opening its own attack or its guard is broken, within 4.75
        // inclusive, when the target swings or facingDot is at least 0.25.
        return !attackOpening && !guardBroken && distance <= MELEE_GUARD_DISTANCE
                && (targetSwinging || facingDot >= 0.25D);
    }

    /** Whether a projectile moving in a straight line will soon pass within the guard radius. */
    public static boolean isIncomingProjectile(
            final double relativeX, final double relativeY, final double relativeZ,
            final double velocityX, final double velocityY, final double velocityZ
    ) {
        final double speedSquared = velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ;
        // Projectiles slower than 0.05 (squared 0.0025) are ignored.
        if (speedSquared < MINIMUM_PROJECTILE_SPEED_SQUARED) return false;
        final double approach = relativeX * velocityX + relativeY * velocityY + relativeZ * velocityZ;
        // The dot product is positive only when the velocity points along the relative vector. The
        // relative vector must therefore run from the projectile toward the defender.
        if (approach <= 0.0D) return false;
        // The time of closest approach is (r·v)/|v|²; anything later than 20 ticks is ignored.
        final double interceptTicks = approach / speedSquared;
        if (interceptTicks > MAXIMUM_PROJECTILE_INTERCEPT_TICKS) return false;
        final double distanceSquared =
                relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
        // The left side is the squared miss distance at closest approach. Example: r = (10, 0, 1)
        // and v = (1, 0, 0) give approach 10, t = 10, and 101 - 100 = 1 ≤ 2.25, so it counts as
        // incoming.
        return distanceSquared - approach * approach / speedSquared <= PROJECTILE_GUARD_RADIUS_SQUARED;
    }

    public static boolean maySleep(
            final boolean night,
            final boolean trading,
            final boolean hasTarget,
            final boolean hiding,
            final boolean nearbyThreat,
            final long gameTime,
            final long wakeLockUntil,
            final long lastCombatTime,
            final int combatSleepCooldownTicks
    ) {
        // A negative cooldown counts as zero. Example: at game time 1000 with cooldown 200, combat
        // at 850 blocks sleep because 850 > 800.
        return night && !trading && !hasTarget && !hiding && !nearbyThreat
                && gameTime >= wakeLockUntil
                && lastCombatTime <= gameTime - Math.max(0, combatSleepCooldownTicks);
    }

    private static boolean inside(final double distance, final int radius) {
        // The boundary is inclusive, and a radius of zero or less never contains anything.
        return radius > 0 && distance <= radius;
    }

    private static double distance(
            final double ax, final double ay, final double az,
            final double bx, final double by, final double bz
    ) {
        final double x = bx - ax;
        final double y = by - ay;
        final double z = bz - az;
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * flightTicks is the final clamped estimate used to place the aim point.
     */
    public record ProjectileAim(double x, double y, double z, double flightTicks) {}
}
