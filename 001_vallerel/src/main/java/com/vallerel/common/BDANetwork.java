/*
 * Wraps the platform network manager from BDAConstants.implementation in static send helpers for
 * one player, a group, every online player, or the players tracking an entity or block. The nested
 * InternalNetworkRegistry registers a BDANetwork as the client-to-server provider on the server
 * side and as the server-to-client provider on the client side, and both packet lists it reports
 * are empty.
 */
package com.vallerel.common;

import com.vallerel.core.api.Logger;
import com.vallerel.core.api.net.NetworkPacket;
import com.vallerel.core.api.net.NetworkRegistry;
import com.vallerel.core.api.net.PacketProvider;
import com.vallerel.core.api.net.PacketRegisterInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public class BDANetwork implements PacketProvider.C2SPacketProvider, PacketProvider.S2CPacketProvider {

    @Override
    public @NotNull List<PacketRegisterInfo<?>> getC2SPacketInfoList() {
        // Returns a new empty list on each call, so this provider contributes no packet types.
        return new ArrayList<>();
    }

    @Override
    public @NotNull List<PacketRegisterInfo<?>> getS2CPacketInfoList() {
        return new ArrayList<>();
    }

    /**
     * Same as sendPacketToPlayer.
     */
    public static void sendPacket(@NotNull class_3222 player, @NotNull NetworkPacket<?> packet) {
        sendPacketToPlayer(player, packet);
    }

    public static void sendToServer(@NotNull NetworkPacket<?> packet) {
        BDAConstants.implementation.getNetworkManager().sendToServer(packet);
    }

    public static void sendPacketToPlayer(@NotNull class_3222 player, @NotNull NetworkPacket<?> packet) {
        BDAConstants.implementation.getNetworkManager().sendPacketToPlayer(player, packet);
    }

    public static void sendToAllPlayers(@NotNull NetworkPacket<?> packet) {
        MinecraftServer server = BDAConstants.implementation.getServer();
        // With no server the packet is dropped after the error is logged; nothing is thrown to the
        // caller.
        if (server == null) {
            Logger.error(class_2561.method_43470("Cannot send BDA packet because no server is currently available"));
            return;
        }

        sendPacketToPlayers(server.method_3760().method_14571(), packet);
    }

    /**
     * Sends to each player in turn through sendPacketToPlayer; an empty iterable sends nothing.
     */
    public static void sendPacketToPlayers(@NotNull Iterable<class_3222> players, @NotNull NetworkPacket<?> packet) {
        for (class_3222 player : players) {
            sendPacketToPlayer(player, packet);
        }
    }

    public static void sendToAllPlayersTrackingEntity(@NotNull class_1297 entity, @NotNull NetworkPacket<?> packet) {
        BDAConstants.implementation.getNetworkManager().sendToAllPlayersTrackingEntity(entity, packet);
    }

    public static void sendToAllPlayersTrackingBlock(@NotNull class_3218 level, @NotNull class_2338 pos, @NotNull NetworkPacket<?> packet) {
        BDAConstants.implementation.getNetworkManager().sendToAllPlayersTrackingBlock(level, pos, packet);
    }

    @ApiStatus.Internal
    public static class InternalNetworkRegistry {
        @NotNull
        private static BDANetwork getNetwork() {
            // Builds a new instance on each call, so server and client registration each get their
            // own object; BDANetwork holds no state.
            return new BDANetwork();
        }

        public static void registerServer() {
            NetworkRegistry.registerC2SPacketProvider(getNetwork());
        }

        public static void registerClient() {
            NetworkRegistry.registerS2CPacketProvider(getNetwork());
        }
    }

}
