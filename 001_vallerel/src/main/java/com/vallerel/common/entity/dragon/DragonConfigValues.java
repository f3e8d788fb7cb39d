/*
 * Static accessors supply flight, camera, particle and dragon tuning values. Some return fixed
 * numbers or constants from MountedDragonControlRules. The others read BDAConstants.config and
 * fall back to a default when it is null. Percent and distance settings are clamped to a range, so
 * out-of-range config never reaches callers. For example, a configured flightFovStrengthPercent of
 * 200 comes back as 150.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAConstants;
import com.vallerel.common.BDADeveloperTools;

public final class DragonConfigValues {
    private DragonConfigValues() {}
    public static int diveRampTicks() { return 40; }
    public static double diveSpeedMultiplier() { return 1.7D; }
    /**
     * Math.round(135.0F) yields the int 135, so callers get a whole percent.
     */
    public static int boostSpeedPercent() { return Math.round(135.0F); }
    public static int boostMaximumStamina() { return MountedDragonControlRules.MAX_STAMINA; }
    public static int boostDrainPerTick() { return 1; }
    public static int boostRechargePerTick() { return MountedDragonControlRules.BOOST_STAMINA_RECHARGE_PER_TICK; }
    public static int boostRechargeDelayTicks() { return 40; }
    /**
     * Dive FOV has no settings of its own, so changing the flight FOV settings also changes the
     * dive values.
     */
    public static boolean diveFovEnabled() { return flightFovEnabled(); }
    public static int diveFovStrengthPercent() { return flightFovStrengthPercent(); }
    /**
     * With no config loaded this returns true, so the effect defaults to on.
     */
    public static boolean flightFovEnabled() { return BDAConstants.config == null || BDAConstants.config.flightFovEnabled; }
    public static int flightFovStrengthPercent() {
        return BDAConstants.config == null ? 100 : Math.clamp(BDAConstants.config.flightFovStrengthPercent, 0, 150);
    }
    @Deprecated public static int bankVisualStrengthPercent() { return 0; }
    @Deprecated public static int flightPitchVisualStrengthPercent() { return 100; }
    public static boolean flightCameraShakeEnabled() {
        return BDAConstants.config == null || BDAConstants.config.flightCameraShakeEnabled;
    }
    public static int flightCameraShakeStrengthPercent() {
        return BDAConstants.config == null ? 100 : Math.clamp(BDAConstants.config.flightCameraShakeStrengthPercent, 0, 150);
    }
    public static int flightCameraRollFollowPercent() {
        return BDAConstants.config == null ? 100 : Math.clamp(BDAConstants.config.flightCameraRollFollowPercent, 0, 100);
    }
    public static int flightCameraSpringLagPercent() {
        return BDAConstants.config == null ? 100 : Math.clamp(BDAConstants.config.flightCameraSpringLagPercent, 0, 200);
    }
    /**
     * Defaults to 10 without config, and a configured value of 2 is raised to 4 by the clamp.
     */
    public static int thirdPersonCameraDistance() {
        return BDAConstants.config == null ? 10
                : Math.clamp(BDAConstants.config.thirdPersonCameraDistance, 4, 24);
    }
    public static int flightSensitivityPercent() {
        // The floor of 25 keeps flight sensitivity from being configured down to zero.
        return BDAConstants.config == null ? 100 : Math.clamp(BDAConstants.config.flightSensitivityPercent, 25, 200);
    }
    public static boolean assistedFlightAutoLevel() {
        return BDAConstants.config == null || BDAConstants.config.assistedFlightAutoLevel;
    }
    /**
     * Unlike the other config booleans, this one is false when config is null, and it is also
     * false unless BDADeveloperTools.enabled() is true.
     */
    public static boolean flightTelemetryOverlay() {
        return BDADeveloperTools.enabled()
                && BDAConstants.config != null && BDAConstants.config.flightTelemetryOverlay;
    }
    @Deprecated public static int barrelRollCameraStrengthPercent() { return 0; }
    public static boolean flightTrailsEnabled() {
        return BDAConstants.config == null || BDAConstants.config.flightTrailsEnabled;
    }
    public static int particleDensityPercent() {
        return BDAConstants.config == null ? 100 : Math.clamp(BDAConstants.config.particleDensityPercent, 0, 100);
    }
    /**
     * Defaults to false without config, the opposite of the on-by-default flags.
     */
    public static boolean reducedMotion() { return BDAConstants.config != null && BDAConstants.config.reducedMotion; }
    /**
     * These values come from no config field, so each call always returns the same value.
     */
    public static boolean naturalNightFurySpawns() { return true; }
    public static boolean naturalGronckleSpawns() { return true; }
    public static boolean allowWaterMounting() { return true; }
    public static boolean oceanFollowFlight() { return true; }
    public static boolean protectTamedDragons() { return true; }
    public static boolean enableDragonBreeding() { return true; }
    public static double mountedBiteRange() { return 5.5D; }
    public static int mountedBiteCooldownTicks() { return 20; }
    public static int waterFireSuppressionTicks() { return 100; }
    public static int waterFireCooldownTicks() { return 200; }
}
