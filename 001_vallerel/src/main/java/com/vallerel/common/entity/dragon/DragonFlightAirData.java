/*
 * Measures the dragon's motion relative to the surrounding air in its own body frame and packages
 * it as an immutable record. measure subtracts the wind from the world velocity, rotates the
 * result into the body frame with the inverse of the attitude, and derives airspeed, angle of
 * attack and sideslip from it. Near-zero air motion returns the shared STILL value. The compact
 * constructor rejects non-finite values, negative speed or out-of-range angles, and folds negative
 * zero into positive zero.
 */
package com.vallerel.common.entity.dragon;

/** Body-frame air-relative motion with airspeed, angle of attack, and sideslip. */
public record DragonFlightAirData(double airspeed,
                                  double angleOfAttackRadians,
                                  double sideslipRadians,
                                  FlightVector relativeVelocityBody) {
    /**
     * Shared zero reading that measure returns whenever the air-relative speed is 1e-9 or less.
     */
    public static final DragonFlightAirData STILL = new DragonFlightAirData(
            0.0,
            0.0,
            0.0,
            FlightVector.ZERO);

    public DragonFlightAirData {
        // Angles must lie in [-PI, PI], the range atan2 produces. Airspeed comes from a vector
        // length, so it is never negative, and every value built by measure passes this check.
        if (!Double.isFinite(airspeed) || airspeed < 0.0
                || !Double.isFinite(angleOfAttackRadians) || Math.abs(angleOfAttackRadians) > Math.PI
                || !Double.isFinite(sideslipRadians) || Math.abs(sideslipRadians) > Math.PI
                || relativeVelocityBody == null) {
            throw new IllegalArgumentException("Dragon air data must be finite and physically bounded");
        }
        // Normalizing here lets -0.0 and 0.0 inputs build equal records, because record equality
        // compares double components through Double.compare, which tells the two zeros apart.
        airspeed = canonicalZero(airspeed);
        angleOfAttackRadians = canonicalZero(angleOfAttackRadians);
        sideslipRadians = canonicalZero(sideslipRadians);
    }

    public static DragonFlightAirData measure(FlightQuaternion bodyToWorld,
                                              FlightVector absoluteWorldVelocity,
                                              FlightVector windWorldVelocity) {
        if (bodyToWorld == null || absoluteWorldVelocity == null || windWorldVelocity == null) {
            throw new IllegalArgumentException("Attitude, velocity, and wind are required for air data");
        }
        // Wind is removed before rotating, so a dragon drifting exactly with the wind reads as
        // still air.
        FlightVector airVelocityBody = bodyToWorld.inverseRotate(absoluteWorldVelocity.subtract(windWorldVelocity));
        double airspeed = airVelocityBody.length();
        if (airspeed <= 1.0E-9) {
            return STILL;
        }

        // Local +Z is forward and +Y is up; angles are measured against the forward component.
        double horizontalLength = Math.max(1.0E-9, Math.abs(airVelocityBody.z()));
        // Air moving downward through the body gives a positive angle: body velocity (0, -1, 1)
        // yields atan2(1, 1) = PI/4.
        double angleOfAttack = Math.atan2(-airVelocityBody.y(), horizontalLength);
        double sideslip = Math.atan2(airVelocityBody.x(), horizontalLength);
        return new DragonFlightAirData(airspeed, angleOfAttack, sideslip, airVelocityBody);
    }

    // Normalizes negative zero to positive zero.
    private static double canonicalZero(double value) {
        return value == 0.0 ? 0.0 : value;
    }
}
