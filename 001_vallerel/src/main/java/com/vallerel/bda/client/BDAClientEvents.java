/*
 * Wires the mod's client side into NeoForge. Annotated methods on the mod bus register reload
 * listeners, key mappings, entity renderers, item colours and menu screens. clientSetup adds the
 * tick, render, camera, HUD and logout handlers to the game bus by hand. Setup resets the mounted,
 * natural-taming and dive-FOV control state and pre-initializes a BDAClient, then, in enqueued
 * work, adds listeners, pause-menu actions and shield properties before calling initialize. Logout
 * resets the same three control states and also clears taming diagnostics, so each session starts
 * again from reset state.
 */
package com.vallerel.bda.client;

import com.vallerel.common.BDAConstants;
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
import com.vallerel.common.client.render.entity.DragonRiderRenderState;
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
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.hooligan.HooliganArchetype;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5272;
import net.minecraft.class_6344;
import net.minecraft.class_953;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "bda", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BDAClientEvents {
    /**
     * Anonymous subclass with no overrides, so every behaviour handed to the client comes from
     * BDAClientImplementation's own non-abstract methods.
     */
    private static final BDAClientImplementation CLIENT_IMPLEMENTATION = new BDAClientImplementation() {
    };

    private BDAClientEvents() {
    }

    @SubscribeEvent
    public static void registerClientResourceReloads(RegisterClientReloadListenersEvent pEvent) {
        pEvent.registerReloadListener(MountedRigResourceValidation.INSTANCE);
        // Model loading runs on the prepare executor, its result passes through pSynchronizer, and
        // only then does applyModels run on the apply executor, so applying never starts before
        // that stage has completed.
        pEvent.registerReloadListener((pSynchronizer, pManager, pPrepareProfiler, pApplyProfiler, pPrepareExecutor, pApplyExecutor) ->
                CompletableFuture.supplyAsync(() -> ModelRepository.loadModels(pManager), pPrepareExecutor)
                        .thenCompose(pSynchronizer::method_18352)
                        .thenAcceptAsync(ModelRepository::applyModels, pApplyExecutor));
    }

    private static void registerRoundShield(class_1792 item) {
        // The "blocking" property is 1.0 only when a holding entity exists, method_6115 is true
        // and method_6030 is this exact stack (reference comparison, not equality); a null entity,
        // or another stack of the same item, gives 0.0.
        class_5272.method_27879(item, class_2960.method_60656("blocking"), (stack, level, entity, seed) -> entity != null && entity.method_6115() && entity.method_6030() == stack ? 1.0F : 0.0F);
    }

    /**
     * The three resets run immediately and preInitialize runs before the enqueued work, so
     * client.initialize at the end always sees a pre-initialized client and reset control state.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        MountedDragonClientControls.reset();
        NaturalTamingClientControls.reset();
        MountedDiveFov.reset();
        BDAClient client = new BDAClient();
        client.preInitialize(CLIENT_IMPLEMENTATION);
        // The class annotation subscribes only to the mod bus, so the game-bus events below are
        // attached manually here, inside the deferred work.
        event.enqueueWork(() -> {
            // The inspector's world, HUD and logout listeners exist only outside production,
            // matching the preview key that is registered and polled only there.
            if (!FMLEnvironment.production) {
                NeoForgeDragonInspectorClient.initialize();
            }
            NeoForge.EVENT_BUS.addListener(BDAClientEvents::calculateDetachedCameraDistance);
            NeoForge.EVENT_BUS.addListener(BDAClientEvents::renderMountedDragonRiderAtSeat);
            NeoForge.EVENT_BUS.addListener(BDAClientEvents::clientTick);
            NeoForge.EVENT_BUS.addListener(BDAClientEvents::renderDragonFire);
            NeoForge.EVENT_BUS.addListener(BDAClientEvents::renderTamingDiagnostics);
            NeoForge.EVENT_BUS.addListener(BDAClientEvents::clientLogout);
            BDAClientPauseActions.install(pUri -> class_156.method_668().method_673(pUri), pParent -> class_310.method_1551().method_1507(new BDASettingsScreen(pParent)));
            registerRoundShield(BDAItems.HOOLIGAN_ROUND_SHIELD.get());
            // The hooligan shield is registered on its own, then each entry of ROUND_SHIELDS gets
            // the same blocking predicate.
            BDAItems.ROUND_SHIELDS.forEach(entry -> registerRoundShield(entry.get()));
            client.initialize();
        });
    }

    /**
     * Cancelling the pre-render event skips the normal player render whenever
     * DragonRiderRenderState asks for it.
     */
    private static void renderMountedDragonRiderAtSeat(RenderPlayerEvent.Pre pEvent) {
        if (DragonRiderRenderState.shouldSuppressVanillaRender(pEvent.getEntity())) {
            pEvent.setCanceled(true);
        }
    }

    /**
     * Widens the third-person camera distance while the camera entity rides something that
     * MountedDragonHost recognises as a dragon. With no config loaded the base is 10.0; with a
     * base of 10 and a scale of 1.5 the target is 15, so a default distance of 4 becomes 15 while
     * an existing 20 stays 20. Math.max means this never pulls the camera closer.
     */
    private static void calculateDetachedCameraDistance(CalculateDetachedCameraDistanceEvent pEvent) {
        class_1297 cameraEntity = pEvent.getCamera().method_19331();
        // A null camera entity, or a vehicle that fromVehicle rejects, leaves dragon null and the
        // event untouched.
        MountedDragonHost dragon = cameraEntity == null ? null : MountedDragonHost.fromVehicle(cameraEntity.method_5854());
        if (dragon != null) {
            float configuredDistance = BDAConstants.config == null ? 10.0F : BDAConstants.config.thirdPersonCameraDistance;
            pEvent.setDistance(Math.max(pEvent.getDistance(), configuredDistance * dragon.boundedMountedThirdPersonCameraDistanceScale()));
        }
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent pEvent) {
        pEvent.register(BDAKeyMappings.OPEN_BOOK_OF_DRAGONS);
        pEvent.register(BDAKeyMappings.MOUNTED_RANGED_ATTACK);
        pEvent.register(BDAKeyMappings.MOUNTED_FIRE);
        pEvent.register(BDAKeyMappings.MOUNTED_BITE);
        pEvent.register(BDAKeyMappings.MOUNTED_FREE_LOOK);
        // This key is registered only outside production, and clientTick polls it under the same
        // condition.
        if (!FMLEnvironment.production) {
            pEvent.register(BDAKeyMappings.OPEN_DRAGON_PROFILE_PREVIEW);
        }
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BDAEntities.BOLAS_PROJECTILE.get(), class_953::new);
        event.registerEntityRenderer(BDAEntities.DRAGON.get(), NightFuryRenderer::new);
        event.registerEntityRenderer(BDAEntities.DEADLY_NADDER.get(), DeadlyNadderRenderer::new);
        event.registerEntityRenderer(BDAEntities.RED_DEATH.get(), RedDeathRenderer::new);
        event.registerEntityRenderer(BDAEntities.RED_DEATH_HITBOX.get(), class_6344::new);
        event.registerEntityRenderer(BDAEntities.DEADLY_NADDER_FIRE_PROJECTILE.get(), DeadlyNadderProjectileRenderer::new);
        event.registerEntityRenderer(BDAEntities.DEADLY_NADDER_SPIKE_PROJECTILE.get(), DeadlyNadderProjectileRenderer::new);
        event.registerEntityRenderer(BDAEntities.NIGHT_FURY_PLASMA_PROJECTILE.get(), NightFuryPlasmaRenderer::new);
        event.registerEntityRenderer(BDAEntities.CHICKEN.get(), BDAChickenRenderer::new);
        event.registerEntityRenderer(BDAEntities.SHEEP.get(), BDASheepRenderer::new);
        event.registerEntityRenderer(BDAEntities.YAK.get(), YakRenderer::new);
        event.registerEntityRenderer(BDAEntities.SEAGULL.get(), SeagullRenderer::new);
        event.registerEntityRenderer(BDAEntities.SONGBIRD.get(), SongbirdRenderer::new);
        event.registerEntityRenderer(BDAEntities.CROW.get(), CrowRenderer::new);
        // Each lambda binds one HooliganArchetype, so four entity types share HooliganRenderer but
        // draw different archetypes.
        event.registerEntityRenderer(BDAEntities.HOOLIGAN_ADULT_MALE.get(), context -> new HooliganRenderer(context, HooliganArchetype.ADULT_MALE));
        event.registerEntityRenderer(BDAEntities.HOOLIGAN_ADULT_FEMALE.get(), context -> new HooliganRenderer(context, HooliganArchetype.ADULT_FEMALE));
        event.registerEntityRenderer(BDAEntities.HOOLIGAN_CHILD_MALE.get(), context -> new HooliganRenderer(context, HooliganArchetype.CHILD_MALE));
        event.registerEntityRenderer(BDAEntities.HOOLIGAN_CHILD_FEMALE.get(), context -> new HooliganRenderer(context, HooliganArchetype.CHILD_FEMALE));
        event.registerEntityRenderer(BDAEntities.GRONCKLE.get(), GronckleRenderer::new);
        event.registerEntityRenderer(BDAEntities.GRONCKLE_LAVA_PROJECTILE.get(), GronckleLavaRenderer::new);
        event.registerEntityRenderer(BDAEntities.RED_DEATH_LAVA_PROJECTILE.get(), RedDeathLavaRenderer::new);
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item pEvent) {
        // Returning -1 (all bits set, 0xFFFFFFFF) for every tint index leaves each listed spawn
        // egg's layers untinted.
        pEvent.register((stack, tintIndex) -> -1, BDAItems.NIGHT_FURY_SPAWN_EGG.get(),
                BDAItems.DEADLY_NADDER_SPAWN_EGG.get(), BDAItems.RED_DEATH_SPAWN_EGG.get(),
                BDAItems.HOOLIGAN_ADULT_SPAWN_EGG.get(), BDAItems.HOOLIGAN_CHILD_SPAWN_EGG.get(),
                BDAItems.CHICKEN_SPAWN_EGG.get(), BDAItems.SHEEP_SPAWN_EGG.get(), BDAItems.YAK_SPAWN_EGG.get(),
                BDAItems.GRONCKLE_SPAWN_EGG.get(), BDAItems.SEAGULL_SPAWN_EGG.get(),
                BDAItems.SONGBIRD_SPAWN_EGG.get(), BDAItems.CROW_SPAWN_EGG.get());
    }

    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent pEvent) {
        pEvent.register(BDAMenuTypes.dragonCargo(), DragonCargoScreen::new);
        pEvent.register(BDAMenuTypes.dragonSaddle(), DragonSaddleScreen::new);
        pEvent.register(BDAMenuTypes.hooliganMerchant(), HooliganMerchantScreen::new);
    }

    /**
     * The six subsystem ticks run every client tick before any check, including when field_1724 is
     * null or a screen is open.
     */
    private static void clientTick(ClientTickEvent.Post pEvent) {
        class_310 minecraft = class_310.method_1551();
        DragonFireNativeEffects.tick(minecraft);
        DragonTransientLight.tick(minecraft);
        DragonProfileClientRequests.clientTick(minecraft);
        MountedDragonClientControls.clientTick(minecraft);
        NaturalTamingClientControls.clientTick(minecraft);
        MountedDiveFov.clientTick(minecraft);
        boolean openBookRequested = false;
        // Looping until method_1436 returns false consumes every queued press, so several presses
        // in one tick become one request. Draining happens before the early return below, so
        // presses made while a screen is open are discarded rather than replayed later.
        while (BDAKeyMappings.OPEN_BOOK_OF_DRAGONS.method_1436()) {
            openBookRequested = true;
        }
        boolean openDragonPreviewRequested = false;
        if (!FMLEnvironment.production) {
            while (BDAKeyMappings.OPEN_DRAGON_PROFILE_PREVIEW.method_1436()) {
                openDragonPreviewRequested = true;
            }
        }
        // Both requests are dropped while field_1724 is null or field_1755 is already set, so no
        // screen opens over another one.
        if (minecraft.field_1724 == null || minecraft.field_1755 != null) {
            return;
        }
        // If both keys were pressed in the same tick, the profile preview wins and the book is not
        // opened.
        if (openDragonPreviewRequested) {
            DragonProfileClientRequests.requestOpen();
        } else if (openBookRequested) {
            minecraft.method_1507(new BookOfDragonsScreen());
        }
    }

    /**
     * Runs only at the AFTER_PARTICLES stage. The event's model-view matrix is multiplied into a
     * fresh pose stack, which starts as identity, so effects render with that view transform.
     */
    private static void renderDragonFire(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        class_4587 view = new class_4587();
        view.method_34425(event.getModelViewMatrix());
        DragonFireNativeEffects.render(event.getCamera(),
                event.getPartialTick().method_60637(false), view);
    }

    /**
     * Draws the mounted-dragon HUD first and the taming diagnostics second, so the diagnostics
     * appear on top.
     */
    private static void renderTamingDiagnostics(RenderGuiEvent.Post pEvent) {
        MountedDragonHud.render(pEvent.getGuiGraphics());
        TamingDiagnosticsHud.render(pEvent.getGuiGraphics());
    }

    private static void clientLogout(ClientPlayerNetworkEvent.LoggingOut pEvent) {
        MountedDragonClientControls.reset();
        NaturalTamingClientControls.reset();
        MountedDiveFov.reset();
        TamingDiagnosticsClientState.clear();
    }
}
