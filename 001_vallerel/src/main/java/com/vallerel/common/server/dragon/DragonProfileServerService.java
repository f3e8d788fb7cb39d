/*
 * Handles the server side of the dragon profile screens and the roster. Player packets are checked
 * for a valid id, then rate-limited by a per-player DragonProfileRequestLimiter. Each request then
 * goes either to a loaded dragon the player owns, found through LoadedDragonProfileRegistry, or to
 * the stored profile in DragonProfilesSavedData, and the answer goes back as a snapshot payload.
 * Before a loaded dragon is reported or changed, ensureDragonProfile runs refreshDragonProfile, so
 * the stored record and the live saddle flag agree. Entity lifecycle hooks (load, unload, hatch
 * staging, death) keep the registry and the saved data in step. When the saved data does not
 * support the loaded schema, all profile writes are skipped and only live data is sent.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonProfileHost;
import com.vallerel.common.entity.dragon.HatchableDragon;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.common.menu.dragon.DragonCargoMenu;
import com.vallerel.common.menu.dragon.DragonSaddleMenu;
import com.vallerel.common.network.dragon.CallDragonPayload;
import com.vallerel.common.network.dragon.DragonProfileActionAvailability;
import com.vallerel.common.network.dragon.DragonProfileNetworkLimits;
import com.vallerel.common.network.dragon.DragonProfileSnapshotPayload;
import com.vallerel.common.network.dragon.DragonRosterSnapshotPayload;
import com.vallerel.common.network.dragon.OpenDragonCargoPayload;
import com.vallerel.common.network.dragon.OpenDragonSaddlePayload;
import com.vallerel.common.network.dragon.RequestDragonProfilePayload;
import com.vallerel.common.network.dragon.SetDragonCommandPayload;
import com.vallerel.common.server.advancement.AdvancementSavedData;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.map.RedDeathMapServerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1263;
import net.minecraft.class_1321;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only service with no instances. Its single piece of shared mutable state is the limiter
 * map below; everything else lives in the saved-data classes and the registry it calls.
 */
public final class DragonProfileServerService {
    /**
     * One limiter per player object. The weak keys let an entry disappear once the player object
     * is no longer referenced, and clearPlayerState removes it explicitly on top of that. Every
     * access goes through requestLimiter or the tick loop's plain get.
     */
    private static final Map<class_3222, DragonProfileRequestLimiter> REQUEST_LIMITERS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private DragonProfileServerService() {
    }

    /**
     * Answers a profile request from a loaded owned dragon when possible, and otherwise from the
     * stored profile. Nothing is sent when the dragon is neither loaded nor stored for this
     * player.
     */
    public static void requestProfile(class_3222 player, RequestDragonProfilePayload payload) {
        // The limiter is checked last, so a null payload, a bad id or a missing purpose is dropped
        // without using one of the player's profile tokens.
        if (payload == null || !DragonProfileNetworkLimits.isValidDragonId(payload.dragonId())
            || payload.purpose() == null
            || !requestLimiter(player).tryAcquireProfile(serverTick(player))) {
            return;
        }

        // findLoadedOwnedDragon filters by ownership, so a loaded dragon owned by someone else
        // falls through to the stored lookup. That lookup is keyed by this player's id, and so
        // also finds nothing.
        Optional<DragonProfileHost> loadedDragon = findLoadedOwnedDragon(player, payload.dragonId());
        if (loadedDragon.isPresent()) {
            sendSnapshot(player, loadedDragon.get(), payload.purpose());
            return;
        }

        // Fall back to the stored profile of a dragon owned by this player.
        DragonProfilesSavedData.get(player.method_5682()).findDragon(payload.dragonId(), player.method_5667())
                .filter(profile -> profile.lastKnownDragon().isPresent())
            .ifPresent(profile -> sendStoredSnapshot(player, profile, payload.purpose()));
    }

    /**
     * Convenience overload that builds the payload from raw values. It checks the id and the
     * purpose up front, then passes through the full path, which checks them again and applies the
     * rate limit.
     */
    public static void requestProfile(
        class_3222 player, UUID dragonId, RequestDragonProfilePayload.Purpose purpose) {
        if (!DragonProfileNetworkLimits.isValidDragonId(dragonId) || purpose == null) {
            return;
        }
        requestProfile(player, new RequestDragonProfilePayload(dragonId, purpose));
    }

    /**
     * Opens the profile for a dragon already in hand. Unlike requestProfile, it uses no rate-limit
     * token and needs the stricter loaded check, in which the level's lookup by UUID must return
     * this exact entity.
     */
    public static void openProfile(class_3222 player, DragonProfileHost dragon) {
        if (isLoadedOwnedDragon(player, dragon)) {
            sendSnapshot(player, dragon, RequestDragonProfilePayload.Purpose.OPEN);
        }
    }

    /**
     * Registers the dragon in the loaded registry and brings its stored profile up to date. Both
     * happen only when the entity is loaded and owned by this player. Tracking requires a server
     * level.
     */
    public static void attachProfile(class_3222 player, DragonProfileHost dragon) {
        if (isLoadedOwnedDragon(player, dragon)) {
            if (dragon.profileEntity().method_37908() instanceof class_3218 level) {
                LoadedDragonProfileRegistry.track(level, dragon);
            }
            ensureDragonProfile(player, dragon);
        }
    }

    /**
     * Tracks a live, tamed dragon that has just loaded into this level and refreshes its stored
     * profile for its owner.
     */
    public static void attachLoadedProfile(class_3218 level, DragonProfileHost dragon) {
        // The checks below match the ones beginProvisionalHatchProfile uses, so a dragon that
        // could not have been staged is not tracked here either.
        class_1321 entity = dragon.profileEntity();
        UUID ownerId = entity.method_6139();
        if (entity != dragon || entity.method_37908() != level || !entity.method_6181()
            || !entity.method_5805() || entity.method_31481() || ownerId == null) {
            return;
        }
        // Returning before the track call keeps an uncommitted hatchling out of the registry. The
        // registry is only filled for it once HatchProfileAttachment.commit succeeds.
        if (DragonEggPersistenceCoordinator.isPendingHatchCommit(level, entity.method_5667())) {
            // The hatch has not been committed yet.
            return;
        }
        // Track the entity even when its owner is offline.
        LoadedDragonProfileRegistry.track(level, dragon);
        // A recall in progress owns the location update.
        if (DragonRecallServerService.suppressesLocationUpdate(level.method_8503(), entity.method_5667())) {
            // The dragon stays tracked so that recalls and lookups still find it. Only the profile
            // refresh and the advancement recovery are skipped.
            return;
        }
        // The advancement is recovered only when a profile was ensured. That means the schema is
        // supported and the death has not been settled.
        if (ensureDragonProfile(level.method_8503(), ownerId, dragon).isPresent()) {
            recoverHatchAdvancement(level, dragon, ownerId);
        }
    }

