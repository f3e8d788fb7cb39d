// Stand-in for Fabric API's ServerLifecycleEvents: the server start and stop events that this mod listens to.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = Event.create(ls -> server -> ls.forEach(l -> l.onServerStarting(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = Event.create(ls -> server -> ls.forEach(l -> l.onServerStopped(server)));

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
