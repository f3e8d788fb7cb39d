/*
 * Connects the dragon inspector to NeoForge. initialize sets the loader identity and the packet
 * transport on DragonInspectorServer. It then subscribes listeners that forward payload
 * registration, command registration, post-tick, server stop and player logout to that server
 * class or to the client handler. The payload listener is added only in initialize, so the
 * inspector payload exists only if initialize runs with the mod bus before payload registration
 * fires.
 */
package com.vallerel.bda.net;

import com.vallerel.bda.client.NeoForgeDragonInspectorClient;
import com.vallerel.common.diagnostics.DragonInspectorPayload;
import com.vallerel.common.diagnostics.DragonInspectorServer;

import net.minecraft.class_3222;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NeoForgeDragonInspector {
    private NeoForgeDragonInspector() {
    }

    public static void initialize(IEventBus modBus) {
        DragonInspectorServer.installLoaderIdentity("neoforge");
        // Payload registration listens on the mod bus, while the remaining listeners go on the
        // game bus.
        modBus.addListener(NeoForgeDragonInspector::payloads);
        // Outgoing inspector payloads are sent to single players through
        // PacketDistributor.sendToPlayer.
        DragonInspectorServer.installTransport(PacketDistributor::sendToPlayer);

        NeoForge.EVENT_BUS.addListener(NeoForgeDragonInspector::commands);
        NeoForge.EVENT_BUS.addListener(NeoForgeDragonInspector::tick);
        NeoForge.EVENT_BUS.addListener(NeoForgeDragonInspector::stop);
        NeoForge.EVENT_BUS.addListener(NeoForgeDragonInspector::logout);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("bda-inspector-1");
        // Client handling is queued with enqueueWork instead of running inside the network handler
        // itself.
        registrar.playToClient(
                DragonInspectorPayload.TYPE,
                DragonInspectorPayload.CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> NeoForgeDragonInspectorClient.accept(payload))
        );
    }

    private static void commands(RegisterCommandsEvent event) {
        DragonInspectorServer.register(event.getDispatcher());
    }

    private static void tick(ServerTickEvent.Post event) {
        DragonInspectorServer.tick(event.getServer());
    }

    private static void stop(ServerStoppedEvent event) {
        DragonInspectorServer.stop(event.getServer());
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server players are cleared, with the reason "disconnected".
        if (event.getEntity() instanceof class_3222 player) {
            DragonInspectorServer.clearPlayer(player, "disconnected");
        }
    }
}
