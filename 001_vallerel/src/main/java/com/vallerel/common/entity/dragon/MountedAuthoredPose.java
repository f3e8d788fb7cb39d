package com.vallerel.common.entity.dragon;

/**
 * Complete local transforms for one cached rig. Values handed in from
 * outside are copied so later changes to the source array do not affect
 * the pose.
 */
public final class MountedAuthoredPose {
    // Values per bone: rotation (3), position (3), scale (3).
    static final int STRIDE = 9;

    final MountedAuthoredRig rig;
    private final double[] values;

    MountedAuthoredPose(MountedAuthoredRig pRig, double[] pValues) {
        this(pRig, pValues, false);
    }

    private MountedAuthoredPose(MountedAuthoredRig pRig, double[] pValues, boolean pOwned) {
        rig = pRig;
        // Only the package-private owned path keeps the caller's array. Every other caller gets a
        // private copy, so later writes to their array cannot change this pose.
        values = pOwned ? pValues : pValues.clone();
        // A pose holds exactly nine scalars per rig bone, so a rig with 4 bones needs 36 values.
        if (pValues.length != pRig.boneCount() * STRIDE) {
            throw new IllegalArgumentException("Pose size differs from rig");
        }
        // Every scalar must be finite.
        for (double value : values) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Pose must be finite");
            }
        }
    }

    static MountedAuthoredPose owned(MountedAuthoredRig pRig, double[] pValues) {
        return new MountedAuthoredPose(pRig, pValues, true);
    }

    public int boneCount() {
        return rig.boneCount();
    }

    /**
     * Exposes the complete snapshot as floats for network transfer.
     */
    public float[] networkValues() {
        float[] result = new float[values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (float) values[i];
        }
        return result;
    }

    /** Creates an owned pose from a finite bounded snapshot. */
    public static MountedAuthoredPose fromNetwork(MountedAuthoredRig pRig, float[] pValues) {
        if (pValues.length != pRig.boneCount() * STRIDE) {
            throw new IllegalArgumentException("Invalid source pose size");
        }
        double[] values = new double[pValues.length];
        for (int i = 0; i < values.length; i++) {
            float v = pValues[i];
            // For each nine-value bone block, i % STRIDE gives the slot. Slots 0-2 are rotation
            // and must lie within about ±12.57. Slots 6-8 are scale and must lie in [0, 8]. Every
            // value is also capped at 4096. For example, index 15 is slot 6 of bone 1, a scale
            // value.
            if (!Float.isFinite(v) || Math.abs(v) > 4096.0F
                    || i % STRIDE < 3 && Math.abs(v) > 12.566370614359172
                    || i % STRIDE >= STRIDE - 3 && (v < 0.0F || v > 8.0F)) {
                throw new IllegalArgumentException("Unbounded source pose transform");
            }
            // Widening a float to a double is exact, so the value equals what was sent.
            values[i] = v;
        }
        // The array was built here and nothing else refers to it, so taking ownership skips a
        // second copy.
        return owned(pRig, values);
    }

    public Transform bone(String pName) {
        return bone(rig.index(pName));
    }

    /** Lookup by the bone index from the same rig. */
    public Transform bone(int pIndex) {
        // A bone's block starts at index × 9. An index outside the rig fails on the array read.
        int i = pIndex * STRIDE;
        return new Transform(
            new FlightVector(value(i), value(i + 1), value(i + 2)),
            new FlightVector(value(i + 3), value(i + 4), value(i + 5)),
            new FlightVector(value(i + 6), value(i + 7), value(i + 8)));
    }

    public MountedAuthoredPose withBone(String pName, Transform pTransform) {
        if (pTransform == null) throw new IllegalArgumentException("A transform is required");
        double[] result = copyValues();
        int i = rig.index(pName) * STRIDE;
        write(result, i, pTransform.rotation());
        write(result, i + 3, pTransform.position());
        write(result, i + 6, pTransform.scale());
        // The public constructor copies result again, and it re-checks that every value is finite.
        return new MountedAuthoredPose(rig, result);
    }

    /** Reads one raw transform component for hot-loop consumers. */
    public double value(int pIndex) {
        return values[pIndex];
    }

    /** Returns a copy of the raw values. */
    double[] copyValues() {
        return values.clone();
    }

    /** Verifies both operands belong to the exact same cached rig instance. */
    void requireSameRig(MountedAuthoredPose pOther) {
        // Rigs are compared by identity, so an equal but separate rig instance is rejected.
        if (pOther == null || pOther.rig != rig) {
            throw new IllegalArgumentException("Poses require the same cached rig");
        }
    }

    static void write(double[] pValues, int pOffset, FlightVector pVector) {
        pValues[pOffset] = pVector.x();
        pValues[pOffset + 1] = pVector.y();
        pValues[pOffset + 2] = pVector.z();
    }

    @Override
    public boolean equals(Object pOther) {
        // Rig identity here matches the identityHashCode used in hashCode, which keeps equals and
        // hashCode consistent.
        return pOther instanceof MountedAuthoredPose pose && pose.rig == this.rig
            && java.util.Arrays.equals(pose.values, this.values);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(rig) + java.util.Arrays.hashCode(values);
    }

    /** One bone transform: rotation, position and scale. */
    public record Transform(FlightVector rotation, FlightVector position, FlightVector scale) {
        public Transform {
            if (rotation == null || position == null || scale == null) {
                throw new IllegalArgumentException("Complete transform required");
            }
        }

        public static Transform identity() {
            // The identity transform has zero rotation and position and a unit scale on every
            // axis.
            return new Transform(FlightVector.ZERO, FlightVector.ZERO, new FlightVector(1.0, 1.0, 1.0));
        }
    }
}
