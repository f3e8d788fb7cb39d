/*
 * NeoForge entry point for the "bda" mod. It implements both BDAImplementation and
 * BDAServerImplementation. Each register* override fills one of the static deferred registers from
 * a shared registry object, then binds that register to the mod event bus held in eventBus. The
 * constructor attaches mod-bus and game-bus listeners, then runs BDACommon.preInitialize and
 * initialize with this instance. Game-bus handlers pass server ticks, entity load and unload,
 * logouts, and server start and stop to the common server services.
 */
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

import net.minecraft.class_1277;
import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1429;
import net.minecraft.class_1707;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2591;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3773;
import net.minecraft.class_3828;
import net.minecraft.class_3917;
import net.minecraft.class_4013;
import net.minecraft.class_6875;
import net.minecraft.class_7151;
import net.minecraft.class_7924;
import net.minecraft.class_9169;
import net.minecraft.class_9331;
import net.minecraft.server.MinecraftServer;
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

@Mod("bda")
public class bdaNeo implements BDAImplementation, BDAServerImplementation {
	/**
	 * There is one deferred register per registry kind, each in the "bda" namespace. Except for
	 * MENUS, each is filled and bound only inside its matching register* method. Entries go in by
	 * name within that namespace, so callers pass each id's method_12832 value rather than the
	 * whole id.
	 */
	private static final DeferredRegister<class_1299<?>> ENTITIES =
			DeferredRegister.create(class_7924.field_41266, "bda");
	private static final DeferredRegister<class_1291> EFFECTS =
			DeferredRegister.create(class_7924.field_41208, "bda");
	private static final DeferredRegister<class_1792> ITEMS =
			DeferredRegister.create(class_7924.field_41197, "bda");
	private static final DeferredRegister<class_2248> BLOCKS =
			DeferredRegister.create(class_7924.field_41254, "bda");
	private static final DeferredRegister<class_2591<?>> BLOCK_ENTITY_TYPES =
			DeferredRegister.create(class_7924.field_41255, "bda");
	private static final DeferredRegister<class_2960> STATS =
			DeferredRegister.create(class_7924.field_41263, "bda");
	private static final DeferredRegister<class_9331<?>> DATA_COMPONENTS =
			DeferredRegister.create(class_7924.field_49659, "bda");
	private static final DeferredRegister<class_3917<?>> MENUS =
			DeferredRegister.create(class_7924.field_41207, "bda");
	private static final DeferredRegister<class_7151<?>> STRUCTURE_TYPES =
			DeferredRegister.create(class_7924.field_41231, "bda");
	private static final DeferredRegister<class_3773> STRUCTURE_PIECE_TYPES =
			DeferredRegister.create(class_7924.field_41227, "bda");
	private static final DeferredRegister<class_6875<?>> STRUCTURE_PLACEMENT_TYPES =
			DeferredRegister.create(class_7924.field_41228, "bda");
	private static final DeferredRegister<class_3828<?>> STRUCTURE_PROCESSOR_TYPES =
			DeferredRegister.create(class_7924.field_41230, "bda");

	/**
	 * This is the mod bus from the constructor. Every register* method binds to it, so it must be
	 * assigned before any of them runs.
	 */
	private final IEventBus eventBus;
	/**
	 * Created once per instance, and getNetworkManager returns this same object every time.
	 */
	private final NetworkManager networkManager = new NeoForgeNetworkManager();

