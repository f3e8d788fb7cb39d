/*
 * Records for server start and stop, data-pack sync and reload, and saves, each holding the
 * MinecraftServer plus the values for that moment. Starting, Started, Stopping and Stopped are the
 * only ones typed as ServerLifecycleEvent. The other five implement ServerEvent directly, so a
 * listener filtering on ServerLifecycleEvent sees just the four.
 */
package com.vallerel.core.api.events.types.server;

import java.util.Collection;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.CloseableResourceManager;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public interface ServerLifecycleEvent extends ServerEvent {
    @NotNull
    @Contract(pure = true)
    MinecraftServer server();

    /**
     * The four lifecycle records rely on implicit accessors, which satisfy server() from the
     * interface.
     */
    record Starting(@NotNull MinecraftServer server) implements ServerLifecycleEvent {}

    record Started(@NotNull MinecraftServer server) implements ServerLifecycleEvent {}

    record Stopping(@NotNull MinecraftServer server) implements ServerLifecycleEvent {}

    record Stopped(@NotNull MinecraftServer server) implements ServerLifecycleEvent {}

    /**
     * joined is stored as passed, and the explicit accessors return the components unchanged.
     */
    record SyncDataPackContents(@NotNull MinecraftServer server, @NotNull ServerPlayer player, boolean joined) implements ServerEvent {
        @NotNull
        public MinecraftServer server() {
            return server;
        }

        @NotNull
        public ServerPlayer player() {
            return player;
        }
    }

    record StartDataPackReload(@NotNull MinecraftServer server, @NotNull CloseableResourceManager resourceManager, Collection<String> pDatapackIds) implements ServerEvent {
        @NotNull
        public MinecraftServer server() {
            return server;
        }

        @NotNull
        public CloseableResourceManager resourceManager() {
            return resourceManager;
        }
    }

    record EndDataPackReload(@NotNull MinecraftServer server, @NotNull CloseableResourceManager resourceManager, @NotNull Collection<String> pDatapackIds, boolean success) implements ServerEvent {
        @NotNull
        public MinecraftServer server() {
            return server;
        }

        @NotNull
        public CloseableResourceManager resourceManager() {
            return resourceManager;
        }

        @NotNull
        public Collection<String> pDatapackIds() {
            return pDatapackIds;
        }
    }

    /**
     * flush and force are carried without interpretation; BeforeSave and AfterSave differ only by
     * type.
     */
    record BeforeSave(@NotNull MinecraftServer server, boolean flush, boolean force) implements ServerEvent {}

    record AfterSave(@NotNull MinecraftServer server, boolean flush, boolean force) implements ServerEvent {}
}
