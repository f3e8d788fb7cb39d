/*
 * Connects the shared dragon inspector server to Fabric. It sets the loader identity to fabric,
 * registers the inspector payload as server-to-client, and installs the transport the server uses
 * to send it. It also forwards command registration, end-of-tick, server-stopped and
 * player-disconnect events; a disconnect clears that player with the reason disconnected.
 */
package com.vallerel.fabric.net;

import com.vallerel.common.diagnostics.DragonInspectorPayload;
import com.vallerel.common.diagnostics.DragonInspectorServer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class FabricDragonInspector {
   private FabricDragonInspector() {
   }

   public static void initialize() {
      DragonInspectorServer.installLoaderIdentity("fabric");
      PayloadTypeRegistry.playS2C().register(DragonInspectorPayload.TYPE, DragonInspectorPayload.CODEC);
      DragonInspectorServer.installTransport((player, payload) -> {
         // A player whose connection cannot receive this payload type is skipped silently; nothing
         // is sent and no error is raised.
         if (ServerPlayNetworking.canSend(player, DragonInspectorPayload.TYPE)) {
            ServerPlayNetworking.send(player, payload);
         }
      });

      CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) ->
         DragonInspectorServer.register(dispatcher)
      );
      ServerTickEvents.END_SERVER_TICK.register(DragonInspectorServer::tick);
      ServerLifecycleEvents.SERVER_STOPPED.register(DragonInspectorServer::stop);
      ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
         DragonInspectorServer.clearPlayer(handler.field_14140, "disconnected"));
   }
}