	public bdaNeo(IEventBus pEventBus) {
		// Developer tools are on only when FMLEnvironment.production is false. The inspector check
		// further down depends on this running first.
		BDADeveloperTools.initialize(!FMLEnvironment.production);
		// eventBus is set before common.preInitialize(this). If any register* method is called
		// back from there, it can bind its register; done in the other order, it would see a null
		// bus.
		eventBus = pEventBus;
		eventBus.addListener(this::registerAnimalSpawnPlacements);
		eventBus.addListener(this::addCreativeTabContents);
		BDACommon common = new BDACommon();
		common.preInitialize(this);
		// Each menu factory ignores the buffer argument. The saddle and merchant menus are built
		// from the container id and inventory alone.
		MENUS.register(BDAMenuTypes.DRAGON_SADDLE_ID.method_12832(), () -> IMenuTypeExtension.create((pContainerId, pInventory, pBuffer) -> new DragonSaddleMenu(pContainerId, pInventory)));
		// Every cargo menu this factory builds gets its own new class_1277 of size 27, passed with
		// 3 as the last argument. No storage is shared between menus here.
		MENUS.register(BDAMenuTypes.DRAGON_CARGO_ID.method_12832(), () -> IMenuTypeExtension.create((pContainerId, pInventory, pBuffer) -> new class_1707(BDAMenuTypes.dragonCargo(), pContainerId, pInventory, new class_1277(27), 3)));
		MENUS.register(BDAMenuTypes.HOOLIGAN_MERCHANT_ID.method_12832(), () -> IMenuTypeExtension.create((pContainerId, pInventory, pBuffer) -> new HooliganMerchantMenu(pContainerId, pInventory)));
		// MENUS is bound right here in the constructor, unlike the other registers, which wait for
		// their register* call.
		MENUS.register(eventBus);
		eventBus.addListener(NeoForgeDragonProfileNetwork::register);
		// The inspector's listeners exist only when developer tools were enabled above.
		if (BDADeveloperTools.enabled()) {
			NeoForgeDragonInspector.initialize(eventBus);
		}
		// These handlers go on the global NeoForge bus, not the mod bus, because they react to
		// game and server events rather than loading stages.
		NeoForge.EVENT_BUS.addListener(this::addReloadListeners);
		NeoForge.EVENT_BUS.addListener(this::onEntityJoinLevel);
		NeoForge.EVENT_BUS.addListener(this::onEntityLeaveLevel);
		NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
		NeoForge.EVENT_BUS.addListener(this::onServerAboutToStart);
		NeoForge.EVENT_BUS.addListener(this::onServerStopped);
		NeoForge.EVENT_BUS.addListener(this::onServerTick);
		// initialize runs last, after every listener above is attached.
		common.initialize();
	}

	@Override
	public void registerEntityTypes() {
		// Each entry is wrapped as entry::create, so the entity type is built only when the
		// registry fires. The other register* methods follow the same fill-then-bind pattern.
		BDAEntities.INSTANCE.register((id, entry) -> ENTITIES.register(id.method_12832(), entry::create));
		ENTITIES.register(eventBus);
	}

	@Override
	public void registerMobEffects() {
		BDAEffects.INSTANCE.register((id, entry) -> EFFECTS.register(id.method_12832(), entry::create));
		EFFECTS.register(eventBus);
	}

	@Override
	public void registerBlocks() {
		BDABlocks.INSTANCE.register((id, entry) -> BLOCKS.register(id.method_12832(), entry::create));
		BLOCKS.register(eventBus);
	}

	@Override
	public void registerBlockEntityTypes() {
		BDABlockEntities.INSTANCE.register((id, entry) ->
				BLOCK_ENTITY_TYPES.register(id.method_12832(), entry::create));
		BLOCK_ENTITY_TYPES.register(eventBus);
	}

	@Override
	public void registerItems() {
		BDAItems.INSTANCE.register((id, entry) -> ITEMS.register(id.method_12832(), entry::create));
		ITEMS.register(eventBus);
		// Tabs are bound in the same step as items, because the tab's icon and contents draw on
		// BDAItems.
		BDACreativeModeTabs.register(eventBus);
	}

	@Override
	public void registerEntityAttributes() {
		// The attribute event fires later on the mod bus. At that point every pair from
		// BDAEntities is put into the event, using the result of method_26866 on its attribute
		// builder.
		eventBus.addListener((EntityAttributeCreationEvent event) -> BDAEntities.INSTANCE.registerAttributes((entityType, attributes) ->
				event.put(entityType, attributes.method_26866())));
	}

	/**
	 * Left empty: this loader adds no default packs.
	 */
	@Override
	public void registerDefaultPacks() {
	}

	@Override
	public void registerStats() {
		BDAStats.INSTANCE.register((id, entry) -> STATS.register(id.method_12832(), entry::create));
		STATS.register(eventBus);
	}

	@Override
	public void registerDataComponents() {
		BDADataComponents.INSTANCE.register((id, entry) -> DATA_COMPONENTS.register(id.method_12832(), entry::create));
		DATA_COMPONENTS.register(eventBus);
	}

