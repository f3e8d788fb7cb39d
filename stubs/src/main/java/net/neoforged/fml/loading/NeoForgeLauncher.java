// Stand-in for NeoForge's launch: loads the @Mod classes named by META-INF/neoforge.mods.toml, posts the mod-bus events, then runs one stand-in server (and client with --client).
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1132;
import net.minecraft.class_1299;
import net.minecraft.class_1761;
import net.minecraft.class_2535;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_5617;
import net.minecraft.class_634;
import net.minecraft.class_6860;
import net.minecraft.class_7699;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8792;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.joml.Matrix4f;

public final class NeoForgeLauncher {
    /** A vanilla tab that the host builds besides the registered ones. */
    private static final class_5321<class_1761> SPAWN_EGGS_TAB = class_5321.method_29179(class_7924.field_44688, class_2960.method_60656("spawn_eggs"));
    private static boolean loaded;
    private static MinecraftServer server;
    private static class_3222 player;
    private static class_310 client;

    private NeoForgeLauncher() {
    }

    /** Arguments: [--client] [ticks]. */
    public static void main(String[] args) throws Exception {
        boolean clientSide = List.of(args).contains("--client");
        int ticks = args.length > 0 && !args[args.length - 1].startsWith("--") ? Integer.parseInt(args[args.length - 1]) : 100;
        boot(clientSide);
        tick(ticks);
        if (clientSide) renderFrame(0.5F);
        shutdown();
        System.out.println("[neoforge] done");
    }

    /** Loads the mods and posts the mod-bus events (once per JVM), then starts a server and lets one player join. */
    public static MinecraftServer boot(boolean clientSide) throws IOException, ReflectiveOperationException {
        if (!loaded) {
            loaded = true;
            loadMods(clientSide ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        }
        AddReloadListenerEvent reloads = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        class_6860.reloadFromClasspath(reloads.getListeners(), class_3264.field_14190);
        System.out.println("[neoforge] posted AddReloadListenerEvent; server data reloaded (" + reloads.getListeners().size() + " reload listeners)");
        Path save = Files.createTempDirectory("bda-save");
        server = clientSide ? new class_1132(save, class_5455.create(), 1L) : new MinecraftServer(save, class_5455.create(), 1L);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.method_3734().method_9235()));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        server.start();
        System.out.println("[neoforge] posted RegisterCommandsEvent, ServerAboutToStartEvent; " + server.getClass().getSimpleName() + " started with " + server.method_30002().method_27983().method_29177());
        player = new class_3222(server, server.method_30002(), new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        server.method_3760().method_14570(new class_2535(false), player, new class_8792(player.method_7334()));
        System.out.println("[neoforge] player Player joined (EntityJoinLevelEvent posted)");
        if (clientSide) {
            client = class_310.method_1551();
            client.setServer((class_1132) server);
            // The client joins with the server's own player object, not a separate client-side
            // player as in the game.
            new class_634().join(player);
            PayloadRegistrar.clientPlayer = player;
            System.out.println("[neoforge] client joined the integrated server's overworld");
        }
        return server;
    }

