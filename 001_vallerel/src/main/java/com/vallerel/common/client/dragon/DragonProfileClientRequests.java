/*
 * Client-side hub for dragon profile requests. It sends open, refresh, command, recall, cargo and
 * saddle messages to the server and routes returned profile snapshots to the right screen. A
 * single remembered active dragon id lets screens reopen the last profile; open, cargo and saddle
 * requests and OPEN snapshots set it. The per-tick hook compares the network connection object to
 * detect joining or leaving a server. On a change it clears the active id and other client dragon
 * state, and then the recall state ticks.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.client.book.BookOfDragonsScreen;
import com.vallerel.common.client.map.RedDeathMapClientState;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonProfileHost;
import com.vallerel.common.network.dragon.CallDragonPayload;
import com.vallerel.common.network.dragon.DragonProfileSnapshotPayload;
import com.vallerel.common.network.dragon.DragonRecallStatusPayload;
import com.vallerel.common.network.dragon.OpenDragonCargoPayload;
import com.vallerel.common.network.dragon.OpenDragonSaddlePayload;
import com.vallerel.common.network.dragon.RequestDragonProfilePayload;
import com.vallerel.common.network.dragon.SetDragonCommandPayload;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_634;

import org.jetbrains.annotations.Nullable;

public final class DragonProfileClientRequests {
    /**
     * Identity of the last seen connection. Any change, including becoming null on disconnect,
     * triggers a reset.
     */
    @Nullable private static class_634 trackedConnection;
    @Nullable private static UUID activeDragonId;

    private DragonProfileClientRequests() {}

    public static void requestOpen() {
        class_310 minecraft = class_310.method_1551();
        // Prefers the dragon under the crosshair when the profile entity's check against the local
        // player passes. Otherwise it falls back to the active dragon, and does nothing if there
        // is none.
        if (minecraft.field_1724 != null && minecraft.field_1765 instanceof class_3966 hit) {
            class_1297 entity = hit.method_17782();
            if (entity instanceof DragonProfileHost host
                    && host.profileEntity().method_6171(minecraft.field_1724)) {
                requestOpen(entity.method_5667());
                return;
            }
        }
        if (activeDragonId != null) {
            requestOpen(activeDragonId);
        }
    }

    public static void requestOpen(UUID dragonId) {
        activeDragonId = dragonId;
        BDANetwork.sendToServer(new RequestDragonProfilePayload(dragonId, RequestDragonProfilePayload.Purpose.OPEN));
    }

    /**
     * Asks for a REFRESH snapshot without changing the active dragon. Such snapshots only update a
     * profile screen already showing that dragon.
     */
    static void refreshOpenProfile(UUID dragonId) {
        BDANetwork.sendToServer(new RequestDragonProfilePayload(dragonId, RequestDragonProfilePayload.Purpose.REFRESH));
    }

    public static void requestOpenActive() {
        if (activeDragonId != null) {
            requestOpen(activeDragonId);
        }
    }

    public static void clientTick(class_310 minecraft) {
        class_634 connection = minecraft.method_1562();
        if (connection != trackedConnection) {
            trackedConnection = connection;
            activeDragonId = null;
            DragonRecallClientState.clear();
            DragonRosterClientState.clear();
            TamingDiagnosticsClientState.clear();
            RedDeathMapClientState.clear();
        }
        DragonRecallClientState.clientTick(minecraft);
    }

    public static void updateCommand(UUID dragonId, DragonCommand command) {
        BDANetwork.sendToServer(new SetDragonCommandPayload(dragonId, command));
    }

    public static void callDragon(UUID dragonId) {
        // A recall already marked pending sends nothing. A dragon with no known status counts as
        // not pending.
        if (DragonRecallClientState.status(dragonId)
                .map(DragonRecallStatusPayload.Status::pending)
                .orElse(false)) {
            return;
        }
        DragonRecallClientState.requested(dragonId, class_310.method_1551());
        BDANetwork.sendToServer(new CallDragonPayload(dragonId));
    }

    public static void openCargo(UUID dragonId) {
        activeDragonId = dragonId;
        BDANetwork.sendToServer(new OpenDragonCargoPayload(dragonId));
    }

    public static void openSaddle(UUID dragonId) {
        activeDragonId = dragonId;
        BDANetwork.sendToServer(new OpenDragonSaddlePayload(dragonId));
    }

    public static void acceptSnapshot(DragonProfileSnapshotPayload payload, class_310 minecraft) {
        if (payload.purpose() == RequestDragonProfilePayload.Purpose.OPEN) {
            activeDragonId = payload.dragonId();
            // An open profile screen is updated in place. Over the book, a new profile screen
            // opens with the book passed in, and with no screen a standalone one opens. Under any
            // other screen the snapshot is dropped, though the active id has already changed.
            if (minecraft.field_1755 instanceof DragonProfileScreen profileScreen) {
                profileScreen.applySnapshot(payload);
            } else if (minecraft.field_1755 instanceof BookOfDragonsScreen bookScreen) {
                minecraft.method_1507(new DragonProfileScreen(payload, bookScreen));
            } else if (minecraft.field_1755 == null) {
                minecraft.method_1507(new DragonProfileScreen(payload, null));
            }
        } else if (minecraft.field_1755 instanceof DragonProfileScreen profileScreen
                && profileScreen.profileId().equals(payload.dragonId())) {
            profileScreen.applySnapshot(payload);
        }
    }

    public static Optional<UUID> activeDragonId() {
        return Optional.ofNullable(activeDragonId);
    }
}