	@Override
	public void registerWorldgenTypes() {
		BDAWorldgenTypes.STRUCTURE_TYPES.register((id, entry) ->
				STRUCTURE_TYPES.register(id.method_12832(), entry::create));
		STRUCTURE_TYPES.register(eventBus);
		BDAWorldgenTypes.STRUCTURE_PIECE_TYPES.register((id, entry) ->
				STRUCTURE_PIECE_TYPES.register(id.method_12832(), entry::create));
		STRUCTURE_PIECE_TYPES.register(eventBus);
		BDAWorldgenTypes.STRUCTURE_PLACEMENT_TYPES.register((id, entry) ->
				STRUCTURE_PLACEMENT_TYPES.register(id.method_12832(), entry::create));
		STRUCTURE_PLACEMENT_TYPES.register(eventBus);
		BDAWorldgenTypes.STRUCTURE_PROCESSOR_TYPES.register((id, entry) ->
				STRUCTURE_PROCESSOR_TYPES.register(id.method_12832(), entry::create));
		STRUCTURE_PROCESSOR_TYPES.register(eventBus);
	}

	@Override
	public class_1826 createSpawnEgg(Supplier<? extends class_1299<? extends class_1308>> pEntityType,
			int pBackgroundColor,
			int pHighlightColor,
			class_1792.class_1793 pProperties) {
		// The raw Supplier cast lets the wildcard entity-type supplier be passed to
		// DeferredSpawnEggItem's constructor. The entity type is read through the supplier, not
		// fixed here.
		return new DeferredSpawnEggItem((Supplier) pEntityType,
				pBackgroundColor,
				pHighlightColor,
				pProperties);
	}

	@Override
	public class_1826 createHooliganSpawnEgg(boolean pChild, int pBackgroundColor, int pHighlightColor, class_1792.class_1793 pProperties) {
		return new HooliganDeferredSpawnEggItem(pChild, pBackgroundColor, pHighlightColor, pProperties);
	}

	@Override
	public <T extends class_1297> class_1299<T> buildEntityType(class_1299.class_1300<T> pBuilder, class_2960 pId) {
		// The builder is finished with the full id string, namespace included.
		return pBuilder.method_5905(pId.toString());
	}

	@Override
	public List<BDAPlugin> loadSideMods() {
		// Returns an empty immutable list, so no side-mod plugins are loaded through this
		// implementation.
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
		// Returns null whenever no server is running, for example on the client's title screen.
		return ServerLifecycleHooks.getCurrentServer();
	}

	@Override
	public BDAImplementation.Environment getEnvironment() {
		// This follows the physical distribution, not the logical side. A singleplayer game, which
		// runs an integrated server, still reports CLIENT.
		return FMLEnvironment.dist.isClient() ? BDAImplementation.Environment.CLIENT : BDAImplementation.Environment.SERVER;
	}

	@Override
	public boolean isModInstalled(String pModId) {
		return ModList.get().isLoaded(pModId);
	}

	@Override
	public boolean authorizeDragonEggBreeding(class_3218 pLevel, class_1429 pFirst, class_1429 pSecond, class_2338 pEggPosition) {
		// A BabyEntitySpawnEvent is posted with a null child, so other listeners can veto the
		// breeding. Breeding is allowed only if nobody cancelled the event and nobody set a child.
		// For example, a listener that supplies its own child makes this return false, so no egg
		// follows.
		BabyEntitySpawnEvent event = NeoForge.EVENT_BUS.post(new BabyEntitySpawnEvent(pFirst, pSecond, null));
		return !event.isCanceled() && event.getChild() == null;
	}

	private void addReloadListeners(AddReloadListenerEvent pEvent) {
		// The lambda is cast to class_4013 so it matches the listener type. BDADataProvider then
		// reloads against the class_3264.field_14190 pack type.
		pEvent.addListener((class_4013) resourceManager ->
				BDADataProvider.INSTANCE.reload(class_3264.field_14190, resourceManager));
	}