    private static void loadMods(Dist dist) throws IOException, ReflectiveOperationException {
        FMLEnvironment.dist = dist;
        // Production is set to true even in a development run, unlike FML, where it is false
        // outside a production launch.
        FMLEnvironment.production = true;
        for (Class<?> mod : ModLoader.loadMods()) {
            System.out.println("[neoforge] mod loaded: " + mod.getAnnotation(Mod.class).value() + " (@Mod " + mod.getName() + ", " + dist + ")");
        }
        ModLoader.postRegistration();
        System.out.println("[neoforge] posted RegisterEvent per registry; registered under bda: " + class_7923.countEntries("bda"));
        post(new EntityAttributeCreationEvent());
        post(new RegisterSpawnPlacementsEvent());
        post(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) {
            post(new RegisterKeyMappingsEvent());
            RegisterClientReloadListenersEvent reloads = post(new RegisterClientReloadListenersEvent());
            EntityRenderersEvent.RegisterRenderers renderers = post(new EntityRenderersEvent.RegisterRenderers());
            post(new RegisterColorHandlersEvent.Item());
            post(new RegisterMenuScreensEvent());
            post(new FMLClientSetupEvent());
            class_6860.reloadFromClasspath(reloads.getListeners(), class_3264.field_14188);
            System.out.println("[neoforge] client resources reloaded (" + reloads.getListeners().size() + " reload listeners)");
            registerEntityRenderers(renderers);
        }
        class_1761.class_8128 context = new class_1761.class_8128(new class_7699(), false, class_5455.create());
        // Tab contents are built once here at load, on either side, whereas the game builds them
        // on the client when its creative tabs are rebuilt.
        class_7923.field_44687.method_40270().forEach(tab -> {
            tab.comp_349().method_47306(context);
            buildTab(tab.method_40237(), context, tab.comp_349().method_47313().size());
        });
        buildTab(SPAWN_EGGS_TAB, context, 0);
    }

    /** Builds the registered entity renderers into the client's dispatcher, as the resource reload does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers renderers) {
        renderers.getFactories().forEach((type, factory) -> class_310.method_1551().method_1561().register((class_1299) type, (class_5617) factory));
    }

    private static void buildTab(class_5321<class_1761> key, class_1761.class_8128 context, int own) {
        BuildCreativeModeTabContentsEvent event = ModLoader.postModEvent(new BuildCreativeModeTabContentsEvent(key, context));
        System.out.println("[neoforge] posted BuildCreativeModeTabContentsEvent for " + key.method_29177() + ": " + own + " own + " + event.getStacks().size() + " added stacks");
    }

    private static <T extends Event> T post(T event) {
        ModLoader.postModEvent(event);
        System.out.println("[neoforge] posted " + event.getClass().getName().substring(event.getClass().getPackageName().length() + 1) + " on the mod bus");
        return event;
    }

    /** Ticks the server (and the client on the client side), posting the tick events. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick(() -> true);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            if (client != null) {
                client.method_1574();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }
        }
        System.out.println("[neoforge] ticked " + ticks + " times (ServerTickEvent.Post" + (client != null ? ", ClientTickEvent.Post" : "") + " each)");
    }

    /** Client side: draws one frame, the client world's entities, the world stage then the HUD. */
    public static void renderFrame(float partialTick) {
        class_9779 tickCounter = ignoreFreeze -> partialTick;
        class_4184 camera = client.field_1773.method_19418();
        camera.method_19321(client.field_1687, client.field_1724, false, false, partialTick);
        class_4587 poseStack = new class_4587();
        client.method_1561().renderEntities(client.field_1687, camera, partialTick, poseStack, client.method_22940().method_23000());
        // Only the AFTER_PARTICLES stage is posted, with a new identity Matrix4f; the game posts
        // each stage with its real matrices.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, new Matrix4f(), camera, tickCounter));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new class_332(client, client.method_22940().method_23000()), tickCounter));
        System.out.println("[neoforge] drew one frame: " + client.method_1561().renderedEntities().size()
                + " entities through their renderers; posted RenderLevelStageEvent (AFTER_PARTICLES), RenderGuiEvent.Post");
    }

    /** The player logs out, then the server stops and its save folder is deleted. */
    public static void shutdown() throws IOException {
        if (client != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            PayloadRegistrar.clientPlayer = null;
            client.method_1562().disconnect();
            client.method_18097(null);
            client = null;
            System.out.println("[neoforge] client left; posted ClientPlayerNetworkEvent.LoggingOut");
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.method_3760().method_14611(player);
        System.out.println("[neoforge] player Player left; posted PlayerLoggedOutEvent, EntityLeaveLevelEvent");
        server.stop();
        ServerLifecycleHooks.handleServerStopped(server);
        System.out.println("[neoforge] server stopped; posted ServerStoppedEvent");
        server.deleteSave();
        server = null;
        player = null;
    }

    public static MinecraftServer server() {
        return server;
    }

    public static class_3222 player() {
        return player;
    }
}
