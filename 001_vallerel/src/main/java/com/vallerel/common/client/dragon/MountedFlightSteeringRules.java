package com.vallerel.common.client.dragon;

/** Resolves the controlled dragon's independent body steering axes from existing client inputs. */
public final class MountedFlightSteeringRules {
    /** Mouse yaw in degrees that maps to a full-scale yaw intent. */
    public static final double FULL_SCALE_MOUSE_YAW_DEGREES = 30.0D;

    private MountedFlightSteeringRules() {
    }

    public static Steering resolve(double mouseYawDegrees,
        double keyboardRollIntent, boolean freelook) {
        // Non-finite inputs are rejected by throwing rather than ignored.
        if (!Double.isFinite(mouseYawDegrees) || !Double.isFinite(keyboardRollIntent)) {
            throw new IllegalArgumentException("Mounted steering inputs must be finite");
        }
        double mouseNormalized =
            freelook ? 0.0D
                : Math.clamp(mouseYawDegrees / FULL_SCALE_MOUSE_YAW_DEGREES, -1.0D, 1.0D);
        double keyboardNormalized = Math.clamp(keyboardRollIntent, -1.0D, 1.0D);
        return new Steering(
            canonicalZero(mouseNormalized),
            canonicalZero(keyboardNormalized));
    }

    /** Applies roll to hover yaw without changing the shared roll-command representation. */
    public static Steering resolveHover(double keyboardRollIntent) {
        if (!Double.isFinite(keyboardRollIntent)) {
            throw new IllegalArgumentException("Mounted hover steering must be finite");
        }
        double keyboardNormalized = Math.clamp(keyboardRollIntent, -1.0D, 1.0D);
        // In hover the roll key turns the mount: its sign is flipped and it goes into yaw, and
        // roll is held at zero.
        return new Steering(canonicalZero(-keyboardNormalized), 0.0D);
    }

    private static double canonicalZero(double value) {
        // Maps -0.0 to 0.0, so a zero intent always has the same sign whatever input produced it.
        return value == 0.0D ? 0.0D : value;
    }

    public record Steering(double yawRateIntent, double rollIntent) {
    }
}
