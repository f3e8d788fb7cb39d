package com.vallerel.bda.net;

import com.vallerel.core.api.net.NetworkManager;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Adapts the loader-neutral NetworkManager onto NeoForge's PacketDistributor; the payload types
 * themselves are registered through RegisterPayloadHandlersEvent (NeoForgeDragonProfileNetwork).
 */
public class NeoForgeNetworkManager implements NetworkManager {
    @Override
    public void sendPacketToPlayer(@NotNull class_3222 pPlayer, @NotNull NetworkPacket<?> pPacket) {
        // The payload type must already be registered for this direction, or sending it fails.
        PacketDistributor.sendToPlayer(pPlayer, pPacket);
    }

    @Override
    public void sendToServer(@NotNull NetworkPacket<?> pPacket) {
        PacketDistributor.sendToServer(pPacket);
    }

    @Override
    public void sendToAllPlayersTrackingEntity(@NotNull class_1297 pTrackingEntity, @NotNull NetworkPacket<?> pPacket) {
        // As on Fabric, a player entity is sent the packet too, not only those tracking it.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(pTrackingEntity, pPacket);
    }

    @Override
    public void sendToAllPlayersTrackingBlock(@NotNull class_3218 pLevel, @NotNull class_2338 pBlockPos, @NotNull NetworkPacket<?> pPacket) {
        // Every player tracking the chunk that holds the block receives the packet, not only those
        // close to the block itself.
        PacketDistributor.sendToPlayersTrackingChunk(pLevel, new class_1923(pBlockPos), pPacket);
    }
}
