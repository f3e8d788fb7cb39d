/*
 * Holds a dragon at a launch target height, producing one flight step per call that eases vertical
 * speed toward a capped target and bleeds off horizontal speed. retainTarget decides whether the
 * hold continues. step builds the next DragonFlightState and matching telemetry. maximumAscent and
 * acceleration cap profile values at MAX_ASCENT and ACCELERATION, and an unloaded destination
 * freezes all motion.
 */
package com.vallerel.common.entity.dragon;

/** Shared launch hover hold for takeoff and water exit. */
public final class NightFuryLaunchHover {
    public static final double HEIGHT = 7.0D;
    public static final double MAX_ASCENT = 0.28D;
    public static final double ACCELERATION = 0.035D;

    private static final double ASCENT_BRAKE_RETAINED_SPEED = 0.45D;

    private NightFuryLaunchHover() {
    }

    public static boolean departing(DragonFlightInput pInput) {
        // Throttle or reverse throttle above 0.05, or lateral thrust beyond 0.05 either way,
        // counts as leaving the hover.
        return pInput.throttle() > 0.05D
                || pInput.reverseThrottle() > 0.05D
                || Math.abs(pInput.lateralThrust()) > 0.05D;
    }

    public static boolean retainTarget(
            boolean pActive,
            DragonFlightInput pInput,
            double pCurrentY,
            double pTargetY,
            boolean pWaterExitProtected
    ) {
        // Water exit protection keeps the hold even while departing or above the target; otherwise
        // the hold lasts until input departs or the dragon is within 0.025 below the target.
        return pActive
                && (pWaterExitProtected
                || (!departing(pInput)
                && pCurrentY < pTargetY - 0.025D));
    }

    public static DragonFlightIntegrator.Result step(
            DragonFlightProfile pProfile,
            DragonFlightState pState,
            DragonFlightInput pInput,
            DragonFlightEnvironment pEnvironment
    ) {
        double ascent = maximumAscent(pProfile);
        double acceleration = acceleration(pProfile);
        double remaining = pEnvironment.launchHoverTargetY() - pEnvironment.currentY();
        // The target vertical speed is 16% of the remaining height, clamped between -0.12 and the
        // ascent cap; e.g. 1 block remaining gives 0.16.
        double target = Math.clamp(remaining * 0.16D, -0.12D, ascent);
        if (remaining >= 0.0D) {
            // Cap the climb by its stopping distance so the takeoff never
            // has to overshoot before it can settle.
            double stoppingSpeed =
                    (Math.sqrt(
                            acceleration * acceleration
                                    + 8.0D * acceleration * remaining)
                            - acceleration) * 0.5D;
            // Solves v(v + a) = 2·a·remaining, so decelerating by a each tick from v covers about
            // the remaining height; e.g. a of 0.035 and 1 block give about 0.248, so 0.16 stays
            // the target.
            target = Math.min(target, stoppingSpeed);
        }

        double verticalBeforeLift = pState.velocityY();
        // Applies only with ascending input and a vertical speed below zero or above the cap; 45%
        // of the gap to the target is kept, e.g. 0.5 toward 0.16 becomes 0.313.
        if (pInput.ascending()
                && (verticalBeforeLift < 0.0D
                || verticalBeforeLift > ascent)) {
            // Bring a recently released climb back toward the ascent cap smoothly.
            verticalBeforeLift =
                    target + (verticalBeforeLift - target)
                            * ASCENT_BRAKE_RETAINED_SPEED;
        }
        // Moves at most one acceleration step toward the target.
        double vertical = approach(verticalBeforeLift, target, acceleration);
        // Snaps to zero when both the height error and the speed are within 0.025, so tiny
        // residual motion stops.
        if (Math.abs(remaining) < 0.025D && Math.abs(vertical) < 0.025D) {
            vertical = 0.0D;
        }
        // No vertical motion when the destination is not loaded, or when rising into a collision
        // without substantial ground support.
        if (!pEnvironment.destinationLoaded()
                || (pEnvironment.verticalCollision()
                && !pEnvironment.substantialGroundSupport()
                && vertical > 0.0D)) {
            vertical = 0.0D;
        }

        // Ascending input damps horizontal sliding immediately.
        double horizontalRetention =
                pInput.ascending() ? ASCENT_BRAKE_RETAINED_SPEED : 1.0D;
        // Each horizontal component is scaled first, then moved one acceleration step toward zero.
        FlightVector velocity = new FlightVector(
                approach(
                        pState.velocityX() * horizontalRetention,
                        0.0D,
                        acceleration
                ),
                vertical,
                approach(
                        pState.velocityZ() * horizontalRetention,
                        0.0D,
                        acceleration
                )
        );
        // An unloaded destination also cancels the horizontal motion computed above.
        if (!pEnvironment.destinationLoaded()) {
            velocity = FlightVector.ZERO;
        }

        // Yaw intent is clamped to ±1 and scaled by ACCELERATION rather than the profile-capped
        // value, so full intent turns about 2 degrees per step.
        double yawRate = -Math.clamp(pInput.yawRateIntent(), -1.0D, 1.0D)
                * ACCELERATION;
        FlightQuaternion attitude = FlightQuaternion.fromHeadingDegrees(
                pState.headingDegrees() - (float) Math.toDegrees(yawRate)
        );
        // Energy rises by the profile recovery up to 1, and the processed input sequence cannot
        // move backwards because of the max.
        DragonFlightState next = new DragonFlightState(
                pState.bodyToWorld(),
                attitude,
                new FlightVector(0.0D, yawRate, 0.0D),
                velocity,
                0.0D,
                DragonFlightAirData.measure(attitude, velocity, FlightVector.ZERO),
                0.0D,
                1.0D,
                0.0D,
                Math.min(1.0D, pState.energy() + pProfile.energyRecovery()),
                1.0D,
                Math.max(pState.lastProcessedInputSequence(), pInput.sequence()),
                pState.acknowledgedInputSequence(),
                pState.poseEpoch()
        );
        // Telemetry reports the change in vertical speed divided by ACCELERATION, so a 0.035
        // change reads as 1.0, before reconciledTo(next) is applied.
        return new DragonFlightIntegrator.Result(
                next,
                new DragonFlightTelemetry(
                        next.speed(),
                        0.0D,
                        Math.abs(vertical - pState.velocityY()) / ACCELERATION,
                        yawRate / ACCELERATION,
                        0.0D,
                        0.0D,
                        0.5D,
                        0.0D,
                        0.0D,
                        vertical
                ).reconciledTo(next)
        );
    }

    public static double maximumAscent(DragonFlightProfile pProfile) {
        // Two thirds of the takeoff vertical speed, at most 0.28; e.g. 0.3 gives 0.2.
        return Math.min(MAX_ASCENT, pProfile.takeoffVerticalSpeed() * 2.0D / 3.0D);
    }

    public static double acceleration(DragonFlightProfile pProfile) {
        // A fifth of the thrust acceleration, at most 0.035.
        return Math.min(ACCELERATION, pProfile.thrustAcceleration() * 0.2D);
    }

    public static double launchSpeed(DragonFlightProfile pProfile) {
        // Launch speed is the same value as the ascent cap.
        return maximumAscent(pProfile);
    }

    private static double approach(double pCurrent, double pTarget, double pStep) {
        // Moves at most pStep toward the target without overshooting; e.g. 0.1 toward 0 with step
        // 0.035 gives 0.065.
        return pCurrent + Math.clamp(pTarget - pCurrent, -pStep, pStep);
    }
}
