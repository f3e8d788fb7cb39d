/*
 * Computes splash damage that falls linearly from a centre value at distance 0 to an edge value at
 * the radius, and zero beyond it.
 */
package com.vallerel.common.entity.projectile;

/** Balance values and splash damage falloff for Night Fury plasma. */
public final class NightFuryPlasmaRules {
    public static final float DIRECT_DAMAGE = 18.0F;
    public static final float MIN_SPLASH_DAMAGE = 4.0F;
    public static final double SPLASH_RADIUS = 5.5;

    private NightFuryPlasmaRules() {
    }

    public static float splashDamageAtDistance(float centerDamage, double distance) {
        return splashDamageAtDistance(centerDamage, distance, SPLASH_RADIUS, MIN_SPLASH_DAMAGE);
    }

    public static float splashDamageAtDistance(
            float pCenterDamage,
            double pDistance,
            double pSplashRadius,
            float pMinimumSplashDamage) {
        // Invalid or out-of-range input returns 0 instead of throwing.
        if (!Float.isFinite(pCenterDamage) || pCenterDamage <= 0.0F
                || !Double.isFinite(pDistance) || !Double.isFinite(pSplashRadius)
                || pSplashRadius <= 0.0D || pDistance > pSplashRadius) {
            return 0.0F;
        }
        float minimumSplashDamage = Float.isFinite(pMinimumSplashDamage)
                ? Math.max(0.0F, pMinimumSplashDamage)
                : 0.0F;
        // A negative or non-finite minimum becomes 0, and the edge never exceeds the centre
        // damage.
        float edgeDamage = Math.min(minimumSplashDamage, pCenterDamage);
        float proximity = 1.0F - (float) (Math.max(0.0D, pDistance) / pSplashRadius);
        // Centre 18, minimum 4, radius 5.5, distance 2.75 gives proximity 0.5, so 4 + 14 × 0.5 =
        // 11. Negative distances count as 0.
        return edgeDamage + (pCenterDamage - edgeDamage) * proximity;
    }
}
