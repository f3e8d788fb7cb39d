/*
 * clientTick eases an intensity toward the controlled dragon's normalized flight speed once per
 * tick and keeps the previous value. additionalDegrees blends the two by partial tick and shapes
 * the result with smoothstep. It then scales it by the FOV effect scale and the strength setting
 * into extra degrees. multiplier turns those degrees into a factor. The config flag or Reduced
 * Motion sets both the target and the output to zero; the state is static and reset zeroes it.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_310;

/** Eases normalized flight speed into a bounded extra field of view. */
public final class MountedDiveFov {
    /**
     * Extra degrees at 100% strength; MAX caps it, so 150% would give 21 but yields 18.
     */
    public static final float DEFAULT_ADDITIONAL_FOV_DEGREES = 14.0F;
    public static final float MAX_ADDITIONAL_FOV_DEGREES = 18.0F;
    /**
     * Fraction of the remaining gap closed per tick, faster when rising than when falling.
     */
    static final float EASE_IN_RESPONSE = 0.22F;
    static final float EASE_OUT_RESPONSE = 0.12F;

    private static float previousIntensity;
    private static float intensity;

    private MountedDiveFov() {
    }

    public static void clientTick(class_310 minecraft) {
        // Saved before the update so rendering can blend between the last two ticks.
        previousIntensity = intensity;
        MountedDragonHost dragon = MountedDragonHost.controlledMount(minecraft.field_1724);
        // Reduced Motion turns this view effect off.
        float target = DragonConfigValues.flightFovEnabled() && !DragonConfigValues.reducedMotion()
                && dragon != null && dragon.isMountedFlightActive()
                ? (float) dragon.boundedMountedFlightTelemetry().normalizedSpeed() : 0.0F;
        intensity = nextIntensity(intensity, target);
    }

    public static double multiplier(float partialTick, double fovEffectScale) {
        // Degrees are measured against a 70-degree base: 14 extra degrees gives 1 + 14 / 70 = 1.2.
        return 1.0D + additionalDegrees(partialTick, fovEffectScale) / 70.0D;
    }

    public static double additionalDegrees(float partialTick, double fovEffectScale) {
        if (!Float.isFinite(partialTick) || !Double.isFinite(fovEffectScale)) {
            throw new IllegalArgumentException("Flight FOV inputs must be finite");
        }
        if (!DragonConfigValues.flightFovEnabled() || DragonConfigValues.reducedMotion()) return 0.0D;
        float alpha = clamp01(partialTick);
        float interpolated = previousIntensity + (intensity - previousIntensity) * alpha;
        return additionalDegreesForProgress(interpolated, fovEffectScale,
                DragonConfigValues.flightFovStrengthPercent());
    }

    static double multiplierForProgress(float normalizedProgress, double fovEffectScale) {
        // Uses full 100% strength.
        return multiplierForProgress(normalizedProgress, fovEffectScale, 100);
    }

    static double multiplierForProgress(
            float normalizedProgress, double fovEffectScale, int strengthPercent) {
        if (!Float.isFinite(normalizedProgress) || !Double.isFinite(fovEffectScale)) {
            throw new IllegalArgumentException("Dive FOV inputs must be finite");
        }
        return 1.0D + additionalDegreesForProgress(normalizedProgress, fovEffectScale, strengthPercent) / 70.0D;
    }

    static double additionalDegreesForProgress(
            float normalizedProgress, double fovEffectScale, int strengthPercent) {
        if (!Float.isFinite(normalizedProgress) || !Double.isFinite(fovEffectScale)) {
            throw new IllegalArgumentException("Flight FOV inputs must be finite");
        }
        float progress = clamp01(normalizedProgress);
        // Smoothstep: 0.5 stays 0.5, while 0.25 becomes 0.0625 * 2.5 = 0.15625.
        float eased = progress * progress * (3.0F - 2.0F * progress);
        double scale = Math.clamp(fovEffectScale, 0.0D, 1.0D);
        // Strength is limited to 0 to 150 percent.
        double strength = Math.clamp(strengthPercent, 0, 150) / 100.0D;
        double maximum = Math.min(MAX_ADDITIONAL_FOV_DEGREES,
                DEFAULT_ADDITIONAL_FOV_DEGREES * strength);
        // Example: progress 1, scale 1, strength 100 gives 14 degrees; progress 0.5 gives 7.
        return maximum * scale * eased;
    }

    static float nextIntensity(float current, float target) {
        if (!Float.isFinite(current) || !Float.isFinite(target)) {
            throw new IllegalArgumentException("Dive FOV intensity must be finite");
        }
        float clampedCurrent = clamp01(current);
        float clampedTarget = clamp01(target);
        // Example: from 0 toward 1 the next value is 0.22; from 1 toward 0 it is 0.88.
        float response = clampedTarget > clampedCurrent ? EASE_IN_RESPONSE : EASE_OUT_RESPONSE;
        float next = clampedCurrent + (clampedTarget - clampedCurrent) * response;
        // Snaps to the target within 0.001 so the value settles exactly instead of nearing it
        // forever.
        return Math.abs(clampedTarget - next) < 0.001F ? clampedTarget : next;
    }

    public static void reset() {
        previousIntensity = 0.0F;
        intensity = 0.0F;
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
