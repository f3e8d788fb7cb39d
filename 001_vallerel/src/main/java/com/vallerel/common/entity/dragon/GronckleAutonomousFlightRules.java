/*
 * Pure static helpers that turn a Gronckle's current velocity and the offset to its goal into
 * next-tick velocity, plus landing geometry, touchdown checks and an animation route. Both public
 * steering entry points for normal flight end in the private steer, which turns the heading by a
 * bounded angle, moves pitch by at most three degrees and changes speed within an acceleration and
 * braking cap. Escape and clearance steering instead move the current vector toward a fixed target
 * through limited steps. No state is kept between calls, and invalid input throws
 * IllegalArgumentException except in readyForTouchdown, which returns false.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.GronckleFlightRules.FlightPhase;

/**
 * Small-range movement and landing curves for autonomous Gronckle flight.
 */
public final class GronckleAutonomousFlightRules {
    public static final int MINIMUM_GROUND_DWELL_TICKS = 160;
    public static final int GROUND_DWELL_VARIATION_TICKS = 161;
    public static final int GROUND_STROLL_INTERVAL_TICKS = 60;
    public static final double FOLLOW_LANDING_OWNER_CLEARANCE = 4.0;
    public static final double FOLLOW_TOUCHDOWN_DISTANCE = 1.0;
    public static final double FOLLOW_LANDING_BRAKING_ALLOWANCE = 0.5;
    public static final double FOLLOW_LANDING_PAD_CLEARANCE = 5.5;
    public static final double SPEED_CHANGE_PER_TICK = 0.035;
    public static final double FOLLOW_SPEED_CHANGE_PER_TICK = 0.075;
    public static final double FOLLOW_TURN_DEGREES = 8.0;
    /**
     * The largest drop in speed allowed per tick in steer, whatever acceleration cap the caller
     * passes.
     */
    private static final double BRAKING_PER_TICK = 0.065;
    public static final double CLEARANCE_ACCELERATION = 0.02;
    public static final double ESCAPE_ACCELERATION = 0.08;
    public static final double ESCAPE_CLIMB_SPEED = 0.36;
    public static final double WATER_HORIZONTAL_SPEED = 0.18;
    public static final double WATER_CLIMB_SPEED = 0.14;
    public static final double DRY_CLEARANCE_CLIMB_SPEED = 0.18;
    /**
     * Pitch moves at most three degrees per tick toward the desired pitch.
     */
    private static final double PITCH_CHANGE = Math.toRadians(3.0);
    // Axis-aligned horizontal motion below this length is treated as having no reliable bearing,
    // so the body yaw is used as heading instead.
    private static final double MINIMUM_DIRECTIONAL_SPEED = 0.003 / Math.sin(Math.toRadians(5.0));

    private GronckleAutonomousFlightRules() {
    }

    public static FlightVector steer(FlightVector pCurrent, FlightVector pOffset, double pFallbackYaw,
            double pTargetSpeed, FlightPhase pPhase, boolean pSupported) {
        // Uses the default acceleration and a turn rate chosen by phase: 12 degrees per tick in
        // DESCEND, 8 in APPROACH and 5 in every other phase.
        return steer(pCurrent, pOffset, pFallbackYaw, pTargetSpeed, pPhase, pSupported, SPEED_CHANGE_PER_TICK,
                pPhase == FlightPhase.DESCEND ? 12.0 : pPhase == FlightPhase.APPROACH ? 8.0 : 5.0);
    }

    /**
     * Steering while following the owner: airborne dragons use the shared follow steering, supported
     * ones the bounded autonomous steering with the follow turn rate.
     */
    public static FlightVector steerAirborneFollow(FlightVector pCurrent, FlightVector pOffset,
            double pFallbackYaw, double pTargetSpeed, boolean pSupported) {
        if (!pSupported) {
            // Unsupported (airborne) dragons use the shared follow steering with an 8 degree turn
            // rate instead of the bounded steering below.
            return DragonFollowFlightSteering.steer(pCurrent, pOffset, pFallbackYaw, pTargetSpeed, 8.0);
        }
        return steer(pCurrent, pOffset, pFallbackYaw, pTargetSpeed, FlightPhase.CRUISE, pSupported,
                pSupported ? SPEED_CHANGE_PER_TICK : airborneFollowAcceleration(pCurrent), 8.0);
    }

