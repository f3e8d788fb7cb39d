/*
 * Computes small automatic roll and pitch rates that help steer the dragon's flight body.
 * assistedRollRate turns mouse yaw into a target bank through mouseBankDemand and measures the
 * present bank with currentBankRadians. It then returns a capped proportional rate toward that
 * target, scaled by several smoothstep authority factors. assistedPitchRate returns a capped rate
 * proportional to the current pitch angle. Both return zero when assist is off or free-look is on,
 * and both are scaled by automaticCorrectionAuthority; canLevelForLanding also uses that authority
 * as a threshold. No method keeps state between calls.
 */
package com.vallerel.common.entity.dragon;

/**
 * Derives an assisted roll rate from body orientation.
 *
 * <p>Mouse yaw selects the amount of bank directly: the demand carries the sign
 * of the yaw intent, and the resulting correction is limited to a bounded
 * angular rate.
 */
final class DragonFlightSteeringAssist {
    /**
     * Yaw magnitudes at or below this give no bank demand at all.
     */
    static final double MOUSE_BANK_DEAD_ZONE = 0.12;
    /**
     * Bank target at full demand, 15 degrees, before the stall and angle-of-attack fades shrink
     * it.
     */
    static final double MAXIMUM_MOUSE_BANK_RADIANS = Math.toRadians(15.0);
    /**
     * Proportional gains on bank error: the larger one is used while acquiring a bank, the smaller
     * one while easing toward a smaller bank.
     */
    private static final double BANK_ACQUIRE_RESPONSE = 0.18;
    private static final double BANK_LEVEL_RESPONSE = 0.06;
    /**
     * Rate caps per call; the cap actually used is the smaller of this angle and the profile roll
     * rate times the matching fraction below.
     */
    private static final double MAXIMUM_BANK_ACQUIRE_RATE_RADIANS = Math.toRadians(2.0);
    private static final double MAXIMUM_BANK_LEVEL_RATE_RADIANS = Math.toRadians(0.5);
    private static final double MAXIMUM_BANK_ACQUIRE_RATE_PROFILE_FRACTION = 0.25;
    private static final double MAXIMUM_BANK_LEVEL_RATE_PROFILE_FRACTION = 0.10;
    /**
     * Stall progress range over which the desired bank fades from full to zero.
     */
    private static final double BANK_STALL_FADE_START = 0.18;
    private static final double BANK_STALL_FADE_END = 0.42;
    /**
     * Fractions of the profile stall angle over which angle of attack fades the desired bank; that
     * fade is floored at 0.35.
     */
    private static final double BANK_ANGLE_OF_ATTACK_FADE_START = 0.72;
    private static final double BANK_ANGLE_OF_ATTACK_FADE_END = 0.95;
    /**
     * Horizontal length of the forward vector over which authority rises from zero to full; it is
     * zero when the nose points straight up or down.
     */
    private static final double POLE_FADE_START = 0.18;
    private static final double POLE_FADE_END = 0.45;
    /**
     * World y of body up over which authority rises; at or below zero there is none.
     */
    private static final double UPRIGHT_FADE_START = 0.00;
    private static final double UPRIGHT_FADE_END = 0.20;

    private DragonFlightSteeringAssist() {
    }

    /**
     * Maps yaw intent to a signed demand in [-1, 1]; pitchIntent is only checked for being finite.
     * Example: yaw 0.56 gives (0.56 - 0.12) / 0.88 = 0.5, smoothed to 0.5; yaw -3 clamps to
     * magnitude 1 and returns -1.
     */
    static double mouseBankDemand(double pitchIntent, double yawIntent) {
        if (!Double.isFinite(pitchIntent) || !Double.isFinite(yawIntent)) {
            throw new IllegalArgumentException("Mouse bank inputs must be finite");
        }
        double magnitude = Math.clamp(Math.abs(yawIntent), 0.0, 1.0);
        // The second test stops a division by zero or by a negative number if the dead zone is set
        // to 1 or more.
        if (magnitude <= MOUSE_BANK_DEAD_ZONE || MOUSE_BANK_DEAD_ZONE >= 1.0) {
            return 0.0;
        }
        double normalized = (magnitude - MOUSE_BANK_DEAD_ZONE) / (1.0 - MOUSE_BANK_DEAD_ZONE);
        // Smoothstep keeps the demand small just past the dead zone and flat near full deflection.
        double smooth = normalized * normalized * (3.0 - 2.0 * normalized);
        return Math.copySign(smooth, yawIntent);
    }

