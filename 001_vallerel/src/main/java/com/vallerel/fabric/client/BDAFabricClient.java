/*
 * Sets up the mod's client side on Fabric. onInitializeClient resets the static mounted-control,
 * taming and dive-FOV state, then registers key bindings, tick, world-render and HUD callbacks,
 * connection handlers, menu screens, shield rendering, spawn-egg tint, entity renderers and three
 * client resource reload listeners. The shared BDAClient is created and preinitialized with this
 * instance before the network and registry setup, and initialized only at the very end. Each
 * end-of-tick callback advances the static dragon systems in a fixed order, then drains key
 * presses and may open a screen. The development-only key and inspector depend on one flag read
 * once when the class loads.
 */
package com.vallerel.fabric.client;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.BDAItems;
import com.vallerel.common.BDAMenuTypes;
import com.vallerel.common.client.BDAClient;
import com.vallerel.common.client.BDAClientImplementation;
import com.vallerel.common.client.book.BDAKeyMappings;
import com.vallerel.common.client.book.BookOfDragonsScreen;
import com.vallerel.common.client.client.blockbench.model.ModelRepository;
import com.vallerel.common.client.dragon.DragonCargoScreen;
import com.vallerel.common.client.dragon.DragonProfileClientRequests;
import com.vallerel.common.client.dragon.DragonSaddleScreen;
import com.vallerel.common.client.dragon.MountedDiveFov;
import com.vallerel.common.client.dragon.MountedDragonClientControls;
import com.vallerel.common.client.dragon.MountedDragonHud;
import com.vallerel.common.client.dragon.NaturalTamingClientControls;
import com.vallerel.common.client.dragon.TamingDiagnosticsClientState;
import com.vallerel.common.client.dragon.TamingDiagnosticsHud;
import com.vallerel.common.client.gui.BDAClientPauseActions;
import com.vallerel.common.client.gui.BDASettingsScreen;
import com.vallerel.common.client.hooligan.HooliganMerchantScreen;
import com.vallerel.common.client.render.entity.BDAChickenRenderer;
import com.vallerel.common.client.render.entity.BDASheepRenderer;
import com.vallerel.common.client.render.entity.CrowRenderer;
import com.vallerel.common.client.render.entity.DeadlyNadderProjectileRenderer;
import com.vallerel.common.client.render.entity.DeadlyNadderRenderer;
import com.vallerel.common.client.render.entity.DragonFireNativeEffects;
import com.vallerel.common.client.render.entity.DragonTransientLight;
import com.vallerel.common.client.render.entity.GronckleLavaRenderer;
import com.vallerel.common.client.render.entity.GronckleRenderer;
import com.vallerel.common.client.render.entity.HooliganRenderer;
import com.vallerel.common.client.render.entity.MountedRigResourceValidation;
import com.vallerel.common.client.render.entity.NightFuryPlasmaRenderer;
import com.vallerel.common.client.render.entity.NightFuryRenderer;
import com.vallerel.common.client.render.entity.RedDeathLavaRenderer;
import com.vallerel.common.client.render.entity.RedDeathRenderer;
import com.vallerel.common.client.render.entity.SeagullRenderer;
import com.vallerel.common.client.render.entity.SongbirdRenderer;
import com.vallerel.common.client.render.entity.YakRenderer;
import com.vallerel.common.entity.hooligan.HooliganArchetype;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.fabric.client.net.FabricClientNetwork;
import com.vallerel.fabric.client.net.FabricDragonProfileClientNetwork;
import com.vallerel.fabric.client.render.FabricRoundShieldRenderer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;
import net.minecraft.class_3929;
import net.minecraft.class_4587;
import net.minecraft.class_5272;
import net.minecraft.class_630;
import net.minecraft.class_6344;
import net.minecraft.class_953;

import org.jetbrains.annotations.NotNull;

@Environment(EnvType.CLIENT)
public class BDAFabricClient implements ClientModInitializer, BDAClientImplementation {
    /**
     * Read once at class load. It gates the preview key both where it is registered and where
     * clientTick polls it, and it also gates the inspector setup, so the preview key is never
     * polled in a run where it was never registered.
     */
    private static final boolean DEVELOPMENT_ENVIRONMENT = FabricLoader.getInstance().isDevelopmentEnvironment();
    /**
     * Created in onInitializeClient, which also hands it this instance through preInitialize;
     * nothing else in this class reads it.
     */
    private BDAClient client;

