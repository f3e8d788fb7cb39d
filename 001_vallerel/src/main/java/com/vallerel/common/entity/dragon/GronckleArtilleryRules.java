/*
 * Holds tuning constants and stateless decisions for the Gronckle artillery strike. It covers when
 * a crowd makes the strike preferred, how impact scales damage and knockback with distance, which
 * entities a strike may affect, when a mounted attack may start, the target lead time and the
 * release countdown.
 */
package com.vallerel.common.entity.dragon;

/**
 * Rules for the Gronckle artillery strike. Damage and knockback fall off
 * with distance from the impact point.
 */
public final class GronckleArtilleryRules {
    public static final float CENTER_DAMAGE = 14.0F;
    public static final double IMPACT_RADIUS = 3.75D;
    /**
     * At the edge of the radius, damage is 14 × 0.28 = 3.92.
     */
    public static final double EDGE_DAMAGE_FACTOR = 0.28D;
    public static final double CENTER_HORIZONTAL_KNOCKBACK = 1.55D;
    public static final double EDGE_KNOCKBACK_FACTOR = 0.2D;
    public static final double CENTER_VERTICAL_KNOCKBACK = 0.34D;
    public static final int MAXIMUM_AFFECTED_TARGETS = 12;
    public static final int IMPACT_PARTICLE_COUNT = 18;
    public static final int AUTONOMOUS_RELEASE_DELAY_TICKS = 10;
    public static final int INTERRUPTED_SHOT_RETRY_TICKS = 8;
    public static final int MOUNTED_RELEASE_DELAY_TICKS = 10;
    public static final int FIRE_PRESENTATION_TICKS = 16;
    public static final int MOUNTED_COOLDOWN_TICKS = 64;
    public static final double MOUNTED_AIM_RANGE = 56.0D;
    public static final double MOUNTED_BITE_RANGE = 5.25D;
    public static final double MOUNTED_BITE_MINIMUM_AIM_DOT = 0.34D;
    public static final double MAXIMUM_TARGET_LEAD_TICKS = 6.0D;

    /**
     * Distance band in which a clustered group of attackers makes the strike
     * the preferred attack.
     */
    public static final double CROWD_MINIMUM_RANGE = 2.5D;
    public static final double CROWD_RANGE = 8.0D;

    private GronckleArtilleryRules() {
    }

    public static boolean prefersCrowdShot(final double distance, final int clusteredAttackers) {
        // Needs at least two clustered attackers, with distance inside 2.5..8 inclusive; a NaN
        // distance fails.
        return Double.isFinite(distance)
            && distance >= CROWD_MINIMUM_RANGE
            && distance <= CROWD_RANGE
            && clusteredAttackers >= 2;
    }

    public static Impact impact(final double distanceFromImpact) {
        if (!Double.isFinite(distanceFromImpact) || distanceFromImpact < 0.0D) {
            throw new IllegalArgumentException("Impact distance must be finite and non-negative");
        }
        // Outside the radius, the shared zero Impact is returned, whose active() is false. Exactly
        // at the radius still hits with the edge factors.
        if (distanceFromImpact > IMPACT_RADIUS) {
            return Impact.NONE;
        }
        final double normalized = Math.clamp(distanceFromImpact / IMPACT_RADIUS, 0.0D, 1.0D);
        // Quadratic falloff. For example, distance 1.875 gives normalized 0.5 and curve 0.75, so
        // the damage factor is 0.82 (11.48 damage). The knockback factor is 0.8, giving 1.24
        // horizontal and 0.272 vertical.
        final double curve = 1.0D - normalized * normalized;
        final double damageFactor = EDGE_DAMAGE_FACTOR + (1.0D - EDGE_DAMAGE_FACTOR) * curve;
        final double knockbackFactor = EDGE_KNOCKBACK_FACTOR + (1.0D - EDGE_KNOCKBACK_FACTOR) * curve;
        return new Impact(
            (float) (CENTER_DAMAGE * damageFactor),
            CENTER_HORIZONTAL_KNOCKBACK * knockbackFactor,
            CENTER_VERTICAL_KNOCKBACK * knockbackFactor
        );
    }

    public static boolean canAffect(
        final boolean alive,
        final boolean owner,
        final boolean passenger,
        final boolean allied,
        final boolean attackable
    ) {
        // Every flag must allow it: the owner, passengers and allies are always left out.
        return alive && !owner && !passenger && !allied && attackable;
    }

    public static boolean canStartMountedAttack(
        final boolean server,
        final boolean controllingOwner,
        final boolean rideableStage,
        final boolean saddled,
        final boolean dragonAlive,
        final boolean riderAlive,
        final boolean riderSpectator,
        final boolean inLove,
        final boolean inWater,
        final boolean inLava,
        final boolean actionIdle,
        final int cooldownTicks,
        final int releaseTicks
    ) {
        // Every condition must hold, and both the cooldown and the release timer must have run
        // down to zero or below.
        return server
            && controllingOwner
            && rideableStage
            && saddled
            && dragonAlive
            && riderAlive
            && !riderSpectator
            && !inLove
            && !inWater
            && !inLava
            && actionIdle
            && cooldownTicks <= 0
            && releaseTicks <= 0;
    }

    /**
     * Straight-flight travel time to the target in ticks, capped at
     * {@link #MAXIMUM_TARGET_LEAD_TICKS}.
     */
    public static double targetLeadTicks(
        final double distance,
        final double projectileSpeed
    ) {
        if (!Double.isFinite(distance)
            || !Double.isFinite(projectileSpeed)
            || distance < 0.0D
            || projectileSpeed <= 0.0D) {
            throw new IllegalArgumentException("Artillery prediction inputs must be finite and positive");
        }
        // Distance 20 at speed 2 gives 10 ticks, which is capped to 6. A distance of 0 gives 0.
        return Math.clamp(distance / projectileSpeed, 0.0D, MAXIMUM_TARGET_LEAD_TICKS);
    }

    public static int advanceReleaseTicks(final int releaseTicks) {
        if (releaseTicks < 0) {
            throw new IllegalArgumentException("Artillery release timer cannot be negative");
        }
        // Counts down one tick per call and stays at 0 once it gets there.
        return Math.max(0, releaseTicks - 1);
    }

    public record Impact(float damage, double horizontalKnockback, double verticalKnockback) {
        private static final Impact NONE = new Impact(0.0F, 0.0D, 0.0D);

        /**
         * Validation in the constructor guarantees that every Impact, including those built by
         * impact, is finite and non-negative.
         */
        public Impact(final float damage, final double horizontalKnockback, final double verticalKnockback) {
            if (!Float.isFinite(damage)
                || !Double.isFinite(horizontalKnockback)
                || !Double.isFinite(verticalKnockback)
                || damage < 0.0F
                || horizontalKnockback < 0.0D
                || verticalKnockback < 0.0D) {
                throw new IllegalArgumentException("Artillery impact values must be finite and non-negative");
            }
            this.damage = damage;
            this.horizontalKnockback = horizontalKnockback;
            this.verticalKnockback = verticalKnockback;
        }

        public boolean active() {
            // Only damage decides whether an impact is active; knockback is not checked.
            return damage > 0.0F;
        }
    }
}
