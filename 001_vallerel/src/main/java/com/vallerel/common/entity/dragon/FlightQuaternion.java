/*
 * Represents an attitude as a unit quaternion and provides the rotation math for flight. It builds
 * rotations from axis-angle, rotation-vector and heading inputs, composes them with multiply, and
 * advances an attitude by a body-local angular rate. It also turns FlightVector values between
 * body and world space and blends attitudes with slerp. Every construction goes through the
 * normalising constructor, so each instance, including each operation's result, is unit length.
 */
package com.vallerel.common.entity.dragon;

public record FlightQuaternion(double w, double x, double y, double z) {
    public static final FlightQuaternion IDENTITY = new FlightQuaternion(1.0D, 0.0D, 0.0D, 0.0D);

    /**
     * Below this norm, dividing by it to normalise would blow up, so such input is rejected.
     */
    private static final double MINIMUM_NORM = 1.0E-24D;
    /**
     * Above this dot, sin(theta) is near zero and the slerp weights would divide by almost
     * nothing, so a linear blend is used instead.
     */
    private static final double LINEAR_SLERP_DOT = 0.9995D;

    public FlightQuaternion {
        if (!allFinite(w, x, y, z)) {
            throw new IllegalArgumentException("Flight quaternions must be finite");
        }
        // Nested hypot avoids the overflow or underflow that squaring very large or tiny
        // components would cause.
        final double norm = Math.hypot(Math.hypot(w, x), Math.hypot(y, z));
        if (norm <= MINIMUM_NORM) {
            throw new IllegalArgumentException("Flight quaternions must have a non-zero norm");
        }
        // Normalising here keeps every instance unit length; for example (2, 0, 0, 0) is stored as
        // (1, 0, 0, 0). canonicalZero turns -0.0 into 0.0, so record equality does not tell them
        // apart.
        w = canonicalZero(w / norm);
        x = canonicalZero(x / norm);
        y = canonicalZero(y / norm);
        z = canonicalZero(z / norm);
    }

    public static FlightQuaternion fromAxisAngle(final FlightVector unitAxis, final double angleRadians) {
        if (unitAxis == null || !Double.isFinite(angleRadians)) {
            throw new IllegalArgumentException("A finite axis-angle rotation is required");
        }
        // The axis is normalised again, so nearly-unit axes are accepted. A zero axis or a
        // negligible angle gives IDENTITY.
        final FlightVector axis = unitAxis.normalizedOrZero();
        if (axis == FlightVector.ZERO || axis.length() <= 1.0E-12D || Math.abs(angleRadians) <= 1.0E-15D) {
            return IDENTITY;
        }
        // An angle θ is encoded as cos(θ/2) plus sin(θ/2) times the axis; 90° about BODY_UP gives
        // about (0.7071, 0, 0.7071, 0).
        final double half = angleRadians * 0.5D;
        final double sine = Math.sin(half);
        return new FlightQuaternion(Math.cos(half), axis.x() * sine, axis.y() * sine, axis.z() * sine);
    }

    public static FlightQuaternion fromRotationVector(final FlightVector rotationRadians) {
        if (rotationRadians == null) {
            throw new IllegalArgumentException("A body rotation vector is required");
        }
        // The vector's length is the angle and its direction is the axis; (0, π, 0) is a half turn
        // about up.
        final double angle = rotationRadians.length();
        return angle <= 1.0E-15D ? IDENTITY : fromAxisAngle(rotationRadians.scale(1.0D / angle), angle);
    }

    public static FlightQuaternion fromHeadingDegrees(final double headingDegrees) {
        if (!Double.isFinite(headingDegrees)) {
            throw new IllegalArgumentException("Flight heading must be finite");
        }
        // The heading is negated, so a positive heading turns forward away from +x; heading 90
        // maps forward (0, 0, 1) to (-1, 0, 0).
        return fromAxisAngle(FlightVector.BODY_UP, -Math.toRadians(headingDegrees));
    }

    public FlightQuaternion multiply(final FlightQuaternion right) {
        if (right == null) {
            throw new IllegalArgumentException("A quaternion operand is required");
        }
        // Hamilton product; the result applies right first, then this rotation.
        return new FlightQuaternion(
            w * right.w - x * right.x - y * right.y - z * right.z,
            w * right.x + x * right.w + y * right.z - z * right.y,
            w * right.y - x * right.z + y * right.w + z * right.x,
            w * right.z + x * right.y - y * right.x + z * right.w
        );
    }

    public FlightQuaternion integrateBodyLocal(final FlightVector radiansPerTick, final double deltaTicks) {
        if (radiansPerTick == null || !Double.isFinite(deltaTicks) || deltaTicks < 0.0D) {
            throw new IllegalArgumentException("Finite body-local angular integration is required");
        }
        // Multiplying on the right applies the increment about the body's own axes, not the world
        // axes. A deltaTicks of 0 gives an identity increment.
        return multiply(fromRotationVector(radiansPerTick.scale(deltaTicks)));
    }

