/*
 * Wraps one packet registration and installs a global client receiver for it, passing each
 * received payload and the client instance to the registration's handler. The static set is shared
 * by all instances, so repeat calls for the same id do nothing.
 */
package com.vallerel.fabric.client.net;

import com.vallerel.core.api.net.ClientNetworkPacketHandler;
import com.vallerel.core.api.net.NetworkPacket;
import com.vallerel.core.api.net.PacketRegisterInfo;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.NotNull;

@Environment(EnvType.CLIENT)
record FabricClientPacketInfo<T extends NetworkPacket<T>>(@NotNull PacketRegisterInfo<T> info) {
    @NotNull
    private static final Set<class_2960> REGISTERED_PAYLOADS = new HashSet<>();

    void registerClientHandler() {
        // Set.add returns false when the id is already present, so a second call for that id
        // registers nothing.
        if (!REGISTERED_PAYLOADS.add(info.getId())) {
            return;
        }
        ClientPlayNetworking.registerGlobalReceiver(info.getPayloadId(), (payload, context) -> {
            @SuppressWarnings("unchecked")
            ClientNetworkPacketHandler<T> clientHandler = (ClientNetworkPacketHandler<T>) info.getHandler();
            // The handler is called directly inside the receiver, not passed through the client's
            // execute.
            clientHandler.handle(payload, class_310.method_1551());
        });
    }
}