    /**
     * Grants the hatch advancement when no hatcher is recorded yet but the egg lifecycle ledger
     * shows this dragon as hatched by the same owner, species and appearance seed.
     */
    private static void recoverHatchAdvancement(
        class_3218 level, DragonProfileHost dragon, UUID owner) {
        // The level lookup must return this exact entity, which rejects a stale or duplicate
        // instance that shares the UUID. A hatcher already recorded in AdvancementSavedData means
        // the advancement was handled, so nothing is granted twice.
        class_1321 entity = dragon.profileEntity();
        if (level.method_14190(entity.method_5667()) != entity
            || !(dragon instanceof HatchableDragon hatchling)
            || AdvancementSavedData.get(level.method_8503()).hatcher(entity.method_5667()) != null) {
            return;
        }
        DragonEggLifecycleLedger.IdentitySnapshot completed = DragonEggLifecycleLedger
            .get(level.method_8503()).identitySnapshot(entity.method_5667()).orElse(null);
        // The ledger entry must be a completed hatch, and owner, species and appearance seed must
        // all match the living dragon. A dragon that shares a UUID but differs in any of these
        // gets no advancement.
        if (completed == null
            || completed.state() != DragonEggLifecycleLedger.LifetimeState.HATCHED
            || !owner.equals(completed.data().owner())
            || hatchling.dragonEggSpecies() != completed.data().species()
            || !hatchling.matchesHatchAppearanceSeed(completed.data().appearanceSeed())) {
            return;
        }
        BDAAdvancements.hatched(level, owner, entity);
    }

    public static void recordUnloadedProfile(class_3218 level, DragonProfileHost dragon) {
        // Untracking happens before any check. Even a dragon that fails the checks below, or has
        // no owner, is removed from the registry when it unloads.
        class_1321 entity = dragon.profileEntity();
        LoadedDragonProfileRegistry.untrack(level, dragon);
        UUID ownerId = entity.method_6139();
        // Unlike the load path, there is no liveness check here, so a dragon unloading while dead
        // or removed still reaches the death-settled check below.
        if (entity != dragon || entity.method_37908() != level || !entity.method_6181()
            || ownerId == null) {
            return;
        }
        // While a recall owns the dragon, its stored record is left alone, so the recall's own
        // location write is not overwritten by the unload position.
        if (DragonRecallServerService.suppressesLocationUpdate(level.method_8503(), entity.method_5667())) {
            return;
        }
        DragonProfilesSavedData data = DragonProfilesSavedData.get(level.method_8503());
        if (!data.supportsLoadedSchema() || data.isDeathSettled(entity.method_5667())) {
            return;
        }
        // ensureDragon receives the live saddle flag, which presumably serves only when the record
        // is first created. refreshDragonProfile then makes the live flag follow whatever saddle
        // the record holds.
        DragonProfilesSavedData.ServerProfile profile =
            data.ensureDragon(entity.method_5667(), ownerId, dragon.isSaddled());
        refreshDragonProfile(data, ownerId, dragon, profile);
    }

    /**
     * Stages a provisional profile for a hatching dragon. The returned handle commits or rolls
     * back the profile; an empty handle is returned when no profile could be admitted.
     */
    public static HatchProfileAttachment beginProvisionalHatchProfile(
        class_3218 level, HatchableDragon dragon) {
        // The same identity and state checks as attachLoadedProfile. Failing any of them gives an
        // empty handle, whose isAdmitted is false and whose commit throws.
        class_1321 entity = dragon.profileEntity();
        UUID ownerId = entity.method_6139();
        if (entity != dragon || entity.method_37908() != level || !entity.method_6181()
            || !entity.method_5805() || entity.method_31481() || ownerId == null) {
            return HatchProfileAttachment.empty();
        }
        DragonProfilesSavedData data = DragonProfilesSavedData.get(level.method_8503());
        if (!data.supportsLoadedSchema() || data.isDeathSettled(entity.method_5667())) {
            return HatchProfileAttachment.empty();
        }
        // The handle keeps the UUIDs as they were at staging time. commit compares them against
        // the entity again, so a dragon whose id or owner changed in between is rolled back rather
        // than committed.
        return data.beginProvisionalDragon(entity.method_5667(), ownerId, dragon.isSaddled())
            .map(provisional -> new HatchProfileAttachment(
                data, provisional, entity.method_5667(), ownerId))
            .orElseGet(HatchProfileAttachment::empty);
    }

    /**
     * Drops the player's flight, recall and limiter state. Removing the limiter here also discards
     * any queued roster acknowledgement and resets all of the player's rate windows.
     */
    public static void clearPlayerState(class_3222 player) {
        MountedDragonFlightServerService.clearPlayerState(player);
        DragonRecallServerService.clearPlayerState(player);
        REQUEST_LIMITERS.remove(player);
    }

    /**
     * Clears recall state and the loaded registry for the server. Per-player limiters are not
     * touched here; they go through clearPlayerState or the weak keys.
     */
    public static void clearServerState(MinecraftServer server) {
        DragonRecallServerService.clearServerState(server);
        LoadedDragonProfileRegistry.clear(server);
    }

    public static void releaseInventoryOnDeath(class_3218 level, DragonProfileHost dragon) {
        // The host must be the entity itself and belong to this level. Otherwise the death is
        // ignored and nothing is settled or dropped.
        class_1321 entity = dragon.profileEntity();
        if (entity != dragon || entity.method_37908() != level) {
            return;
        }
        if (DragonEggPersistenceCoordinator.isPendingHatchCommit(level, entity.method_5667())) {
            // The hatch has not been committed, so there is no settled inventory to release.
            return;
        }

        // Settle the death in saved data and drop the stored inventory at the dragon.
        DragonProfilesSavedData data = DragonProfilesSavedData.get(level.method_8503());
        if (!data.supportsLoadedSchema()) {
            return;
        }
        // The saddle flag is read before it is cleared on the next line, so settleDragonDeath
        // still sees a saddle the dragon was wearing. Swapping the two lines would lose it from
        // the released inventory.
        DragonProfilesSavedData.DeathInventory inventory =
            data.settleDragonDeath(entity.method_5667(), dragon.isSaddled(), level.method_8510());
        dragon.setSaddled(false);
        // Each stack returned by the settlement is handed to the entity, which places the dragon's
        // stored cargo and saddle at its position.
        for (class_1799 stack : inventory.itemStacks()) {
            entity.method_5775(stack);
        }
    }

