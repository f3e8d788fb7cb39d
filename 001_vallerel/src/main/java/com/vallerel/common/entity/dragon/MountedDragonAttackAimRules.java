/*
 * Turns a rider's horizontal aim into dragon heading changes, and picks which sequenced world aim
 * direction to act on. horizontalHeading maps an aim vector to a heading in [-180, 180).
 * snapHoverAttitude and advanceHoverAttitude build on it to replace or step a flight state's
 * attitude. resolveSequencedWorldAim keeps the newest non-zero aim and otherwise falls back to the
 * previous one. All state is passed in and returned; nothing is stored here.
 */
package com.vallerel.common.entity.dragon;

public final class MountedDragonAttackAimRules {
    /**
     * Squared-length floor below which a direction counts as zero, shared by
     * resolveSequencedWorldAim and the WorldAimSample check.
     */
    private static final double MINIMUM_AIM_LENGTH_SQUARED = 1.0E-12;

    private MountedDragonAttackAimRules() {
    }

    public static float horizontalHeading(float currentHeadingDegrees, double aimX, double aimZ) {
        // A non-finite current heading falls back to 0, so the result is always finite.
        float current = Float.isFinite(currentHeadingDegrees) ? wrapDegrees(currentHeadingDegrees) : 0.0F;
        // A non-finite component, or a horizontal aim shorter than about 3.2e-4 (squared 1e-7),
        // leaves the current heading unchanged.
        if (!Double.isFinite(aimX) || !Double.isFinite(aimZ)
                || aimX * aimX + aimZ * aimZ < 1.0E-7D) {
            return current;
        }

        // Converts atan2 from radians to degrees, then subtracts 90. For example, aimX=0 and
        // aimZ=1 gives 90 - 90 = 0, and aimX=1 and aimZ=0 gives -90.
        return wrapDegrees((float) (Math.atan2(aimZ, aimX) * 57.29577951308232) - 90.0F);
    }

    public static DragonFlightState snapHoverAttitude(
            DragonFlightState state,
            double aimX,
            double aimZ
    ) {
        if (state == null) {
            throw new IllegalArgumentException("A mounted flight state is required");
        }

        float heading = horizontalHeading(state.headingDegrees(), aimX, aimZ);
        // Replaces the attitude with a pure heading rotation and zeroes body angular velocity,
        // while keeping world velocity.
        return state.withAttitudeAndVelocity(
                FlightQuaternion.fromHeadingDegrees(heading),
                FlightVector.ZERO,
                state.worldVelocity()
        );
    }

    public static DragonFlightState advanceHoverAttitude(
            DragonFlightState state,
            double aimX,
            double aimZ,
            float maximumHeadTravelDegrees
    ) {
        if (state == null) {
            throw new IllegalArgumentException("A mounted flight state is required");
        }

        float targetHeading = horizontalHeading(state.headingDegrees(), aimX, aimZ);
        // Wrapping gives the shortest signed turn, so a target of 170 from a heading of -170 is
        // -20, not 340.
        float headDelta = wrapDegrees(targetHeading - state.headingDegrees());
        float maximumTravel = Math.clamp(maximumHeadTravelDegrees, 0.0F, 95.0F);
        // The head absorbs up to maximumTravel degrees, and only the part beyond that turns the
        // body.
        float excess = Math.abs(headDelta) - maximumTravel;
        if (excess <= 0.0F) {
            return state;
        }

        // The body turn is capped at 9 degrees per call. A delta of 120 with travel 95 gives
        // excess 25 and applies 9; a delta of -100 applies -5.
        float applied = Math.copySign(Math.min(excess, 9.0F), headDelta);
        FlightQuaternion hull = FlightQuaternion.fromHeadingDegrees(applied)
                .multiply(state.bodyToWorld());
        return state.withAttitudeAndVelocity(
                hull,
                state.bodyAngularVelocity(),
                state.worldVelocity()
        );
    }

    public static WorldAimSample resolveSequencedWorldAim(
            DragonFlightInput input,
            FlightQuaternion bodyToWorld,
            long previousInputSequence,
            FlightVector previousWorldDirection
    ) {
        if (input == null || bodyToWorld == null) {
            throw new IllegalArgumentException("A flight input and body attitude are required");
        }
        // A negative previous sequence is treated as 0.
        long previousSequence = Math.max(0L, previousInputSequence);
        FlightVector previous = previousWorldDirection == null
                ? FlightVector.ZERO
                : previousWorldDirection.normalizedOrZero();
        boolean hasPrevious = previous.lengthSquared() >= MINIMUM_AIM_LENGTH_SQUARED;

        // A stale input (non-positive, or not newer than the previous sequence) keeps the previous
        // aim. Without a previous aim, even a stale input is used.
        if (hasPrevious && (input.sequence() <= 0L || input.sequence() <= previousSequence)) {
            return new WorldAimSample(previousSequence, previous);
        }

        FlightVector world = input.worldAimDirection(bodyToWorld).normalizedOrZero();
        if (world.lengthSquared() < MINIMUM_AIM_LENGTH_SQUARED) {
            // A zero aim keeps the previous direction, or falls back to the body's forward in the
            // world so the returned sample always has a non-zero direction.
            return hasPrevious
                    ? new WorldAimSample(previousSequence, previous)
                    : new WorldAimSample(Math.max(0L, input.sequence()), bodyToWorld.forward());
        }

        // The sequence is clamped because WorldAimSample rejects negative values.
        return new WorldAimSample(Math.max(0L, input.sequence()), world);
    }

    private static float wrapDegrees(float degrees) {
        // Java's % keeps the dividend's sign, so this step leaves a value in (-360, 360), which
        // the checks below fold into [-180, 180). For example, 190 becomes -170 and -190 becomes
        // 170.
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        // Turns -0.0 into 0.0.
        return wrapped == 0.0F ? 0.0F : wrapped;
    }

    public record WorldAimSample(long inputSequence, FlightVector worldDirection) {
        public WorldAimSample {
            // Rejects a negative sequence or a near-zero direction, then stores the direction
            // normalized to unit length.
            if (inputSequence < 0L
                    || worldDirection == null
                    || worldDirection.lengthSquared() < MINIMUM_AIM_LENGTH_SQUARED) {
                throw new IllegalArgumentException("A sequenced non-zero world aim is required");
            }
            worldDirection = worldDirection.normalizedOrZero();
        }
    }
}