    /**
     * Adds a speed-dependent bonus to the base follow acceleration: at speed 1.0 the result is
     * about 0.075 + 0.099 = 0.174, and the bonus stops growing at 0.4 once speed passes about
     * 4.04, giving at most 0.475. A null vector throws.
     */
    public static double airborneFollowAcceleration(FlightVector pCurrent) {
        if (pCurrent == null) {
            throw new IllegalArgumentException("Follow acceleration requires finite motion");
        }
        return FOLLOW_SPEED_CHANGE_PER_TICK + Math.min(0.4, pCurrent.length() * 0.09890109890109877);
    }

    private static FlightVector steer(FlightVector pCurrent, FlightVector pOffset, double pFallbackYaw,
            double pTargetSpeed, FlightPhase pPhase, boolean pSupported, double pAcceleration, double pTurnDegrees) {
        // Rejects null vectors or phase, a non-finite yaw, and a negative or non-finite target
        // speed.
        if (pCurrent == null || pOffset == null || pPhase == null || !Double.isFinite(pFallbackYaw)
                || !Double.isFinite(pTargetSpeed) || pTargetSpeed < 0.0) {
            throw new IllegalArgumentException("Autonomous flight requires finite motion and a nonnegative speed");
        }
        double horizontal = Math.hypot(pCurrent.x(), pCurrent.z());
        double remainingHorizontal = Math.hypot(pOffset.x(), pOffset.z());
        // Nearly still or directionless motion has no reliable bearing, so fall back to the body yaw.
        double heading = horizontal > 1.0E-6 && !needsBodyHeading(pCurrent)
                ? Math.atan2(pCurrent.x(), pCurrent.z()) : Math.toRadians(-pFallbackYaw);
        // Within 0.05 blocks horizontally the goal gives no usable direction, so the current
        // heading is kept and no turn happens.
        double desiredHeading = remainingHorizontal > 0.05
                ? Math.atan2(pOffset.x(), pOffset.z()) : heading;
        // Wraps the difference into the range minus pi to pi so the turn takes the shorter way:
        // heading -170 degrees toward 170 degrees gives an error of -20 degrees, not 340.
        double headingError = Math.atan2(Math.sin(desiredHeading - heading),
                Math.cos(desiredHeading - heading));
        double turnLimit = Math.toRadians(pTurnDegrees);
        heading += Math.clamp(headingError, -turnLimit, turnLimit);

        // Desired pitch is the slope to the goal, clamped between 40 degrees down and 35 degrees
        // up.
        double desiredPitch = Math.clamp(Math.atan2(pOffset.y(), remainingHorizontal),
                Math.toRadians(-40.0), Math.toRadians(35.0));
        if (pPhase == FlightPhase.TAKEOFF) {
            // Takeoff always climbs at least 12 degrees, even toward a goal below.
            desiredPitch = Math.max(Math.toRadians(12.0), desiredPitch);
        }
        // Start from the pitch of the current velocity when airborne, level when supported or nearly still.
        double pitch = pSupported || horizontal < 1.0E-6 ? 0.0
                : Math.atan2(pCurrent.y(), horizontal);
        pitch = Math.clamp(pitch, Math.toRadians(-40.0), Math.toRadians(35.0));
        pitch += Math.clamp(desiredPitch - pitch, -PITCH_CHANGE, PITCH_CHANGE);

        // Speed is cut while facing away from the goal but never below 22 percent: target 0.4 with
        // a 60 degree error requests 0.2, and at 90 degrees or more it requests 0.088.
        double requestedSpeed = pTargetSpeed * Math.max(0.22, Math.cos(headingError));
        // A supported dragon measures only horizontal speed, so vertical motion while on a surface
        // does not count toward its speed.
        double currentSpeed = pSupported ? horizontal : pCurrent.length();
        // Speed moves toward the request by at most pAcceleration up and BRAKING_PER_TICK down,
        // and never below zero: current 0.3, request 0.5 and acceleration 0.035 give 0.335.
        double speed = Math.max(0.0, currentSpeed + Math.clamp(requestedSpeed - currentSpeed,
                -BRAKING_PER_TICK, pAcceleration));
        // Rebuilds the vector from heading, pitch and speed, splitting speed into a horizontal
        // part cos(pitch) and a vertical part sin(pitch).
        double planarSpeed = Math.cos(pitch) * speed;
        return new FlightVector(Math.sin(heading) * planarSpeed, Math.sin(pitch) * speed,
                Math.cos(heading) * planarSpeed);
    }

