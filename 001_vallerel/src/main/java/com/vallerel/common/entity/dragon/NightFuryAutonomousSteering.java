/*
 * Computes per-update flight corrections for an autonomously flying dragon as stateless static
 * functions on plain doubles. They cover a yaw that follows horizontal motion, a bounded
 * vertical-escape velocity, and the main elastic steer, which turns, pitches and changes speed
 * toward a target offset by clamped amounts. The two shorter steer overloads fill in false flags
 * and forward to the twelve-argument form, which alone can apply the corner slowdown through
 * cornerTurnSpeed and smoothUnit. cruiseTargetSpeed and roamingApproachY derive a target speed and
 * an approach height, and every velocity result is a new Velocity record.
 */
package com.vallerel.common.entity.dragon;

/**
 * Headless autonomous-flight motion corrector for the Night Fury.
 */
public final class NightFuryAutonomousSteering {
    /**
     * Per-update turn limit used by motionHeading for non-combat turns and by steer unless both
     * the Night Fury profile and a combat turn are requested.
     */
    public static final double MAXIMUM_TURN_RADIANS =
            Math.toRadians(6.0D);
    /**
     * Per-update pitch step in steer when the Night Fury profile is off.
     */
    public static final double MAXIMUM_PITCH_CHANGE_RADIANS =
            Math.toRadians(3.0D);
    public static final double MAXIMUM_SPEED_CHANGE = 0.10D;

    /** Largest velocity correction applied per update during a vertical escape. */
    public static final double ESCAPE_ACCELERATION = 0.18D;
    /** Wider turn budget for Night Fury combat turns. */
    public static final double COMBAT_TURN_RADIANS =
            Math.toRadians(9.0D);
    public static final double NIGHT_FURY_PITCH_CHANGE_RADIANS =
            Math.toRadians(5.0D);
    /**
     * Used in steer as the largest change in speed magnitude per update, in either direction.
     */
    public static final double TAKEOFF_SPEED = 0.10D;

    /** The vanilla per-tick air drag. */
    public static final double AIR_TRAVEL_DRAG = 0.91D;
    /** The Night Fury's cruise speed. */
    public static final double NIGHT_FURY_CRUISE_SPEED = 1.55D;
    /** The Deadly Nadder's cruise speed. */
    public static final double DEADLY_NADDER_CRUISE_SPEED = 1.35D;
    /**
     * Lower bound on desired pitch in steer, so no profile ever targets a dive steeper than 60
     * degrees.
     */
    public static final double MAXIMUM_DIVE_RADIANS =
            Math.toRadians(60.0D);
    /**
     * Speed bonus per unit of downward pitch sine; a 30-degree dive gives 1 + 0.35 * 0.5 = 1.175
     * times the target speed.
     */
    public static final double DIVE_SPEED_GAIN = 0.35D;

    private NightFuryAutonomousSteering() {
    }

    /**
     * Turns the yaw toward the horizontal motion by a bounded step. Pure
     * vertical motion or very slow horizontal motion leaves the yaw unchanged.
     */
    public static float motionHeading(
            final float currentYawDegrees, final double horizontalMotionX,
            final double horizontalMotionZ, final boolean pureVerticalMotion,
            final boolean combatTurn) {
        // Non-finite input is rejected outright rather than passed through, so a NaN never reaches
        // the returned yaw.
        if (!Float.isFinite(currentYawDegrees) || !Double.isFinite(horizontalMotionX)
                || !Double.isFinite(horizontalMotionZ)) {
            throw new IllegalArgumentException("Finite autonomous heading and motion required");
        }
        // Below 0.04 horizontal speed the atan2 direction is too unstable to follow, so the yaw is
        // kept.
        if (pureVerticalMotion || Math.hypot(horizontalMotionX, horizontalMotionZ) < 0.04D) {
            return currentYawDegrees;
        }
        // Subtracting 90 maps atan2 onto the yaw convention where motion along +Z gives 0 degrees;
        // motion along +X gives atan2 = 0, so desired is -90.
        final double desired =
                Math.toDegrees(Math.atan2(horizontalMotionZ, horizontalMotionX)) - 90.0D;
        // atan2 of sine and cosine wraps the difference into the range -180 to 180, so the turn
        // always takes the short way round.
        final double delta = Math.toDegrees(Math.atan2(
                Math.sin(Math.toRadians(desired - currentYawDegrees)),
                Math.cos(Math.toRadians(desired - currentYawDegrees))));
        // Example: yaw 0 and motion (1, 0) give delta -90, clamped to -6, so the result is -6, or
        // -9 for a combat turn. The sum is not re-wrapped, so the yaw can drift outside -180 to
        // 180.
        return currentYawDegrees + (float) clamp(
                delta, Math.toDegrees(combatTurn ? COMBAT_TURN_RADIANS : MAXIMUM_TURN_RADIANS));
    }

