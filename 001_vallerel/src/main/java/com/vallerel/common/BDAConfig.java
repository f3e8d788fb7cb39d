/*
 * Holds the mod's settings as public mutable fields with in-range defaults, plus a shared Gson
 * that writes IntRange in string form and handles class_2960 through an adapter. copy makes a
 * detached instance by writing this object to JSON and reading it back. copyClientPreferencesFrom
 * overwrites every field except lastSavedVersion. Both then run normalize, which clamps the
 * integer settings. Fields assigned directly bypass the clamp until normalize runs again.
 */
package com.vallerel.common;

import com.vallerel.core.api.json.adapter.ResourceLocationAdapter;
import com.vallerel.core.api.range.RangeJsonFormat;
import com.vallerel.core.api.range.datatype.IntRange;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.minecraft.class_2960;

/**
 * Contains a few non-static variables, for configuring the mod.
 */
public class BDAConfig {

    /**
     * The object that is used to serialize and deserialize to JSON data
     */
    public static final Gson GSON = new GsonBuilder()
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .registerTypeAdapter(IntRange.class, new IntRange.JsonAdapter(RangeJsonFormat.STRING))
        .registerTypeAdapter(class_2960.class, ResourceLocationAdapter.INSTANCE)
        .create();

    /**
     * The version of the mod at what the config was last saved.
     */
    public String lastSavedVersion = BDAConstants.VERSION;

    /** Mounted overlay HUD settings. */
    public boolean mountedHudEnabled = true;
    /**
     * normalize clamps this to 50..175.
     */
    public int mountedHudScalePercent = 100;

    /** Dragon flight camera and feel settings. */
    public boolean flightFovEnabled = true;
    /**
     * normalize clamps this to 0..150.
     */
    public int flightFovStrengthPercent = 100;
    /**
     * normalize clamps this to 0..100.
     */
    public int flightCameraRollFollowPercent = 100;
    /**
     * normalize clamps this to 4..24.
     */
    public int thirdPersonCameraDistance = 16;
    public boolean flightCameraShakeEnabled = true;
    /**
     * normalize clamps this to 0..150.
     */
    public int flightCameraShakeStrengthPercent = 100;
    /**
     * normalize clamps this to 0..200.
     */
    public int flightCameraSpringLagPercent = 100;
    /**
     * normalize clamps this to 25..200.
     */
    public int flightSensitivityPercent = 100;
    public boolean flightTrailsEnabled = true;
    public boolean reducedMotion = false;
    /**
     * normalize clamps this to 0..100.
     */
    public int particleDensityPercent = 100;

    /** Dragon flight input and diagnostic tools. */
    public boolean assistedFlightAutoLevel = true;
    public boolean flightTelemetryOverlay = false;

    /** Dragon inspector settings. */
    public boolean showTamingDiagnostics = false;
    /**
     * normalize clamps this to 60..160.
     */
    public int inspectorHudScalePercent = 100;
    public boolean inspectorHudRight = true;

    /** Dragon animation LOD settings. */
    public boolean animationLodEnabled = true;
    /**
     * normalize clamps this to 24..256.
     */
    public int fullAnimationDistanceBlocks = 96;
    /**
     * normalize clamps this to 1..10, so it never drops to zero.
     */
    public int distantAnimationTickInterval = 3;

    /**
     * Creates an isolated copy of this configuration.
     *
     * @return normalized copy of the configuration.
     */
    public BDAConfig copy() {
        // The JSON round trip goes through the same GSON, so the copy holds every field value that
        // serializes and shares no object with this instance.
        var copy = GSON.fromJson(GSON.toJson(this), BDAConfig.class);
        // A null parse result falls back to a fresh instance; its defaults already lie inside
        // every normalize range, so it is returned without clamping.
        return copy == null ? new BDAConfig() : copy.normalize();
    }

    /**
     * Replaces only the client-side preference values from another configuration.
     *
     * @param source source configuration.
     * @return this configuration.
     */
    public BDAConfig copyClientPreferencesFrom(BDAConfig source) {
        // A null source leaves this instance unchanged and skips normalize.
        if (source == null) {
            return this;
        }
        // lastSavedVersion is left out on purpose, so only preference fields move across.
        this.mountedHudEnabled = source.mountedHudEnabled;
        this.mountedHudScalePercent = source.mountedHudScalePercent;
        this.flightFovEnabled = source.flightFovEnabled;
        this.flightFovStrengthPercent = source.flightFovStrengthPercent;
        this.flightCameraRollFollowPercent = source.flightCameraRollFollowPercent;
        this.thirdPersonCameraDistance = source.thirdPersonCameraDistance;
        this.flightCameraShakeEnabled = source.flightCameraShakeEnabled;
        this.flightCameraShakeStrengthPercent = source.flightCameraShakeStrengthPercent;
        this.flightCameraSpringLagPercent = source.flightCameraSpringLagPercent;
        this.flightSensitivityPercent = source.flightSensitivityPercent;
        this.flightTrailsEnabled = source.flightTrailsEnabled;
        this.reducedMotion = source.reducedMotion;
        this.particleDensityPercent = source.particleDensityPercent;
        this.assistedFlightAutoLevel = source.assistedFlightAutoLevel;
        this.flightTelemetryOverlay = source.flightTelemetryOverlay;
        this.showTamingDiagnostics = source.showTamingDiagnostics;
        this.inspectorHudScalePercent = source.inspectorHudScalePercent;
        this.inspectorHudRight = source.inspectorHudRight;
        this.animationLodEnabled = source.animationLodEnabled;
        this.fullAnimationDistanceBlocks = source.fullAnimationDistanceBlocks;
        this.distantAnimationTickInterval = source.distantAnimationTickInterval;
        // Clamps the copied values, so an out-of-range source value such as a HUD scale of 500
        // ends up as 175 here.
        return this.normalize();
    }

    /**
     * Clamps client preference values to their supported ranges.
     *
     * @return this configuration.
     */
    public BDAConfig normalize() {
        // Only integer fields are clamped; booleans and lastSavedVersion pass through unchanged.
        // Each clamp is independent, so the order does not matter. For example, an inspector scale
        // of 40 becomes 60.
        this.mountedHudScalePercent = Math.clamp(this.mountedHudScalePercent, 50, 175);
        this.inspectorHudScalePercent = Math.clamp(this.inspectorHudScalePercent, 60, 160);
        this.flightFovStrengthPercent = Math.clamp(this.flightFovStrengthPercent, 0, 150);
        this.flightCameraRollFollowPercent = Math.clamp(this.flightCameraRollFollowPercent, 0, 100);
        this.thirdPersonCameraDistance = Math.clamp(this.thirdPersonCameraDistance, 4, 24);
        this.flightCameraShakeStrengthPercent = Math.clamp(this.flightCameraShakeStrengthPercent, 0, 150);
        this.flightCameraSpringLagPercent = Math.clamp(this.flightCameraSpringLagPercent, 0, 200);
        this.flightSensitivityPercent = Math.clamp(this.flightSensitivityPercent, 25, 200);
        this.particleDensityPercent = Math.clamp(this.particleDensityPercent, 0, 100);
        this.fullAnimationDistanceBlocks = Math.clamp(this.fullAnimationDistanceBlocks, 24, 256);
        this.distantAnimationTickInterval = Math.clamp(this.distantAnimationTickInterval, 1, 10);
        return this;
    }

}
