// Stand-in for Fabric Loader's dedicated-server launch: runs the mods' main and server entrypoints, then one stand-in server with one player.
package net.fabricmc.loader.impl.launch;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.EntrypointContainer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2170;
import net.minecraft.class_2535;
import net.minecraft.class_2794;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3302;
import net.minecraft.class_5455;
import net.minecraft.class_6860;
import net.minecraft.class_7157;
import net.minecraft.class_7923;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the mods' entrypoints and a server inside this JVM, whereas Fabric Loader's own server
 * launcher prepares the class loader and hands control to the game's main class.
 */
public final class FabricServerLauncher {
    static final AtomicInteger ENTITY_LOADS = new AtomicInteger();
    static final AtomicInteger ENTITY_UNLOADS = new AtomicInteger();
    private static final Set<String> RUN = new HashSet<>();
    private static MinecraftServer server;
    private static class_3222 player;

    private FabricServerLauncher() {
    }

    public static void main(String[] args) throws Exception {
        boot();
        tickServer(args.length > 0 ? Integer.parseInt(args[0]) : 100);
        shutdown();
        System.out.println("[fabric-server] done");
    }

    /** Runs the main and server entrypoints (once per JVM), starts a server with one overworld and lets one player join. */
    public static MinecraftServer boot() throws IOException {
        return boot(null);
    }

    /** As boot(), with the overworld made by the given chunk generator (null: none, a world of placed blocks only). */
    public static MinecraftServer boot(@Nullable class_2794 generator) throws IOException {
        initialize(EnvType.SERVER, "server", DedicatedServerModInitializer.class, DedicatedServerModInitializer::onInitializeServer);
        server = startServer(new MinecraftServer(Files.createTempDirectory("bda-save"), class_5455.create(), 1L, generator));
        player = join(server, "Player");
        return server;
    }

    public static void tickServer(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Only END_SERVER_TICK is fired here, after each tick; START_SERVER_TICK, which Fabric
            // API fires before each server tick, is never fired.
            server.tick(() -> true);
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
        System.out.println("[fabric] ticked " + ticks + " times (ServerTickEvents.END_SERVER_TICK each), server tick " + server.method_3780());
    }

    /** The player leaves, then the server stops and its save folder is deleted. */
    public static void shutdown() throws IOException {
        leave(server, player);
        stopServer(server);
        player = null;
        server = null;
    }

    public static MinecraftServer server() {
        return server;
    }

    public static class_3222 player() {
        return player;
    }

    /** Runs the main entrypoints, then those of the side; each set once per JVM, since registering twice throws. */
    static <T> void initialize(EnvType env, String sideKey, Class<T> sideType, Consumer<T> sideCall) {
        FabricLoader loader = FabricLoader.getInstance();
        if (RUN.add("main")) {
            loader.setEnvironmentType(env);
            ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> ENTITY_LOADS.incrementAndGet());
            ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> ENTITY_UNLOADS.incrementAndGet());
            for (ModContainer mod : loader.getAllMods()) {
                if (!mod.getEntrypointClasses("main").isEmpty()) {
                    System.out.println("[fabric] mod loaded: " + mod + " (" + mod.getMetadata().getName() + ")");
                }
            }
            for (EntrypointContainer<ModInitializer> e : loader.getEntrypointContainers("main", ModInitializer.class)) {
                e.getEntrypoint().onInitialize();
                System.out.println("[fabric] entrypoint main: " + e);
            }
        }
        if (!RUN.add(sideKey)) return;
        for (EntrypointContainer<T> e : loader.getEntrypointContainers(sideKey, sideType)) {
            sideCall.accept(e.getEntrypoint());
            System.out.println("[fabric] entrypoint " + sideKey + ": " + e);
        }
        System.out.println("[fabric] registered under bda: " + class_7923.countEntries("bda"));
    }

    /** Loads the server data, fires SERVER_STARTING and starts the server. */
    static <S extends MinecraftServer> S startServer(S server) {
        List<? extends class_3302> listeners = ResourceManagerHelper.get(class_3264.field_14190).getReloadListeners();
        class_6860.reloadFromClasspath(listeners, class_3264.field_14190);
        System.out.println("[fabric] server data reloaded (" + listeners.size() + " reload listeners)");
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(),
                new class_7157(), class_2170.class_5364.field_25419);
        // Only SERVER_STARTING is fired; Fabric API's SERVER_STARTED, which follows a completed
        // start, is never fired by this launcher.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        server.start();
        List<String> worlds = new ArrayList<>();
        server.method_3738().forEach(w -> worlds.add(w.method_27983().method_29177().toString()));
        System.out.println("[fabric] fired CommandRegistrationCallback, ServerLifecycleEvents.SERVER_STARTING; " + server.getClass().getSimpleName() + " started, worlds " + worlds);
        return server;
    }

    static class_3222 join(MinecraftServer server, String name) {
        class_3222 player = new class_3222(server, server.method_30002(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        server.method_3760().method_14570(new class_2535(false), player, new class_8792(player.method_7334()));
        System.out.println("[fabric] player " + name + " joined; entity load events so far: " + ENTITY_LOADS.get());
        return player;
    }

    static void leave(MinecraftServer server, class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        server.method_3760().method_14611(player);
        System.out.println("[fabric] fired ServerPlayConnectionEvents.DISCONNECT; player " + player.method_7334().getName() + " left");
    }

    static void stopServer(MinecraftServer server) throws IOException {
        // SERVER_STOPPING, which Fabric API fires before the server stops, is not fired; only
        // SERVER_STOPPED follows.
        server.stop();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        System.out.println("[fabric] server stopped; fired ServerLifecycleEvents.SERVER_STOPPED; entity load/unload events: "
                + ENTITY_LOADS.get() + "/" + ENTITY_UNLOADS.get());
        server.deleteSave();
    }
}