    /**
     * Shared setup for one round shield: a "blocking" item property plus the builtin item
     * renderer. It is called for the hooligan shield and for each ROUND_SHIELDS entry.
     */
    private static void registerRoundShield(class_1792 item) {
        // The property is 1.0 only while a non-null holder is using an item and the in-use stack
        // is this very stack object (== is a reference check, not content equality). A shield that
        // is merely held, or a stack with no entity, gives 0.0.
        class_5272.method_27879(
                item,
                class_2960.method_60656("blocking"),
                (stack, level, entity, seed) -> entity != null
                        && entity.method_6115()
                        && entity.method_6030() == stack ? 1.0F : 0.0F
        );
        // Every shield registered here draws through the single FabricRoundShieldRenderer
        // INSTANCE, which is also added later as a resource reload listener.
        BuiltinItemRendererRegistry.INSTANCE.register(item, FabricRoundShieldRenderer.INSTANCE);
    }

    @Override
    public void onInitializeClient() {
        // Clears any static control state before the hooks are installed. The same three resets,
        // plus clearing taming diagnostics, repeat on every join and disconnect.
        MountedDragonClientControls.reset();
        NaturalTamingClientControls.reset();
        MountedDiveFov.reset();

        // The first callback opens a URI through the platform utility. The second replaces the
        // current screen with a settings screen built with the given parent screen.
        BDAClientPauseActions.install(
                pUri -> class_156.method_668().method_673(pUri),
                pParent -> class_310.method_1551().method_1507(new BDASettingsScreen(pParent))
        );

        KeyBindingHelper.registerKeyBinding(BDAKeyMappings.OPEN_BOOK_OF_DRAGONS);
        KeyBindingHelper.registerKeyBinding(BDAKeyMappings.MOUNTED_RANGED_ATTACK);
        KeyBindingHelper.registerKeyBinding(BDAKeyMappings.MOUNTED_FIRE);
        KeyBindingHelper.registerKeyBinding(BDAKeyMappings.MOUNTED_BITE);
        KeyBindingHelper.registerKeyBinding(BDAKeyMappings.MOUNTED_FREE_LOOK);
        // The preview key exists only in development runs. clientTick checks the same flag before
        // polling it, so an unregistered mapping is never read.
        if (DEVELOPMENT_ENVIRONMENT) {
            KeyBindingHelper.registerKeyBinding(BDAKeyMappings.OPEN_DRAGON_PROFILE_PREVIEW);
        }
        ClientTickEvents.END_CLIENT_TICK.register(BDAFabricClient::clientTick);
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            // A fresh pose stack is seeded with the frame's position matrix, so the fire effects
            // draw in world space after translucent geometry. The counter's partial tick is passed
            // through for smooth motion.
            class_4587 poseStack = new class_4587();
            poseStack.method_34425(context.positionMatrix());
            DragonFireNativeEffects.render(context.camera(), context.tickCounter().method_60637(false), poseStack);
        });
        // The mounted HUD draws first, so the taming diagnostics overlay lands on top where the
        // two overlap.
        HudRenderCallback.EVENT.register((pGraphics, pTickCounter) -> {
            MountedDragonHud.render(pGraphics);
            TamingDiagnosticsHud.render(pGraphics);
        });

        // Joining and leaving both reset the same state, so nothing from one session carries into
        // the next. Any new static client state should be reset in both handlers.
        ClientPlayConnectionEvents.JOIN.register((pHandler, pSender, pClient) -> {
            MountedDragonClientControls.reset();
            NaturalTamingClientControls.reset();
            MountedDiveFov.reset();
            TamingDiagnosticsClientState.clear();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((pHandler, pClient) -> {
            MountedDragonClientControls.reset();
            NaturalTamingClientControls.reset();
            MountedDiveFov.reset();
            TamingDiagnosticsClientState.clear();
        });

        // preInitialize runs before any network or registry setup below, and initialize() runs
        // only after every registration in this method.
        client = new BDAClient();
        client.preInitialize(this);
        FabricClientNetwork.initialize();
        FabricDragonProfileClientNetwork.initialize();
        // The inspector's packet receiver and render hooks exist only in development runs.
        if (DEVELOPMENT_ENVIRONMENT) {
            FabricDragonInspectorClient.initialize();
        }
        // Each menu type is bound to its screen constructor, so a menu of that type opens the
        // matching screen on the client.
        class_3929.method_17542(BDAMenuTypes.dragonCargo(), DragonCargoScreen::new);
        class_3929.method_17542(BDAMenuTypes.dragonSaddle(), DragonSaddleScreen::new);
        class_3929.method_17542(BDAMenuTypes.hooliganMerchant(), HooliganMerchantScreen::new);
        // The hooligan shield and then every ROUND_SHIELDS entry go through the same helper, so
        // all of them get the blocking property and the shared renderer.
        registerRoundShield(BDAItems.HOOLIGAN_ROUND_SHIELD.get());
        BDAItems.ROUND_SHIELDS.forEach(entry -> registerRoundShield(entry.get()));
        // Every tint layer of these twelve spawn eggs returns opaque white (0xFFFFFFFF) whatever
        // the tintIndex, so their textures show without any color multiplied in.
        ColorProviderRegistry.ITEM.register(
                (stack, tintIndex) -> 0xFFFFFFFF,
                BDAItems.NIGHT_FURY_SPAWN_EGG.get(),
                BDAItems.DEADLY_NADDER_SPAWN_EGG.get(),
                BDAItems.RED_DEATH_SPAWN_EGG.get(),
                BDAItems.HOOLIGAN_ADULT_SPAWN_EGG.get(),
                BDAItems.HOOLIGAN_CHILD_SPAWN_EGG.get(),
                BDAItems.CHICKEN_SPAWN_EGG.get(),
                BDAItems.SHEEP_SPAWN_EGG.get(),
                BDAItems.YAK_SPAWN_EGG.get(),
                BDAItems.GRONCKLE_SPAWN_EGG.get(),
                BDAItems.SEAGULL_SPAWN_EGG.get(),
                BDAItems.SONGBIRD_SPAWN_EGG.get(),
                BDAItems.CROW_SPAWN_EGG.get()
        );

        // The bolas reuse a vanilla renderer constructor instead of a model of their own.
        EntityRendererRegistry.register(BDAEntities.BOLAS_PROJECTILE.get(), class_953::new);
        // The DRAGON entity type is drawn with the Night Fury renderer.
        EntityRendererRegistry.register(BDAEntities.DRAGON.get(), NightFuryRenderer::new);
        EntityRendererRegistry.register(BDAEntities.DEADLY_NADDER.get(), DeadlyNadderRenderer::new);
        EntityRendererRegistry.register(BDAEntities.RED_DEATH.get(), RedDeathRenderer::new);
        // The Red Death's separate hitbox entity gets a vanilla renderer rather than a model of
        // its own.
        EntityRendererRegistry.register(
                BDAEntities.RED_DEATH_HITBOX.get(),
                class_6344::new
        );
        // The fire and spike projectiles share one renderer class. Each registration builds its
        // own instance for its entity type.
        EntityRendererRegistry.register(
                BDAEntities.DEADLY_NADDER_FIRE_PROJECTILE.get(),
                DeadlyNadderProjectileRenderer::new
        );
        EntityRendererRegistry.register(
                BDAEntities.DEADLY_NADDER_SPIKE_PROJECTILE.get(),
                DeadlyNadderProjectileRenderer::new
        );
        EntityRendererRegistry.register(
                BDAEntities.NIGHT_FURY_PLASMA_PROJECTILE.get(),
                NightFuryPlasmaRenderer::new
        );
        EntityRendererRegistry.register(BDAEntities.CHICKEN.get(), BDAChickenRenderer::new);
        EntityRendererRegistry.register(BDAEntities.SHEEP.get(), BDASheepRenderer::new);
        EntityRendererRegistry.register(BDAEntities.YAK.get(), YakRenderer::new);
        EntityRendererRegistry.register(BDAEntities.SEAGULL.get(), SeagullRenderer::new);
        EntityRendererRegistry.register(BDAEntities.SONGBIRD.get(), SongbirdRenderer::new);
        EntityRendererRegistry.register(BDAEntities.CROW.get(), CrowRenderer::new);
        // All four hooligan entity types share HooliganRenderer. They differ only in the
        // HooliganArchetype handed to its constructor.
        EntityRendererRegistry.register(
                BDAEntities.HOOLIGAN_ADULT_MALE.get(),
                context -> new HooliganRenderer(context, HooliganArchetype.ADULT_MALE)
        );
        EntityRendererRegistry.register(
                BDAEntities.HOOLIGAN_ADULT_FEMALE.get(),
                context -> new HooliganRenderer(context, HooliganArchetype.ADULT_FEMALE)
        );
        EntityRendererRegistry.register(
                BDAEntities.HOOLIGAN_CHILD_MALE.get(),
                context -> new HooliganRenderer(context, HooliganArchetype.CHILD_MALE)
        );
        EntityRendererRegistry.register(
                BDAEntities.HOOLIGAN_CHILD_FEMALE.get(),
                context -> new HooliganRenderer(context, HooliganArchetype.CHILD_FEMALE)
        );
        EntityRendererRegistry.register(BDAEntities.GRONCKLE.get(), GronckleRenderer::new);
        EntityRendererRegistry.register(
                BDAEntities.GRONCKLE_LAVA_PROJECTILE.get(),
                GronckleLavaRenderer::new
        );
        EntityRendererRegistry.register(
                BDAEntities.RED_DEATH_LAVA_PROJECTILE.get(),
                RedDeathLavaRenderer::new
        );

        // The same renderer INSTANCE used by registerRoundShield is reloaded alongside client
        // resources.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                FabricRoundShieldRenderer.INSTANCE
        );

        // The anonymous wrapper only adds a Fabric ID. The reload work is passed unchanged to
        // MountedRigResourceValidation.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new IdentifiableResourceReloadListener() {
            @Override
            public @NotNull CompletableFuture<Void> method_25931(
                    class_3302.class_4045 pBarrier,
                    class_3300 pManager,
                    class_3695 pPrepareProfiler,
                    class_3695 pApplyProfiler,
                    Executor pPrepareExecutor,
                    Executor pApplyExecutor
            ) {
                return MountedRigResourceValidation.INSTANCE.method_25931(
                        pBarrier,
                        pManager,
                        pPrepareProfiler,
                        pApplyProfiler,
                        pPrepareExecutor,
                        pApplyExecutor
                );
            }

            @Override
            public class_2960 getFabricId() {
                // This ID names the wrapper for Fabric. It differs from the "client_reload" ID of
                // the model listener below.
                return BDAResource.resource("mounted_rig_validation");
            }
        });

        // Apply async model repository load/apply during resource reloads
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new IdentifiableResourceReloadListener() {
            @Override
            public @NotNull CompletableFuture<Void> method_25931(class_3302.class_4045 pSynchronizer,
                                                                         class_3300 pManager,
                                                                         class_3695 pPrepareProfiler,
                                                                         class_3695 pApplyProfiler,
                                                                         Executor pPrepareExecutor,
                                                                         Executor pApplyExecutor) {
                // Model files are parsed on the prepare executor, off the thread that applies
                // them.
                CompletableFuture<Map<class_2960, class_630>> prepared = CompletableFuture.supplyAsync(
                        () -> ModelRepository.loadModels(pManager),
                        pPrepareExecutor
                );

                // The chain waits at the barrier until the reload's prepare phase is done, then
                // hands the finished map to applyModels on the apply executor. If loadModels
                // throws, the future completes exceptionally, applyModels is skipped and the
                // failure surfaces in the returned future.
                return prepared
                        .thenCompose(pSynchronizer::method_18352)
                        .thenAcceptAsync(ModelRepository::applyModels, pApplyExecutor);
            }

            @Override
            public class_2960 getFabricId() {
                return BDAResource.resource("client_reload");
            }
        });

        // Runs last, after every key, listener, screen and renderer above is registered.
        client.initialize();
    }

    /**
     * Called at the end of each client tick. Ticks the client-side dragon systems, then polls
     * the Book of Dragons key binding (and, in development, the dragon profile preview key
     * binding) and opens the requested screen when the player is in-world and no other
     * screen is active.
     *
     * @param pMinecraft the active {@link class_310} instance
     */
    private static void clientTick(class_310 pMinecraft) {
        // These systems tick in this fixed order on every tick, even with no player or with a
        // screen open, because the early return below comes only after them.
        DragonFireNativeEffects.tick(pMinecraft);
        DragonTransientLight.tick(pMinecraft);
        DragonProfileClientRequests.clientTick(pMinecraft);
        MountedDragonClientControls.clientTick(pMinecraft);
        NaturalTamingClientControls.clientTick(pMinecraft);
        MountedDiveFov.clientTick(pMinecraft);
        // Draining the mapping until it reports no more clicks folds several presses in one tick
        // into one request. It also keeps queued clicks from firing on later ticks.
        boolean openBookRequested = false;
        while (BDAKeyMappings.OPEN_BOOK_OF_DRAGONS.method_1436()) {
            openBookRequested = true;
        }
        boolean openDragonPreviewRequested = false;
        // Outside development the preview mapping is never registered, so it is not polled.
        if (DEVELOPMENT_ENVIRONMENT) {
            while (BDAKeyMappings.OPEN_DRAGON_PROFILE_PREVIEW.method_1436()) {
                openDragonPreviewRequested = true;
            }
        }

        // Only open the screen when the player is in-world and no other screen is already open.
        if (pMinecraft.field_1724 == null || pMinecraft.field_1755 != null) {
            // Presses were already drained above, so a press made out of world or while a screen
            // is open is dropped, not saved for later.
            return;
        }

        // When both keys fire in the same tick, the preview request wins and the book is not
        // opened.
        if (openDragonPreviewRequested) {
            DragonProfileClientRequests.requestOpen();
        } else if (openBookRequested) {
            pMinecraft.method_1507(new BookOfDragonsScreen());
        }
    }
}
