/*
 * Carries core NetworkPackets over Fabric networking. Two static setup calls read the packet lists
 * from NetworkRegistry. registerMessages registers server-to-client entries with true and
 * client-to-server entries with false through FabricPacketInfo.registerPacket.
 * registerServerHandlers wraps each client-to-server entry in a FabricPacketInfo and registers its
 * server handler. Client sends go through a sender installed with installClientPacketSender and
 * shared by every instance, while server sends go straight to ServerPlayNetworking.
 */
package com.vallerel.fabric.net;

import com.vallerel.core.api.net.NetworkManager;
import com.vallerel.core.api.net.NetworkPacket;
import com.vallerel.core.api.net.NetworkRegistry;

import java.util.Objects;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.NotNull;

public class FabricNetworkManager implements NetworkManager {
    /**
     * Static and volatile, so a sender installed on one thread is seen by every instance on any
     * thread. It is null until installClientPacketSender runs.
     */
    private static volatile ClientPacketSender clientPacketSender;

    public static void registerMessages() {
        NetworkRegistry.getS2CPayloads().forEach(info -> FabricPacketInfo.registerPacket(info, true));
        NetworkRegistry.getC2SPayloads().forEach(info -> FabricPacketInfo.registerPacket(info, false));
    }

    public static void installClientPacketSender(@NotNull ClientPacketSender pClientPacketSender) {
        // A null sender is rejected here, so once installed the field can only be replaced, never
        // cleared.
        clientPacketSender = Objects.requireNonNull(pClientPacketSender, "client packet sender");
    }

    public static void registerServerHandlers() {
        NetworkRegistry.getC2SPayloads().stream()
                .map(FabricPacketInfo::new)
                .forEach(FabricPacketInfo::registerServerHandler);
    }

    @Override
    public void sendPacketToPlayer(@NotNull class_3222 pPlayer, @NotNull NetworkPacket<?> pPacket) {
        ServerPlayNetworking.send(pPlayer, pPacket);
    }

    @Override
    public void sendToServer(@NotNull NetworkPacket<?> pPacket) {
        ClientPacketSender sender = clientPacketSender;
        // Calling before a sender is installed throws instead of silently dropping the packet.
        if (sender == null) {
            throw new IllegalStateException("Fabric client networking is not initialized");
        }
        sender.send(pPacket);
    }

    @Override
    public void sendToAllPlayersTrackingEntity(@NotNull class_1297 pTrackingEntity, @NotNull NetworkPacket<?> pPacket) {
        // If the entity is itself a player, it is sent the packet first; then each player that
        // PlayerLookup reports as tracking the entity is sent it too.
        if (pTrackingEntity instanceof class_3222 pl) {
            this.sendPacketToPlayer(pl, pPacket);
        }
        for (class_3222 player : PlayerLookup.tracking(pTrackingEntity)) {
            this.sendPacketToPlayer(player, pPacket);
        }
    }

    @Override
    public void sendToAllPlayersTrackingBlock(@NotNull class_3218 pLevel, @NotNull class_2338 pBlockPos, @NotNull NetworkPacket<?> pPacket) {
        for (class_3222 player : PlayerLookup.tracking(pLevel, pBlockPos)) {
            this.sendPacketToPlayer(player, pPacket);
        }
    }

    @FunctionalInterface
    public interface ClientPacketSender {
        void send(@NotNull NetworkPacket<?> pPacket);
    }
}
