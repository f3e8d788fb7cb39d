package com.vallerel.core.api.net;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler for packets received on the server.
 * Implementations can update server state and query/modify world data.
 *
 * @param <T> the concrete packet type handled by this processor
 */
public interface ServerNetworkPacketHandler<T extends NetworkPacket<T>> extends PacketHandler<T> {

    /**
     * Handle the received packet on the server.
     *
     * @param packet non-null packet instance that was deserialized (not null)
     * @param server The Minecraft Server (may be null)
     * @param sender the sending player
     */
    void handle(@NotNull T packet, @Nullable MinecraftServer server, @NotNull ServerPlayer sender);
}