    /** Converts a desired rise speed to a velocity one flight update can hold. */
    public static Velocity verticalEscape(
            final double currentMotionX, final double currentMotionY,
            final double currentMotionZ, final double targetRiseSpeed) {
        if (!Double.isFinite(currentMotionX) || !Double.isFinite(currentMotionY)
                || !Double.isFinite(currentMotionZ) || !Double.isFinite(targetRiseSpeed)
                || targetRiseSpeed < 0.0D) {
            throw new IllegalArgumentException(
                    "Escape steering requires finite motion and nonnegative speed");
        }
        // Each component is divided by the drag factor, scaling the current motion up by 1/0.91
        // before the correction is applied.
        final double updatedHorizontalX = currentMotionX / AIR_TRAVEL_DRAG;
        final double updatedVertical = currentMotionY / AIR_TRAVEL_DRAG;
        final double updatedHorizontalZ = currentMotionZ / AIR_TRAVEL_DRAG;
        // The rise target is capped at 0.85 whatever the caller asks for.
        final double desiredVertical = Math.min(0.85D, targetRiseSpeed);
        // The goal is pure vertical motion, so the remaining horizontal components are the full
        // amounts to remove.
        final double toDesiredX = updatedHorizontalX;
        final double toDesiredY = desiredVertical - updatedVertical;
        final double toDesiredZ = updatedHorizontalZ;
        final double correction =
                Math.sqrt(toDesiredX * toDesiredX + toDesiredY * toDesiredY + toDesiredZ * toDesiredZ);
        // The step is the fraction of the gap closed this update, chosen so the applied change
        // never exceeds ESCAPE_ACCELERATION in length. Example: motion (0.91, 0, 0) with target
        // 0.5 gives a gap (1, 0.5, 0) of length 1.118 and a step of 0.161, yielding about (0.839,
        // 0.081, 0).
        final double step = correction <= ESCAPE_ACCELERATION
                ? 1.0D
                : ESCAPE_ACCELERATION / correction;
        final double next = 1.0D - step;
        return new Velocity(
                updatedHorizontalX * next,
                updatedVertical + toDesiredY * step,
                updatedHorizontalZ * next);
    }

    /**
     * Produces a new velocity from the prior velocity, elastic toward a target
     * offset.
     */
    public static Velocity steer(
            final double currentMotionX, final double currentMotionY,
            final double currentMotionZ,
            final double horizontalImpulseX, final double horizontalImpulseY,
            final double horizontalImpulseZ, final double fallbackYawDegrees,
            final double targetSpeed, final boolean allowClearanceClimb) {
        // The three impulse arguments are forwarded as target offsets, with both the Night Fury
        // profile and the combat turn off.
        return steer(currentMotionX, currentMotionY, currentMotionZ, horizontalImpulseX, horizontalImpulseY,
                horizontalImpulseZ, fallbackYawDegrees, targetSpeed, allowClearanceClimb, false,
                false);
    }

    /** Species-aware elastic steering. */
    public static Velocity steer(
            final double currentMotionX,
            final double currentMotionY,
            final double currentMotionZ,
            final double targetOffsetX,
            final double targetOffsetY,
            final double targetOffsetZ,
            final double fallbackYawDegrees,
            final double targetSpeed,
            final boolean allowClearanceClimb,
            final boolean useNightFuryProfile,
            final boolean combatTurn) {
        // Forwards with corner routing disabled.
        return steer(
                currentMotionX, currentMotionY, currentMotionZ,
                targetOffsetX, targetOffsetY, targetOffsetZ,
                fallbackYawDegrees, targetSpeed, allowClearanceClimb,
                useNightFuryProfile, combatTurn, false);
    }