    /** Returns the body roll measured against the wings-level up vector. */
    static double currentBankRadians(FlightQuaternion attitude) {
        if (attitude == null) {
            throw new IllegalArgumentException("A flight attitude is required");
        }
        FlightVector forward = attitude.forward();
        // Removes the part of BODY_UP along the nose, leaving a reference up vector at right
        // angles to forward.
        FlightVector levelUp = FlightVector.BODY_UP
                .subtract(forward.scale(FlightVector.BODY_UP.dot(forward)))
                .normalizedOrZero();
        // When forward is parallel to BODY_UP the projection vanishes and roll is undefined, so
        // zero is reported.
        if (levelUp.length() <= 1.0e-9) {
            return 0.0;
        }
        FlightVector bodyUp = attitude.up();
        // Signed angle from the reference up to the body up about the forward axis: the sine comes
        // from the triple product, the cosine from the dot product, giving a result in (-pi, pi].
        return Math.atan2(forward.dot(levelUp.cross(bodyUp)), levelUp.dot(bodyUp));
    }

    static double assistedRollRate(
        DragonFlightProfile profile,
        DragonFlightState state,
        DragonFlightInput input,
        double pitchIntent,
        double yawIntent
    ) {
        if (profile == null || state == null || input == null) {
            throw new IllegalArgumentException("A complete steering-assist sample is required");
        }
        // No assist while it is switched off or while free-look is active.
        if (!input.assistEnabled() || input.freeLook()) {
            return 0.0;
        }
        FlightQuaternion attitude = state.bodyToWorld();
        FlightVector forward = attitude.forward();
        FlightVector up = attitude.up();
        // Authority fades near the zenith, the nadir, and in inverted attitudes.
        double poleAuthority = smoothStep(POLE_FADE_START, POLE_FADE_END, Math.hypot(forward.x(), forward.z()));
        // Uses the world y of body up: zero when on a knife edge or inverted, full from 0.20
        // upward.
        double uprightAuthority = smoothStep(UPRIGHT_FADE_START, UPRIGHT_FADE_END, up.y());
        double bankDemand = mouseBankDemand(pitchIntent, yawIntent);
        // While a bank demand above 0.01 is active, pitch intent is passed as zero so that
        // pitching does not cut the banking assist; roll intent always counts.
        double attitudeAuthority = poleAuthority * uprightAuthority * automaticCorrectionAuthority(
            state,
            Math.abs(bankDemand) > 0.01 ? 0.0 : pitchIntent,
            input.rollIntent()
        );
        // Stops before any bank maths when some factor is already zero.
        if (attitudeAuthority <= 0.0) {
            return 0.0;
        }

        double stallBankAuthority = 1.0 - smoothStep(
            BANK_STALL_FADE_START,
            BANK_STALL_FADE_END,
            state.stallProgress()
        );
        double angleOfAttackBankAuthority = 1.0 - smoothStep(
            profile.stallAngleRadians() * BANK_ANGLE_OF_ATTACK_FADE_START,
            profile.stallAngleRadians() * BANK_ANGLE_OF_ATTACK_FADE_END,
            Math.abs(state.airData().angleOfAttackRadians())
        );
        // Example: demand 0.5 with no stall and a low angle of attack gives 0.5 * 1 * 1 * 15
        // degrees = 7.5 degrees.
        double desiredBank = bankDemand
            * stallBankAuthority
            * Math.max(0.35, angleOfAttackBankAuthority)
            * MAXIMUM_MOUSE_BANK_RADIANS;

        // Steep banks reduce the assist's authority.
        double currentBank = currentBankRadians(attitude);
        // Full authority up to 45 degrees of bank, none beyond 70 degrees.
        attitudeAuthority *= 1.0 - smoothStep(Math.toRadians(45.0), Math.toRadians(70.0), Math.abs(currentBank));
        // Wrapping keeps the error in (-pi, pi], so the correction takes the shorter way round.
        double bankError = wrapRadians(desiredBank - currentBank);
        // Easing means the target is smaller in magnitude and is either zero or on the same side
        // as the current bank; a target on the opposite side counts as acquiring.
        boolean easingTowardLevel = Math.abs(desiredBank) < Math.abs(currentBank)
            && (Math.abs(desiredBank) <= 1.0e-9 || Math.signum(desiredBank) == Math.signum(currentBank));
        // When leveling to no target at all, authority also fades out for pitch intent from 0.08
        // to 0.25 and for nose pitch from 20 to 40 degrees.
        if (easingTowardLevel && Math.abs(desiredBank) <= 1.0e-9) {
            attitudeAuthority *= 1.0 - smoothStep(0.08, 0.25, Math.abs(pitchIntent));
            attitudeAuthority *= 1.0 - smoothStep(
                Math.sin(Math.toRadians(20.0)),
                Math.sin(Math.toRadians(40.0)),
                Math.abs(forward.y())
            );
        }
        double response = easingTowardLevel ? BANK_LEVEL_RESPONSE : BANK_ACQUIRE_RESPONSE;
        // Example: with a profile roll rate of 4 degrees the acquire cap is min(2, 1) = 1 degree
        // and the level cap is min(0.5, 0.4) = 0.4 degrees.
        double maximumRate = Math.min(
            easingTowardLevel ? MAXIMUM_BANK_LEVEL_RATE_RADIANS : MAXIMUM_BANK_ACQUIRE_RATE_RADIANS,
            profile.rollRateRadians()
                * (easingTowardLevel
                    ? MAXIMUM_BANK_LEVEL_RATE_PROFILE_FRACTION
                    : MAXIMUM_BANK_ACQUIRE_RATE_PROFILE_FRACTION)
        );
        // Example: acquiring with a 7.5 degree error gives 7.5 * 0.18 = 1.35 degrees, clamped to 1
        // degree with that profile, then scaled by authority.
        return Math.clamp(bankError * response, -maximumRate, maximumRate) * attitudeAuthority;
    }

