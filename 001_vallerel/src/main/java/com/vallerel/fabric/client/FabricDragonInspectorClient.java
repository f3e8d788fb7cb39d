/*
 * Wires the dragon inspector into the Fabric client; BDAFabricClient calls initialize only in
 * development runs. Inspector payloads from the server are handed to DragonInspectorClient on the
 * client thread. Its state is cleared on join and disconnect. It then draws both in the world
 * after entities and as a HUD overlay.
 */
package com.vallerel.fabric.client;

import com.vallerel.common.client.diagnostics.DragonInspectorClient;
import com.vallerel.common.diagnostics.DragonInspectorPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

@Environment(EnvType.CLIENT)
public final class FabricDragonInspectorClient {
    private FabricDragonInspectorClient() {
    }

    public static void initialize() {
        // The receiver moves to the client thread with execute before calling accept. That keeps
        // DragonInspectorClient's state on the same thread as its render callbacks.
        ClientPlayNetworking.registerGlobalReceiver(DragonInspectorPayload.TYPE, (payload, context) ->
                context.client().execute(() -> DragonInspectorClient.accept(payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> DragonInspectorClient.clear());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> DragonInspectorClient.clear());
        WorldRenderEvents.AFTER_ENTITIES.register(context -> DragonInspectorClient.renderWorld(
                context.matrixStack(),
                context.camera().method_19326()
        ));
        HudRenderCallback.EVENT.register((graphics, delta) -> DragonInspectorClient.renderHud(graphics));
    }
}