    public FlightQuaternion conjugate() {
        // For a unit quaternion the conjugate is the inverse, which is why inverseRotate can rely
        // on it.
        return new FlightQuaternion(w, -x, -y, -z);
    }

    /**
     * -q is the same rotation as q; slerp uses this to take the shorter arc.
     */
    public FlightQuaternion negated() {
        return new FlightQuaternion(-w, -x, -y, -z);
    }

    public double dot(final FlightQuaternion other) {
        if (other == null) {
            throw new IllegalArgumentException("A quaternion operand is required");
        }
        return w * other.w + x * other.x + y * other.y + z * other.z;
    }

    public FlightVector rotate(final FlightVector bodyVector) {
        if (bodyVector == null) {
            throw new IllegalArgumentException("A body vector is required");
        }
        // Uses v + w·t + q×t with t = 2(q×v), which rotates without building a matrix.
        final FlightVector imaginary = new FlightVector(x, y, z);
        final FlightVector twiceCross = imaginary.cross(bodyVector).scale(2.0D);
        return bodyVector.add(twiceCross.scale(w)).add(imaginary.cross(twiceCross));
    }

    public FlightVector inverseRotate(final FlightVector worldVector) {
        return conjugate().rotate(worldVector);
    }

    public FlightVector right() {
        return rotate(FlightVector.BODY_RIGHT);
    }

    public FlightVector up() {
        return rotate(FlightVector.BODY_UP);
    }

    public FlightVector forward() {
        return rotate(FlightVector.BODY_FORWARD);
    }

    public boolean isNormalized(final double tolerance) {
        if (!Double.isFinite(tolerance) || tolerance < 0.0D) {
            return false;
        }
        // The constructor already normalises, so any drift here comes only from rounding. A
        // negative or non-finite tolerance returns false.
        final double normSquared = w * w + x * x + y * y + z * z;
        return Math.abs(normSquared - 1.0D) <= tolerance;
    }

    public double angularDistance(final FlightQuaternion other) {
        // The absolute value treats q and -q as the same attitude, and the clamp keeps rounding
        // from pushing acos out of its domain. For identity versus 90° about up, the dot is 0.7071
        // and the result is 2·acos(0.7071) = π/2 radians.
        final double absoluteDot = Math.abs(Math.clamp(dot(other), -1.0D, 1.0D));
        if (absoluteDot >= 1.0D - 1.0E-15D) {
            return 0.0D;
        }
        return 2.0D * Math.acos(absoluteDot);
    }

    public static FlightQuaternion slerp(
        final FlightQuaternion start,
        final FlightQuaternion end,
        final double progress
    ) {
        if (start == null || end == null || !Double.isFinite(progress)) {
            throw new IllegalArgumentException("Finite flight-attitude interpolation is required");
        }
        // Progress is clamped, so the method never extrapolates past either end.
        final double clampedProgress = Math.clamp(progress, 0.0D, 1.0D);
        double dot = start.dot(end);
        FlightQuaternion target = end;
        // Flipping end when the dot is negative makes the blend follow the shorter of the two
        // arcs.
        if (dot < 0.0D) {
            target = end.negated();
            dot = -dot;
        }
        dot = Math.clamp(dot, -1.0D, 1.0D);
        // The result of the linear blend is not unit length, but the constructor normalises it.
        if (dot >= LINEAR_SLERP_DOT) {
            return new FlightQuaternion(
                Math.fma(target.w - start.w, clampedProgress, start.w),
                Math.fma(target.x - start.x, clampedProgress, start.x),
                Math.fma(target.y - start.y, clampedProgress, start.y),
                Math.fma(target.z - start.z, clampedProgress, start.z)
            );
        }
        final double theta = Math.acos(dot);
        final double sineTheta = Math.sin(theta);
        // At progress 0 the weights are (1, 0) and at progress 1 they are (0, 1). For example,
        // theta π/2 at progress 0.5 gives both weights 0.7071.
        final double startWeight = Math.sin((1.0D - clampedProgress) * theta) / sineTheta;
        final double endWeight = Math.sin(clampedProgress * theta) / sineTheta;
        return new FlightQuaternion(
            start.w * startWeight + target.w * endWeight,
            start.x * startWeight + target.x * endWeight,
            start.y * startWeight + target.y * endWeight,
            start.z * startWeight + target.z * endWeight
        );
    }

    private static boolean allFinite(final double... values) {
        for (final double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps -0.0 to 0.0 so equal-valued records compare equal.
     */
    private static double canonicalZero(final double value) {
        return value == 0.0D ? 0.0D : value;
    }
}
