/*
 * Immutable snapshot of the surroundings used by dragon flight: ground and water contact,
 * collisions, takeoff and launch-hover state, ground clearance, wind, air density, whether the
 * destination is loaded, and a dimension epoch. The canonical constructor validates the numeric
 * values and caps clearance at 16 blocks. The shorter constructors fill defaults by chaining into
 * longer ones until they reach it. The with methods return copies that differ only in launch-hover
 * or water-exit fields. openAir gives a default state far from the ground, and nearGround tests
 * proximity.
 */
package com.vallerel.common.entity.dragon;

/** Immutable terrain, water, and atmosphere state for dragon flight. */
public record DragonFlightEnvironment(boolean substantialGroundSupport,
                                      boolean waterContact,
                                      boolean horizontalCollision,
                                      boolean verticalCollision,
                                      boolean takeoffActive,
                                      double groundClearance,
                                      FlightVector windVelocity,
                                      double airDensity,
                                      boolean destinationLoaded,
                                      long dimensionEpoch,
                                      boolean launchHoverActive,
                                      double launchHoverTargetY,
                                      double currentY,
                                      boolean waterExitProtected) {
    /**
     * Clearance stored for "far from the ground"; any larger reading is capped to this value, and
     * openAir uses it directly.
     */
    public static final double UNKNOWN_GROUND_CLEARANCE = 16.0;
    /**
     * Density filled in by the six-argument constructor; accepted densities run from 0 to 4.
     */
    public static final double STANDARD_AIR_DENSITY = 1.0;

    public DragonFlightEnvironment {
        // Launch-hover target and current Y only need to be finite; they may be negative.
        if (!Double.isFinite(groundClearance)
                || groundClearance < 0.0
                || windVelocity == null
                || !Double.isFinite(airDensity)
                || airDensity < 0.0
                || airDensity > 4.0
                || dimensionEpoch < 0L
                || !Double.isFinite(launchHoverTargetY)
                || !Double.isFinite(currentY)) {
            throw new IllegalArgumentException("Flight environment values must be finite and bounded");
        }
        // Because of this cap, a measured clearance of 40 is stored as 16. nearGround(20)
        // therefore reports true for it, so thresholds of 16 or more treat every reading as near.
        groundClearance = Math.min(UNKNOWN_GROUND_CLEARANCE, groundClearance);
    }

    /**
     * Ten-argument form that turns launch hover off with target and current Y of 0, then reaches
     * the canonical constructor through the thirteen-argument form with water-exit protection off.
     */
    public DragonFlightEnvironment(boolean substantialGroundSupport,
                                   boolean waterContact,
                                   boolean horizontalCollision,
                                   boolean verticalCollision,
                                   boolean takeoffActive,
                                   double groundClearance,
                                   FlightVector windVelocity,
                                   double airDensity,
                                   boolean destinationLoaded,
                                   long dimensionEpoch) {
        this(
                substantialGroundSupport,
                waterContact,
                horizontalCollision,
                verticalCollision,
                takeoffActive,
                groundClearance,
                windVelocity,
                airDensity,
                destinationLoaded,
                dimensionEpoch,
                false,
                0.0,
                0.0);
    }

    /**
     * Thirteen-argument form that leaves water-exit protection off.
     */
    public DragonFlightEnvironment(boolean substantialGroundSupport,
                                   boolean waterContact,
                                   boolean horizontalCollision,
                                   boolean verticalCollision,
                                   boolean takeoffActive,
                                   double groundClearance,
                                   FlightVector windVelocity,
                                   double airDensity,
                                   boolean destinationLoaded,
                                   long dimensionEpoch,
                                   boolean launchHoverActive,
                                   double launchHoverTargetY,
                                   double currentY) {
        this(
                substantialGroundSupport,
                waterContact,
                horizontalCollision,
                verticalCollision,
                takeoffActive,
                groundClearance,
                windVelocity,
                airDensity,
                destinationLoaded,
                dimensionEpoch,
                launchHoverActive,
                launchHoverTargetY,
                currentY,
                false);
    }

    /**
     * Six-argument form for callers without atmosphere data. It assumes no wind, standard density,
     * a loaded destination and epoch 0, plus the ten-argument defaults.
     */
    public DragonFlightEnvironment(boolean substantialGroundSupport,
                                   boolean waterContact,
                                   boolean horizontalCollision,
                                   boolean verticalCollision,
                                   boolean takeoffActive,
                                   double groundClearance) {
        this(
                substantialGroundSupport,
                waterContact,
                horizontalCollision,
                verticalCollision,
                takeoffActive,
                groundClearance,
                FlightVector.ZERO,
                STANDARD_AIR_DENSITY,
                true,
                0L);
    }

    /** Returns a copy with the given launch-hover state. */
    public DragonFlightEnvironment withLaunchHover(boolean active, double targetY, double y) {
        // The already-capped clearance passes validation again unchanged, so the copy differs only
        // in the three launch-hover fields and keeps the water-exit flag.
        return new DragonFlightEnvironment(
                substantialGroundSupport,
                waterContact,
                horizontalCollision,
                verticalCollision,
                takeoffActive,
                groundClearance,
                windVelocity,
                airDensity,
                destinationLoaded,
                dimensionEpoch,
                active,
                targetY,
                y,
                waterExitProtected);
    }

    public DragonFlightEnvironment withWaterExitProtection(boolean protectedExit) {
        // Copy that changes only the water-exit flag and keeps the launch-hover state.
        return new DragonFlightEnvironment(
                substantialGroundSupport,
                waterContact,
                horizontalCollision,
                verticalCollision,
                takeoffActive,
                groundClearance,
                windVelocity,
                airDensity,
                destinationLoaded,
                dimensionEpoch,
                launchHoverActive,
                launchHoverTargetY,
                currentY,
                protectedExit);
    }

    public static DragonFlightEnvironment openAir() {
        // No support, contact, collisions or takeoff, with clearance at the 16-block cap, plus the
        // six-argument defaults.
        return new DragonFlightEnvironment(false, false, false, false, false, UNKNOWN_GROUND_CLEARANCE);
    }

    public boolean nearGround(double maximumClearanceBlocks) {
        // Ground support counts as near whatever the clearance. A negative threshold is treated as
        // 0, so only zero clearance passes it: clearance 3 with a threshold of 4 is near, but with
        // -1 it is not.
        return substantialGroundSupport
                || groundClearance <= Math.max(0.0, maximumClearanceBlocks);
    }
}
