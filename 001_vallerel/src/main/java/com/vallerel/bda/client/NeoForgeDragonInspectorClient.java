/*
 * Hooks the dragon inspector into the game event bus. After initialize, world rendering at the
 * AFTER_PARTICLES stage, the GUI post-render and logout are each forwarded to
 * DragonInspectorClient. accept passes payloads through unchanged, and logout clears the
 * inspector's state.
 */
package com.vallerel.bda.client;

import com.vallerel.common.client.diagnostics.DragonInspectorClient;
import com.vallerel.common.diagnostics.DragonInspectorPayload;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NeoForgeDragonInspectorClient {
    private NeoForgeDragonInspectorClient() {
    }

    /**
     * Each call adds another set of listeners, so this must run once; clientSetup calls it only
     * outside production.
     */
    public static void initialize() {
        NeoForge.EVENT_BUS.addListener(NeoForgeDragonInspectorClient::world);
        NeoForge.EVENT_BUS.addListener(NeoForgeDragonInspectorClient::hud);
        NeoForge.EVENT_BUS.addListener(NeoForgeDragonInspectorClient::logout);
    }

    public static void accept(DragonInspectorPayload payload) {
        DragonInspectorClient.accept(payload);
    }

    private static void world(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // The world pass receives the event's pose stack and the position from method_19326 of
            // the camera.
            DragonInspectorClient.renderWorld(event.getPoseStack(), event.getCamera().method_19326());
        }
    }

    private static void hud(RenderGuiEvent.Post event) {
        DragonInspectorClient.renderHud(event.getGuiGraphics());
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        DragonInspectorClient.clear();
    }
}
