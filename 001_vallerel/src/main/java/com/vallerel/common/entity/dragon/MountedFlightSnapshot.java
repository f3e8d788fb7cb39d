/*
 * Authoritative server record of a mounted flight pose at one server tick, which reconcile turns
 * into the frame it replays from. Construction checks the identifiers and references, and it
 * rewrites the state's acknowledged sequence to the snapshot's.
 */
package com.vallerel.common.entity.dragon;

public record MountedFlightSnapshot(int entityId, long serverTick, long acknowledgedInputSequence, String worldIdentity,
                                    long poseEpoch, FlightVector position, DragonFlightState state,
                                    MountedAnatomyFrame anatomy) {
    public MountedFlightSnapshot(int entityId, long serverTick, long acknowledgedInputSequence,
                                 String worldIdentity, long poseEpoch, FlightVector position, DragonFlightState state) {
        this(entityId, serverTick, acknowledgedInputSequence, worldIdentity, poseEpoch, position, state, null);
    }

    public MountedFlightSnapshot {
        // Anatomy is optional, but when present it must carry the same pose epoch and tick as the
        // body.
        if (anatomy != null
                && (anatomy.epoch() != poseEpoch || anatomy.tick() != serverTick)) {
            throw new IllegalArgumentException("Body and anatomy must share one authoritative interval");
        }
        // The state may lag the snapshot's acknowledgement but not run ahead of it; the world
        // identity is limited to 160 characters.
        if (entityId < 0 || serverTick < 0 || acknowledgedInputSequence < 0 || worldIdentity == null
                || worldIdentity.isBlank() || worldIdentity.length() > 160 || poseEpoch < 0 || position == null
                || state == null || state.poseEpoch() != poseEpoch
                || state.acknowledgedInputSequence() > acknowledgedInputSequence) {
            throw new IllegalArgumentException("An authoritative finite flight snapshot is required");
        }
        // For example, a state acknowledging 38 inside a snapshot acknowledging 40 is stored as
        // acknowledging 40, so replays start from one agreed sequence.
        state = state.withAcknowledgedInputSequence(acknowledgedInputSequence);
    }
}
