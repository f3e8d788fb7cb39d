/*
 * Wires the shared mod code into Fabric. initialize() builds a BDACommon and hands it this object
 * as the BDAImplementation, then registers menus, networking, entity and connection events,
 * enchantment rules, a data reload listener, and server lifecycle and tick hooks. The register*
 * overrides are callbacks: the shared registries pass each id and entry to them, and they forward
 * both to class_2378.method_10230. The remaining overrides answer questions about the loader, the
 * environment and the running server. The running server is kept in a static field that the
 * lifecycle hooks set on start and clear on stop, and getServer() reads that field.
 */
package com.vallerel.fabric;

import com.vallerel.common.BDABlockEntities;
import com.vallerel.common.BDABlocks;
import com.vallerel.common.BDACommon;
import com.vallerel.common.BDAConstants;
import com.vallerel.common.BDACreativeContents;
import com.vallerel.common.BDADataComponents;
import com.vallerel.common.BDADataProvider;
import com.vallerel.common.BDADeveloperTools;
import com.vallerel.common.BDAEffects;
import com.vallerel.common.BDAEntities;
import com.vallerel.common.BDAImplementation;
import com.vallerel.common.BDAItems;
import com.vallerel.common.BDAMenuTypes;
import com.vallerel.common.BDAStats;
import com.vallerel.common.api.contract.BDAPlugin;
import com.vallerel.common.entity.animal.BDAAnimalSpawns;
import com.vallerel.common.entity.dragon.DragonNaturalSpawnRules;
import com.vallerel.common.entity.dragon.DragonProfileHost;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.item.BDAEnchantmentRestrictedItem;
import com.vallerel.common.item.HooliganSpawnEggItem;
import com.vallerel.common.menu.dragon.DragonSaddleMenu;
import com.vallerel.common.menu.hooligan.HooliganMerchantMenu;
import com.vallerel.common.server.BDAServer;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.boss.RedDeathEncounterService;
import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import com.vallerel.common.server.map.RedDeathMapServerService;
import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.vallerel.common.worldgen.DragonGenerationSpawns;
import com.vallerel.common.worldgen.village.HooliganVillagePopulation;
import com.vallerel.core.api.Logger;
import com.vallerel.core.api.net.NetworkManager;
import com.vallerel.fabric.net.FabricDragonInspector;
import com.vallerel.fabric.net.FabricDragonProfileNetwork;
import com.vallerel.fabric.net.FabricNetworkManager;
import com.vallerel.fabric.server.BDAFabricServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.item.v1.EnchantmentEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.fabric.api.util.TriState;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1277;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1317;
import net.minecraft.class_1707;
import net.minecraft.class_1728;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2315;
import net.minecraft.class_2357;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3917;
import net.minecraft.class_4013;
import net.minecraft.class_7701;
import net.minecraft.class_7923;
import net.minecraft.class_9169;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * FabricBootstrap creates one instance and calls initialize() on it; every other method here is
 * reached through the BDAImplementation contract.
 */
public class BDAFabric implements BDAImplementation {
    /**
     * Set at the start of initialize(). preInitialize(this) runs before the spawn, menu, network
     * and event registrations below, and initialize() runs after them.
     */
    private BDACommon common;
    /**
     * Static so the lifecycle lambdas and getServer() share one value. It is non-null only between
     * SERVER_STARTING and SERVER_STOPPED.
     */
    @Nullable
    private static MinecraftServer server = null;

