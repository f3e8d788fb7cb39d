/*
 * Computes the next Follow velocity from the current velocity and the offset to the anchor.
 * Heading turns by at most the given limit per call, planar speed eases toward a target that drops
 * in sharp turns, and vertical speed eases on its own. The allowed speed change per call comes
 * from acceleration, which grows with speed.
 */
package com.vallerel.common.entity.dragon;

/** Owns Follow's clamped, speed-dependent response toward a moving anchor. */
public final class DragonFollowFlightSteering {
    public static final double ACCELERATION = 0.075;

    private DragonFollowFlightSteering() {
    }

    /**
     * Example: speed 2 gives 0.075 + 2 * 0.0989, about 0.273; the speed term stops growing at 0.4
     * from about 4.04 upward, so the result never exceeds 0.475.
     */
    public static double acceleration(double planarSpeed) {
        return ACCELERATION + Math.min(0.4, Math.abs(planarSpeed) * 0.09890109890109877d);
    }

    /** Returns the next world velocity, turning and accelerating toward {@code offset}. */
    public static FlightVector steer(
        FlightVector current,
        FlightVector offset,
        double yawDegrees,
        double maximumSpeed,
        double turnLimitDegrees
    ) {
        if (current == null || offset == null || !Double.isFinite(yawDegrees)
            || !Double.isFinite(maximumSpeed) || maximumSpeed < 0.0
            || !Double.isFinite(turnLimitDegrees) || turnLimitDegrees <= 0.0) {
            throw new IllegalArgumentException("Follow steering requires finite motion, speed and turn limits");
        }
        double distance = offset.length();
        // With no offset the result is the current velocity plus its reverse limited to 0.12,
        // which slows the dragon toward a stop.
        if (distance < 1.0e-8) {
            return current.add(current.scale(-1.0).limited(0.12));
        }

        double currentSpeed = Math.hypot(current.x(), current.z());
        double requestedSpeed = Math.hypot(offset.x(), offset.z());
        // Below planar speed 0.04 the heading comes from the negated yawDegrees rather than the
        // velocity.
        double currentHeading = currentSpeed > 0.04
            ? Math.atan2(current.x(), current.z())
            : Math.toRadians(-yawDegrees);
        // When the offset is almost straight up or down, the current heading is kept.
        double desiredHeading = requestedSpeed > 0.05
            ? Math.atan2(offset.x(), offset.z())
            : currentHeading;
        // Wraps the turn into (-pi, pi] so the dragon takes the shorter way round.
        double headingDelta = Math.atan2(
            Math.sin(desiredHeading - currentHeading),
            Math.cos(desiredHeading - currentHeading)
        );
        double turnLimit = Math.toRadians(turnLimitDegrees);
        currentHeading += Math.clamp(headingDelta, -turnLimit, turnLimit);

        // Narrow turns reduce the planar target speed.
        double desiredSpeed = maximumSpeed * requestedSpeed / distance
            * Math.max(0.22, Math.cos(headingDelta));
        // Speeds up by at most acceleration(currentSpeed), slows by at most 0.12, and never goes
        // below zero.
        double planarSpeed = Math.max(0.0, currentSpeed + Math.clamp(
            desiredSpeed - currentSpeed,
            -0.12,
            acceleration(currentSpeed)
        ));

        double desiredVertical = maximumSpeed * offset.y() / distance;
        // The vertical step is limited both ways by the acceleration for the current vertical
        // speed.
        double verticalSpeed = current.y() + Math.clamp(
            desiredVertical - current.y(),
            -acceleration(current.y()),
            acceleration(current.y())
        );
        // Sine for x and cosine for z match the atan2(x, z) heading used above.
        return new FlightVector(
            Math.sin(currentHeading) * planarSpeed,
            verticalSpeed,
            Math.cos(currentHeading) * planarSpeed
        );
    }
}