    public static FlightVector steerEscape(FlightVector pCurrent, double pTargetSpeed) {
        if (pCurrent == null || !Double.isFinite(pTargetSpeed) || pTargetSpeed < 0.0) {
            throw new IllegalArgumentException("Escape steering requires finite motion and speed");
        }
        // The escape target is straight up at the lower of ESCAPE_CLIMB_SPEED and the requested
        // speed, so any horizontal motion is steered toward zero.
        FlightVector target = new FlightVector(0.0, Math.min(ESCAPE_CLIMB_SPEED, pTargetSpeed), 0.0);
        return pCurrent.add(target.subtract(pCurrent).limited(ESCAPE_ACCELERATION));
    }

    public static FlightVector steerClearance(FlightVector pCurrent, FlightVector pOffset,
            double pTargetSpeed, boolean pInWater) {
        if (pCurrent == null || pOffset == null || !Double.isFinite(pTargetSpeed) || pTargetSpeed < 0.0) {
            throw new IllegalArgumentException("Clearance steering requires finite motion and speed");
        }
        double horizontal = Math.hypot(pOffset.x(), pOffset.z());
        // Horizontal speed is capped by the target, the water speed and 0.16 per block of
        // remaining distance, so it slows near the goal: 0.5 blocks away gives 0.08.
        double planarSpeed = Math.min(Math.min(pTargetSpeed, WATER_HORIZONTAL_SPEED), horizontal * 0.16);
        double climb = pInWater ? WATER_CLIMB_SPEED : DRY_CLEARANCE_CLIMB_SPEED;
        // The horizontal offset is normalised into a direction, and an offset under 1e-8 gives
        // zero to avoid dividing by zero.
        FlightVector target = new FlightVector(horizontal < 1.0E-8 ? 0.0 : pOffset.x() / horizontal * planarSpeed,
                Math.clamp(pOffset.y() * 0.18, -0.12, Math.min(climb, pTargetSpeed)),
                horizontal < 1.0E-8 ? 0.0 : pOffset.z() / horizontal * planarSpeed);
        return pCurrent.add(target.subtract(pCurrent).limited(CLEARANCE_ACCELERATION));
    }

    /**
     * When a horizontal collision turns a low planned climb into the 0.3 step-up result, a gentle
     * climb is reported instead of that step-up lift.
     */
    public static double waterStepVerticalVelocity(double pPlannedY, double pResolvedY, boolean pHorizontalCollision) {
        if (!Double.isFinite(pPlannedY) || !Double.isFinite(pResolvedY)) {
            throw new IllegalArgumentException("Water movement must be finite");
        }
        // Only a horizontal collision with a planned climb of at most 0.14 and a resolved value
        // matching 0.3F is rewritten: a planned 0.05 becomes 0.07, capped at 0.14. The comparison
        // uses the float 0.3F because that widened value is not the same double as 0.3.
        return pHorizontalCollision
                && pPlannedY <= WATER_CLIMB_SPEED
                && Math.abs(pResolvedY - 0.3F) < 1.0e-7
                ? Math.min(WATER_CLIMB_SPEED, Math.max(0.0, pPlannedY) + CLEARANCE_ACCELERATION)
                : pResolvedY;
    }

    static boolean needsBodyHeading(FlightVector pMotion) {
        // The threshold is about 0.0344 per tick, and only motion lying exactly on the x or z axis
        // counts, so slow diagonal motion still keeps its own bearing.
        return Math.hypot(pMotion.x(), pMotion.z()) < MINIMUM_DIRECTIONAL_SPEED
                && (pMotion.x() == 0.0 || pMotion.z() == 0.0);
    }

