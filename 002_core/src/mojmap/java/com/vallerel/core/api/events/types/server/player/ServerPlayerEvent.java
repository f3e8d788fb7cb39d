/*
 * Records for a ServerPlayer joining or being removed, each exposing the player and the
 * MinecraftServer through the interface. Join also holds the Connection and the
 * CommonListenerCookie supplied by its creator. Every accessor returns the stored reference
 * unchanged.
 */
package com.vallerel.core.api.events.types.server.player;

import com.vallerel.core.api.events.types.server.ServerEvent;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public interface ServerPlayerEvent extends ServerEvent {

    @NotNull
    @Contract(pure = true)
    ServerPlayer player();

    /**
     * Components run connection, player, clientData, server, so server is the last constructor
     * argument.
     */
    record Join(@NotNull Connection connection, @NotNull ServerPlayer player, @NotNull CommonListenerCookie clientData, @NotNull MinecraftServer server) implements ServerPlayerEvent {
        @NotNull
        public Connection connection() {
            return connection;
        }

        @NotNull
        public ServerPlayer player() {
            return player;
        }

        @NotNull
        public CommonListenerCookie clientData() {
            return clientData;
        }

        @NotNull
        public MinecraftServer server() {
            return server;
        }
    }

    /**
     * Remove takes the player before the server.
     */
    record Remove(@NotNull ServerPlayer player, @NotNull MinecraftServer server) implements ServerPlayerEvent {
        @NotNull
        public ServerPlayer player() {
            return player;
        }

        @NotNull
        public MinecraftServer server() {
            return server;
        }
    }
}
