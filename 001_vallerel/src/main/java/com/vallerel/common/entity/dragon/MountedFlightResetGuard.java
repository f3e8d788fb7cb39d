/*
 * Classifies whether local mounted-flight prediction must be discarded against an authoritative
 * snapshot. The checks run in a fixed order and the first match wins: dismount, invalid snapshot,
 * invalid local state, world change, pose-epoch change, then distance beyond the teleport
 * threshold. evaluate compares against the snapshot's own position, while evaluateReplayed
 * compares against a position reconstructed by replaying pending inputs, always with the default
 * threshold. Each resulting Reason except NONE is a hard reset.
 */
package com.vallerel.common.entity.dragon;

public final class MountedFlightResetGuard {
    /**
     * Distance in blocks beyond which the positions are treated as a teleport.
     */
    public static final double DEFAULT_TELEPORT_DISTANCE_BLOCKS = 8.0;

    private MountedFlightResetGuard() {
    }

    public static Reason evaluate(boolean mounted, boolean snapshotFinite, String localWorldIdentity, long localPoseEpoch,
                                  FlightVector localPosition, MountedFlightSnapshot snapshot) {
        return evaluate(mounted, snapshotFinite, localWorldIdentity, localPoseEpoch, localPosition, snapshot,
                DEFAULT_TELEPORT_DISTANCE_BLOCKS);
    }

    public static Reason evaluate(boolean mounted, boolean snapshotFinite, String localWorldIdentity, long localPoseEpoch,
                                  FlightVector localPosition, MountedFlightSnapshot snapshot, double teleportDistanceBlocks) {
        return evaluateAgainst(mounted, snapshotFinite, localWorldIdentity, localPoseEpoch, localPosition, snapshot,
                snapshot == null ? null : snapshot.position(), teleportDistanceBlocks);
    }

    public static Reason evaluateReplayed(boolean mounted, boolean snapshotFinite, String localWorldIdentity,
                                          long localPoseEpoch, FlightVector localPosition,
                                          MountedFlightSnapshot snapshot, FlightVector reconstructedPosition) {
        return evaluateAgainst(mounted, snapshotFinite, localWorldIdentity, localPoseEpoch, localPosition, snapshot,
                reconstructedPosition, DEFAULT_TELEPORT_DISTANCE_BLOCKS);
    }

    private static Reason evaluateAgainst(boolean mounted, boolean snapshotFinite, String localWorldIdentity,
                                          long localPoseEpoch, FlightVector localPosition,
                                          MountedFlightSnapshot snapshot, FlightVector comparedPosition,
                                          double teleportDistanceBlocks) {
        // Dismount is tested first, so an unmounted rider gets DISMOUNT even when the snapshot is
        // broken.
        if (!mounted) {
            return Reason.DISMOUNT;
        }
        if (!snapshotFinite || snapshot == null) {
            return Reason.INVALID_SNAPSHOT;
        }
        // A negative pose epoch or a teleport threshold that is not positive and finite counts as
        // bad local state, not as a snapshot problem.
        if (localWorldIdentity == null || localWorldIdentity.isBlank() || localPosition == null
                || comparedPosition == null || localPoseEpoch < 0
                || !Double.isFinite(teleportDistanceBlocks) || teleportDistanceBlocks <= 0.0) {
            return Reason.INVALID_LOCAL_STATE;
        }
        if (!localWorldIdentity.equals(snapshot.worldIdentity())) {
            return Reason.DIMENSION_CHANGE;
        }
        if (localPoseEpoch != snapshot.poseEpoch()) {
            return Reason.POSE_EPOCH_CHANGE;
        }
        // The comparison is strict: a gap of exactly 8.0 blocks yields NONE, while 8.01 yields
        // TELEPORT.
        if (localPosition.subtract(comparedPosition).length() > teleportDistanceBlocks) {
            return Reason.TELEPORT;
        }
        return Reason.NONE;
    }

    /**
     * Returns true only when at least one value is given and every value is finite.
     */
    public static boolean rawSnapshotFinite(double... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each reason carries whether it demands a hard reset; only NONE allows soft blending.
     */
    public enum Reason {
        NONE(false),
        INVALID_SNAPSHOT(true),
        INVALID_LOCAL_STATE(true),
        DISMOUNT(true),
        DIMENSION_CHANGE(true),
        POSE_EPOCH_CHANGE(true),
        TELEPORT(true);

        private final boolean hardReset;

        Reason(boolean hardReset) {
            this.hardReset = hardReset;
        }

        public boolean hardReset() {
            return hardReset;
        }
    }
}
