/*
 * Registers packet payload types with Fabric's play-phase registry and attaches server-side
 * receivers that hand each incoming payload to the packet's handler. A static set shared by every
 * instance records ids already given a receiver, so repeat calls for the same id return early.
 */
package com.vallerel.fabric.net;

import com.vallerel.core.api.net.NetworkPacket;
import com.vallerel.core.api.net.PacketRegisterInfo;
import com.vallerel.core.api.net.ServerNetworkPacketHandler;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_9129;

import org.jetbrains.annotations.NotNull;

public record FabricPacketInfo<T extends NetworkPacket<T>>(
        @NotNull PacketRegisterInfo<T> info
) {
    /**
     * Keyed by info.getId(), while the receiver itself is registered under info.getPayloadId().
     */
    @NotNull private static final Set<class_2960> REGISTERED_SERVER_PAYLOADS = new HashSet<>();

    public static <T extends NetworkPacket<T>> void registerPacket(
            @NotNull PacketRegisterInfo<T> info, @NotNull Boolean client
    ) {
        // A true client flag picks the server-to-client registry and false picks client-to-server.
        PayloadTypeRegistry<class_9129> payloadRegistry = (client ? PayloadTypeRegistry.playS2C() : PayloadTypeRegistry.playC2S());
        payloadRegistry.register(info.getPayloadId(), info.getCodec());
    }

    public void registerServerHandler() {
        // Each payload id gets at most one global receiver
        if (!REGISTERED_SERVER_PAYLOADS.add(this.info.getId())) {
            return;
        }
        ServerPlayNetworking.registerGlobalReceiver(this.info.getPayloadId(), (payload, context) -> {
            // The stored handler must be a ServerNetworkPacketHandler, because this cast is
            // checked only when a packet arrives.
            ServerNetworkPacketHandler<T> serverHandler = (ServerNetworkPacketHandler<T>) this.info.getHandler();
            serverHandler.handle(payload, context.player().field_13995, context.player());
        });
    }
}
