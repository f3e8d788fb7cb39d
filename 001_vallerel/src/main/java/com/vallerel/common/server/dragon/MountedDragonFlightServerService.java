/*
 * Server handlers for mounted dragon flight: takeoff, flight intents, boost, barrel roll, state
 * snapshots and per-player cleanup. Each handler first finds the dragon the player controls.
 * Takeoff, boost and barrel roll also need the matching `DragonProfileServerService` permission.
 * `requestIntent` checks that the player still rides a live, flying mount in the same world before
 * passing the intent to `MountedFlightSessionRegistry`. `broadcastSnapshot` packs the mount's
 * position, flight state and anatomy frame, and sends them to every player tracking the mount.
 * `clearPlayerState` clears both the camera aim samples and the flight session.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.entity.dragon.DragonFlightState;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.MountedFlightIntentValidator;
import com.vallerel.common.entity.dragon.MountedFlightSessionRegistry;
import com.vallerel.common.entity.dragon.MountedFlightSnapshot;
import com.vallerel.common.network.dragon.MountedFlightIntentPayload;
import com.vallerel.common.network.dragon.MountedFlightSnapshotPayload;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class MountedDragonFlightServerService {
    private MountedDragonFlightServerService() {
    }

    public static void requestTakeoff(class_3222 pPlayer, boolean pNewJumpInput) {
        MountedDragonHost dragon = MountedDragonHost.controlledMount(pPlayer);
        // Takeoff is only attempted when the dragon is not already flying.
        if (DragonProfileServerService.allowMountedTakeoff(pPlayer)
                && dragon != null
                && !dragon.isMountedFlightActive()) {
            dragon.tryStartMountedFlight(pPlayer);
        }
    }

    public static MountedFlightIntentValidator.Result requestIntent(
            class_3222 pPlayer,
            MountedFlightIntentPayload pPayload
    ) {
        MountedDragonHost dragon = MountedDragonHost.controlledMount(pPlayer);
        // Stays null when the player controls no dragon, which the next check rejects.
        class_1297 mount = dragon == null ? null : dragon.mountedDragonEntity();
        if (pPayload == null
                || dragon == null
                || mount == null
                || mount.method_37908() != pPlayer.method_37908()
                || mount.method_31483() != pPlayer
                || !mount.method_5805()
                || mount.method_31481()
                || !dragon.isMountedFlightActive()) {
            // Every failed precondition is reported as `STALE_OR_REORDERED` with both numeric
            // fields zero, instead of returning null.
            return new MountedFlightIntentValidator.Result(
                    MountedFlightIntentValidator.Decision.STALE_OR_REORDERED, 0L, 0L
            );
        }
        // The world tick is clamped to at least 0, and the player's `method_5624` flag goes to the
        // registry with the intent.
        return MountedFlightSessionRegistry.acceptServerIntent(
                dragon,
                new MountedFlightIntentValidator.Intent(pPayload.clientTick(), pPayload.toInput()),
                Math.max(0L, pPlayer.method_37908().method_8510()),
                pPlayer.method_5624()
        );
    }

    public static void broadcastSnapshot(MountedDragonHost pDragon, DragonFlightState pState) {
        // Because `&&` binds tighter than `||`, a non-flying dragon is skipped only when it also
        // has no anatomy frame; a grounded dragon with a frame still broadcasts.
        if (pDragon == null || pState == null || !pDragon.isMountedFlightActive()
                && pDragon.mountedAnatomyFrame(1.0F) == null) {
            return;
        }
        class_1297 mount = pDragon.mountedDragonEntity();
        // Only a world that is a `class_3218` sends snapshots; removed, dead or out-of-range
        // mounts send nothing.
        if (!(mount.method_37908() instanceof class_3218 level)
                || mount.method_31481()
                || !mount.method_5805()
                || !finiteSnapshotPosition(mount)) {
            return;
        }
        // The snapshot carries the mount's entity id, the tick clamped at 0, the acknowledged
        // input sequence, the dimension key as a string and the pose epoch. The anatomy frame is
        // fetched again, not reused from the guard above.
        var snapshot = new MountedFlightSnapshot(
                mount.method_5628(),
                Math.max(0L, level.method_8510()),
                pState.acknowledgedInputSequence(),
                level.method_27983().method_29177().toString(),
                pState.poseEpoch(),
                new FlightVector(mount.method_23317(), mount.method_23318(), mount.method_23321()),
                pState,
                pDragon.mountedAnatomyFrame(1.0F)
        );
        BDANetwork.sendToAllPlayersTrackingEntity(
                mount,
                MountedFlightSnapshotPayload.fromSnapshot(snapshot)
        );
    }

    /**
     * Each axis must be finite and within 3.2e7 in absolute value; for example x = 3.3e7 or NaN
     * blocks the broadcast.
     */
    private static boolean finiteSnapshotPosition(class_1297 pEntity) {
        return Double.isFinite(pEntity.method_23317())
                && Double.isFinite(pEntity.method_23318())
                && Double.isFinite(pEntity.method_23321())
                && Math.abs(pEntity.method_23317()) <= 3.2e7D
                && Math.abs(pEntity.method_23318()) <= 3.2e7D
                && Math.abs(pEntity.method_23321()) <= 3.2e7D;
    }

    public static void requestBoost(class_3222 pPlayer, boolean pBoosting) {
        MountedDragonHost dragon = MountedDragonHost.controlledMount(pPlayer);
        if (DragonProfileServerService.shouldForwardMountedBoost(pPlayer, pBoosting)
                && dragon != null) {
            dragon.trySetMountedBoostInput(pPlayer, pBoosting);
        }
    }

    public static void requestBarrelRoll(class_3222 pPlayer, int pDirection) {
        MountedDragonHost dragon = MountedDragonHost.controlledMount(pPlayer);
        if (DragonProfileServerService.allowMountedBarrelRoll(pPlayer)
                && dragon != null) {
            dragon.tryStartMountedBarrelRoll(pPlayer, pDirection);
        }
    }

    /**
     * Aim samples are cleared even when the player no longer controls a dragon; the flight session
     * is cleared only if a controlled mount is still found.
     */
    static void clearPlayerState(class_3222 pPlayer) {
        MountedCameraAimServerService.clearPlayer(pPlayer);
        MountedDragonHost dragon = MountedDragonHost.controlledMount(pPlayer);
        if (dragon != null) {
            MountedFlightSessionRegistry.clear(dragon);
        }
    }
}