    public void initialize() {
        // Developer tools are switched on from the loader's development-environment flag first,
        // because the inspector registration further down checks BDADeveloperTools.enabled().
        BDADeveloperTools.initialize(FabricLoader.getInstance().isDevelopmentEnvironment());
        this.common = new BDACommon();
        this.common.preInitialize(this);
        // registerAnimalSpawns calls get() on BDAEntities suppliers, so those suppliers must
        // already resolve at this point, after preInitialize.
        registerAnimalSpawns();
        // Three menu factories follow. Each is built with the same class_7701.field_40182 value
        // and registered under its BDAMenuTypes id in class_7923.field_41187.
        class_3917<DragonSaddleMenu> saddleMenu = new class_3917(DragonSaddleMenu::new, class_7701.field_40182);
        class_2378.method_10230(class_7923.field_41187, BDAMenuTypes.DRAGON_SADDLE_ID, saddleMenu);
        // The cargo factory creates a new 27-slot class_1277 for every menu it builds and passes
        // it along with the value 3 and BDAMenuTypes.dragonCargo().
        class_3917<class_1707> cargoMenu = new class_3917((pContainerId, pInventory) ->
                new class_1707(BDAMenuTypes.dragonCargo(), pContainerId, pInventory, new class_1277(27), 3),
                class_7701.field_40182);
        class_2378.method_10230(class_7923.field_41187, BDAMenuTypes.DRAGON_CARGO_ID, cargoMenu);
        class_3917<class_1728> hooliganMerchantMenu = new class_3917(HooliganMerchantMenu::new, class_7701.field_40182);
        class_2378.method_10230(class_7923.field_41187, BDAMenuTypes.HOOLIGAN_MERCHANT_ID, hooliganMerchantMenu);
        // Profile networking is set up before the shared messages and their server handlers are
        // registered. The inspector is added only when developer tools are on.
        FabricDragonProfileNetwork.initialize();
        FabricNetworkManager.registerMessages();
        FabricNetworkManager.registerServerHandlers();
        if (BDADeveloperTools.enabled()) {
            FabricDragonInspector.initialize();
        }
        // Handlers run in a fixed order, and the first two can claim the entity. When either
        // returns true, the entity gets method_31472() and the profile attach and generation steps
        // are skipped for it.
        ServerEntityEvents.ENTITY_LOAD.register((pEntity, pLevel) -> {
            if (DragonEggPersistenceCoordinator.onEntityLoaded(pLevel, pEntity)) {
                pEntity.method_31472();
                return;
            }
            if (RedDeathEncounterService.onEntityLoaded(pLevel, pEntity)) {
                pEntity.method_31472();
                return;
            }
            if (pEntity instanceof DragonProfileHost dragon) {
                DragonProfileServerService.attachLoadedProfile(pLevel, dragon);
            }
            DragonGenerationSpawns.onEntityLoaded(pLevel, pEntity);
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((pEntity, pLevel) -> {
            // Unloading drops each entity's awareness and navigation state before its dragon
            // profile is recorded through DragonProfileServerService.
            if (pEntity instanceof DragonAwarenessAccess aware) {
                aware.dragonAwareness().clear();
            }
            if (pEntity instanceof DragonNavigationAccess navigation) {
                navigation.dragonNavigation().clear();
            }
            if (pEntity instanceof DragonProfileHost dragon) {
                DragonProfileServerService.recordUnloadedProfile(pLevel, dragon);
            }
        });
        // Per-player profile and data-sync state is dropped on disconnect so it does not build up
        // across sessions.
        ServerPlayConnectionEvents.DISCONNECT.register((pHandler, pServer) -> {
            DragonProfileServerService.clearPlayerState(pHandler.method_32311());
            BDADataProvider.INSTANCE.clearPlayerState(pHandler.method_32311());
        });
        // Enchantment rules are registered before common.initialize(), and the server data reload
        // listener after it.
        registerEnchantmentRules();
        this.common.initialize();
        ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(new ServerDataReloadListener());
        ServerLifecycleEvents.SERVER_STARTING.register((pServer) -> {
            // Stored before BDAServer is initialized, so getServer() already returns this server
            // during that call.
            BDAFabric.server = pServer;

            new BDAServer().initialize(new BDAFabricServer());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // The static awareness and navigation world state is cleared, and the server reference
            // is reset to null. This keeps a later server in the same process from seeing this
            // session's state.
            DragonAwareness.clearWorlds();
            DragonAutonomousNavigation.clearWorlds();
            RedDeathMapServerService.stop(server);
            DragonProfileServerService.clearServerState(server);
            BDAFabric.server = null;
        });
        // Server services advance once at the end of every server tick, always in this order.
        ServerTickEvents.END_SERVER_TICK.register((pServer) -> {
            BDAAdvancements.tick(pServer);
            DragonRecallServerService.tick(pServer);
            DragonProfileServerService.tickRosterAcknowledgements(pServer);
            RedDeathEncounterService.tick(pServer);
            RedDeathMapServerService.tick(pServer);
            HooliganVillagePopulation.tick(pServer);
            DragonEggPersistenceCoordinator.tick(pServer);
        });
    }

    @Override
    public void registerEntityTypes() {
        // Objects.requireNonNull makes registration fail with a NullPointerException if
        // BDAEntities has no registry set. The other register* methods that use a registry field
        // follow the same pattern.
        BDAEntities.INSTANCE.register((id, entry) -> class_2378.method_10230(Objects.requireNonNull(BDAEntities.INSTANCE.registry), id, entry.create()));
    }

    @Override
    public void registerMobEffects() {
        BDAEffects.INSTANCE.register((id, entry) ->
                class_2378.method_10230(Objects.requireNonNull(BDAEffects.INSTANCE.registry), id, entry.create()));
    }

    @Override
    public void registerBlocks() {
        BDABlocks.INSTANCE.register((id, entry) -> class_2378.method_10230(Objects.requireNonNull(BDABlocks.INSTANCE.registry), id, entry.create()));
    }

    @Override
    public void registerBlockEntityTypes() {
        BDABlockEntities.INSTANCE.register((id, entry) ->
                class_2378.method_10230(Objects.requireNonNull(BDABlockEntities.INSTANCE.registry), id, entry.create()));
    }

    @Override
    public void registerItems() {
        BDAItems.INSTANCE.register((id, entry) -> class_2378.method_10230(Objects.requireNonNull(BDAItems.INSTANCE.registry), id, entry.create()));
        // The class_2357 stored in class_2315.field_10919 for class_1802.field_8493 is reused for
        // both hooligan spawn eggs. These lines run after BDAItems has registered, because they
        // call get() on its entries.
        class_2357 eggBehavior = class_2315.field_10919.get(class_1802.field_8493);

        class_2315.method_10009(BDAItems.HOOLIGAN_ADULT_SPAWN_EGG.get(), eggBehavior);

        class_2315.method_10009(BDAItems.HOOLIGAN_CHILD_SPAWN_EGG.get(), eggBehavior);
        // Adds one tab with id bda_items, built from the key itemGroup.bda. Its icon supplier
        // makes a new stack of BDAItems.roundShield(1) each time it is called, and
        // BDACreativeContents.populate fills its entries.
        class_2378.method_10230(class_7923.field_44687, BDAResource.resource("bda_items"), FabricItemGroup.builder()
                .method_47321(class_2561.method_43471("itemGroup.bda"))
                .method_47320(() -> new class_1799(BDAItems.roundShield(1)))
                .method_47317(BDACreativeContents::populate)
                .method_47324());
        // Spawn eggs are also appended to BDACreativeContents.VANILLA_SPAWN_EGGS_TAB through
        // Fabric's entries event, using that event's context.
        ItemGroupEvents.modifyEntriesEvent(BDACreativeContents.VANILLA_SPAWN_EGGS_TAB)
                .register(entries -> BDACreativeContents.populateSpawnEggs(entries.getContext(), entries));
    }

    @Override
    public void registerEntityAttributes() {
        // Attribute registration is passed straight to FabricDefaultAttributeRegistry.register as
        // the callback.
        BDAEntities.INSTANCE.registerAttributes(FabricDefaultAttributeRegistry::register);
    }

    @Override
    public void registerDefaultPacks() {
        // Throws IllegalStateException if no mod with id bda is loaded. A pack is registered only
        // when every mod in neededMods() is installed; an empty list passes allMatch, so such a
        // pack is always registered.
        ModContainer mod = FabricLoader.getInstance().getModContainer("bda").orElseThrow(() -> new IllegalStateException("Mod container not found: bda"));
        BDAConstants.defaultPacks.stream()
                .filter(pack -> pack.neededMods().stream().allMatch(BDAConstants.implementation::isModInstalled))
                .forEach(pack -> {
                    // The common activation setting is translated by FabricToCommon, and the pack
                    // id is placed in the mod's namespace through BDAResource.resource.
                    ResourcePackActivationType activationType = FabricToCommon.packActivation(pack.activationBehaviour());
                    class_2960 id = BDAResource.resource(pack.id());
                    ResourceManagerHelper.registerBuiltinResourcePack(id, mod, pack.getDisplayName(), activationType);
                });
    }

    @Override
    public void registerStats() {
        BDAStats.INSTANCE.register((id, entry) -> class_2378.method_10230(Objects.requireNonNull(BDAStats.INSTANCE.registry), id, entry.create()));
    }

    @Override
    public void registerDataComponents() {
        BDADataComponents.INSTANCE.register((id, entry) -> class_2378.method_10230(Objects.requireNonNull(BDADataComponents.INSTANCE.registry), id, entry.create()));
    }

    @Override
    public void registerWorldgenTypes() {
        // Each worldgen type list is paired with a fixed class_7923 field, not with a registry
        // held by BDAWorldgenTypes.
        BDAWorldgenTypes.STRUCTURE_TYPES.register((id, entry) ->
                class_2378.method_10230(class_7923.field_41147, id, entry.create()));
        BDAWorldgenTypes.STRUCTURE_PIECE_TYPES.register((id, entry) ->
                class_2378.method_10230(class_7923.field_41146, id, entry.create()));
        BDAWorldgenTypes.STRUCTURE_PLACEMENT_TYPES.register((id, entry) ->
                class_2378.method_10230(class_7923.field_41145, id, entry.create()));
        BDAWorldgenTypes.STRUCTURE_PROCESSOR_TYPES.register((id, entry) ->
                class_2378.method_10230(class_7923.field_41161, id, entry.create()));
    }

    @Override
    public class_1826 createSpawnEgg(Supplier<? extends class_1299<? extends class_1308>> pEntityType, int pBackgroundColor,
                                     int pHighlightColor, class_1792.class_1793 pProperties) {
        // The supplier is resolved immediately, so the entity type must already be registered when
        // this egg is created.
        return new class_1826(pEntityType.get(), pBackgroundColor, pHighlightColor, pProperties);
    }

    @Override
    public class_1826 createHooliganSpawnEgg(boolean pChild, int pBackgroundColor, int pHighlightColor,
                                             class_1792.class_1793 pProperties) {
        // Hooligan eggs use their own item class keyed on pChild, with no entity type supplier.
        return new HooliganSpawnEggItem(pChild, pBackgroundColor, pHighlightColor, pProperties);
    }

    @Override
    public <T extends class_1297> class_1299<T> buildEntityType(class_1299.class_1300<T> pBuilder, class_2960 pId) {
        return pBuilder.method_5905(null);
    }

    @Override
    public List<BDAPlugin> loadSideMods() {
        List<BDAPlugin> sideMods = new ArrayList<>();
        // Every entrypoint declared under the key bda as a BDAPlugin is loaded. A null result is
        // logged and skipped, and any Throwable from one container is logged without stopping the
        // loop, so one failing plugin does not keep the others out.
        var containers = FabricLoader.getInstance().getEntrypointContainers("bda", BDAPlugin.class);

        for (var container : containers) {
            try {
                BDAPlugin entry = container.getEntrypoint();
                if (entry == null) {
                    Logger.warn(class_2561.method_43470("Fabric entrypoint for 'bda' returned null (container=" + container + ")"));
                    continue;
                }
                sideMods.add(entry);
            } catch (Throwable t) {
                Logger.warn(class_2561.method_43470("Unexpected error loading Fabric entrypoint for 'bda': " + t.getMessage()), t);
            }
        }

        return sideMods;
    }

    @Override
    public ModAPI getAPI() {
        return ModAPI.FABRIC;
    }

    @Override
    public NetworkManager getNetworkManager() {
        // Creates a new FabricNetworkManager on every call.
        return new FabricNetworkManager();
    }

    @Override
    public Environment getEnvironment() {
        // The switch covers both loader environment types, so every path returns a value.
        return switch (FabricLoader.getInstance().getEnvironmentType()) {
            case CLIENT -> Environment.CLIENT;
            case SERVER -> Environment.SERVER;
        };
    }

    @Override
    public boolean isModInstalled(String pModId) {
        return FabricLoader.getInstance().isModLoaded(pModId);
    }

    @Nullable
    @Override
    public MinecraftServer getServer() {
        // Null before SERVER_STARTING fires and after SERVER_STOPPED has run.
        return server;
    }

    private static void registerEnchantmentRules() {
        // Restricted items answer TRUE or FALSE from allowsEnchantment. Every other item returns
        // DEFAULT, which leaves the decision to other listeners and the normal rules.
        EnchantmentEvents.ALLOW_ENCHANTING.register((enchantment, stack, context) -> {
            class_1792 item = stack.method_7909();
            if (item instanceof BDAEnchantmentRestrictedItem restrictedItem) {
                return restrictedItem.allowsEnchantment(enchantment) ? TriState.TRUE : TriState.FALSE;
            }
            return TriState.DEFAULT;
        });
    }

    private static void registerAnimalSpawns() {
        // Each entity first gets a registration with the same class_9169 and class_2902 values and
        // its own predicate. BDAEntities.DRAGON uses checkNightFury.
        class_1317.method_20637(BDAEntities.CHICKEN.get(), class_9169.field_48745,
                class_2902.class_2903.field_13203, BDAAnimalSpawns::checkPassiveAnimalSpawnRules);
        class_1317.method_20637(BDAEntities.SHEEP.get(), class_9169.field_48745,
                class_2902.class_2903.field_13203, BDAAnimalSpawns::checkPassiveAnimalSpawnRules);
        class_1317.method_20637(BDAEntities.YAK.get(), class_9169.field_48745,
                class_2902.class_2903.field_13203, BDAAnimalSpawns::checkYakSpawnRules);
        class_1317.method_20637(BDAEntities.SEAGULL.get(), class_9169.field_48745,
                class_2902.class_2903.field_13203, BDAAnimalSpawns::checkSeagullSpawnRules);
        class_1317.method_20637(BDAEntities.SONGBIRD.get(), class_9169.field_48745,
                class_2902.class_2903.field_13203, BDAAnimalSpawns::checkPassiveAnimalSpawnRules);
        class_1317.method_20637(BDAEntities.CROW.get(), class_9169.field_48745,
                class_2902.class_2903.field_13203, BDAAnimalSpawns::checkPassiveAnimalSpawnRules);
        class_1317.method_20637(BDAEntities.DRAGON.get(), class_9169.field_48745, class_2902.class_2903.field_13203,
                DragonNaturalSpawnRules::checkNightFury);
        class_1317.method_20637(BDAEntities.DEADLY_NADDER.get(), class_9169.field_48745, class_2902.class_2903.field_13203,
                DragonNaturalSpawnRules::checkNadder);
        class_1317.method_20637(BDAEntities.GRONCKLE.get(), class_9169.field_48745, class_2902.class_2903.field_13203,
                DragonNaturalSpawnRules::checkGronckle);
        // Biome spawn entries are added per definition. Sheep gets two entries, SHEEP and
        // SHEEP_MEADOW, each with its own biomes, weight and counts.
        addNaturalSpawn(BDAAnimalSpawns.CHICKEN, BDAEntities.CHICKEN.get());
        addNaturalSpawn(BDAAnimalSpawns.SHEEP, BDAEntities.SHEEP.get());
        addNaturalSpawn(BDAAnimalSpawns.SHEEP_MEADOW, BDAEntities.SHEEP.get());
        addNaturalSpawn(BDAAnimalSpawns.YAK, BDAEntities.YAK.get());
        addNaturalSpawn(BDAAnimalSpawns.SEAGULL, BDAEntities.SEAGULL.get());
        addNaturalSpawn(BDAAnimalSpawns.SONGBIRD, BDAEntities.SONGBIRD.get());
        addNaturalSpawn(BDAAnimalSpawns.CROW, BDAEntities.CROW.get());
        addNaturalSpawn(BDAAnimalSpawns.NIGHT_FURY, BDAEntities.DRAGON.get());
        addNaturalSpawn(BDAAnimalSpawns.DEADLY_NADDER, BDAEntities.DEADLY_NADDER.get());
        addNaturalSpawn(BDAAnimalSpawns.GRONCKLE, BDAEntities.GRONCKLE.get());
    }

    private static void addNaturalSpawn(BDAAnimalSpawns.Definition pDefinition, class_1299<?> pEntityType) {
        // Adds the entity to every biome in the definition's biome tag under
        // class_1311.field_6294, using the definition's weight, minCount and maxCount.
        BiomeModifications.addSpawn(BiomeSelectors.tag(pDefinition.biomes()), class_1311.field_6294,
                pEntityType, pDefinition.weight(), pDefinition.minCount(), pDefinition.maxCount());
    }

    /**
     * Registered for class_3264.field_14190 under the id server_data, and reloads BDADataProvider
     * from that resource manager.
     */
    private static final class ServerDataReloadListener implements IdentifiableResourceReloadListener, class_4013 {
        @Override
        public class_2960 getFabricId() {
            return BDAResource.resource("server_data");
        }

        /**
         * Called on each reload and passes the same class_3264.field_14190 value that was used at
         * registration.
         */
        public void method_14491(class_3300 resourceManager) {
            BDADataProvider.INSTANCE.reload(class_3264.field_14190, resourceManager);
        }
    }
}