	/**
	 * Runs once after each server tick (the Post phase), and every service gets the same server
	 * instance. If any of them depends on another's work from this tick, changing the order
	 * changes behavior.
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

	private void onEntityJoinLevel(EntityJoinLevelEvent pEvent) {
		// Only server levels are handled; joins in client levels pass through unchanged.
		if (!(pEvent.getLevel() instanceof class_3218 level)) {
			return;
		}
		// Both of the first two checks cancel the join and stop here when they return true. A
		// cancelled entity never gets a profile attached and never reaches DragonGenerationSpawns.
		// Egg persistence is checked first, so the Red Death service never sees an entity it
		// claims.
		if (DragonEggPersistenceCoordinator.onEntityLoaded(level, pEvent.getEntity())) {
			pEvent.setCanceled(true);
			return;
		}
		if (RedDeathEncounterService.onEntityLoaded(level, pEvent.getEntity())) {
			pEvent.setCanceled(true);
			return;
		}
		// Any joining profile host has its stored profile attached before the generation spawn
		// hook sees it.
		if (pEvent.getEntity() instanceof DragonProfileHost dragon) {
			DragonProfileServerService.attachLoadedProfile(level, dragon);
		}
		// Runs for every server-level entity whose join was not cancelled above, not just dragons.
		DragonGenerationSpawns.onEntityLoaded(level, pEvent.getEntity());
	}

	private void onEntityLeaveLevel(EntityLeaveLevelEvent pEvent) {
		// The two checks are independent, so an entity with both awareness and navigation has both
		// cleared. Nothing is cleared when method_8608 is true for the level.
		if (!pEvent.getLevel().method_8608() && pEvent.getEntity() instanceof DragonAwarenessAccess aware) {
			aware.dragonAwareness().clear();
		}
		if (!pEvent.getLevel().method_8608() && pEvent.getEntity() instanceof DragonNavigationAccess navigation) {
			navigation.dragonNavigation().clear();
		}
		// The profile is recorded only when the level is a class_3218. Unloads in any other level
		// skip this record.
		if (pEvent.getLevel() instanceof class_3218 level && pEvent.getEntity() instanceof DragonProfileHost dragon) {
			DragonProfileServerService.recordUnloadedProfile(level, dragon);
		}
	}

	private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent pEvent) {
		// Both services drop per-player state only when the leaving entity is a class_3222.
		if (pEvent.getEntity() instanceof class_3222 player) {
			DragonProfileServerService.clearPlayerState(player);
			BDADataProvider.INSTANCE.clearPlayerState(player);
		}
	}

	private void onServerAboutToStart(ServerAboutToStartEvent pEvent) {
		// A new BDAServer is built each time a server is about to start, so nothing is carried
		// over from a previous world in this process.
		new BDAServer().initialize(this);
	}

	private void onServerStopped(ServerStoppedEvent pEvent) {
		// The static world caches for awareness and navigation are cleared after shutdown, so a
		// later server in the same process starts empty. Map and profile state for the stopped
		// server are cleared next.
		DragonAwareness.clearWorlds();
		DragonAutonomousNavigation.clearWorlds();
		RedDeathMapServerService.stop(pEvent.getServer());
		DragonProfileServerService.clearServerState(pEvent.getServer());
	}

	private void addCreativeTabContents(BuildCreativeModeTabContentsEvent pEvent) {
		// Only the vanilla spawn-egg tab is filled here; the mod's own tab is filled by its
		// populate callback.
		if (pEvent.getTabKey().equals(BDACreativeContents.VANILLA_SPAWN_EGGS_TAB)) {
			BDACreativeContents.populateSpawnEggs(pEvent.getParameters(), pEvent);
		}
	}

	private void registerAnimalSpawnPlacements(RegisterSpawnPlacementsEvent pEvent) {
		// All nine placements use the same class_9169 and heightmap constants and REPLACE any
		// placement already registered for the type. They differ only in the rule check: the
		// passive animals share one rule, yak and seagull have their own, and DRAGON,
		// DEADLY_NADDER and GRONCKLE use separate DragonNaturalSpawnRules checks.
		pEvent.register(BDAEntities.CHICKEN.get(), class_9169.field_48745, class_2902.class_2903.field_13203, BDAAnimalSpawns::checkPassiveAnimalSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.SHEEP.get(), class_9169.field_48745, class_2902.class_2903.field_13203, BDAAnimalSpawns::checkPassiveAnimalSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.YAK.get(), class_9169.field_48745, class_2902.class_2903.field_13203, BDAAnimalSpawns::checkYakSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.SEAGULL.get(), class_9169.field_48745, class_2902.class_2903.field_13203, BDAAnimalSpawns::checkSeagullSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.SONGBIRD.get(), class_9169.field_48745, class_2902.class_2903.field_13203, BDAAnimalSpawns::checkPassiveAnimalSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.CROW.get(), class_9169.field_48745, class_2902.class_2903.field_13203, BDAAnimalSpawns::checkPassiveAnimalSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.DRAGON.get(), class_9169.field_48745, class_2902.class_2903.field_13203, DragonNaturalSpawnRules::checkNightFury, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.DEADLY_NADDER.get(), class_9169.field_48745, class_2902.class_2903.field_13203, DragonNaturalSpawnRules::checkNadder, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		pEvent.register(BDAEntities.GRONCKLE.get(), class_9169.field_48745, class_2902.class_2903.field_13203, DragonNaturalSpawnRules::checkGronckle, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
}
