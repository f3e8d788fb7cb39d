package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.MountedFlightSessionRegistry;
import com.vallerel.common.network.dragon.MountedFlightSnapshotPayload;

import net.minecraft.class_1297;
import net.minecraft.class_310;

/**
 * Applies server flight snapshots to the host entity identified by their entity id in the
 * current client world. Payloads for another world or for entities that are not mounted
 * dragon hosts are ignored.
 */
public final class MountedFlightClientSnapshots {
    private MountedFlightClientSnapshots() {
    }

    public static boolean accept(
            final MountedFlightSnapshotPayload payload, final class_310 minecraft) {
        // Snapshots are accepted only when the payload's world matches the loaded client world;
        // otherwise the entity id could name a different entity.
        if (payload == null
                || minecraft == null
                || minecraft.field_1687 == null
                || !minecraft
                .field_1687
                .method_27983()
                .method_29177()
                .equals(payload.worldIdentity())) {
            return false;
        }
        final class_1297 entity = minecraft.field_1687.method_8469(payload.entityId());
        final MountedDragonHost host = MountedDragonHost.fromVehicle(entity);
        // An inactive flight session is still accepted for a dragon that has a Night Fury rider
        // when the payload carries anatomy data.
        if (host == null
                || (!host.isMountedFlightActive()
                && !(entity instanceof DragonEntity dragon
                && dragon.hasNightFuryRider()
                && payload.anatomy() != null))) {
            return false;
        }
        try {
            // Snapshot conversion or registry validation signals bad contents with
            // IllegalArgumentException, which is turned into a rejection instead of a client
            // crash.
            return MountedFlightSessionRegistry.acceptSnapshot(host, payload.toSnapshot());
        } catch (final IllegalArgumentException corrupted) {
            // Malformed snapshot contents are rejected.
            return false;
        }
    }
}
