package com.vallerel.bda;

import com.vallerel.bda.item.HooliganDeferredSpawnEggItem;
import com.vallerel.bda.net.NeoForgeDragonInspector;
import com.vallerel.bda.net.NeoForgeDragonProfileNetwork;
import com.vallerel.bda.net.NeoForgeNetworkManager;
import com.vallerel.common.BDABlockEntities;
import com.vallerel.common.BDABlocks;
import com.vallerel.common.BDACommon;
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
import com.vallerel.common.menu.dragon.DragonSaddleMenu;
import com.vallerel.common.menu.hooligan.HooliganMerchantMenu;
import com.vallerel.common.server.BDAServer;
import com.vallerel.common.server.BDAServerImplementation;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.boss.RedDeathEncounterService;
import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import com.vallerel.common.server.map.RedDeathMapServerService;
import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.vallerel.common.worldgen.DragonGenerationSpawns;
import com.vallerel.common.worldgen.village.HooliganVillagePopulation;
import com.vallerel.core.api.net.NetworkManager;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * NeoForge entry point. It supplies the loader-specific side of BDAImplementation and
 * BDAServerImplementation, and it forwards the game events below to the shared services.
 */
@Mod("bda")
public class bdaNeo implements BDAImplementation, BDAServerImplementation {
	/**
	 * Each of these registers collects entries under the "bda" namespace. An entry becomes live
	 * only after the matching registerXxx method below has attached that register to the mod event
	 * bus.
	 */
	private static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "bda");
	private static final DeferredRegister<MobEffect> EFFECTS =
			DeferredRegister.create(Registries.MOB_EFFECT, "bda");
	private static final DeferredRegister<Item> ITEMS =
			DeferredRegister.create(Registries.ITEM, "bda");
	private static final DeferredRegister<Block> BLOCKS =
			DeferredRegister.create(Registries.BLOCK, "bda");
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bda");
	private static final DeferredRegister<ResourceLocation> STATS =
			DeferredRegister.create(Registries.CUSTOM_STAT, "bda");
	private static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
			DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "bda");
	private static final DeferredRegister<MenuType<?>> MENUS =
			DeferredRegister.create(Registries.MENU, "bda");
	private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
			DeferredRegister.create(Registries.STRUCTURE_TYPE, "bda");
	private static final DeferredRegister<StructurePieceType> STRUCTURE_PIECE_TYPES =
			DeferredRegister.create(Registries.STRUCTURE_PIECE, "bda");
	private static final DeferredRegister<StructurePlacementType<?>> STRUCTURE_PLACEMENT_TYPES =
			DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "bda");
	private static final DeferredRegister<StructureProcessorType<?>> STRUCTURE_PROCESSOR_TYPES =
			DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "bda");

	private final IEventBus eventBus;
	private final NetworkManager networkManager = new NeoForgeNetworkManager();

	/**
	 * Order matters in this constructor. Developer tools are set up first, because the inspector
	 * hookup further down checks enabled(). preInitialize runs before the menu types are
	 * registered, and initialize runs last, once every listener is attached.
	 */
	public bdaNeo(IEventBus pEventBus) {
		BDADeveloperTools.initialize(!FMLEnvironment.production);
		eventBus = pEventBus;
		eventBus.addListener(this::registerAnimalSpawnPlacements);
		eventBus.addListener(this::addCreativeTabContents);
		BDACommon common = new BDACommon();
		common.preInitialize(this);
		// The extra network buffer is ignored by all three factories. The cargo menu always opens
		// a fresh 27-slot container shown as 3 rows of 9.
		MENUS.register(BDAMenuTypes.DRAGON_SADDLE_ID.getPath(), () -> IMenuTypeExtension.create((pContainerId, pInventory, pBuffer) -> new DragonSaddleMenu(pContainerId, pInventory)));
		MENUS.register(BDAMenuTypes.DRAGON_CARGO_ID.getPath(), () -> IMenuTypeExtension.create((pContainerId, pInventory, pBuffer) -> new ChestMenu(BDAMenuTypes.dragonCargo(), pContainerId, pInventory, new SimpleContainer(27), 3)));
		MENUS.register(BDAMenuTypes.HOOLIGAN_MERCHANT_ID.getPath(), () -> IMenuTypeExtension.create((pContainerId, pInventory, pBuffer) -> new HooliganMerchantMenu(pContainerId, pInventory)));
		MENUS.register(eventBus);
		eventBus.addListener(NeoForgeDragonProfileNetwork::register);
		// The inspector is wired only in non-production environments, or in whatever other case
		// BDADeveloperTools.enabled() reports true.
		if (BDADeveloperTools.enabled()) {
			NeoForgeDragonInspector.initialize(eventBus);
		}
		// These are game events, so they go on the NeoForge bus rather than the mod bus held in
		// eventBus.
		NeoForge.EVENT_BUS.addListener(this::addReloadListeners);
		NeoForge.EVENT_BUS.addListener(this::onEntityJoinLevel);
		NeoForge.EVENT_BUS.addListener(this::onEntityLeaveLevel);
		NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
		NeoForge.EVENT_BUS.addListener(this::onServerAboutToStart);
		NeoForge.EVENT_BUS.addListener(this::onServerStopped);
		NeoForge.EVENT_BUS.addListener(this::onServerTick);
		common.initialize();
	}

	@Override
	public void registerEntityTypes() {
		// The registry entry keeps only the path of each id. The namespace always comes from this
		// register, so ids from another namespace would be moved into "bda".
		BDAEntities.INSTANCE.register((id, entry) -> ENTITIES.register(id.getPath(), entry::create));
		ENTITIES.register(eventBus);
	}

	@Override
	public void registerMobEffects() {
		BDAEffects.INSTANCE.register((id, entry) -> EFFECTS.register(id.getPath(), entry::create));
		EFFECTS.register(eventBus);
	}

	@Override
	public void registerBlocks() {
		BDABlocks.INSTANCE.register((id, entry) -> BLOCKS.register(id.getPath(), entry::create));
		BLOCKS.register(eventBus);
	}

	@Override
	public void registerBlockEntityTypes() {
		BDABlockEntities.INSTANCE.register((id, entry) ->
				BLOCK_ENTITY_TYPES.register(id.getPath(), entry::create));
		BLOCK_ENTITY_TYPES.register(eventBus);
	}

	@Override
	public void registerItems() {
		BDAItems.INSTANCE.register((id, entry) -> ITEMS.register(id.getPath(), entry::create));
		ITEMS.register(eventBus);
		// The creative tabs are registered right after the items, because the tab icon and
		// contents look up mod items.
		BDACreativeModeTabs.register(eventBus);
	}

	@Override
	public void registerEntityAttributes() {
		// Attributes are only collected here. They are filled in later, when
		// EntityAttributeCreationEvent fires.
		eventBus.addListener((EntityAttributeCreationEvent event) -> BDAEntities.INSTANCE.registerAttributes((entityType, attributes) ->
				event.put(entityType, attributes.build())));
	}

	@Override
	public void registerDefaultPacks() {
	}

	@Override
	public void registerStats() {
		BDAStats.INSTANCE.register((id, entry) -> STATS.register(id.getPath(), entry::create));
		STATS.register(eventBus);
	}

	@Override
	public void registerDataComponents() {
		BDADataComponents.INSTANCE.register((id, entry) -> DATA_COMPONENTS.register(id.getPath(), entry::create));
		DATA_COMPONENTS.register(eventBus);
	}

	@Override
	public void registerWorldgenTypes() {
		BDAWorldgenTypes.STRUCTURE_TYPES.register((id, entry) ->
				STRUCTURE_TYPES.register(id.getPath(), entry::create));
		STRUCTURE_TYPES.register(eventBus);
		BDAWorldgenTypes.STRUCTURE_PIECE_TYPES.register((id, entry) ->
				STRUCTURE_PIECE_TYPES.register(id.getPath(), entry::create));
		STRUCTURE_PIECE_TYPES.register(eventBus);
		BDAWorldgenTypes.STRUCTURE_PLACEMENT_TYPES.register((id, entry) ->
				STRUCTURE_PLACEMENT_TYPES.register(id.getPath(), entry::create));
		STRUCTURE_PLACEMENT_TYPES.register(eventBus);
		BDAWorldgenTypes.STRUCTURE_PROCESSOR_TYPES.register((id, entry) ->
				STRUCTURE_PROCESSOR_TYPES.register(id.getPath(), entry::create));
		STRUCTURE_PROCESSOR_TYPES.register(eventBus);
	}

	@Override
	public SpawnEggItem createSpawnEgg(Supplier<? extends EntityType<? extends Mob>> pEntityType,
			int pBackgroundColor,
			int pHighlightColor,
			Item.Properties pProperties) {
		// The raw Supplier cast matches DeferredSpawnEggItem's expected type, which the wildcarded
		// parameter would not fit without it.
		return new DeferredSpawnEggItem((Supplier) pEntityType,
				pBackgroundColor,
				pHighlightColor,
				pProperties);
	}

	@Override
	public SpawnEggItem createHooliganSpawnEgg(boolean pChild, int pBackgroundColor, int pHighlightColor, Item.Properties pProperties) {
		return new HooliganDeferredSpawnEggItem(pChild, pBackgroundColor, pHighlightColor, pProperties);
	}

	@Override
	public <T extends Entity> EntityType<T> buildEntityType(EntityType.Builder<T> pBuilder, ResourceLocation pId) {
		// The full namespaced id string is passed as the type's name.
		return pBuilder.build(pId.toString());
	}

	@Override
	public List<BDAPlugin> loadSideMods() {
		return List.of();
	}

	@Override
	public BDAImplementation.ModAPI getAPI() {
		return BDAImplementation.ModAPI.NEOFORGE;
	}

	@Override
	public NetworkManager getNetworkManager() {
		return networkManager;
	}

	@Override
	@Nullable
	public MinecraftServer getServer() {
		// Returns null when no server is running, for example on the title screen.
		return ServerLifecycleHooks.getCurrentServer();
	}

	@Override
	public BDAImplementation.Environment getEnvironment() {
		return FMLEnvironment.dist.isClient() ? BDAImplementation.Environment.CLIENT : BDAImplementation.Environment.SERVER;
	}

	@Override
	public boolean isModInstalled(String pModId) {
		return ModList.get().isLoaded(pModId);
	}

	/**
	 * This fires the vanilla breeding event with no child. Breeding goes ahead only if no listener
	 * cancelled the event and none set a child, since a listener-set child would replace the egg.
	 */
	@Override
	public boolean authorizeDragonEggBreeding(ServerLevel pLevel, Animal pFirst, Animal pSecond, BlockPos pEggPosition) {
		BabyEntitySpawnEvent event = NeoForge.EVENT_BUS.post(new BabyEntitySpawnEvent(pFirst, pSecond, null));
		return !event.isCanceled() && event.getChild() == null;
	}

	private void addReloadListeners(AddReloadListenerEvent pEvent) {
		pEvent.addListener((ResourceManagerReloadListener) resourceManager ->
				BDADataProvider.INSTANCE.reload(PackType.SERVER_DATA, resourceManager));
	}

	/**
	 * Runs after every server tick, once per server. The services tick in this fixed order.
	 */
	private void onServerTick(ServerTickEvent.Post pEvent) {
		BDAAdvancements.tick(pEvent.getServer());
		DragonRecallServerService.tick(pEvent.getServer());
		DragonProfileServerService.tickRosterAcknowledgements(pEvent.getServer());
		RedDeathEncounterService.tick(pEvent.getServer());
		RedDeathMapServerService.tick(pEvent.getServer());
		HooliganVillagePopulation.tick(pEvent.getServer());
		DragonEggPersistenceCoordinator.tick(pEvent.getServer());
	}

	/**
	 * Only server levels are handled. If either coordinator claims the entity, the join is
	 * cancelled and no later handler sees that entity.
	 */
	private void onEntityJoinLevel(EntityJoinLevelEvent pEvent) {
		if (!(pEvent.getLevel() instanceof ServerLevel level)) {
			return;
		}
		if (DragonEggPersistenceCoordinator.onEntityLoaded(level, pEvent.getEntity())) {
			pEvent.setCanceled(true);
			return;
		}
		if (RedDeathEncounterService.onEntityLoaded(level, pEvent.getEntity())) {
			pEvent.setCanceled(true);
			return;
		}
		// The profile is attached before the generation-spawn hook runs, so that hook sees a
		// dragon that already has its profile.
		if (pEvent.getEntity() instanceof DragonProfileHost dragon) {
			DragonProfileServerService.attachLoadedProfile(level, dragon);
		}
		DragonGenerationSpawns.onEntityLoaded(level, pEvent.getEntity());
	}

	/**
	 * Per-entity awareness and navigation state is cleared on the server side only. The profile is
	 * recorded before the entity leaves the level.
	 */
	private void onEntityLeaveLevel(EntityLeaveLevelEvent pEvent) {
		if (!pEvent.getLevel().isClientSide() && pEvent.getEntity() instanceof DragonAwarenessAccess aware) {
			aware.dragonAwareness().clear();
		}
		if (!pEvent.getLevel().isClientSide() && pEvent.getEntity() instanceof DragonNavigationAccess navigation) {
			navigation.dragonNavigation().clear();
		}
		if (pEvent.getLevel() instanceof ServerLevel level && pEvent.getEntity() instanceof DragonProfileHost dragon) {
			DragonProfileServerService.recordUnloadedProfile(level, dragon);
		}
	}

	private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent pEvent) {
		if (pEvent.getEntity() instanceof ServerPlayer player) {
			DragonProfileServerService.clearPlayerState(player);
		}
	}

	/**
	 * A fresh BDAServer is created for each server start, which happens once per world opened in
	 * single player.
	 */
	private void onServerAboutToStart(ServerAboutToStartEvent pEvent) {
		new BDAServer().initialize(this);
	}

	/**
	 * World-scoped static caches are cleared so that state from this server does not carry over to
	 * the next world loaded in the same process.
	 */
	private void onServerStopped(ServerStoppedEvent pEvent) {
		DragonAwareness.clearWorlds();
		DragonAutonomousNavigation.clearWorlds();
		RedDeathMapServerService.stop(pEvent.getServer());
		DragonProfileServerService.clearServerState(pEvent.getServer());
	}

	/**
	 * Mod spawn eggs are also added to the vanilla spawn-egg tab. Every other tab is left
	 * unchanged.
	 */
	private void addCreativeTabContents(BuildCreativeModeTabContentsEvent pEvent) {
		if (pEvent.getTabKey().equals(BDACreativeContents.VANILLA_SPAWN_EGGS_TAB)) {
			BDACreativeContents.populateSpawnEggs(pEvent.getParameters(), pEvent);
		}
	}

	/**
	 * REPLACE overrides any placement already registered for these types. Every type spawns on the
	 * ground and uses the heightmap without leaves, while the spawn predicate differs per species.
	 * The DRAGON type uses the Night Fury rules.
	 */
	private void registerAnimalSpawnPlacements(RegisterSpawnPlacementsEvent pEvent) {
		pEvent.register(BDAEntities.CHICKEN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BDAAnimalSpawns::checkPassiveAnimalSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.SHEEP.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BDAAnimalSpawns::checkPassiveAnimalSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.YAK.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BDAAnimalSpawns::checkYakSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.SEAGULL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BDAAnimalSpawns::checkSeagullSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.SONGBIRD.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BDAAnimalSpawns::checkPassiveAnimalSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.CROW.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BDAAnimalSpawns::checkPassiveAnimalSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.DRAGON.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, DragonNaturalSpawnRules::checkNightFury, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.DEADLY_NADDER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, DragonNaturalSpawnRules::checkNadder, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.GRONCKLE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, DragonNaturalSpawnRules::checkGronckle, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
}
