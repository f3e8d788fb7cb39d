package com.vallerel.core.api.net;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for packets received on the client.
 * Implementations process the packet content and can update local state (HUD, screens, renderer data, etc.).
 *
 * @param <T> the concrete packet type handled by this processor
 */
public interface ClientNetworkPacketHandler<T extends NetworkPacket<T>> extends PacketHandler<T> {

    /**
     * Handle the received packet on the client.
     *
     * @param packet  non-null packet instance that was deserialized
     * @param minecraft   client minecraft
     */
    void handle(@NotNull T packet, @NotNull Minecraft minecraft);
}