    /**
     * Sends the roster right away when a roster token is available. Otherwise the request is
     * dropped, with no queueing.
     */
    public static void requestRoster(class_3222 player) {
        if (!requestLimiter(player).tryAcquireRoster(serverTick(player))) {
            return;
        }
        sendRosterSnapshot(player);
    }

    /**
     * Moves a dragon within the player's roster order. {@code before == null} means the end of the
     * list; only dragons from {@code DragonProfilesSavedData.profilesForOwner} are available.
     */
    public static void moveRosterEntry(class_3222 player, UUID dragon, @Nullable UUID before) {
        // Writes to the roster order are refused under an unsupported schema, just as profile
        // writes are.
        DragonProfilesSavedData profiles = DragonProfilesSavedData.get(player.method_5682());
        if (!profiles.supportsLoadedSchema()) {
            return;
        }
        // The candidate list uses the same valid-id filter and MAX_ROSTER_ENTRIES cap as
        // sendRosterSnapshot. The filter runs before the cap, so invalid ids never take up one of
        // the capped slots.
        List<UUID> available = profiles.profilesForOwner(player.method_5667()).stream()
            .map(DragonProfilesSavedData.ServerProfile::dragonId)
            .filter(DragonProfileNetworkLimits::isValidDragonId)
            .limit(DragonProfileNetworkLimits.MAX_ROSTER_ENTRIES)
            .toList();
        // DragonRosterOrderSavedData receives the candidate list, so it can judge the dragon and
        // the before id against dragons this player may actually order.
        DragonRosterOrderSavedData.get(player.method_5682())
            .move(player.method_5667(), available, dragon, before);
        // The updated roster is sent back on a later tick.
        requestLimiter(player).queueRosterAcknowledgement();
    }

