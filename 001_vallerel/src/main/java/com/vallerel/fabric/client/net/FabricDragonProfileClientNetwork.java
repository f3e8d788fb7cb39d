/*
 * Registers one Fabric client receiver per dragon, boss and map payload type and forwards each
 * payload to the matching client-side state or handler class. Every receiver except the credits
 * one wraps its work in the client's execute rather than running it inside the receiver. Receivers
 * whose target also needs the client capture a single client instance and pass it in.
 */
package com.vallerel.fabric.client.net;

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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class FabricDragonProfileClientNetwork {
    private FabricDragonProfileClientNetwork() {
    }

    public static void initialize() {
        // Impact payloads need no client argument; only the work itself is deferred through
        // execute.
        ClientPlayNetworking.registerGlobalReceiver(DragonImpactPayload.TYPE, (payload, context) ->
                class_310.method_1551().execute(() -> DragonImpactClient.accept(payload)));

        ClientPlayNetworking.registerGlobalReceiver(DragonProfileSnapshotPayload.TYPE, (payload, context) -> {
            // The client is looked up once, and that same instance serves both as the executor and
            // as the argument handed to acceptSnapshot.
            class_310 client = class_310.method_1551();
            client.execute(() -> DragonProfileClientRequests.acceptSnapshot(payload, client));
        });

        ClientPlayNetworking.registerGlobalReceiver(DragonRecallStatusPayload.TYPE, (payload, context) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> DragonRecallClientState.accept(payload, client));
        });

        ClientPlayNetworking.registerGlobalReceiver(DragonRosterSnapshotPayload.TYPE, (payload, context) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> DragonRosterClientState.accept(payload, client));
        });

        // The client is fetched here only to call execute; the taming handler takes just the
        // payload.
        ClientPlayNetworking.registerGlobalReceiver(TamingDiagnosticsPayload.TYPE, (payload, context) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> TamingDiagnosticsClientState.accept(payload));
        });

        ClientPlayNetworking.registerGlobalReceiver(MountedFlightSnapshotPayload.TYPE, (payload, context) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> MountedFlightClientSnapshots.accept(payload, client));
        });

        // Flap audio, like impacts, takes only the payload.
        ClientPlayNetworking.registerGlobalReceiver(RedDeathFlapPayload.TYPE, (payload, context) ->
                class_310.method_1551().execute(() -> RedDeathFlapAudio.accept(payload)));

        // Unlike the other receivers, credits go straight to the handler inside the receiver with
        // no execute wrapping, so the handler runs in whatever context the receiver is invoked.
        ClientPlayNetworking.registerGlobalReceiver(RedDeathCreditsPayload.TYPE, (payload, context) ->
                RedDeathCreditsClientHandler.handle(payload));

        // Map snapshots follow the same capture-then-execute pattern as the profile and roster
        // receivers.
        ClientPlayNetworking.registerGlobalReceiver(RedDeathMapSnapshotPayload.TYPE, (payload, context) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> RedDeathMapClientState.accept(payload, client));
        });
    }
}
