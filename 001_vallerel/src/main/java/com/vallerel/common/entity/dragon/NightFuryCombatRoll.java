/*
 * Computes the timing, sideways shift and attitude of a Night Fury combat roll with static
 * functions only. duration turns the profile's roll rate into a tick count. rotationDegrees shapes
 * the roll angle over a progress value from 0 to 1. offset reuses that angle to push the body
 * along the heading's right vector. attitude composes heading, pitch and roll into one quaternion.
 */
package com.vallerel.common.entity.dragon;

public final class NightFuryCombatRoll {
    public static final double RADIUS = 0.65D;

    public static final int COOLDOWN_TICKS = 180;

    private static final double MINIMUM_FORWARD_SPEED = 0.8D;

    /**
     * NaN and infinities fail the finiteness check before the comparison, so a corrupt speed
     * cannot qualify.
     */
    public static boolean hasSufficientForwardSpeed(double pHorizontalSpeed) {
        return Double.isFinite(pHorizontalSpeed)
                && pHorizontalSpeed >= MINIMUM_FORWARD_SPEED;
    }

    private NightFuryCombatRoll() {
    }

    /**
     * Ticks needed to sweep 3π radians at the profile's roll rate, rounded up; e.g. a rate of 0.5
     * gives ceil(18.85) = 19.
     */
    public static int duration(DragonFlightProfile pProfile) {
        return (int) Math.ceil(Math.PI * 3.0D
                / pProfile.rollRateRadians());
    }

    public static FlightVector offset(
            double pYaw,
            int pDirection,
            float pProgress
    ) {
        FlightQuaternion frame =
                FlightQuaternion.fromHeadingDegrees(pYaw);
        // The shift is zero at both ends of the roll and peaks at RADIUS when the angle reaches
        // ±90 degrees, so the body returns to its track; its side follows the sign of the angle.
        return frame.right().scale(
                rotationDegrees(pDirection, pProgress) / 90.0D * RADIUS
        );
    }

    public static float rotationDegrees(
            int direction,
            float progress
    ) {
        // An invalid direction or a non-finite progress yields no roll at all.
        if (!DragonBarrelRollRules.isDirection(direction)
                || !Float.isFinite(progress)) {
            return 0.0F;
        }
        // sin² of π·progress rises from 0 to 1 at progress 0.5 and falls back to 0; e.g. progress
        // 0.25 gives 0.5, so direction 1 yields 45 degrees.
        double envelope = Math.sin(
                Math.PI * Math.clamp(progress, 0.0F, 1.0F)
        );
        return (float) (direction * 90.0D * envelope * envelope);
    }

    public static int directionToward(double cross) {
        // A negative cross product picks direction 1; zero or positive picks -1.
        return cross < 0.0D ? 1 : -1;
    }

    public static FlightQuaternion attitude(
            double pYaw,
            double pPitch,
            double pRollDegrees
    ) {
        // Pitch is applied about the body right axis before roll about the body forward axis, each
        // as one integration step of length 1, and the roll angle is negated before use.
        return FlightQuaternion.fromHeadingDegrees(pYaw)
                .integrateBodyLocal(
                        FlightVector.BODY_RIGHT.scale(
                                Math.toRadians(pPitch)
                        ),
                        1.0D
                )
                .integrateBodyLocal(
                        FlightVector.BODY_FORWARD.scale(
                                -Math.toRadians(pRollDegrees)
                        ),
                        1.0D
                );
    }
}