    public static double approachHeight(double pGroundY, double pCurrentY, double pHorizontalDistance) {
        if (!Double.isFinite(pGroundY) || !Double.isFinite(pCurrentY) || !Double.isFinite(pHorizontalDistance)
                || pHorizontalDistance < 0.0) {
            throw new IllegalArgumentException("Landing approach geometry must be finite");
        }
        // The glide slope rises 0.32 per block of distance above a 0.35 floor and is capped at 6
        // blocks: 10 blocks away gives ground + 3.55, and the cap is reached at about 17.7 blocks.
        double slopeHeight = pGroundY + Math.min(6.0, 0.35 + pHorizontalDistance * 0.32);
        // Above ground clearance the dragon keeps its height but never rises above the glide slope.
        return pCurrentY >= pGroundY + 0.35 ? Math.min(pCurrentY, slopeHeight) : slopeHeight;
    }

    public static double approachStartDistance(double pHeightAboveGround) {
        if (!Double.isFinite(pHeightAboveGround)) {
            throw new IllegalArgumentException("Landing height must be finite");
        }
        // Start distance is the height over 0.38, clamped to 12..48 blocks, with negative heights
        // treated as zero: a height of 10 gives about 26.3 blocks, and a height of 2 gives 12.
        return Math.clamp(Math.max(0.0, pHeightAboveGround) / 0.38, 12.0, 48.0);
    }

    public static double landingVerticalVelocity(double pCurrentVertical, double pHeightAboveLanding) {
        if (!Double.isFinite(pCurrentVertical) || !Double.isFinite(pHeightAboveLanding)) {
            throw new IllegalArgumentException("Landing requires finite height and motion");
        }
        if (pHeightAboveLanding <= 2.0) {
            // In the last 2 blocks the fixed landing clamp of GronckleFlightRules takes over,
            // holding descent between -0.20 and -0.08.
            return GronckleFlightRules.landingVerticalVelocity(pCurrentVertical);
        }
        // Target descent grows with height, (h - 1) * 0.09 clamped to 0.18..0.65: at h = 5 it is
        // -0.36. Each tick may speed the descent by at most 0.055 or slow it by 0.08, so from rest
        // the first step is -0.055.
        double target = -Math.clamp((pHeightAboveLanding - 1.0) * 0.09, 0.18, 0.65);
        return pCurrentVertical + Math.clamp(target - pCurrentVertical, -0.055, 0.08);
    }

    public static boolean readyForTouchdown(double pHorizontalDistance, double pHeightAboveGround) {
        return readyForTouchdown(pHorizontalDistance, pHeightAboveGround, false);
    }

    public static boolean readyForTouchdown(double pHorizontalDistance, double pHeightAboveGround,
                                            boolean pFollowingOwner) {
        // Following the owner needs a tighter horizontal tolerance than the 2.5 blocks of ordinary goals.
        double allowedHorizontalDistance = pFollowingOwner ? FOLLOW_TOUCHDOWN_DISTANCE : 2.5;
        return Double.isFinite(pHorizontalDistance) && Double.isFinite(pHeightAboveGround)
                && pHorizontalDistance >= 0.0
                && pHorizontalDistance <= allowedHorizontalDistance
                && pHeightAboveGround <= 2.0;
    }

    public static DragonSpeciesFlightAnimationRules.Route animationRoute(
            FlightPhase pPhase, double pHorizontalSpeed, double pVerticalSpeed) {
        if (pPhase == null || !Double.isFinite(pHorizontalSpeed) || pHorizontalSpeed < 0.0
                || !Double.isFinite(pVerticalSpeed)) {
            throw new IllegalArgumentException("Flight presentation requires finite motion");
        }
        // The route depends only on the phase: HOVER maps to the hover route and every other
        // phase, GROUNDED included, maps to FLY.
        return pPhase == FlightPhase.HOVER ? DragonSpeciesFlightAnimationRules.Route.HOVER
                : DragonSpeciesFlightAnimationRules.Route.FLY;
    }
}
