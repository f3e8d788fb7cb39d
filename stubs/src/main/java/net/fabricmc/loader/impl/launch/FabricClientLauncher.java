// Stand-in for Fabric Loader's client launch: runs the mods' main and client entrypoints, joins a world of the integrated server, ticks and draws one frame.
package net.fabricmc.loader.impl.launch;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1132;
import net.minecraft.class_1761;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_6860;
import net.minecraft.class_7699;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9779;
import org.joml.Matrix4f;

/**
 * Unlike the real client, which runs its game loop until the player quits, this stub runs a fixed
 * sequence: boot, a set number of ticks, one frame, then shutdown.
 */
public final class FabricClientLauncher {
    /** A vanilla tab that the host builds besides the registered ones. */
    private static final class_5321<class_1761> SPAWN_EGGS_TAB = class_5321.method_29179(class_7924.field_44688, class_2960.method_60656("spawn_eggs"));
    private static class_310 client;
    private static class_1132 server;
    private static class_3222 serverPlayer;

    private FabricClientLauncher() {
    }

    public static void main(String[] args) throws Exception {
        boot();
        tickClient(args.length > 0 ? Integer.parseInt(args[0]) : 20);
        renderFrame(0.5F);
        shutdown();
        System.out.println("[fabric-client] done");
    }

    /** Runs the main and client entrypoints, loads the client resources, starts the integrated server and joins its overworld. */
    public static class_310 boot() throws IOException {
        FabricServerLauncher.initialize(EnvType.CLIENT, "client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        client = class_310.method_1551();
        var listeners = ResourceManagerHelper.get(class_3264.field_14188).getReloadListeners();
        class_6860.reloadFromClasspath(listeners, class_3264.field_14188);
        System.out.println("[fabric-client] client resources reloaded (" + listeners.size() + " reload listeners)");
        registerEntityRenderers();
        buildCreativeTabs();
        server = FabricServerLauncher.startServer(new class_1132(Files.createTempDirectory("bda-save"), class_5455.create(), 1L));
        serverPlayer = FabricServerLauncher.join(server, "Player");
        class_634 handler = new class_634();
        client.setServer(server);
        handler.join(serverPlayer);
        ClientPlayNetworking.serverPlayer = serverPlayer;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, client);
        System.out.println("[fabric-client] client joined the integrated server's overworld; fired ClientPlayConnectionEvents.JOIN");
        return client;
    }

    /** Builds the entity renderers registered through EntityRendererRegistry into the client's dispatcher, as the resource reload does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void registerEntityRenderers() {
        EntityRendererRegistry.getFactories().forEach((type, factory) -> client.method_1561().register((net.minecraft.class_1299) type, (net.minecraft.class_5617) factory));
    }

    /** Fills each registered creative tab and the vanilla spawn-egg tab, firing ItemGroupEvents for each. */
    static void buildCreativeTabs() {
        class_1761.class_8128 context = new class_1761.class_8128(new class_7699(), false, class_5455.create());
        List<class_5321<class_1761>> keys = new ArrayList<>();
        class_7923.field_44687.method_40270().forEach(tab -> {
            tab.comp_349().method_47306(context);
            keys.add(tab.method_40237());
        });
        keys.add(SPAWN_EGGS_TAB);
        for (class_5321<class_1761> key : keys) {
            FabricItemGroupEntries entries = new FabricItemGroupEntries(context);
            // Added stacks stay in this separate list and are only counted, not merged into the
            // tab's shown items as in the game; this stub has no MODIFY_ENTRIES_ALL event to fire.
            ItemGroupEvents.modifyEntriesEvent(key).invoker().modifyEntries(entries);
            int own = key == SPAWN_EGGS_TAB ? 0 : class_7923.field_44687.method_10223(key.method_29177()).method_47313().size();
            System.out.println("[fabric-client] built creative tab " + key.method_29177() + ": " + own + " own + " + entries.getStacks().size()
                    + " stacks added by ItemGroupEvents");
        }
    }

    /** One game tick each: the integrated server's, then the client's. */
    public static void tickClient(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Server and client tick in turn on one thread here, whereas in the real game the
            // integrated server ticks on its own thread.
            server.tick(() -> true);
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            client.method_1574();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
        System.out.println("[fabric-client] ticked " + ticks + " times (ServerTickEvents.END_SERVER_TICK, ClientTickEvents.END_CLIENT_TICK each)");
    }

    /** Draws one frame from the player's camera: the client world's entities, the world stages, then the HUD. */
    public static void renderFrame(float tickDelta) {
        class_9779 tickCounter = ignoreFreeze -> tickDelta;
        class_4184 camera = client.field_1773.method_19418();
        camera.method_19321(client.field_1687, client.field_1724, false, false, tickDelta);
        class_4587 matrices = new class_4587();
        client.method_1561().renderEntities(client.field_1687, camera, tickDelta, matrices, client.method_22940().method_23000());
        // An identity matrix stands in for the projection matrix that the real renderer passes.
        var context = new WorldRenderEvents.WorldRenderContext(matrices, new Matrix4f(), camera, tickCounter);
        // Only these two world-render stages fire here; Fabric API also fires others such as
        // START, BEFORE_ENTITIES and END.
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(context);
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(client, client.method_22940().method_23000()), tickCounter);
        System.out.println("[fabric-client] drew one frame: " + client.method_1561().renderedEntities().size()
                + " entities through their renderers; fired WorldRenderEvents.AFTER_ENTITIES, AFTER_TRANSLUCENT, HudRenderCallback.EVENT");
    }

    /** Leaves the world, then stops the integrated server. */
    public static void shutdown() throws IOException {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        System.out.println("[fabric-client] fired ClientPlayConnectionEvents.DISCONNECT");
        ClientPlayNetworking.serverPlayer = null;
        client.method_1562().disconnect();
        client.method_18097(null);
        FabricServerLauncher.leave(server, serverPlayer);
        FabricServerLauncher.stopServer(server);
        server = null;
        serverPlayer = null;
    }

    public static class_1132 server() {
        return server;
    }
}
