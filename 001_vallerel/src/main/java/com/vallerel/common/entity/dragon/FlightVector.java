/*
 * Immutable finite 3D vector used by the flight math. BODY_RIGHT, BODY_UP and BODY_FORWARD are the
 * +x, +y and +z body axes that FlightQuaternion rotates. Operations return new vectors, null
 * operands or non-finite scales throw IllegalArgumentException, and any result that overflows is
 * rejected by the constructor.
 */
package com.vallerel.common.entity.dragon;

public record FlightVector(double x, double y, double z) {
    public static final FlightVector ZERO = new FlightVector(0.0D, 0.0D, 0.0D);
    public static final FlightVector BODY_RIGHT = new FlightVector(1.0D, 0.0D, 0.0D);
    public static final FlightVector BODY_UP = new FlightVector(0.0D, 1.0D, 0.0D);
    public static final FlightVector BODY_FORWARD = new FlightVector(0.0D, 0.0D, 1.0D);

    /**
     * Lengths at or below this have no usable direction, for both normalising and limiting.
     */
    private static final double NORMALIZE_EPSILON = 1.0E-12D;

    public FlightVector {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Flight vectors must be finite");
        }
        // -0.0 is stored as 0.0, so record equality does not depend on the sign of zero.
        x = canonicalZero(x);
        y = canonicalZero(y);
        z = canonicalZero(z);
    }

    public FlightVector add(final FlightVector other) {
        requireVector(other);
        return new FlightVector(x + other.x, y + other.y, z + other.z);
    }

    public FlightVector subtract(final FlightVector other) {
        requireVector(other);
        return new FlightVector(x - other.x, y - other.y, z - other.z);
    }

    public FlightVector scale(final double scale) {
        if (!Double.isFinite(scale)) {
            throw new IllegalArgumentException("Flight vector scales must be finite");
        }
        // A finite scale can still overflow a component to infinity, which the constructor then
        // rejects.
        return new FlightVector(x * scale, y * scale, z * scale);
    }

    public double dot(final FlightVector other) {
        requireVector(other);
        return x * other.x + y * other.y + z * other.z;
    }

    public FlightVector cross(final FlightVector other) {
        requireVector(other);
        return new FlightVector(
            y * other.z - z * other.y,
            z * other.x - x * other.z,
            x * other.y - y * other.x
        );
    }

    public double length() {
        // Nested hypot avoids overflow when squaring large components.
        return Math.hypot(Math.hypot(x, y), z);
    }

    public double lengthSquared() {
        // Derived from the hypot-based length rather than by summing squares directly.
        final double length = length();
        return length * length;
    }

    public FlightVector normalizedOrZero() {
        final double length = length();
        // Returns the shared ZERO instance, so callers such as FlightQuaternion.fromAxisAngle can
        // test for it by identity.
        return length <= NORMALIZE_EPSILON ? ZERO : scale(1.0D / length);
    }

    public FlightVector limited(final double maximumLength) {
        if (!Double.isFinite(maximumLength) || maximumLength < 0.0D) {
            throw new IllegalArgumentException("Flight vector limits must be finite and non-negative");
        }
        final double length = length();
        // Returns this same instance when no change is needed. Otherwise it rescales; for example,
        // length 10 with limit 4 scales by 0.4.
        if (length <= maximumLength || length <= NORMALIZE_EPSILON) {
            return this;
        }
        return scale(maximumLength / length);
    }

    public static FlightVector lerp(
        final FlightVector start,
        final FlightVector end,
        final double progress
    ) {
        requireVector(start);
        requireVector(end);
        if (!Double.isFinite(progress)) {
            throw new IllegalArgumentException("Flight vector interpolation must be finite");
        }
        // fma computes start + (end − start)·t with one rounding, and clamping t keeps the result
        // on the segment.
        final double clampedProgress = Math.clamp(progress, 0.0D, 1.0D);
        return new FlightVector(
            Math.fma(end.x - start.x, clampedProgress, start.x),
            Math.fma(end.y - start.y, clampedProgress, start.y),
            Math.fma(end.z - start.z, clampedProgress, start.z)
        );
    }

    private static void requireVector(final FlightVector vector) {
        if (vector == null) {
            throw new IllegalArgumentException("A flight vector is required");
        }
    }

    private static double canonicalZero(final double value) {
        return value == 0.0D ? 0.0D : value;
    }
}
