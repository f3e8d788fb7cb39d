/*
 * Routes each client-bound payload type to the client state or effect class that consumes it.
 * Overloads are chosen by the payload's static type. Eight of the nine hand their work to the
 * client's execute, so the consumer runs as a scheduled task rather than inside the handle call.
 * Credits payloads alone go straight to their handler.
 */
package com.vallerel.bda.client;

import com.vallerel.common.client.credits.RedDeathCreditsClientHandler;
import com.vallerel.common.client.dragon.DragonImpactClient;
import com.vallerel.common.client.dragon.DragonProfileClientRequests;
import com.vallerel.common.client.dragon.DragonRecallClientState;
import com.vallerel.common.client.dragon.DragonRosterClientState;
import com.vallerel.common.client.dragon.MountedFlightClientSnapshots;
import com.vallerel.common.client.dragon.RedDeathFlapAudio;
import com.vallerel.common.client.dragon.TamingDiagnosticsClientState;
import com.vallerel.common.client.map.RedDeathMapClientState;
import com.vallerel.common.network.boss.RedDeathCreditsPayload;
import com.vallerel.common.network.boss.RedDeathFlapPayload;
import com.vallerel.common.network.dragon.DragonImpactPayload;
import com.vallerel.common.network.dragon.DragonProfileSnapshotPayload;
import com.vallerel.common.network.dragon.DragonRecallStatusPayload;
import com.vallerel.common.network.dragon.DragonRosterSnapshotPayload;
import com.vallerel.common.network.dragon.MountedFlightSnapshotPayload;
import com.vallerel.common.network.dragon.TamingDiagnosticsPayload;
import com.vallerel.common.network.map.RedDeathMapSnapshotPayload;

import net.minecraft.class_310;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Limited to the client distribution, so this class must only be referenced from client-side code
 * paths.
 */
@OnlyIn(Dist.CLIENT)
public final class NeoForgeDragonProfileClientPayloadHandler {
    private NeoForgeDragonProfileClientPayloadHandler() {
    }

    public static void handle(DragonProfileSnapshotPayload pPayload) {
        class_310 minecraft = class_310.method_1551();
        // The client instance is fetched before scheduling and captured by the lambda, so the
        // consumer receives the same instance that runs the task.
        minecraft.execute(() -> DragonProfileClientRequests.acceptSnapshot(pPayload, minecraft));
    }

    public static void handle(DragonRecallStatusPayload pPayload) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> DragonRecallClientState.accept(pPayload, minecraft));
    }

    public static void handle(DragonRosterSnapshotPayload pPayload) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> DragonRosterClientState.accept(pPayload, minecraft));
    }

    public static void handle(TamingDiagnosticsPayload pPayload) {
        class_310 minecraft = class_310.method_1551();
        // Unlike most consumers here, TamingDiagnosticsClientState.accept takes only the payload;
        // this is the state that clientLogout clears.
        minecraft.execute(() -> TamingDiagnosticsClientState.accept(pPayload));
    }

    public static void handle(MountedFlightSnapshotPayload pPayload) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> MountedFlightClientSnapshots.accept(pPayload, minecraft));
    }

    public static void handle(DragonImpactPayload payload) {
        class_310.method_1551().execute(() -> DragonImpactClient.accept(payload));
    }

    public static void handle(RedDeathFlapPayload pPayload) {
        class_310.method_1551().execute(() -> RedDeathFlapAudio.accept(pPayload));
    }

    /**
     * Not wrapped in execute: RedDeathCreditsClientHandler.handle runs on whatever thread calls
     * this method, so any thread switching is that handler's responsibility.
     */
    public static void handle(RedDeathCreditsPayload pPayload) {
        RedDeathCreditsClientHandler.handle(pPayload);
    }

    /**
     * Map snapshots follow the same deferred pattern as the profile and roster snapshots above.
     */
    public static void handle(RedDeathMapSnapshotPayload pPayload) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> RedDeathMapClientState.accept(pPayload, minecraft));
    }
}
