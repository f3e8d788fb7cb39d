/*
 * Records for a player joining or being removed, each exposing the class_3222 through player() and
 * the MinecraftServer through server(). Join also keeps the class_2535 and class_8792 values
 * supplied when it was built. The records hold references only and perform no checks or side
 * effects.
 */
package com.vallerel.core.api.events.types.server.player;

import com.vallerel.core.api.events.types.server.ServerEvent;

import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public interface ServerPlayerEvent extends ServerEvent {

    @Contract(pure = true)
    @NotNull class_3222 player();

    /**
     * Components run connection, player, clientData, server, so server is the last constructor
     * argument.
     */
    record Join(
            @NotNull class_2535 connection,
            @NotNull class_3222 player,
            @NotNull class_8792 clientData,
            @NotNull MinecraftServer server
    ) implements ServerPlayerEvent {

        public @NotNull class_2535 connection() {
            return connection;
        }

        @Override
        public @NotNull class_3222 player() {
            return player;
        }

        public @NotNull class_8792 clientData() {
            return clientData;
        }

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

    }

    /**
     * Remove takes the player before the server.
     */
    record Remove(
            @NotNull class_3222 player,
            @NotNull MinecraftServer server
    ) implements ServerPlayerEvent {

        @Override
        public @NotNull class_3222 player() {
            return player;
        }

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

    }

}
