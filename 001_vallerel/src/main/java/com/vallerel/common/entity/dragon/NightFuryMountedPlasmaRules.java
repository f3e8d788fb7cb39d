package com.vallerel.common.entity.dragon;

/**
 * Species-neutral timing, validity and projectile-scaling rules for mounted plasma fire.
 */
public final class NightFuryMountedPlasmaRules {
    public static final int TAP_REFIRE_COOLDOWN_TICKS = 15;

    /** Two and a half seconds of continuous charge reaches full plasma. */
    public static final int MAX_CHARGE_TICKS = 50;
    public static final float BASE_BAR_FRACTION = 0.25F;
    public static final int RELEASE_DELAY_TICKS = 6;
    public static final double AIM_RANGE = 256.0;

    private NightFuryMountedPlasmaRules() {
    }

    public static int boundedChargeTicks(int pChargeTicks) {
        return Math.clamp(pChargeTicks, 0, MAX_CHARGE_TICKS);
    }

    public static float chargeStrength(int pChargeTicks) {
        // Out-of-range ticks are clamped first, so strength is always in [0, 1]. For example, 25
        // ticks gives 0.5.
        return boundedChargeTicks(pChargeTicks) / (float) MAX_CHARGE_TICKS;
    }

    /** The bar starts at a quarter and fills the rest with charge. */
    public static float barFraction(int pChargeTicks) {
        // At 0 ticks the bar reads 0.25, at 25 ticks 0.625, and at 50 ticks 1.0.
        return BASE_BAR_FRACTION + (1.0F - BASE_BAR_FRACTION) * chargeStrength(pChargeTicks);
    }

    /**
     * Full charge deals four times the base damage.
     */
    public static float damageMultiplier(float pChargeStrength) {
        return 1.0F + 3.0F * boundedStrength(pChargeStrength);
    }

    public static float speedMultiplier(float pChargeStrength) {
        return 1.0F + 0.45F * boundedStrength(pChargeStrength);
    }

    public static float travelEffectScale(float pChargeStrength) {
        return 1.0F + 0.35F * boundedStrength(pChargeStrength);
    }

    public static float impactEffectScale(float pChargeStrength) {
        return 1.0F + 1.25F * boundedStrength(pChargeStrength);
    }

    public static float boundedStrength(float pChargeStrength) {
        // NaN and infinities count as no charge, so a bad strength can never inflate damage, speed
        // or effects.
        return Float.isFinite(pChargeStrength) ? Math.clamp(pChargeStrength, 0.0F, 1.0F) : 0.0F;
    }

    /**
     * A tap waits the full tap cooldown; the cooldown shrinks to nothing at full charge.
     */
    public static int refireCooldownTicks(float pChargeStrength) {
        // Rounding gives 15 ticks at strength 0, 8 at 0.5 (7.5 rounded half up), and 0 at full
        // charge.
        return Math.round(TAP_REFIRE_COOLDOWN_TICKS * (1.0F - boundedStrength(pChargeStrength)));
    }

    /**
     * Whether a mounted plasma charge may begin this tick.
     */
    public static boolean canStart(boolean pServerSide, boolean pControllingOwner, boolean pAdult,
                                   boolean pSaddled, boolean pDragonAlive, boolean pRiderAlive,
                                   boolean pRiderSpectator, boolean pVisuallyDowned, boolean pInLove,
                                   boolean pInWater, boolean pInLava, boolean pSittingPose,
                                   boolean pActionAvailable, int pCooldownTicks,
                                   int pReleaseTicks) {
        // Every condition must hold. Cooldown and release ticks must both have run down to zero or
        // below.
        return pServerSide && pControllingOwner && pAdult && pSaddled && pDragonAlive && pRiderAlive
                && !pRiderSpectator && !pVisuallyDowned
                && !pInLove && !pInWater && !pInLava
                && (!pSittingPose || pControllingOwner)
                && pActionAvailable && pCooldownTicks <= 0 && pReleaseTicks <= 0;
    }

    public static boolean hasValidAim(double pX, double pY, double pZ) {
        // A direction is rejected when any part is non-finite or its squared length is 1e-7 or
        // less, which is too short to normalize reliably.
        return Double.isFinite(pX) && Double.isFinite(pY) && Double.isFinite(pZ)
                && pX * pX + pY * pY + pZ * pZ > 1.0E-7;
    }
}
