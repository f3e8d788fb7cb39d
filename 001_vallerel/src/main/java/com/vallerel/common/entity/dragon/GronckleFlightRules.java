/*
 * Constants and small stateless formulas for Gronckle flight: the phase enum, speed derivation
 * from modifiers and attributes, per-component acceleration and damping, hover and landing limits,
 * and phase-to-animation checks. GronckleAutonomousFlightRules uses FlightPhase and the landing
 * clamp here. Most methods throw IllegalArgumentException on invalid input, while
 * mountedCruiseInput and phaseByOrdinal return defaults instead.
 */
package com.vallerel.common.entity.dragon;

/**
 * Flight speeds, phases and landing limits for Gronckles.
 */
public final class GronckleFlightRules {
    public static final double BASE_GROUND_SPEED = 0.23;
    public static final double BASE_FLIGHT_SPEED = 0.34;
    public static final int MAX_PITCH_CHANGE = 14;
    public static final double CRUISE_MOVE_MODIFIER = 1.15;
    public static final double APPROACH_MOVE_MODIFIER = 0.72;
    public static final double DIRECT_SPEED_PER_MOVE_MODIFIER =
            0.36400000000000005;
    public static final double DIRECT_ARRIVAL_FACTOR = 0.24;
    public static final double FLIGHT_ACCELERATION = 0.30;
    public static final double TAKEOFF_VERTICAL_SPEED = 0.12;

    public static final double CRUISE_MINIMUM_DISTANCE = 64.0;
    public static final double CRUISE_MAXIMUM_DISTANCE = 112.0;
    public static final double CRUISE_MINIMUM_ALTITUDE_GAIN = 12.0;
    public static final double CRUISE_MAXIMUM_ALTITUDE_GAIN = 22.0;
    public static final int DESTINATION_ATTEMPTS = 32;

    public static final int ROAM_START_ROLL_BOUND = 420;
    public static final int HOVER_MINIMUM_TICKS = 60;
    public static final int HOVER_RANDOM_TICKS = 81;
    public static final double HOVER_VELOCITY_DAMPING = 0.55;
    /**
     * Equal to 0.08 squared, so hover counts as settled at a speed of 0.08 per tick or less.
     */
    public static final double HOVER_SETTLED_SPEED_SQUARED = 0.0064;

    public static final double LANDING_APPROACH_CLEARANCE = 6.0;
    public static final double LANDING_APPROACH_REACH = 4.0;
    public static final double LANDING_MINIMUM_DOWNWARD_SPEED = -0.08;
    public static final double LANDING_DESCENT_SPEED = -0.20;
    public static final double LANDING_HORIZONTAL_DAMPING = 0.8;
    public static final int LANDING_FOOTPRINT_RADIUS = 1;
    public static final int LANDING_CLEARANCE_BLOCKS = 3;

    private GronckleFlightRules() {
    }

    /**
     * phaseByOrdinal decodes phases by position, so reordering or inserting constants changes
     * which phase a stored ordinal restores.
     */
    public enum FlightPhase {
        GROUNDED,
        TAKEOFF,
        CRUISE,
        HOVER,
        APPROACH,
        DESCEND
    }

    public static double mountedCruiseInput(double pFlightAttribute) {
        if (!Double.isFinite(pFlightAttribute) || pFlightAttribute < 0.0) {
            // Equals the lowest valid result, 0.38 * 1.3.
            return 0.49400000000000005;
        }
        // Valid attributes are clamped to 0.38..0.58 and scaled by 1.3, giving 0.494..0.754: an
        // attribute of 0.5 gives 0.65.
        return Math.clamp(pFlightAttribute, 0.38, 0.58) * 1.3;
    }

    /**
     * Maps a unit random sample, both ends inclusive, onto the cruise distance range.
     */
    public static double cruiseDistance(double pUnitRandom) {
        validateUnitRandom(pUnitRandom);
        // Linear over 64..112 blocks: 0 gives 64, 0.5 gives 88 and 1 gives 112.
        return CRUISE_MINIMUM_DISTANCE
                + (CRUISE_MAXIMUM_DISTANCE - CRUISE_MINIMUM_DISTANCE) * pUnitRandom;
    }

    public static double cruiseAltitudeGain(double pUnitRandom) {
        validateUnitRandom(pUnitRandom);
        // Same mapping over 12..22 blocks of climb: 0.5 gives 17.
        return CRUISE_MINIMUM_ALTITUDE_GAIN
                + (CRUISE_MAXIMUM_ALTITUDE_GAIN - CRUISE_MINIMUM_ALTITUDE_GAIN) * pUnitRandom;
    }

    public static int hoverTicks(int pRandomOffset) {
        // The offset must be 0..80, giving 60..140 ticks.
        if (pRandomOffset < 0 || pRandomOffset >= HOVER_RANDOM_TICKS) {
            throw new IllegalArgumentException("Hover random offset is outside its bound");
        }
        return HOVER_MINIMUM_TICKS + pRandomOffset;
    }