    /**
     * Polls only players that already have a limiter; get is used rather than requestLimiter, so
     * this loop creates none. A queued acknowledgement becomes one roster send once the limiter
     * allows it for the current tick.
     */
    public static void tickRosterAcknowledgements(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            DragonProfileRequestLimiter limiter = REQUEST_LIMITERS.get(player);
            if (limiter != null && limiter.pollRosterAcknowledgement(serverTick(player))) {
                sendRosterSnapshot(player);
            }
        }
    }

    /**
     * The recall token is acquired with the profile id, so how the limiter spaces recalls may
     * depend on the dragon as well as the player. The id check comes first so that a bad id uses
     * no token.
     */
    public static void callDragon(class_3222 player, CallDragonPayload payload) {
        if (payload == null || !DragonProfileNetworkLimits.isValidDragonId(payload.profileId())
            || !requestLimiter(player).tryAcquireRecall(payload.profileId(), serverTick(player))) {
            return;
        }
        DragonRecallServerService.request(player, payload.profileId());
    }

    /**
     * Overload from a raw id. It validates the id, then wraps it so that the payload path applies
     * the rate limit.
     */
    public static void callDragon(class_3222 player, UUID profileId) {
        if (!DragonProfileNetworkLimits.isValidDragonId(profileId)) {
            return;
        }
        callDragon(player, new CallDragonPayload(profileId));
    }

    /**
     * Sends the player's roster. A loaded owned dragon refreshes its stored profile before its
     * entry is built.
     */
    static void sendRosterSnapshot(class_3222 player) {
        // With an unsupported schema no roster is sent at all, not even an empty one.
        DragonProfilesSavedData data = DragonProfilesSavedData.get(player.method_5682());
        if (!data.supportsLoadedSchema()) {
            return;
        }
        // Profiles with invalid ids are dropped before the cap. With a cap of N, the roster holds
        // at most N valid entries, taken in profilesForOwner order.
        List<DragonProfilesSavedData.ServerProfile> profiles = data.profilesForOwner(player.method_5667())
            .stream()
            .filter(profile -> DragonProfileNetworkLimits.isValidDragonId(profile.dragonId()))
            .limit(DragonProfileNetworkLimits.MAX_ROSTER_ENTRIES)
            .toList();
        int rosterSize = profiles.size();
        List<DragonRosterSnapshotPayload.Entry> entries = new ArrayList<>(rosterSize);
        for (int profileIndex = 0; profileIndex < rosterSize; profileIndex++) {
            DragonProfilesSavedData.ServerProfile profile = profiles.get(profileIndex);
            // A loaded dragon refreshes its record first, so its entry shows live name, health and
            // saddle state. If that refresh yields nothing (schema or death-settled), the dragon
            // is left out of the roster.
            Optional<DragonProfileHost> loadedDragon = findLoadedOwnedDragon(player, profile.dragonId());
            if (loadedDragon.isPresent()) {
                Optional<DragonProfilesSavedData.ServerProfile> refreshed =
                    ensureDragonProfile(player, loadedDragon.get());
                if (refreshed.isEmpty()) {
                    continue;
                }
                profile = refreshed.get();
            }
            DragonProfilesSavedData.LastKnownDragon snapshot = profile.lastKnownDragon().orElseThrow();
            DragonProfilesSavedData.LastKnownDragonLocation location =
                profile.lastKnownLocation().orElse(null);
            // -1 marks a dragon that is not loaded. The loaded flag in the entry is derived from
            // this value being at least zero, rather than computed separately.
            int entityId = loadedDragon.map(dragon -> dragon.profileEntity().method_5628()).orElse(-1);
            // Fields from an unknown location fall back to a null dimension and coordinates 0, 0,
            // 0. The separate hasLocation flag tells the client not to trust those zeros.
            entries.add(new DragonRosterSnapshotPayload.Entry(
                profile.dragonId(),
                entityId,
                snapshot.entityTypeId(),
                DragonProfileNetworkLimits.boundShortText(snapshot.dragonName()),
                DragonProfileNetworkLimits.boundShortText(snapshot.speciesName()), snapshot.baby(),
                snapshot.lifeStage(), snapshot.appearanceIdentityHash(),
                hasPresentableSaddle(profile.saddleSnapshot()),
                entityId >= 0, location != null,
                location == null ? null : location.dimension().method_29177(),
                location == null ? 0 : location.position().method_10263(),
                location == null ? 0 : location.position().method_10264(),
                location == null ? 0 : location.position().method_10260()
            ));
        }
        // Base order is display name ignoring case, then the UUID string as a tie-break. For
        // example, "ember" and "Ember" compare equal, so their order comes from their UUID strings
        // and is stable from one send to the next.
        entries.sort(Comparator.comparing(DragonRosterSnapshotPayload.Entry::dragonNameText,
                String.CASE_INSENSITIVE_ORDER)
            .thenComparing(entry -> entry.dragonId().toString()));
        // The saved roster order is applied on top of the name-sorted list.
        List<UUID> order = DragonRosterOrderSavedData.get(player.method_5682()).order(
            player.method_5667(),
            entries.stream().map(DragonRosterSnapshotPayload.Entry::dragonId).toList());
        // The saved order is a list of UUIDs, so entries are indexed by id to rebuild the payload
        // in that order.
        Map<UUID, DragonRosterSnapshotPayload.Entry> byId = new HashMap<>();
        for (DragonRosterSnapshotPayload.Entry entry : entries) {
            byId.put(entry.dragonId(), entry);
        }
        BDANetwork.sendPacket(player, new DragonRosterSnapshotPayload(
            order.stream().map(byId::get).toList()
        ));
    }

    /**
     * Stores the dragon's location after a recall has brought it to its owner.
     */
    static void confirmRecallArrival(class_3222 player, DragonProfileHost dragon) {
        // Only acts while the dragon is loaded, owned and the exact instance in its level.
        if (!isLoadedOwnedDragon(player, dragon)) {
            return;
        }

        // ensureDragonProfile refreshes the record, but its location write is skipped while a
        // recall suppresses updates. The explicit write below stores the arrival point regardless
        // of that suppression.
        Optional<DragonProfilesSavedData.ServerProfile> profile = ensureDragonProfile(player, dragon);
        class_1321 entity = dragon.profileEntity();
        if (profile.isEmpty() || !(entity.method_37908() instanceof class_3218 level)) {
            return;
        }
        DragonProfilesSavedData.get(player.method_5682()).updateLastKnownDragonLocation(
            entity.method_5667(),
            player.method_5667(),
            new DragonProfilesSavedData.LastKnownDragonLocation(level.method_27983(), entity.method_24515())
        );
    }

    /**
     * Rate-limits map requests with a map token, then hands the request to
     * RedDeathMapServerService.
     */
    public static void requestRedDeathMap(class_3222 player) {
        if (!requestLimiter(player).tryAcquireMap(serverTick(player))) {
            return;
        }
        RedDeathMapServerService.request(player);
    }

    /**
     * Applies a command to a loaded owned dragon when the command action is available. In every
     * loaded case the client gets a REFRESH snapshot of the server's state afterwards.
     */
    public static void updateCommand(class_3222 player, SetDragonCommandPayload payload) {
        // As elsewhere, the token is acquired only after the payload passes its null and id
        // checks.
        if (payload == null || !DragonProfileNetworkLimits.isValidDragonId(payload.profileId())
            || payload.command() == null
            || !requestLimiter(player).tryAcquireCommand(serverTick(player))) {
            return;
        }

        // For a dragon that is not loaded, only the stored view is resent, so the client's screen
        // falls back to read-only data.
        Optional<DragonProfileHost> dragon = findLoadedOwnedDragon(player, payload.profileId());
        if (dragon.isEmpty()) {
            refreshStoredProfile(player, payload.profileId());
            return;
        }

        // The && short-circuits, so ensureDragonProfile (which writes saved data) runs only when
        // the command is available. The command is applied only if the profile could be ensured.
        if (profileActions(player, dragon.get()).command().available()
            && !ensureDragonProfile(player, dragon.get()).isEmpty()) {
            dragon.get().setCommand(payload.command());
            sendSnapshot(player, dragon.get(), RequestDragonProfilePayload.Purpose.REFRESH);
        } else {
            // Send the server's current state back instead of applying the request.
            sendSnapshot(player, dragon.get(), RequestDragonProfilePayload.Purpose.REFRESH);
        }
    }

    /**
     * Raw-value overload. It validates the id and the command, then goes through the payload path
     * and its rate limit.
     */
    public static void updateCommand(
        class_3222 player, UUID profileId, DragonCommand command) {
        if (!DragonProfileNetworkLimits.isValidDragonId(profileId) || command == null) {
            return;
        }
        updateCommand(player, new SetDragonCommandPayload(profileId, command));
    }

    /**
     * A null payload returns empty without touching the limiter.
     */
    public static OptionalInt openCargo(class_3222 player, OpenDragonCargoPayload payload) {
        return payload == null ? OptionalInt.empty()
            : openCargo(player, payload.profileId());
    }

    /**
     * Packet entry point that discards the container id returned by openCargo.
     */
    public static void handleOpenCargoRequest(class_3222 player, UUID profileId) {
        openCargo(player, profileId);
    }

    /**
     * Returns the opened menu's container id, or empty whenever any gate fails. A menu token is
     * used once the id is valid, even if the dragon then turns out to be missing or out of range.
     */
    public static OptionalInt openCargo(class_3222 player, UUID profileId) {
        if (!DragonProfileNetworkLimits.isValidDragonId(profileId)
            || !requestLimiter(player).tryAcquireMenu(serverTick(player))) {
            return OptionalInt.empty();
        }

        Optional<DragonProfileHost> dragon = findLoadedOwnedDragon(player, profileId);
        if (dragon.isEmpty()) {
            refreshStoredProfile(player, profileId);
            return OptionalInt.empty();
        }
        // An unavailable action answers with a REFRESH snapshot, so the client sees the current
        // availability and its reason.
        if (!profileActions(player, dragon.get()).cargo().available()) {
            sendSnapshot(player, dragon.get(), RequestDragonProfilePayload.Purpose.REFRESH);
            return OptionalInt.empty();
        }

        // The saved data is fetched before ensuring the profile and then handed to openCargoMenu,
        // which builds the container from the refreshed record.
        DragonProfilesSavedData data = DragonProfilesSavedData.get(player.method_5682());
        if (ensureDragonProfile(player, dragon.get()).isEmpty()) {
            return OptionalInt.empty();
        }
        return openCargoMenu(player, data, dragon.get());
    }

    /**
     * A null payload returns empty without touching the limiter.
     */
    public static OptionalInt openSaddle(class_3222 player, OpenDragonSaddlePayload payload) {
        return payload == null ? OptionalInt.empty()
            : openSaddle(player, payload.profileId());
    }

    /**
     * Packet entry point that discards the container id returned by openSaddle.
     */
    public static void handleOpenSaddleRequest(class_3222 player, UUID profileId) {
        openSaddle(player, profileId);
    }

    /**
     * Mirrors openCargo step for step, using the saddle availability and the saddle container.
     */
    public static OptionalInt openSaddle(class_3222 player, UUID profileId) {
        if (!DragonProfileNetworkLimits.isValidDragonId(profileId)
            || !requestLimiter(player).tryAcquireMenu(serverTick(player))) {
            return OptionalInt.empty();
        }

        Optional<DragonProfileHost> dragon = findLoadedOwnedDragon(player, profileId);
        if (dragon.isEmpty()) {
            refreshStoredProfile(player, profileId);
            return OptionalInt.empty();
        }
        if (!profileActions(player, dragon.get()).saddle().available()) {
            sendSnapshot(player, dragon.get(), RequestDragonProfilePayload.Purpose.REFRESH);
            return OptionalInt.empty();
        }

        DragonProfilesSavedData data = DragonProfilesSavedData.get(player.method_5682());
        if (ensureDragonProfile(player, dragon.get()).isEmpty()) {
            return OptionalInt.empty();
        }
        return openSaddleMenu(player, data, dragon.get());
    }

    public static boolean synchronizeSaddleEquipment(
        class_3222 player, DragonProfileHost dragon, boolean equipped) {
        // Returns true only when the stored saddle state actually changed and the live flag was
        // set to match. A false return means nothing was changed, or the request was refused and a
        // REFRESH snapshot was sent.
        if (player == null || dragon == null || !isLoadedOwnedDragon(player, dragon)) {
            return false;
        }
        ProfileActions actions = profileActions(player, dragon);
        if (!actions.saddle().available()) {
            sendSnapshot(player, dragon, RequestDragonProfilePayload.Purpose.REFRESH);
            return false;
        }
        Optional<DragonProfilesSavedData.ServerProfile> ensured =
            ensureDragonProfile(player, dragon);
        if (ensured.isEmpty()) {
            return false;
        }

        // The stored state is read before the write, so the authority check can tell a refused
        // change from one that was already in place.
        boolean storedEquippedBefore =
            DragonSaddleItem.isDragonSaddle(ensured.get().saddleSnapshot());
        DragonProfilesSavedData data = DragonProfilesSavedData.get(player.method_5682());
        boolean changed = data.setSaddleEquipped(
            dragon.profileEntity().method_5667(),
            player.method_5667(),
            equipped
        );
        // Example: stored has no saddle, the request is to equip, and setSaddleEquipped returns
        // false. Then false differs from true, the request is refused, and the client is
        // refreshed. Had the stored state already been equipped, the same false would be accepted
        // as a no-op.
        if (!hasSaddleTransitionAuthority(changed, storedEquippedBefore, equipped)) {
            sendSnapshot(player, dragon, RequestDragonProfilePayload.Purpose.REFRESH);
            return false;
        }

        // The prior live flag is captured so that a failing setSaddled call can be undone.
        boolean previousLiveState = dragon.isSaddled();
        try {
            // If this throws, the stored write is reversed only when one was made, and the live
            // flag is restored only when it actually moved. The original failure is then rethrown
            // unchanged.
            dragon.setSaddled(equipped);
        } catch (RuntimeException | Error failure) {
            // Restore the stored and live saddle state before rethrowing.
            if (changed) {
                data.setSaddleEquipped(
                    dragon.profileEntity().method_5667(),
                    player.method_5667(),
                    !equipped
                );
            }
            if (dragon.isSaddled() != previousLiveState) {
                dragon.setSaddled(previousLiveState);
            }
            throw failure;
        }
        return changed;
    }

    /**
     * A saddle transition is accepted when the stored state changed, or when it already matched
     * the requested state.
     */
    static boolean hasSaddleTransitionAuthority(
        boolean storedStateChanged, boolean storedEquippedBefore, boolean requestedEquipped) {
        // Truth table: a change always passes; with no change, it passes only when the old stored
        // state already equals the request. Example: (false, true, false) fails, because the
        // stored state says equipped and the request says unequipped.
        return storedStateChanged || storedEquippedBefore == requestedEquipped;
    }

    private static OptionalInt openCargoMenu(
        class_3222 player, DragonProfilesSavedData data, DragonProfileHost dragon) {
        // The use predicate passed to the container re-runs the availability checks, so moving
        // away or unloading the dragon while the menu is open ends access.
        class_1321 entity = dragon.profileEntity();
        Optional<class_1263> cargo = data.createCargoContainer(
            entity.method_5667(),
            player.method_5667(),
            menuPlayer -> canUseDragonCargo(menuPlayer, dragon)
        );
        if (cargo.isEmpty()) {
            return OptionalInt.empty();
        }

        class_2561 title = class_2561.method_43471("bda.gui.dragon_profile.cargo.title");
        // The menu factory receives the container created above and the host dragon. The title
        // comes from a translation key rather than a literal.
        return player.method_17355(new class_747(
            (containerId, playerInventory, menuPlayer) ->
                new DragonCargoMenu(containerId, playerInventory, cargo.get(), dragon),
            title
        ));
    }

    private static OptionalInt openSaddleMenu(
        class_3222 player, DragonProfilesSavedData data, DragonProfileHost dragon) {
        // Three callbacks are handed to the saddle container: who may use it, which stacks it
        // accepts, and what to do when its equipped state changes.
        class_1321 entity = dragon.profileEntity();
        Optional<class_1263> saddle = data.createSaddleContainer(
            entity.method_5667(),
            player.method_5667(),
            menuPlayer -> canUseDragonSaddle(menuPlayer, dragon),
            // The saddle slot only accepts items while the dragon's life stage is rideable.
            stack -> dragon.profileLifeStage().rideable(),
            equipped -> {
                // Mirror the stored saddle state onto the entity while it is still loaded and owned.
                if (isLoadedOwnedDragon(player, dragon)) {
                    // Only the live flag is set here. The guard skips the update once the dragon
                    // has unloaded or changed owner while the menu was open.
                    dragon.setSaddled(equipped);
                }
            }
        );
        if (saddle.isEmpty()) {
            return OptionalInt.empty();
        }

        class_2561 title = class_2561.method_43471("bda.gui.dragon_profile.saddle.title");
        // Unlike the cargo menu, the saddle menu factory receives only the container, not the
        // dragon.
        return player.method_17355(new class_747(
            (containerId, playerInventory, menuPlayer) ->
                new DragonSaddleMenu(containerId, playerInventory, saddle.get()),
            title
        ));
    }

    private static Optional<DragonProfilesSavedData.ServerProfile> ensureDragonProfile(
        class_3222 player, DragonProfileHost dragon) {
        // Shorthand that uses the player as owner and the player's server.
        return ensureDragonProfile(player.method_5682(), player.method_5667(), dragon);
    }

    private static Optional<DragonProfilesSavedData.ServerProfile> ensureDragonProfile(
        MinecraftServer server, UUID ownerId, DragonProfileHost dragon) {
        // Central gate for profile writes. It yields empty under an unsupported schema or after
        // death settlement, and callers treat empty as "refuse the action". Otherwise the record
        // is created if needed, refreshed from the live entity, and returned.
        class_1321 entity = dragon.profileEntity();
        DragonProfilesSavedData data = DragonProfilesSavedData.get(server);
        if (!data.supportsLoadedSchema() || data.isDeathSettled(entity.method_5667())) {
            return Optional.empty();
        }

        DragonProfilesSavedData.ServerProfile profile =
            data.ensureDragon(entity.method_5667(), ownerId, dragon.isSaddled());
        refreshDragonProfile(data, ownerId, dragon, profile);
        return Optional.of(profile);
    }

    /**
     * Handle for a provisional hatch profile. It is resolved exactly once, either by committing
     * the profile for the unchanged dragon or by rolling it back.
     */
    public static final class HatchProfileAttachment {
        /**
         * data and provisional are both null only in the empty handle, which is how isAdmitted and
         * commit tell it apart.
         */
        private final DragonProfilesSavedData data;
        private final DragonProfilesSavedData.ProvisionalProfile provisional;
        private final UUID dragonId;
        private final UUID ownerId;
        /**
         * Set once by commit, by rollback or by a failed empty commit. After that, every method
         * returns without further effect.
         */
        private boolean resolved;

        private HatchProfileAttachment(DragonProfilesSavedData data,
            DragonProfilesSavedData.ProvisionalProfile provisional,
            UUID dragonId, UUID ownerId) {
            this.data = data;
            this.provisional = provisional;
            this.dragonId = dragonId;
            this.ownerId = ownerId;
        }

        private static HatchProfileAttachment empty() {
            // Every field is null and resolved starts false. The first commit on this handle
            // therefore throws, and rollback simply marks it resolved.
            return new HatchProfileAttachment(null, null, null, null);
        }

        public boolean isAdmitted() {
            return !resolved && this.data != null && provisional != null;
        }

        /**
         * Refuses silently after resolution. An empty handle is marked resolved before it throws,
         * so a second commit call returns quietly instead of throwing again.
         */
        public void commit(class_3218 level, HatchableDragon dragon) {
            if (resolved) {
                return;
            }
            if (this.data == null) {
                resolved = true;
                throw new IllegalStateException("Hatch profile identity was not admitted");
            }

            class_1321 entity = dragon.profileEntity();
            // Host and entity must be the same object in the same level, with the UUID and owner
            // captured at staging. Any mismatch rolls back before throwing, so no provisional
            // entry is left behind.
            if (entity != dragon || entity.method_37908() != level
                || !dragonId.equals(entity.method_5667()) || !ownerId.equals(entity.method_6139())) {
                rollback();
                throw new IllegalStateException("Hatch profile identity changed before commit");
            }
            try {
                // resolved is set only after commit, refresh and tracking all succeed. A failure
                // in any of the three rolls the provisional profile back and rethrows.
                DragonProfilesSavedData.ServerProfile profile =
                    data.commitProvisionalDragon(provisional, ownerId);
                refreshDragonProfile(data, ownerId, dragon, profile);
                LoadedDragonProfileRegistry.track(level, dragon);
                resolved = true;
            } catch (RuntimeException | Error failure) {
                rollback();
                throw failure;
            }
        }

        /**
         * Idempotent: safe to call after commit or more than once. Only an admitted, unresolved
         * handle actually calls rollbackProvisionalDragon.
         */
        public void rollback() {
            if (resolved) {
                return;
            }
            if (this.data != null) {
                data.rollbackProvisionalDragon(provisional);
            }
            this.resolved = true;
        }
    }

    /**
     * Writes the live entity's summary into the stored record, and its location unless a recall
     * suppresses location updates. It first forces the live saddle flag to match the stored saddle
     * item, so the stored side wins any disagreement.
     */
    private static void refreshDragonProfile(
        DragonProfilesSavedData data,
        UUID ownerId,
        DragonProfileHost dragon,
        DragonProfilesSavedData.ServerProfile profile) {
        class_1321 entity = dragon.profileEntity();
        boolean storedSaddle = DragonSaddleItem.isDragonSaddle(profile.saddleSnapshot());
        if (dragon.isSaddled() != storedSaddle) {
            dragon.setSaddled(storedSaddle);
        }

        // The maximum is at least 1, so a rounded maximum of 0 (for example 0.4) becomes 1.
        int healthMaximum = Math.max(1, Math.round(entity.method_6063()));
        String species = DragonProfileNetworkLimits.boundShortText(
            dragon.profileSpeciesName());
        // Use the custom name when present, otherwise the species name.
        String dragonName = DragonProfileNetworkLimits.boundShortText(
            entity.method_16914()
                ? entity.method_5797().getString()
                : species
        );
        data.updateLastKnownDragon(
            entity.method_5667(),
            ownerId,
            new DragonProfilesSavedData.LastKnownDragon(
                class_7923.field_41177.method_10221(entity.method_5864()),
                dragonName,
                species,
                Math.max(0, Math.min(healthMaximum, Math.round(entity.method_6032()))),
                healthMaximum,
                dragon.profileLifeStage(),
                DragonProfileNetworkLimits.boundSummaryText(dragon.profileAppearanceSummary()),
                dragon.profileAppearanceIdentityHash(),
                dragon.getCommand()
            )
        );

        // The location is written only when the entity is in a server level and no recall
        // suppresses updates. Otherwise the previous stored location is kept.
        if (entity.method_37908() instanceof class_3218 serverLevel
            && !DragonRecallServerService.suppressesLocationUpdate(
            serverLevel.method_8503(), entity.method_5667())) {
            data.updateLastKnownDragonLocation(
                entity.method_5667(),
                ownerId,
                new DragonProfilesSavedData.LastKnownDragonLocation(
                    serverLevel.method_27983(), entity.method_24515()
                )
            );
        }
    }

    /**
     * Ownership is checked with isOwnedDragon only. Unlike isLoadedOwnedDragon, the level's lookup
     * by UUID is not compared here, since the registry is relied on for that.
     */
    static Optional<DragonProfileHost> findLoadedOwnedDragon(
        class_3222 player, UUID dragonId) {
        return LoadedDragonProfileRegistry.find(player.method_5682(), dragonId)
            .filter(dragon -> isOwnedDragon(player, dragon));
    }

    /**
     * Creates the limiter on first use. The block locks the same map monitor that
     * Collections.synchronizedMap uses internally, so the lookup and the insert happen as one
     * step.
     */
    private static DragonProfileRequestLimiter requestLimiter(class_3222 player) {
        synchronized (REQUEST_LIMITERS) {
            return REQUEST_LIMITERS.computeIfAbsent(player, ignored -> new DragonProfileRequestLimiter());
        }
    }

    /**
     * This and the following mounted-action helpers are thin wrappers that pass the current tick
     * to the player's shared limiter. Calling one uses up the matching token when it returns true.
     */
    static boolean allowMountedTakeoff(class_3222 player) {
        return requestLimiter(player).tryAcquireTakeoff(serverTick(player));
    }

    static boolean allowMountedBarrelRoll(class_3222 player) {
        return requestLimiter(player).tryAcquireBarrelRoll(serverTick(player));
    }

    static boolean allowMountedBite(class_3222 player) {
        return requestLimiter(player).tryAcquireBite(serverTick(player));
    }

    static boolean allowMountedPlasma(class_3222 player) {
        return requestLimiter(player).tryAcquirePlasma(serverTick(player));
    }

    static boolean allowMountedSecondaryRanged(class_3222 player) {
        return requestLimiter(player).tryAcquireSecondaryRanged(serverTick(player));
    }

    /**
     * Decides whether to forward a plasma charge state change, based on the charging flag and the
     * current tick.
     */
    static boolean shouldForwardMountedPlasmaCharge(class_3222 player, boolean charging) {
        return requestLimiter(player).shouldForwardPlasmaCharge(charging, serverTick(player));
    }

    /**
     * Variant that also passes whether the charge is continuous to the limiter.
     */
    static boolean shouldForwardMountedPlasmaCharge(
        class_3222 player, boolean charging, boolean continuous) {
        return requestLimiter(player).shouldForwardPlasmaCharge(
            charging, serverTick(player), continuous);
    }

    /**
     * Decides whether to forward a boost request, using the same tick source as the other mounted
     * actions.
     */
    static boolean shouldForwardMountedBoost(class_3222 player, boolean requested) {
        return requestLimiter(player).shouldForwardBoost(requested, serverTick(player));
    }

    private static long serverTick(class_3222 player) {
        // The server's int tick counter is read as unsigned, so limiter arithmetic stays
        // non-negative after wraparound. For example, -1 becomes 4294967295 rather than a negative
        // long.
        return Integer.toUnsignedLong(player.method_5682().method_3780());
    }

    private static boolean isLoadedOwnedDragon(class_3222 player, DragonProfileHost dragon) {
        class_1321 entity = dragon.profileEntity();
        // Adds three conditions to ownership: a server level, the same server as the player, and
        // the level's lookup by UUID returning this exact instance. A duplicate entity with the
        // same UUID fails the last check.
        return isOwnedDragon(player, dragon) && entity.method_37908() instanceof class_3218 level
            && level.method_8503() == player.method_5682()
            && level.method_14190(entity.method_5667()) == entity;
    }

    private static boolean isOwnedDragon(class_3222 player, DragonProfileHost dragon) {
        class_1321 entity = dragon.profileEntity();
        // The host must be the entity itself. A null owner makes equals return false, so an
        // ownerless dragon is never treated as owned.
        return entity == dragon && entity.method_6181() && entity.method_5805()
            && !entity.method_31481()
            && player.method_5667().equals(entity.method_6139());
    }

    /**
     * Re-checks cargo availability for each menu use rather than relying on the state at opening.
     */
    private static boolean canUseDragonCargo(class_1657 player, DragonProfileHost dragon) {
        // A non-server player fails immediately. Otherwise the full availability rules are
        // re-evaluated on each call.
        return player instanceof class_3222 serverPlayer
            && profileActions(serverPlayer, dragon).cargo().available();
    }

    /**
     * Re-checks saddle availability for each menu use rather than relying on the state at opening.
     */
    private static boolean canUseDragonSaddle(class_1657 player, DragonProfileHost dragon) {
        // Same pattern as the cargo check, using saddle availability.
        return player instanceof class_3222 serverPlayer
            && profileActions(serverPlayer, dragon).saddle().available();
    }

    private static ProfileActions profileActions(
        class_3222 player, DragonProfileHost dragon) {
        class_1321 entity = dragon.profileEntity();
        // The flags form a chain. Not loaded forces sameDimension false, which forces
        // withinUseRange false, so an unloaded dragon fails every condition that depends on
        // position.
        boolean loaded = isLoadedOwnedDragon(player, dragon);
        boolean readOnly = !DragonProfilesSavedData.get(player.method_5682()).supportsLoadedSchema();
        boolean sameDimension = loaded && player.method_37908() == entity.method_37908();
        // Use range is the value returned by method_5858 compared against 64.0. Cargo and saddle
        // receive it, while command availability ignores dimension and range.
        boolean withinUseRange = sameDimension && player.method_5858(entity) <= 64.0D;
        return new ProfileActions(
            DragonProfileAccessRules.commandAvailability(true, readOnly, loaded),
            DragonProfileAccessRules.cargoAvailability(
                true, readOnly, loaded, sameDimension, withinUseRange, dragon.profileLifeStage()),
            DragonProfileAccessRules.saddleAvailability(
                    true, readOnly, loaded, sameDimension, withinUseRange, dragon.profileLifeStage())
        );
    }

    /**
     * Availability of the three actions, computed together so each reply and each gate uses a
     * single consistent evaluation.
     */
    private record ProfileActions(DragonProfileActionAvailability command,
                                  DragonProfileActionAvailability cargo,
                                  DragonProfileActionAvailability saddle) {
    }

    private static void sendSnapshot(
        class_3222 player,
        DragonProfileHost dragon,
        RequestDragonProfilePayload.Purpose purpose) {
        // Under an unsupported schema nothing is written. The saddle is inferred from the live
        // flag and the cargo is shown as CARGO_CAPACITY empty slots, since no stored cargo can be
        // read.
        DragonProfilesSavedData data = DragonProfilesSavedData.get(player.method_5682());
        if (!data.supportsLoadedSchema()) {
            sendLiveSnapshot(
                player,
                dragon,
                purpose,
                dragon.isSaddled() ? DragonSaddleItem.defaultInstance() : class_1799.field_8037,
                Collections.nCopies(DragonProfilesSavedData.CARGO_CAPACITY, class_1799.field_8037)
            );
            return;
        }
        // Otherwise the profile is ensured first, which also refreshes it, and saddle and cargo
        // come from the stored record. A death-settled dragon gets no snapshot at all.
        Optional<DragonProfilesSavedData.ServerProfile> ensuredProfile =
            ensureDragonProfile(player, dragon);
        if (ensuredProfile.isEmpty()) {
            return;
        }
        DragonProfilesSavedData.ServerProfile profile = ensuredProfile.get();
        sendLiveSnapshot(
            player,
            dragon,
            purpose,
            profile.saddleSnapshot(),
            profile.cargoSnapshot()
        );
    }

    private static void sendLiveSnapshot(
        class_3222 player,
        DragonProfileHost dragon,
        RequestDragonProfilePayload.Purpose purpose,
        class_1799 saddleStack,
        List<class_1799> cargoSlots) {
        class_1321 entity = dragon.profileEntity();
        int healthMaximum = Math.max(1, Math.round(entity.method_6063()));
        // Same clamping as the stored record, so live and stored snapshots show equal numbers for
        // the same entity.
        int health = Math.max(0, Math.min(healthMaximum, Math.round(entity.method_6032())));
        String species = DragonProfileNetworkLimits.boundShortText(
            dragon.profileSpeciesName());
        // Same display-name rule as the stored profile.
        String dragonName = DragonProfileNetworkLimits.boundShortText(
            entity.method_16914()
                ? entity.method_5797().getString()
                : species
        );
        ProfileActions actions = profileActions(player, dragon);
        class_2338 location = entity.method_24515();
        // The two literal true values take the positions where sendStoredSnapshot passes false and
        // whether a location is known. The level cast assumes the entity is in a server level.
        DragonProfileSnapshotPayload snapshot = new DragonProfileSnapshotPayload(
            entity.method_5667(),
            entity.method_5628(),
            class_7923.field_41177.method_10221(entity.method_5864()),
            true,
            true,
            ((class_3218) entity.method_37908()).method_27983().method_29177(),
            location.method_10263(),
            location.method_10264(),
            location.method_10260(),
            dragon.profileLifeStage().juvenile(),
            dragon.profileLifeStage(),
            purpose,
            dragonName,
            species,
            health,
            healthMaximum,
            dragon.profileLifeStage().displayName(),
            DragonProfileNetworkLimits.boundSummaryText(dragon.profileAppearanceSummary()),
            dragon.profileAppearanceIdentityHash(),
            saddlePresentationStack(saddleStack),
            actions.cargo().available(),
            actions.command(),
            actions.cargo(),
            actions.saddle(),
            dragon.getCommand(),
            cargoSlots
        );
        BDANetwork.sendPacket(player, snapshot);
    }

    /**
     * Returns a single-item copy of the stored saddle, or an empty stack when no dragon saddle is
     * stored.
     */
    static class_1799 saddlePresentationStack(class_1799 storedStack) {
        // The stored stack is returned only through the copy made below, set to a count of 1. For
        // example, a stored stack of three becomes a presented stack of one.
        if (!hasPresentableSaddle(storedStack)) {
            return class_1799.field_8037;
        }
        class_1799 presented = storedStack.method_7972();
        presented.method_58408(1);
        return presented;
    }

    /**
     * A saddle is presentable exactly when DragonSaddleItem recognises it as a dragon saddle.
     * Roster entries and snapshots share this test.
     */
    static boolean hasPresentableSaddle(class_1799 storedStack) {
        return DragonSaddleItem.isDragonSaddle(storedStack);
    }

    private static void sendStoredSnapshot(
        class_3222 player,
        DragonProfilesSavedData.ServerProfile profile,
        RequestDragonProfilePayload.Purpose purpose) {
        // Callers filter for a present lastKnownDragon before calling, so orElseThrow is not
        // reached through those paths.
        DragonProfilesSavedData.LastKnownDragon stored = profile.lastKnownDragon().orElseThrow();
        DragonProfilesSavedData.LastKnownDragonLocation location =
            profile.lastKnownLocation().orElse(null);
        // Entity id -1 and a false loaded flag mark the dragon as not loaded. Location fields fall
        // back to null and zeros, exactly as roster entries do.
        BDANetwork.sendPacket(player, new DragonProfileSnapshotPayload(
            profile.dragonId(),
            -1,
            stored.entityTypeId(),
            false,
            location != null,
            location == null ? null : location.dimension().method_29177(),
            location == null ? 0 : location.position().method_10263(),
            location == null ? 0 : location.position().method_10264(),
            location == null ? 0 : location.position().method_10260(),
            stored.baby(),
            stored.lifeStage(),
            purpose,
            DragonProfileNetworkLimits.boundShortText(stored.dragonName()),
            DragonProfileNetworkLimits.boundShortText(stored.speciesName()),
            stored.health(),
            stored.healthMaximum(),
            stored.lifeStage().displayName(),
            DragonProfileNetworkLimits.boundSummaryText(stored.appearanceSummary()),
            stored.appearanceIdentityHash(),
            saddlePresentationStack(profile.saddleSnapshot()),
            // Stored (unloaded) dragons never grant cargo access.
            false,
            DragonProfileAccessRules.commandAvailability(true, false, false),
            DragonProfileAccessRules.cargoAvailability(
                true, false, false, false, false, stored.lifeStage()),
            DragonProfileAccessRules.saddleAvailability(
                    true, false, false, false, false, stored.lifeStage()),
            stored.command(),
            profile.cargoSnapshot()
        ));
    }

    /**
     * Resends the stored view after a loaded-only action targeted a dragon that is not loaded.
     * Nothing is sent when no stored record with last-known data exists for this player.
     */
    private static void refreshStoredProfile(class_3222 player, UUID profileId) {
        DragonProfilesSavedData.get(player.method_5682()).findDragon(profileId, player.method_5667())
            .filter(profile -> profile.lastKnownDragon().isPresent())
            .ifPresent(profile -> sendStoredSnapshot(player, profile, RequestDragonProfilePayload.Purpose.REFRESH));
    }

}