    static double assistedPitchRate(DragonFlightProfile profile, DragonFlightState state, DragonFlightInput input) {
        if (!input.assistEnabled() || input.freeLook()) {
            return 0.0;
        }
        // Fades to zero as pitch rate intent goes from 0.03 to 0.18, so this correction runs only
        // while pitch input is near centre.
        double neutral = 1.0 - smoothStep(0.03, 0.18, Math.abs(input.pitchRateIntent()));
        double authority = automaticCorrectionAuthority(state, input.pitchRateIntent(), input.rollIntent())
            * neutral;
        // Pitch angle from the world y of forward; the clamp keeps asin defined despite rounding.
        double pitch = Math.asin(Math.clamp(state.bodyToWorld().forward().y(), -1.0, 1.0));
        authority *= 1.0 - smoothStep(Math.toRadians(20.0), Math.toRadians(40.0), Math.abs(pitch));
        double maximum = Math.min(Math.toRadians(0.25), profile.pitchRateRadians() * 0.10);
        // Example: a pitch of 10 degrees gives 0.25 degrees, which equals the fixed cap; a profile
        // pitch rate under 2.5 degrees lowers the cap further.
        return Math.clamp(pitch * 0.025, -maximum, maximum) * authority;
    }

    /**
     * Product of four factors, each in [0, 1]; any one of them at zero disables automatic
     * correction.
     */
    static double automaticCorrectionAuthority(
        DragonFlightState state,
        double pitchIntent,
        double rollIntent
    ) {
        // Pitch intent fades authority over 0.35 to 0.75 and roll intent over 0.10 to 0.35.
        double intent = (1.0 - smoothStep(0.35, 0.75, Math.abs(pitchIntent)))
            * (1.0 - smoothStep(0.10, 0.35, Math.abs(rollIntent)));
        // Takes only the body x and z angular rates; rotation about body y does not count here.
        double rotation = Math.max(
            Math.abs(state.bodyAngularVelocity().x()),
            Math.abs(state.bodyAngularVelocity().z())
        );
        // Full authority below 1 degree of rotation, none from 4 degrees upward.
        double settling = 1.0 - smoothStep(Math.toRadians(1.0), Math.toRadians(4.0), rotation);
        // Attitude projected 8.0 ahead at the current body angular velocity, so a roll that is
        // about to tip the body over already counts.
        FlightQuaternion predicted = state.bodyToWorld().integrateBodyLocal(
            state.bodyAngularVelocity(),
            8.0
        );
        // Takes the least upright of the previous, current and projected poses.
        double upright = Math.min(
            state.previousBodyToWorld().up().y(),
            Math.min(state.bodyToWorld().up().y(), predicted.up().y())
        );
        double uprightEnvelope = smoothStep(0.25, 0.65, upright);
        // Fades out as the world y of forward goes from 0.50 to 0.85, which is a steep climb or
        // dive.
        double shallowPitch = 1.0 - smoothStep(0.50, 0.85, Math.abs(state.bodyToWorld().forward().y()));
        return intent * settling * shallowPitch * uprightEnvelope;
    }

    /**
     * All four tests must pass: pitch rate intent under 0.15, roll intent under 0.10, body up y
     * above 0.65, and correction authority above 0.50.
     */
    static boolean canLevelForLanding(DragonFlightState state, DragonFlightInput input) {
        return Math.abs(input.pitchRateIntent()) < 0.15
            && Math.abs(input.rollIntent()) < 0.10
            && state.bodyToWorld().up().y() > 0.65
            && automaticCorrectionAuthority(state, input.pitchRateIntent(), input.rollIntent()) > 0.50;
    }

    /**
     * Cubic Hermite ramp: 0 at or below minimum, 1 at or above maximum, and 0.5 at the midpoint.
     */
    private static double smoothStep(double minimum, double maximum, double value) {
        double normalized = Math.clamp((value - minimum) / (maximum - minimum), 0.0, 1.0);
        return normalized * normalized * (3.0 - 2.0 * normalized);
    }

    /**
     * Brings any angle into (-pi, pi] through its sine and cosine.
     */
    private static double wrapRadians(double radians) {
        return Math.atan2(Math.sin(radians), Math.cos(radians));
    }
}