    public static double effectiveMoveModifier(double pMoveModifier, double pFlyingSpeedAttribute) {
        if (!Double.isFinite(pMoveModifier) || !Double.isFinite(pFlyingSpeedAttribute)
                || pMoveModifier < 0.0 || pFlyingSpeedAttribute < 0.0) {
            throw new IllegalArgumentException("Flight modifier and attribute must be finite and non-negative");
        }
        // Scales the modifier by the attribute relative to BASE_FLIGHT_SPEED: an attribute of 0.34
        // leaves it unchanged, and 0.51 multiplies it by 1.5.
        return pMoveModifier * pFlyingSpeedAttribute / BASE_FLIGHT_SPEED;
    }

    public static double directFlightTargetSpeed(double pEffectiveMoveModifier,
                                                  double pRemainingDistance) {
        if (!Double.isFinite(pEffectiveMoveModifier) || !Double.isFinite(pRemainingDistance)
                || pEffectiveMoveModifier < 0.0 || pRemainingDistance < 0.0) {
            throw new IllegalArgumentException("Flight speed inputs must be finite and non-negative");
        }
        // Speed is the lower of the modifier-based cruise speed and 0.24 per block left: with a
        // modifier of 1.15 the cap is about 0.419, and the distance term takes over below about
        // 1.74 blocks, giving 0.24 at 1 block.
        return Math.min(pEffectiveMoveModifier * DIRECT_SPEED_PER_MOVE_MODIFIER,
                pRemainingDistance * DIRECT_ARRIVAL_FACTOR);
    }

    public static double acceleratedFlightComponent(double pCurrentVelocity, double pTargetVelocity) {
        if (!Double.isFinite(pCurrentVelocity) || !Double.isFinite(pTargetVelocity)) {
            throw new IllegalArgumentException("Flight velocity must be finite");
        }
        // Closes 30 percent of the gap per call: from 0 toward 1 the values run 0.3, 0.51, 0.657.
        return pCurrentVelocity + (pTargetVelocity - pCurrentVelocity) * FLIGHT_ACCELERATION;
    }

    public static double dampedHoverComponent(double pCurrentVelocity) {
        if (!Double.isFinite(pCurrentVelocity)) {
            throw new IllegalArgumentException("Hover velocity must be finite");
        }
        // Each call keeps 55 percent, so 0.2 drops to 0.11 and then 0.0605.
        return pCurrentVelocity * HOVER_VELOCITY_DAMPING;
    }

    public static boolean isHoverSettled(double pSpeedSquared) {
        if (!Double.isFinite(pSpeedSquared) || pSpeedSquared < 0.0) {
            throw new IllegalArgumentException("Hover speed squared must be finite and non-negative");
        }
        return pSpeedSquared <= HOVER_SETTLED_SPEED_SQUARED;
    }

    public static double landingVerticalVelocity(double pCurrentVerticalVelocity) {
        if (!Double.isFinite(pCurrentVerticalVelocity)) {
            throw new IllegalArgumentException("Landing velocity must be finite");
        }
        // Clamps into [-0.20, -0.08]: a rising 0.1 becomes -0.08 and a fast -0.5 becomes -0.20.
        return Math.max(LANDING_DESCENT_SPEED,
                Math.min(LANDING_MINIMUM_DOWNWARD_SPEED, pCurrentVerticalVelocity));
    }

    public static double dampedLandingHorizontalComponent(double pCurrentVelocity) {
        if (!Double.isFinite(pCurrentVelocity)) {
            throw new IllegalArgumentException("Landing velocity must be finite");
        }
        // Each call keeps 80 percent of the horizontal velocity.
        return pCurrentVelocity * LANDING_HORIZONTAL_DAMPING;
    }

    public static boolean usesHoverAnimation(FlightPhase pPhase) {
        return requirePhase(pPhase) == FlightPhase.HOVER;
    }

    public static boolean usesDiveAnimation(FlightPhase pPhase) {
        return requirePhase(pPhase) == FlightPhase.DESCEND;
    }

    public static boolean usesFlyAnimation(FlightPhase pPhase) {
        FlightPhase phase = requirePhase(pPhase);
        // GROUNDED matches none of the three animation checks, and all three throw on a null
        // phase.
        return phase == FlightPhase.TAKEOFF || phase == FlightPhase.CRUISE
                || phase == FlightPhase.APPROACH;
    }

    public static FlightPhase phaseByOrdinal(int pOrdinal) {
        FlightPhase[] phases = FlightPhase.values();
        // Out-of-range ordinals decode to GROUNDED rather than throwing.
        return pOrdinal >= 0 && pOrdinal < phases.length
                ? phases[pOrdinal] : FlightPhase.GROUNDED;
    }

    private static FlightPhase requirePhase(FlightPhase pPhase) {
        if (pPhase == null) {
            throw new IllegalArgumentException("Flight phase cannot be null");
        }
        return pPhase;
    }

    private static void validateUnitRandom(double pUnitRandom) {
        // Both endpoints are legal.
        if (!Double.isFinite(pUnitRandom) || pUnitRandom < 0.0 || pUnitRandom > 1.0) {
            throw new IllegalArgumentException("Random sample must be finite and between zero and one");
        }
    }
}