    /**
     * Turn-sensitive elastic steering.  Corner routing may briefly spend a
     * bounded portion of its speed on a close course correction while leaving
     * straights and steep climbs or dives unchanged.  The process remains
     * stateless.
     */
    public static Velocity steer(
            final double currentMotionX,
            final double currentMotionY,
            final double currentMotionZ,
            final double targetOffsetX,
            final double targetOffsetY,
            final double targetOffsetZ,
            final double fallbackYawDegrees,
            final double targetSpeed,
            final boolean allowClearanceClimb,
            final boolean useNightFuryProfile,
            final boolean combatTurn,
            final boolean intermediateRouteCorner) {
        if (!Double.isFinite(currentMotionX) || !Double.isFinite(currentMotionY)
                || !Double.isFinite(currentMotionZ) || !Double.isFinite(targetOffsetX)
                || !Double.isFinite(targetOffsetY) || !Double.isFinite(targetOffsetZ)
                || !Double.isFinite(fallbackYawDegrees) || !Double.isFinite(targetSpeed)
                || targetSpeed < 0.0D) {
            throw new IllegalArgumentException(
                    "Autonomous steering requires finite motion and nonnegative speed");
        }
        final double horizontalMotion =
                Math.hypot(currentMotionX, currentMotionZ);
        // Speed is the full 3D magnitude scaled up by 1/0.91, the same drag factor verticalEscape
        // divides by.
        final double speed =
                Math.hypot(horizontalMotion, currentMotionY) / AIR_TRAVEL_DRAG;
        // With almost no horizontal motion the fallback yaw plus 90 is used, the inverse of the
        // yaw mapping in motionHeading.
        final double direction = horizontalMotion > 1.0E-5D
                ? Math.atan2(currentMotionZ, currentMotionX)
                : Math.toRadians(fallbackYawDegrees + 90.0D);
        final double targetHorizontal =
                Math.hypot(targetOffsetX, targetOffsetZ);
        // A target directly above or below keeps the current direction, giving a zero heading
        // error.
        final double desiredDirection = targetHorizontal > 1.0E-5D
                ? Math.atan2(targetOffsetZ, targetOffsetX) : direction;
        final double headingError = Math.atan2(
                Math.sin(desiredDirection - direction),
                Math.cos(desiredDirection - direction));
        final double maximumTurn = useNightFuryProfile && combatTurn
                ? COMBAT_TURN_RADIANS : MAXIMUM_TURN_RADIANS;
        // Only 35 percent of the wrapped error is taken each update, and that share is still
        // capped by the turn limit. A 10-degree error turns 3.5 degrees, while a 90-degree error
        // is capped at 6 degrees.
        final double nextDirection =
                direction + clamp(headingError * 0.35D, maximumTurn);

        // Current pitch comes from the actual motion; a stationary dragon starts from level
        // flight.
        double pitch = speed > 1.0E-5D ? Math.atan2(currentMotionY, horizontalMotion) : 0.0D;
        final double maximumClimb = maximumClimbRadians(
                allowClearanceClimb, useNightFuryProfile, targetOffsetY, targetHorizontal);
        // Desired pitch is the elevation angle to the target, bounded by the 60-degree dive limit
        // below and the climb limit above.
        final double desiredPitch = Math.max(
                -MAXIMUM_DIVE_RADIANS, Math.min(
                        maximumClimb, Math.atan2(targetOffsetY, targetHorizontal)));
        pitch += clamp(
                desiredPitch - pitch, useNightFuryProfile
                        ? NIGHT_FURY_PITCH_CHANGE_RADIANS
                        : MAXIMUM_PITCH_CHANGE_RADIANS);

        // A target at least 20 blocks away horizontally keeps 75 percent of target speed when
        // facing away, while nearer targets drop to 35 percent.
        final double speedFloor =
                targetHorizontal >= 20.0D ? 0.75D : 0.35D;
        final double diveScale = 1.0D
                + DIVE_SPEED_GAIN * Math.max(0.0D, -Math.sin(pitch));
        // Speed falls with heading error via its cosine, clamped at zero past 90 degrees. Example:
        // target speed 1.55, level pitch and a 90-degree error give 1.55 * 0.35 = 0.5425 for a
        // near target, or 1.1625 for a far one.
        double targetFlightSpeed =
                targetSpeed * diveScale * (speedFloor
                        + (1.0D - speedFloor) * Math.max(0.0D, Math.cos(headingError)));
        if (intermediateRouteCorner) {
            targetFlightSpeed = cornerTurnSpeed(
                    targetFlightSpeed, targetHorizontal, targetOffsetY, headingError,
                    pitch, maximumTurn);
        }
        // Speed moves toward the target by at most 0.10 per update and never goes negative.
        final double nextSpeed = Math.max(
                0.0D, speed + clamp(targetFlightSpeed - speed, TAKEOFF_SPEED));
        // The new pitch and speed are turned back into components along the new direction.
        final double moveHorizontal =
                Math.cos(pitch) * nextSpeed;
        return new Velocity(
                Math.cos(nextDirection) * moveHorizontal,
                Math.sin(pitch) * nextSpeed,
                Math.sin(nextDirection) * moveHorizontal);
    }

