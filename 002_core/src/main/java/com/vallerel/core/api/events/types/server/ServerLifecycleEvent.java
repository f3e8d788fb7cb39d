/*
 * Immutable records describing server lifecycle, data-pack and save moments, each carrying the
 * MinecraftServer plus the values for that moment. Only Starting, Started, Stopping and Stopped
 * implement ServerLifecycleEvent. The data-pack and save records implement ServerEvent directly,
 * so code that filters on ServerLifecycleEvent will not receive them. The records only hold
 * values; nothing here fires them or fixes their order.
 */
package com.vallerel.core.api.events.types.server;

import java.util.Collection;

import net.minecraft.class_3222;
import net.minecraft.class_6860;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public interface ServerLifecycleEvent extends ServerEvent {

    /**
     * Redeclared from ServerEvent with the same contract; the server component of each record
     * satisfies it.
     */
    @Contract(pure = true)
    @Override
    @NotNull MinecraftServer server();

    /**
     * Starting, Started, Stopping and Stopped carry only the server, and their explicit server()
     * accessors return the component just as the implicit record accessor would.
     */
    record Starting(@NotNull MinecraftServer server) implements ServerLifecycleEvent {

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

    }

    record Started(@NotNull MinecraftServer server) implements ServerLifecycleEvent {

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

    }

    record Stopping(@NotNull MinecraftServer server) implements ServerLifecycleEvent {

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

    }

    record Stopped(@NotNull MinecraftServer server) implements ServerLifecycleEvent {

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

    }

    /**
     * Pairs a server with one class_3222 and a joined flag. It implements ServerEvent only, not
     * ServerLifecycleEvent.
     */
    record SyncDataPackContents(
            @NotNull MinecraftServer server,
            @NotNull class_3222 player,
            boolean joined
    ) implements ServerEvent {

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

        public @NotNull class_3222 player() {
            return player;
        }

    }

    record StartDataPackReload(
            @NotNull MinecraftServer server,
            @NotNull class_6860 resourceManager,
            Collection<String> pDatapackIds
    ) implements ServerEvent {

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

        public @NotNull class_6860 resourceManager() {
            return resourceManager;
        }

    }

    /**
     * success is a plain flag set by whoever builds the record; the class_6860 and the id
     * collection are stored by reference.
     */
    record EndDataPackReload(
            @NotNull MinecraftServer server,
            @NotNull class_6860 resourceManager,
            @NotNull Collection<String> pDatapackIds,
            boolean success
    ) implements ServerEvent {

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

        public @NotNull class_6860 resourceManager() {
            return resourceManager;
        }

        public @NotNull Collection<String> pDatapackIds() {
            return pDatapackIds;
        }

    }

    /**
     * BeforeSave and AfterSave carry the flush and force flags unchanged from their creator, and
     * nothing here interprets them.
     */
    record BeforeSave(
            @NotNull MinecraftServer server,
            boolean flush,
            boolean force
    ) implements ServerEvent {

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

    }

    record AfterSave(
            @NotNull MinecraftServer server,
            boolean flush,
            boolean force
    ) implements ServerEvent {

        @Override
        public @NotNull MinecraftServer server() {
            return server;
        }

    }

}
