package com.vallerel.core.api.net;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * Central gateway for sending packets.
 * Covers both Client-to-Server and Server-to-Client communication patterns.
 */
public interface NetworkManager {
    
    /**
     * Sends a packet to a specific player.
     *
     * @param player The target server player.
     * @param packet The packet to send.
     */
    void sendPacketToPlayer(@NotNull ServerPlayer player, @NotNull NetworkPacket<?> packet);
    
    /**
     * Sends a packet to the server.
     * @param packet The packet to send.
     */
    void sendToServer(@NotNull NetworkPacket<?> packet);
    
    /**
     * Sends a packet to all players tracking the given entity (e.g. for entity synchronization).
     *
     * @param entity The entity being tracked.
     * @param packet The packet to send.
     */
    void sendToAllPlayersTrackingEntity(@NotNull Entity entity, @NotNull NetworkPacket<?> packet);
    
    /**
     * Sends a packet to all players tracking the given block position (e.g. for BlockEntity synchronization).
     *
     * @param level The current server level.
     * @param pos   The position of the block/chunk.
     * @param packet The packet to send.
     */
    void sendToAllPlayersTrackingBlock(@NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull NetworkPacket<?> packet);
}
