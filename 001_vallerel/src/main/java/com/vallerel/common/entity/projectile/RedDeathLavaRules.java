package com.vallerel.common.entity.projectile;

/**
 * Damage and ballistics numbers for the lava projectile. impactDamage scales a center value of 18
 * down with travel beyond 80 blocks and with distance from the impact center. flameDamage reuses
 * the center value for the flame wall, with separate factors for dragons and other targets.
 * gravityCompensation gives the drop for aiming.
 */
public final class RedDeathLavaRules {
    static final float CENTER_DAMAGE = 18.0f;
    static final float DRAGON_FLAME_DAMAGE = 32.0f;
    static final double IMPACT_RADIUS = 5.5;
    static final double FULL_DAMAGE_TRAVEL_DISTANCE = 80.0;
    static final double MAXIMUM_TRAVEL_DISTANCE = 620.0;
    static final double MINIMUM_TRAVEL_MULTIPLIER = 0.50;
    static final double MINIMUM_RADIAL_MULTIPLIER = 0.30;

    private RedDeathLavaRules() {}

    static float flameDamage(double pTravelDistance, boolean pDragonTarget) {
        float center = impactDamage(pTravelDistance, 0.0);
        // For travel up to 80 blocks, dragons take 18 × 32/18 = 32 and other targets take 18 ×
        // 0.65 = 11.7; both scale with the travel multiplier.
        return pDragonTarget ? center * (DRAGON_FLAME_DAMAGE / CENTER_DAMAGE) : center * 0.65f;
    }

    /**
     * Vertical drop accumulated by gravity over the given distance at the given speed,
     * used to aim upward and compensate for it.
     */
    public static double gravityCompensation(double pDistance, double pSpeed, double pGravityPerTick) {
        if (!Double.isFinite(pDistance)
            || !Double.isFinite(pSpeed)
            || !Double.isFinite(pGravityPerTick)
            || pDistance < 0.0
            || pSpeed <= 0.0
            || pGravityPerTick < 0.0) {
            throw new IllegalArgumentException("Ballistic inputs must be finite and non-negative");
        }
        // Assumes constant speed per tick. For example, 350 blocks at 3.5 gives 100 ticks, and
        // with 0.0025 gravity a drop of 0.5 × 0.0025 × 100² = 12.5 blocks.
        double flightTicks = pDistance / pSpeed;
        return 0.5 * pGravityPerTick * flightTicks * flightTicks;
    }

    /** Full damage through 80 blocks of travel, falling to 50% by 620 blocks. */
    static float impactDamage(double pTravelDistance, double pImpactDistance) {
        if (!Double.isFinite(pTravelDistance)
            || !Double.isFinite(pImpactDistance)
            || pTravelDistance < 0.0
            || pImpactDistance < 0.0
            || pImpactDistance > IMPACT_RADIUS) {
            // Invalid inputs and impacts outside the 5.5-block radius deal no damage instead of
            // throwing.
            return 0.0f;
        }

        double travelProgress = Math.clamp(
            (pTravelDistance - FULL_DAMAGE_TRAVEL_DISTANCE)
                / (MAXIMUM_TRAVEL_DISTANCE - FULL_DAMAGE_TRAVEL_DISTANCE),
            0.0,
            1.0);
        // For example, travel 350 gives progress (350 − 80)/540 = 0.5 and a multiplier of 0.75.
        double travelMultiplier = 1.0 - travelProgress * (1.0 - MINIMUM_TRAVEL_MULTIPLIER);

        double radialProgress = pImpactDistance / IMPACT_RADIUS;
        // Falls off with the square of the radial fraction, from 1.0 at the center to 0.3 at the
        // edge. At 350 blocks of travel, a center hit deals 18 × 0.75 × 1.0 = 13.5.
        double radialMultiplier = MINIMUM_RADIAL_MULTIPLIER
            + (1.0 - MINIMUM_RADIAL_MULTIPLIER) * (1.0 - radialProgress * radialProgress);

        return (float) (CENTER_DAMAGE * travelMultiplier * radialMultiplier);
    }
}