    /** Maximum climb pitch used by steering. */
    public static double maximumClimbRadians(
            boolean allowClearanceClimb, boolean useNightFuryProfile,
            double targetOffsetY, double targetHorizontal) {
        // Clearance climbs allow 90 degrees only for a target straight above, otherwise 75;
        // ordinary flight allows 48 for the Night Fury profile and 32 otherwise.
        final double degrees;
        if (allowClearanceClimb) {
            degrees = targetOffsetY > 0.0D && targetHorizontal < 1.0E-5D
                    ? 90.0D : 75.0D;
        } else {
            degrees = useNightFuryProfile ? 48.0D : 32.0D;
        }
        return Math.toRadians(degrees);
    }

    /**
     * Gives a selected intermediate waypoint a bounded closing-speed cap when
     * its required arc is too tight for the current speed.
     */
    static double cornerTurnSpeed(
            double targetSpeed, double horizontalDistance, double targetOffsetY,
            double headingError, double pitch, double maximumTurn) {
        // Nearness is 1 at 4 blocks or closer and 0 at 6 or more.
        final double nearness = smoothUnit((6.0D - horizontalDistance) / 2.0D);
        // Turn presence is 0 for errors up to 45 degrees and 1 from 60 degrees.
        final double turnPresence = smoothUnit(
                (Math.abs(headingError) - Math.toRadians(45.0D)) / Math.toRadians(15.0D));
        // This factor is 1 while the height offset is at most half the horizontal distance and 0
        // once it reaches the full distance, so steep climbs and dives keep their speed.
        final double climbOrDive = smoothUnit(
                (horizontalDistance - Math.abs(targetOffsetY)) / Math.max(0.001D, horizontalDistance * 0.5D));
        final double weight = nearness * turnPresence * climbOrDive;
        // Example: 4 blocks, a 6-degree limit (0.105 rad) and level pitch give a cap of 4 * 0.105
        // * 0.75 = 0.314. Dividing by the pitch cosine, floored at 0.25, raises the cap as pitch
        // steepens.
        final double closeTurnCap =
                horizontalDistance * maximumTurn * 0.75D / Math.max(0.25D, Math.cos(pitch));
        // The weight blends toward the smaller of the speed and the cap, so this can only lower
        // the speed; with a weight of 0 the input is returned unchanged.
        return targetSpeed + weight * (Math.min(targetSpeed, closeTurnCap) - targetSpeed);
    }

    /**
     * Smoothstep of the clamped input: 0 and 1 at the ends, 0.5 at 0.5, and flat at both ends so
     * the weights ease in.
     */
    private static double smoothUnit(double value) {
        final double clamped = Math.max(0.0D, Math.min(1.0D, value));
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    /**
     * Desired autonomous cruise speed.  The species cruise chooses the feel;
     * MoveSpeed and live Flying Speed choose how rapidly an individual is on
     * that trajectory.  A short-distance cap keeps close waypoints controlled.
     */
    public static double cruiseTargetSpeed(
            double speciesCruiseSpeed, double moveSpeedModifier, double liveFlyingSpeed,
            double speciesBaseFlyingSpeed, double horizontalDistance) {
        if (!Double.isFinite(speciesCruiseSpeed) || speciesCruiseSpeed < 0.0D
                || !Double.isFinite(moveSpeedModifier) || moveSpeedModifier < 0.0D
                || !Double.isFinite(liveFlyingSpeed) || liveFlyingSpeed < 0.0D
                || !Double.isFinite(speciesBaseFlyingSpeed) || speciesBaseFlyingSpeed <= 0.0D
                || !Double.isFinite(horizontalDistance) || horizontalDistance < 0.0D) {
            throw new IllegalArgumentException(
                    "Cruise speed requires finite nonnegative inputs and a positive species baseline");
        }
        // With a modifier of 1.85 and live speed equal to the species base, the Night Fury cruise
        // of 1.55 is returned unchanged. At 5 blocks the distance cap of 0.22 per block lowers
        // that to 1.1.
        return Math.min(
                speciesCruiseSpeed * moveSpeedModifier / 1.85D * liveFlyingSpeed / speciesBaseFlyingSpeed,
                horizontalDistance * 0.22D);
    }

    /** Approach height kept between the landing height and a slope rising with distance. */
    public static double roamingApproachY(
            double currentTargetY, double terrainLandingY,
            double horizontalDistance) {
        // Example: landing height 64 at 10 blocks keeps the target between 64.8 and 68.3. If the
        // upper bound ever falls below the lower one, the outer max still returns the lower bound.
        return Math.max(
                terrainLandingY + 0.80D, Math.min(
                        currentTargetY, terrainLandingY + 0.80D
                                + horizontalDistance * 0.35D));
    }

    /**
     * Symmetric clamp to the range -limit to +limit; callers pass nonnegative limits.
     */
    private static double clamp(final double value, final double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    public record Velocity(double x, double y, double z) {
    }
}
