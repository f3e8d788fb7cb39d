/*
 * Keeps one persistent record per dragon id, holding the owner, a 27-slot cargo list, a one-slot
 * saddle list, and an optional last-known snapshot and location. Alongside these it keeps
 * tombstones for dragons whose death has already been settled. get fetches the instance through
 * FACTORY and ages the tombstones on each fetch. The creation and saddle paths first check schema
 * support, tombstones and ownership, then update profiles and the owner index together and call
 * method_80. method_75 writes profiles, tombstones and quarantined records in sorted order, and
 * load checks each layer of the tag, setting aside whatever it cannot accept. The two container
 * classes read and write a profile's lists directly, so edits through them change the stored
 * profile.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.entity.dragon.DragonAppearanceIdentity;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.GronckleAppearanceRules;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.core.api.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * A dragon id is never in both profiles and settledDragonDeaths. Every path that adds a profile
 * first refuses or skips tombstoned ids, and settling a death removes the profile while adding its
 * tombstone.
 */
public final class DragonProfilesSavedData extends class_18 {
    /**
     * Sets the size of each cargo list and is the exclusive slot bound that load uses to check the
     * Cargo items.
     */
    public static final int CARGO_CAPACITY = 27;
    /**
     * Serves both as the saddle slot count and as the stack count kept in that slot.
     */
    public static final int SADDLE_CAPACITY = 1;
    /**
     * SaveData with a higher SchemaVersion loads read-only. A lower version loads normally and is
     * marked through method_80, so the next write stamps this version.
     */
    static final int SCHEMA_VERSION = 10;
    /**
     * A tombstone is dropped once the current game time exceeds its SettledAt by more than this
     * many ticks.
     */
    static final long DEATH_TOMBSTONE_RETENTION_TICKS = 720000L;
    /**
     * Once this many tombstones are exceeded, the oldest are trimmed, even between the usual
     * compaction runs.
     */
    static final int MAX_DEATH_TOMBSTONES = 16_384;
    /**
     * Marks tombstones that were loaded without a SettledAt value. Because settle clamps times to
     * zero or more, -1 can only come from this path.
     */
    private static final long LEGACY_SETTLEMENT_TIME = -1L;
    /**
     * 60 × 20 = 1200 ticks must pass between compaction runs, unless the tombstone cap has been
     * exceeded.
     */
    private static final long DEATH_COMPACTION_INTERVAL_TICKS = 60L * 20L;
    /**
     * The counter is static, so this limit covers every instance in the process: after four
     * warnings, later ones are dropped.
     */
    private static final int MAX_SCHEMA_WARNINGS_PER_PROCESS = 4;
    private static final String FILE_ID = "bda_dragon_profiles";
    private static final AtomicInteger SCHEMA_WARNING_COUNT = new AtomicInteger();
    /**
     * New data comes from the no-arg constructor and stored data from load. method_75 is the write
     * side.
     */
    private static final class_18.class_8645<DragonProfilesSavedData> FACTORY =
            new class_18.class_8645<>(
                    DragonProfilesSavedData::new,
                    DragonProfilesSavedData::load,
                    class_4284.field_45077);

    /**
     * The primary store. dragonIdsByOwner must list exactly the keys of this map, grouped by each
     * profile's ownerId.
     */
    private final Map<UUID, ServerProfile> profiles = new HashMap<>();
    /**
     * Kept in step only through indexProfile and unindexProfile. An owner whose set becomes empty
     * is removed entirely.
     */
    private final Map<UUID, Set<UUID>> dragonIdsByOwner = new HashMap<>();
    /**
     * Maps a dragon id to the game time its death was settled, or LEGACY_SETTLEMENT_TIME.
     */
    private final Map<UUID, Long> settledDragonDeaths = new HashMap<>();
    /**
     * Copies of profile entries that load rejected. They are written back under
     * QuarantinedProfiles, so they survive a save.
     */
    private final List<class_2487> quarantinedProfiles = new ArrayList<>();
    /**
     * Holds a copy of the whole loaded tag when a top-level field was malformed, or the
     * QuarantinedTopLevel restored from an earlier save.
     */
    private class_2487 quarantinedTopLevel;
    /**
     * When set, the loaded schema is unsupported. method_75 then returns a copy of this tag
     * unchanged, and the guarded mutators throw.
     */
    private class_2487 unsupportedSchemaSource;
    /**
     * Set to -1 for a malformed SchemaVersion field and to 0 when the field is absent.
     */
    private int loadedSchemaVersion = SCHEMA_VERSION;
    /**
     * Starts at 0, so the first compaction call after load always runs.
     */
    private long nextDeathCompactionGameTime;

    /**
     * Fetches or creates the instance under FILE_ID, then compacts using that world's method_8510
     * value as the game time. Tombstones are therefore aged before any caller uses them.
     */
    public static DragonProfilesSavedData get(MinecraftServer pServer) {
        DragonProfilesSavedData data = pServer.method_30002()
                .method_17983()
                .method_17924(FACTORY, FILE_ID);
        data.compactSettledDeaths(pServer.method_30002().method_8510());
        return data;
    }

    /**
     * Goes false only when SchemaVersion was malformed or out of range. Quarantining single
     * profiles or top-level fields leaves the data writable.
     */
    public boolean supportsLoadedSchema() {
        return this.unsupportedSchemaSource == null;
    }

    /**
     * Reserves a profile while a dragon hatches. It throws for a tombstoned id and returns empty
     * when an existing profile belongs to another owner. An existing profile with the same owner
     * is reused with created false. Otherwise a new profile is stored, indexed and marked, with
     * created true, so rollback knows it may remove it.
     */
    Optional<ProvisionalProfile> beginProvisionalDragon(UUID pDragonId, UUID pOwnerId,
            boolean pInitiallySaddled) {
        this.requireSupportedSchema();
        if (this.settledDragonDeaths.containsKey(pDragonId)) {
            throw new IllegalStateException(
                    "Cannot provision the settled profile for dead dragon " + pDragonId);
        }
        ServerProfile existing = this.profiles.get(pDragonId);
        if (existing != null) {
            if (!existing.ownerId.equals(pOwnerId)) {
                return Optional.empty();
            }
            return Optional.of(new ProvisionalProfile(pDragonId, existing, false));
        }
        ServerProfile created = ServerProfile.create(pDragonId, pOwnerId, pInitiallySaddled);
        this.profiles.put(pDragonId, created);
        this.indexProfile(created);
        this.method_80();
        return Optional.of(new ProvisionalProfile(pDragonId, created, true));
    }

    /**
     * Confirms the reservation is still the very object stored under its id, compared by
     * reference, and that it has the same owner. It throws otherwise and changes no state.
     */
    ServerProfile commitProvisionalDragon(ProvisionalProfile pProvisional, UUID pOwnerId) {
        this.requireSupportedSchema();
        if (pProvisional == null
                || this.profiles.get(pProvisional.dragonId()) != pProvisional.profile()
                || !pProvisional.profile().ownerId.equals(pOwnerId)) {
            throw new IllegalStateException("Hatch profile reservation no longer matches its identity");
        }
        return pProvisional.profile();
    }

    /**
     * Does nothing unless this call created the profile and it is still the stored object. That
     * way, rolling back after a reuse, a replacement or a death never removes someone else's
     * profile.
     */
    void rollbackProvisionalDragon(ProvisionalProfile pProvisional) {
        if (pProvisional == null
                || !pProvisional.created()
                || this.profiles.get(pProvisional.dragonId()) != pProvisional.profile()) {
            return;
        }
        this.profiles.remove(pProvisional.dragonId());
        this.unindexProfile(pProvisional.profile().ownerId, pProvisional.dragonId());
        this.method_80();
    }

    /**
     * Unlike beginProvisionalDragon, this moves an existing profile to a new owner instead of
     * refusing it. For example, if the profile is owned by A and B is passed, the id leaves A's
     * set (A's entry is dropped if it empties) and joins B's.
     */
    public ServerProfile ensureDragon(UUID pDragonId, UUID pOwnerId, boolean pInitiallySaddled) {
        this.requireSupportedSchema();
        if (this.settledDragonDeaths.containsKey(pDragonId)) {
            throw new IllegalStateException(
                    "Cannot recreate the settled profile for dead dragon " + pDragonId);
        }
        ServerProfile profile = this.profiles.get(pDragonId);
        if (profile == null) {
            profile = ServerProfile.create(pDragonId, pOwnerId, pInitiallySaddled);
            this.profiles.put(pDragonId, profile);
            this.indexProfile(profile);
            this.method_80();
            return profile;
        }

        boolean changed = false;
        if (!profile.ownerId.equals(pOwnerId)) {
            this.unindexProfile(profile.ownerId, pDragonId);
            profile.ownerId = pOwnerId;
            this.indexProfile(profile);
            changed = true;
        }
        // method_80 is called only when the owner actually changed, so repeated calls with the
        // same owner leave the data unmarked.
        if (changed) {
            this.method_80();
        }
        return profile;
    }

    /**
     * Returns true only when slot 0 actually changed. It returns false for a tombstoned id, an
     * unknown id, a wrong owner, equipping over a dragon saddle, or unequipping when none is
     * fitted.
     */
    boolean setSaddleEquipped(UUID pDragonId, UUID pOwnerId, boolean pEquipped) {
        this.requireSupportedSchema();
        if (this.settledDragonDeaths.containsKey(pDragonId)) {
            return false;
        }
        ServerProfile profile = this.profiles.get(pDragonId);
        if (profile == null || !profile.ownerId.equals(pOwnerId)) {
            return false;
        }
        class_1799 current = profile.saddleInventory.get(0);
        if (pEquipped) {
            if (DragonSaddleItem.isDragonSaddle(current)) {
                return false;
            }
            // A different item in the saddle slot is moved to the first cargo slot where
            // method_7960 is true before the default saddle replaces it. If no such slot exists,
            // the call fails and the item stays in place.
            if (!current.method_7960()) {
                int emptyCargoSlot = -1;
                for (int slot = 0; slot < profile.cargo.size(); slot++) {
                    if (profile.cargo.get(slot).method_7960()) {
                        emptyCargoSlot = slot;
                        break;
                    }
                }
                if (emptyCargoSlot < 0) {
                    return false;
                }
                // Only reached when a free cargo slot was found, so the displaced stack always has
                // a place to go.
                profile.cargo.set(emptyCargoSlot, current);
            }
            profile.saddleInventory.set(0, DragonSaddleItem.defaultInstance());
        } else {
            if (!DragonSaddleItem.isDragonSaddle(current)) {
                return false;
            }
            // The slot is set to field_8037. Nothing is put into cargo on this path.
            profile.saddleInventory.set(0, class_1799.field_8037);
        }
        this.method_80();
        return true;
    }

    /**
     * Releases the dragon's stored saddle and cargo as a death drop and records a death
     * tombstone. The profile is removed.
     */
    public DeathInventory settleDragonDeath(UUID pDragonId, boolean pLiveSaddled) {
        // Passes game time 0, so the tombstone ages from 0. It is removed at the first compaction
        // where the game time exceeds 720000.
        return this.settleDragonDeath(pDragonId, pLiveSaddled, 0L);
    }

    /**
     * A second call for the same id returns an empty inventory, so a death releases items only
     * once. When there is no profile and pLiveSaddled is false, no tombstone is written.
     */
    public DeathInventory settleDragonDeath(UUID pDragonId, boolean pLiveSaddled,
            long pGameTime) {
        if (!this.supportsLoadedSchema()
                || this.settledDragonDeaths.containsKey(pDragonId)) {
            return DeathInventory.empty();
        }
        ServerProfile profile = this.profiles.get(pDragonId);
        if (profile == null && !pLiveSaddled) {
            return DeathInventory.empty();
        }
        // The time is clamped to 0 or more, so a stored value of -1 always means
        // LEGACY_SETTLEMENT_TIME.
        this.settledDragonDeaths.put(pDragonId, Math.max(0L, pGameTime));
        // The new tombstone is inserted before trimming, so the map never stays above
        // MAX_DEATH_TOMBSTONES after a settlement.
        this.trimDeathTombstonesToMaximum();
        this.profiles.remove(pDragonId);
        if (profile != null) {
            this.unindexProfile(profile.ownerId, pDragonId);
        }

        // The stored saddle comes first, followed by cargo in slot order. Each is a method_7972
        // copy, so the returned items are separate from the discarded profile.
        List<class_1799> released = new ArrayList<>();
        if (profile != null) {
            class_1799 storedSaddle = profile.saddleInventory.get(0);
            if (!storedSaddle.method_7960()) {
                released.add(storedSaddle.method_7972());
            }
            for (class_1799 stack : profile.cargo) {
                if (!stack.method_7960()) {
                    released.add(stack.method_7972());
                }
            }
        }
        if (profile == null && pLiveSaddled) {
            // Without a stored profile, a saddled dragon still drops a default saddle.
            released.add(0, DragonSaddleItem.defaultInstance());
        }
        this.method_80();
        return new DeathInventory(released);
    }

    public boolean isDeathSettled(UUID pDragonId) {
        return this.settledDragonDeaths.containsKey(pDragonId);
    }

    /**
     * A wrong owner gives the same empty result as an unknown id.
     */
    public Optional<ServerProfile> findDragon(UUID pDragonId, UUID pOwnerId) {
        ServerProfile profile = this.profiles.get(pDragonId);
        return profile == null || !profile.ownerId.equals(pOwnerId)
                ? Optional.empty() : Optional.of(profile);
    }

    /**
     * Does nothing for an unknown id or a wrong owner. The snapshot is normalized before the
     * comparison, and method_80 runs only when the record differs in some component.
     */
    public void updateLastKnownDragon(UUID pDragonId, UUID pOwnerId, LastKnownDragon pSnapshot) {
        ServerProfile profile = this.profiles.get(pDragonId);
        if (profile == null || !profile.ownerId.equals(pOwnerId)) {
            return;
        }
        LastKnownDragon normalized = pSnapshot.resolveLegacyAppearanceIdentity(pDragonId);
        if (!normalized.equals(profile.lastKnownDragon)) {
            profile.lastKnownDragon = normalized;
            this.method_80();
        }
    }

    /**
     * Record equality compares dimension and position, so resending an unchanged location leaves
     * the data unmarked.
     */
    public void updateLastKnownDragonLocation(UUID pDragonId, UUID pOwnerId,
            LastKnownDragonLocation pLocation) {
        ServerProfile profile = this.profiles.get(pDragonId);
        if (profile == null || !profile.ownerId.equals(pOwnerId)) {
            return;
        }
        if (!pLocation.equals(profile.lastKnownLocation)) {
            profile.lastKnownLocation = pLocation;
            this.method_80();
        }
    }

    /**
     * Profiles with no lastKnownDragon are left out. Sorting by the id's string form gives a
     * stable order across calls, and toList returns an unmodifiable list.
     */
    public List<ServerProfile> profilesForOwner(UUID pOwnerId) {
        return this.dragonIdsByOwner.getOrDefault(pOwnerId, Set.of()).stream()
                .map(this.profiles::get)
                .filter(pProfile -> pProfile != null && pProfile.lastKnownDragon != null)
                .sorted(Comparator.comparing(pProfile -> pProfile.dragonId.toString()))
                .toList();
    }

    private void indexProfile(ServerProfile pProfile) {
        this.dragonIdsByOwner
                .computeIfAbsent(pProfile.ownerId, pOwnerId -> new HashSet<>())
                .add(pProfile.dragonId);
    }

    /**
     * A missing owner entry is ignored, so unindexing an id that is not present has no effect.
     */
    private void unindexProfile(UUID pOwnerId, UUID pDragonId) {
        Set<UUID> ownerDragonIds = this.dragonIdsByOwner.get(pOwnerId);
        if (ownerDragonIds == null) {
            return;
        }
        ownerDragonIds.remove(pDragonId);
        if (ownerDragonIds.isEmpty()) {
            this.dragonIdsByOwner.remove(pOwnerId);
        }
    }

    /**
     * The returned container checks canUse on every access. Once the profile is removed or
     * replaced, its owner changes, or another player uses it, the container refuses access. For
     * example, after settleDragonDeath, profiles.get returns null, which is not the captured
     * profile, so the test fails.
     */
    public Optional<class_1263> createCargoContainer(UUID pDragonId, UUID pOwnerId,
            Predicate<class_1657> pAdditionalCanUse) {
        ServerProfile profile = this.profiles.get(pDragonId);
        if (profile == null || !profile.ownerId.equals(pOwnerId)) {
            return Optional.empty();
        }
        Predicate<class_1657> canUse = pPlayer -> pPlayer.method_5667().equals(pOwnerId)
                && this.profiles.get(pDragonId) == profile
                && profile.ownerId.equals(pOwnerId)
                && pAdditionalCanUse.test(pPlayer);
        return Optional.of(new ProfileCargoContainer(this, profile, canUse));
    }

    /**
     * Uses the same access check as the cargo container. pCanEquip gates which stacks may be
     * placed, and pOnEquippedChanged is given the fitted state after each change.
     */
    public Optional<class_1263> createSaddleContainer(UUID pDragonId, UUID pOwnerId,
            Predicate<class_1657> pAdditionalCanUse, Predicate<class_1799> pCanEquip,
            Consumer<Boolean> pOnEquippedChanged) {
        ServerProfile profile = this.profiles.get(pDragonId);
        if (profile == null || !profile.ownerId.equals(pOwnerId)) {
            return Optional.empty();
        }
        Predicate<class_1657> canUse = pPlayer -> pPlayer.method_5667().equals(pOwnerId)
                && this.profiles.get(pDragonId) == profile
                && profile.ownerId.equals(pOwnerId)
                && pAdditionalCanUse.test(pPlayer);
        return Optional.of(new ProfileSaddleContainer(this, profile, canUse, pCanEquip, pOnEquippedChanged));
    }

    /**
     * With an unsupported schema, the original payload is returned and pTag is ignored. Otherwise,
     * profiles and tombstones are written sorted by id string, so unchanged data always writes the
     * same tag. The quarantine sections are written only when they hold something.
     */
    @Override
    public class_2487 method_75(class_2487 pTag, class_7225.class_7874 pRegistries) {
        if (this.unsupportedSchemaSource != null) {
            return this.unsupportedSchemaSource.method_10553();
        }
        pTag.method_10569("SchemaVersion", SCHEMA_VERSION);
        class_2499 profileList = new class_2499();
        this.profiles.values().stream()
                .sorted(Comparator.comparing(pProfile -> pProfile.dragonId.toString()))
                .forEach(pProfile -> profileList.add(saveProfile(pProfile, pRegistries)));
        pTag.method_10566("Profiles", profileList);
        class_2499 settledDeathList = new class_2499();
        this.settledDragonDeaths.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(UUID::toString)))
                .forEach(pEntry -> {
                    class_2487 deathTag = new class_2487();
                    deathTag.method_25927("Id", pEntry.getKey());
                    deathTag.method_10544("SettledAt", pEntry.getValue());
                    settledDeathList.add(deathTag);
                });
        pTag.method_10566("SettledDragonDeaths", settledDeathList);
        if (!this.quarantinedProfiles.isEmpty()) {
            class_2499 quarantined = new class_2499();
            this.quarantinedProfiles.forEach(pProfile -> quarantined.add(pProfile.method_10553()));
            pTag.method_10566("QuarantinedProfiles", quarantined);
        }
        if (this.quarantinedTopLevel != null) {
            pTag.method_10566("QuarantinedTopLevel", this.quarantinedTopLevel.method_10553());
        }
        return pTag;
    }

    /**
     * The layers are checked in order: schema, quarantine fields, restore of the earlier
     * quarantine, tombstones, then profiles. Tombstones load before profiles so that profiles of
     * dead dragons can be skipped.
     */
    static DragonProfilesSavedData load(class_2487 pTag, class_7225.class_7874 pRegistries) {
        DragonProfilesSavedData data = new DragonProfilesSavedData();
        // A SchemaVersion field of the wrong type makes the data read-only, with
        // loadedSchemaVersion set to -1.
        if (pTag.method_10545("SchemaVersion") && !pTag.method_10573("SchemaVersion", 3)) {
            data.loadedSchemaVersion = -1;
            data.unsupportedSchemaSource = pTag.method_10553();
            warnSchemaOnce("Dragon profile data contains a malformed SchemaVersion field. "
                    + "The complete saved payload is quarantined read-only; restore a valid backup or "
                    + "repair the NBT before editing cargo.");
            return data;
        }
        // A missing version counts as 0. Being below SCHEMA_VERSION, it triggers method_80 at the
        // end.
        int schemaVersion = pTag.method_10573("SchemaVersion", 3) ? pTag.method_10550("SchemaVersion") : 0;
        data.loadedSchemaVersion = schemaVersion;
        if (schemaVersion < 0 || schemaVersion > SCHEMA_VERSION) {
            data.unsupportedSchemaSource = pTag.method_10553();
            warnSchemaOnce("Dragon profile schema " + schemaVersion + " is unsupported by schema "
                    + SCHEMA_VERSION + ". The complete saved payload is quarantined read-only; "
                    + "install a compatible BDA version before editing dragon cargo or saddles.");
            return data;
        }
        // If a quarantine field is malformed, the whole tag is copied into quarantinedTopLevel and
        // nothing else is loaded. The result stays writable, and its later save carries the
        // original only inside QuarantinedTopLevel.
        if (!isOptionalCompoundList(pTag, "QuarantinedProfiles")
                || (pTag.method_10545("QuarantinedTopLevel")
                        && !pTag.method_10573("QuarantinedTopLevel", 10))) {
            data.quarantinedTopLevel = pTag.method_10553();
            warnSchemaOnce("Dragon profile data contains a malformed quarantine field. "
                    + "The original top-level payload will be retained under QuarantinedTopLevel "
                    + "for diagnosis.");
            return data;
        }
        // Restores earlier quarantined entries so that a new save keeps writing them.
        if (pTag.method_10573("QuarantinedProfiles", 9)) {
            class_2499 existingQuarantine = pTag.method_10554("QuarantinedProfiles", 10);
            for (int index = 0; index < existingQuarantine.size(); index++) {
                data.quarantinedProfiles.add(existingQuarantine.method_10602(index).method_10553());
            }
        }
        if (pTag.method_10573("QuarantinedTopLevel", 10)) {
            data.quarantinedTopLevel = pTag.method_10562("QuarantinedTopLevel").method_10553();
        }

        // Unlike a bad Profiles field, bad tombstones do not stop loading. The tombstone list is
        // treated as empty, and the top-level copy replaces any QuarantinedTopLevel restored just
        // above.
        boolean malformedSettledDeaths = !isOptionalCompoundList(pTag, "SettledDragonDeaths");
        if (malformedSettledDeaths) {
            data.quarantinedTopLevel = pTag.method_10553();
            warnSchemaOnce("Dragon profile data contains a malformed SettledDragonDeaths field. "
                    + "The original top-level payload will be retained under QuarantinedTopLevel "
                    + "for diagnosis.");
        }
        class_2499 settledDeathList = malformedSettledDeaths
                ? new class_2499() : pTag.method_10554("SettledDragonDeaths", 10);
        for (int index = 0; index < settledDeathList.size(); index++) {
            class_2487 deathTag = settledDeathList.method_10602(index);
            // Entries without a UUID Id are skipped without a warning. putIfAbsent keeps the first
            // of any duplicate ids.
            if (deathTag.method_25928("Id")) {
                long settledAt = deathTag.method_10573("SettledAt", 4)
                        ? deathTag.method_10537("SettledAt") : LEGACY_SETTLEMENT_TIME;
                data.settledDragonDeaths.putIfAbsent(deathTag.method_25926("Id"), settledAt);
            }
        }
        // Returning here still keeps the tombstones loaded above, so dead dragons stay settled.
        if (!isOptionalCompoundList(pTag, "Profiles")) {
            data.quarantinedTopLevel = pTag.method_10553();
            warnSchemaOnce("Dragon profile data contains a malformed Profiles field. "
                    + "The original top-level payload will be retained under QuarantinedTopLevel; "
                    + "inspect the world data before removing it.");
            return data;
        }
        class_2499 profileList = pTag.method_10554("Profiles", 10);
        int rejectedProfiles = 0;
        boolean migratedProfiles = false;
        // Each rejected entry is copied into quarantinedProfiles and counted. The count feeds a
        // single summary warning.
        for (int index = 0; index < profileList.size(); index++) {
            class_2487 profileTag = profileList.method_10602(index);
            if (!profileTag.method_25928("Id") || !profileTag.method_25928("Owner")
                    || !isStructurallySafeProfile(profileTag, pRegistries)) {
                data.quarantinedProfiles.add(profileTag.method_10553());
                rejectedProfiles++;
                continue;
            }
            // Only entries whose Scope is "dragon" are loaded. Any other or missing Scope is
            // quarantined.
            if (profileTag.method_10573("Scope", 8) && "dragon".equals(profileTag.method_10558("Scope"))) {
                try {
                    LoadedServerProfile loadedProfile = ServerProfile.load(
                            profileTag.method_25926("Id"), profileTag.method_25926("Owner"),
                            profileTag, pRegistries);
                    ServerProfile profile = loadedProfile.profile();
                    // A profile of a tombstoned dragon is dropped silently. It is neither
                    // quarantined nor counted.
                    if (data.settledDragonDeaths.containsKey(profile.dragonId)) {
                        continue;
                    }
                    // When ids repeat, the first entry wins and later ones are quarantined as
                    // duplicates.
                    if (data.profiles.putIfAbsent(profile.dragonId, profile) == null) {
                        data.indexProfile(profile);
                        migratedProfiles |= loadedProfile.migrated();
                    } else {
                        data.quarantinedProfiles.add(profileTag.method_10553());
                        rejectedProfiles++;
                    }
                } catch (RuntimeException malformedProfile) {
                    data.quarantinedProfiles.add(profileTag.method_10553());
                    rejectedProfiles++;
                }
            } else {
                data.quarantinedProfiles.add(profileTag.method_10553());
                rejectedProfiles++;
            }
        }
        if (rejectedProfiles > 0) {
            warnSchemaOnce("Quarantined " + rejectedProfiles + " malformed, duplicate, or unsafe "
                    + "dragon profile record(s). Their original NBT is retained under "
                    + "QuarantinedProfiles for diagnosis.");
        }
        // Calls method_80 so that older schemas or migrated saddle slots are rewritten.
        if (schemaVersion < SCHEMA_VERSION || migratedProfiles) {
            data.method_80();
        }
        return data;
    }

    /**
     * An absent field passes, and so does an empty list of any element type. Otherwise the value
     * must be a list whose element type id is 10.
     */
    private static boolean isOptionalCompoundList(class_2487 pTag, String pField) {
        class_2520 value = pTag.method_10580(pField);
        if (value == null) {
            return true;
        }
        if (!(value instanceof class_2499 list)) {
            return false;
        }
        return list.isEmpty() || list.method_10601() == 10;
    }

    /**
     * Checks the four optional sub-tags first, so the container checks can read Cargo and
     * SaddleInventory safely.
     */
    private static boolean isStructurallySafeProfile(class_2487 pProfile,
            class_7225.class_7874 pRegistries) {
        if (!isOptionalCompound(pProfile, "Cargo")
                || !isOptionalCompound(pProfile, "SaddleInventory")
                || !isOptionalCompound(pProfile, "LastKnownDragon")
                || !isOptionalCompound(pProfile, "LastKnownLocation")) {
            return false;
        }
        return isStructurallySafeContainer(pProfile, "Cargo", CARGO_CAPACITY, pRegistries)
                && isStructurallySafeContainer(pProfile, "SaddleInventory",
                        SADDLE_CAPACITY, pRegistries);
    }

    private static boolean isOptionalCompound(class_2487 pTag, String pField) {
        return !pTag.method_10545(pField) || pTag.method_10573(pField, 10);
    }

    /**
     * Every item needs a Slot that is unique and below pCapacity, and that method_57360 can parse.
     * For example, a Slot byte of -1 reads as unsigned 255, which is at least 27, so the entry is
     * rejected. Two items both in Slot 3 are also rejected.
     */
    private static boolean isStructurallySafeContainer(class_2487 pProfile, String pField,
            int pCapacity, class_7225.class_7874 pRegistries) {
        if (!pProfile.method_10545(pField)) {
            return true;
        }
        class_2487 container = pProfile.method_10562(pField);
        if (!isOptionalCompoundList(container, "Items")) {
            return false;
        }
        class_2499 items = container.method_10554("Items", 10);
        Set<Integer> occupiedSlots = new HashSet<>();
        for (int index = 0; index < items.size(); index++) {
            class_2487 item = items.method_10602(index);
            if (!item.method_10573("Slot", 99)) {
                return false;
            }
            int slot = Byte.toUnsignedInt(item.method_10571("Slot"));
            if (slot >= pCapacity || !occupiedSlots.add(slot)
                    || class_1799.method_57360(pRegistries, item).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs once the interval has passed, or at once when the cap is exceeded. Legacy tombstones
     * are stamped before expiry, so a -1 value is never measured against a large game time and
     * dropped at once.
     */
    void compactSettledDeaths(long pGameTime) {
        long gameTime = Math.max(0L, pGameTime);
        if (gameTime < this.nextDeathCompactionGameTime
                && this.settledDragonDeaths.size() <= MAX_DEATH_TOMBSTONES) {
            return;
        }
        // The next run is scheduled before any work is done, so this call is the only run within
        // the next 1200 ticks unless the cap is exceeded.
        this.nextDeathCompactionGameTime = gameTime + DEATH_COMPACTION_INTERVAL_TICKS;
        boolean changed = false;

        for (Map.Entry<UUID, Long> entry : this.settledDragonDeaths.entrySet()) {
            if (entry.getValue() == LEGACY_SETTLEMENT_TIME) {
                entry.setValue(gameTime);
                changed = true;
            }
        }

        int beforeExpiry = this.settledDragonDeaths.size();
        // For example, settledAt 100 at game time 720101 gives a gap of 720001, which exceeds
        // 720000, so the tombstone is removed. At 720100 the gap is exactly 720000 and it stays.
        // Tombstones dated after the current time are kept.
        this.settledDragonDeaths.entrySet().removeIf(pEntry ->
                gameTime >= pEntry.getValue()
                        && gameTime - pEntry.getValue() > DEATH_TOMBSTONE_RETENTION_TICKS);
        changed |= beforeExpiry != this.settledDragonDeaths.size();
        changed |= this.trimDeathTombstonesToMaximum();
        if (changed) {
            this.method_80();
        }
    }

    int settledDeathCount() {
        return this.settledDragonDeaths.size();
    }

    int loadedSchemaVersion() {
        return this.loadedSchemaVersion;
    }

    int quarantinedProfileCount() {
        return this.quarantinedProfiles.size();
    }

    /**
     * Removes the excess, oldest first, breaking ties on equal times by id string. For example,
     * 16386 tombstones lose 2. The keys are collected into a list first, so the map is not changed
     * while it is being streamed.
     */
    private boolean trimDeathTombstonesToMaximum() {
        int overflow = this.settledDragonDeaths.size() - MAX_DEATH_TOMBSTONES;
        if (overflow <= 0) {
            return false;
        }
        this.settledDragonDeaths.entrySet().stream()
                .sorted(Comparator.comparingLong(Map.Entry<UUID, Long>::getValue)
                        .thenComparing(pEntry -> pEntry.getKey().toString()))
                .limit(overflow)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this.settledDragonDeaths::remove);
        return true;
    }

    /**
     * Throws IllegalStateException whenever unsupportedSchemaSource is set.
     */
    private void requireSupportedSchema() {
        if (!this.supportsLoadedSchema()) {
            throw new IllegalStateException("Dragon profiles are read-only because schema "
                    + this.loadedSchemaVersion + " is newer than supported schema " + SCHEMA_VERSION);
        }
    }

    /**
     * The counter goes up even for suppressed messages, so the limit counts calls rather than
     * printed lines.
     */
    private static void warnSchemaOnce(String pMessage) {
        if (SCHEMA_WARNING_COUNT.getAndIncrement() < MAX_SCHEMA_WARNINGS_PER_PROCESS) {
            Logger.warn(class_2561.method_43470(pMessage));
        }
    }

    /**
     * The "dragon" Scope written here is the value load requires. The last-known tags are written
     * only when set, matching load's optional reads.
     */
    private static class_2487 saveProfile(ServerProfile pProfile, class_7225.class_7874 pRegistries) {
        class_2487 profileTag = new class_2487();
        profileTag.method_10582("Scope", "dragon");
        profileTag.method_25927("Id", pProfile.dragonId);
        profileTag.method_25927("Owner", pProfile.ownerId);

        class_2487 cargoTag = new class_2487();
        class_1262.method_5426(cargoTag, pProfile.cargo, pRegistries);
        profileTag.method_10566("Cargo", cargoTag);

        class_2487 saddleTag = new class_2487();
        class_1262.method_5426(saddleTag, pProfile.saddleInventory, pRegistries);
        profileTag.method_10566("SaddleInventory", saddleTag);
        if (pProfile.lastKnownDragon != null) {
            profileTag.method_10566("LastKnownDragon", saveLastKnownDragon(pProfile.lastKnownDragon));
        }
        if (pProfile.lastKnownLocation != null) {
            profileTag.method_10566("LastKnownLocation", saveLastKnownLocation(pProfile.lastKnownLocation));
        }
        return profileTag;
    }

    /**
     * The dimension is stored as its id string, with the block position split into integer X, Y
     * and Z.
     */
    private static class_2487 saveLastKnownLocation(LastKnownDragonLocation pLocation) {
        class_2487 tag = new class_2487();
        tag.method_10582("Dimension", pLocation.dimension.method_29177().toString());
        tag.method_10569("X", pLocation.position.method_10263());
        tag.method_10569("Y", pLocation.position.method_10264());
        tag.method_10569("Z", pLocation.position.method_10260());
        return tag;
    }

    /**
     * For the gronckle entity type id, GronckleAppearanceRules adds its variant data to the same
     * tag, which loadLastKnownDragon reads back.
     */
    private static class_2487 saveLastKnownDragon(LastKnownDragon pSnapshot) {
        class_2487 tag = new class_2487();
        tag.method_10582("EntityType", pSnapshot.entityTypeId.toString());
        tag.method_10582("Name", pSnapshot.dragonName);
        tag.method_10582("Species", pSnapshot.speciesName);
        tag.method_10569("Health", pSnapshot.health);
        tag.method_10569("HealthMaximum", pSnapshot.healthMaximum);
        tag.method_10582("LifeStage", pSnapshot.lifeStage.serializedName());
        tag.method_10556("Baby", pSnapshot.baby());
        tag.method_10582("Appearance", pSnapshot.appearanceSummary);
        tag.method_10569("AppearanceIdentityHash", pSnapshot.appearanceIdentityHash);
        if (pSnapshot.entityTypeId.equals(class_2960.method_60655("bda", "gronckle"))) {
            GronckleAppearanceRules.saveVariant(tag, pSnapshot.appearanceIdentityHash);
        }
        tag.method_10582("Command", pSnapshot.command.name());
        return tag;
    }

    /**
     * Returns empty for a missing tag, an unparsable EntityType, or a blank Name or Species. An
     * unknown Command falls back to FOLLOW. HealthMaximum is raised to at least 1 and Health is
     * clamped into 0..max. For example, Health 50 with HealthMaximum 0 gives max 1 and health 1.
     */
    private static Optional<LastKnownDragon> loadLastKnownDragon(class_2487 pTag, UUID pDragonId) {
        if (!pTag.method_10573("LastKnownDragon", 10)) {
            return Optional.empty();
        }
        class_2487 tag = pTag.method_10562("LastKnownDragon");
        class_2960 entityTypeId = class_2960.method_12829(tag.method_10558("EntityType"));
        if (entityTypeId == null
                || tag.method_10558("Name").isBlank()
                || tag.method_10558("Species").isBlank()) {
            return Optional.empty();
        }
        DragonCommand command;
        try {
            command = DragonCommand.valueOf(tag.method_10558("Command"));
        } catch (IllegalArgumentException ignored) {
            command = DragonCommand.FOLLOW;
        }
        int healthMaximum = Math.max(1, tag.method_10550("HealthMaximum"));
        // A stored hash goes through DragonAppearanceIdentity.resolveSynced. Without one, the
        // dragon id's hashCode is used.
        int appearanceIdentity = tag.method_10573("AppearanceIdentityHash", 3)
                ? DragonAppearanceIdentity.resolveSynced(
                        tag.method_10550("AppearanceIdentityHash"), pDragonId)
                : pDragonId.hashCode();
        if (entityTypeId.equals(class_2960.method_60655("bda", "gronckle"))) {
            appearanceIdentity = GronckleAppearanceRules.appearanceIdentity(
                    appearanceIdentity,
                    GronckleAppearanceRules.readVariant(tag, appearanceIdentity));
        }
        return Optional.of(new LastKnownDragon(entityTypeId,
                tag.method_10558("Name"), tag.method_10558("Species"),
                Math.max(0, Math.min(healthMaximum, tag.method_10550("Health"))),
                healthMaximum,
                DragonLifeStage.parse(
                        tag.method_10573("LifeStage", 8) ? tag.method_10558("LifeStage") : null,
                        tag.method_10577("Baby")),
                tag.method_10558("Appearance"), appearanceIdentity, command));
    }

    /**
     * Returns empty unless the dimension id parses and X, Y and Z are all present.
     */
    private static Optional<LastKnownDragonLocation> loadLastKnownLocation(class_2487 pTag) {
        if (!pTag.method_10573("LastKnownLocation", 10)) {
            return Optional.empty();
        }
        class_2487 tag = pTag.method_10562("LastKnownLocation");
        class_2960 dimensionId = class_2960.method_12829(tag.method_10558("Dimension"));
        if (dimensionId == null
                || !tag.method_10573("X", 99)
                || !tag.method_10573("Y", 99)
                || !tag.method_10573("Z", 99)) {
            return Optional.empty();
        }
        return Optional.of(new LastKnownDragonLocation(
                class_5321.method_29179(class_7924.field_41223, dimensionId),
                new class_2338(tag.method_10550("X"), tag.method_10550("Y"), tag.method_10550("Z"))));
    }

    /**
     * The compact constructor requires lifeStage to be non-null, since baby() reads it.
     */
    public record LastKnownDragon(class_2960 entityTypeId, String dragonName,
            String speciesName, int health, int healthMaximum, DragonLifeStage lifeStage,
            String appearanceSummary,
            int appearanceIdentityHash, DragonCommand command) {
        public LastKnownDragon {
            if (lifeStage == null) {
                throw new IllegalArgumentException("Dragon life stage is required");
            }
        }

        public boolean baby() {
            return this.lifeStage.juvenile();
        }

        /**
         * Integer.MIN_VALUE marks an unresolved identity hash, which is replaced by the dragon
         * id's hashCode. Any other value returns the same record.
         */
        private LastKnownDragon resolveLegacyAppearanceIdentity(UUID pDragonId) {
            if (this.appearanceIdentityHash != Integer.MIN_VALUE) {
                return this;
            }
            return new LastKnownDragon(entityTypeId, dragonName, speciesName, health,
                    healthMaximum, lifeStage, appearanceSummary, pDragonId.hashCode(),
                    command);
        }
    }

    public record LastKnownDragonLocation(class_5321<class_1937> dimension, class_2338 position) {
        /**
         * Both components must be non-null. The position is then replaced by
         * position.method_10062() before it is stored.
         */
        public LastKnownDragonLocation {
            if (dimension == null) {
                throw new IllegalArgumentException("Dragon dimension is required");
            }
            if (position == null) {
                throw new IllegalArgumentException("Dragon position is required");
            }
            position = position.method_10062();
        }
    }

    /** Immutable death drop; stacks are copied in and out. */
    public record DeathInventory(List<class_1799> itemStacks) {
        /**
         * Copies the stacks in, and toList makes the stored list unmodifiable.
         */
        public DeathInventory {
            itemStacks = itemStacks.stream()
                    .map(class_1799::method_7972)
                    .toList();
        }

        private static DeathInventory empty() {
            return new DeathInventory(List.of());
        }

        @Override
        public List<class_1799> itemStacks() {
            return this.itemStacks.stream().map(class_1799::method_7972).toList();
        }

        public boolean isEmpty() {
            return this.itemStacks.isEmpty();
        }
    }

    /**
     * A hatch profile reservation. {@link #rollbackProvisionalDragon(ProvisionalProfile)}
     * removes it only if it was newly created and is still the stored profile.
     */
    record ProvisionalProfile(UUID dragonId, ServerProfile profile, boolean created) {
    }

    /**
     * migrated tells load that the saddle slot was rewritten, so method_80 must be called.
     */
    private record LoadedServerProfile(ServerProfile profile, boolean migrated) {
    }

    /**
     * Only the outer class changes ownerId and the last-known fields. The cargo and saddle lists
     * are the same objects the containers edit.
     */
    public static final class ServerProfile {
        private final UUID dragonId;
        private UUID ownerId;
        private final class_2371<class_1799> cargo;
        private final class_2371<class_1799> saddleInventory;
        private LastKnownDragon lastKnownDragon;
        private LastKnownDragonLocation lastKnownLocation;

        private ServerProfile(UUID pDragonId, UUID pOwnerId, class_2371<class_1799> pCargo,
                class_2371<class_1799> pSaddleInventory, LastKnownDragon pLastKnownDragon,
                LastKnownDragonLocation pLastKnownLocation) {
            this.dragonId = pDragonId;
            this.ownerId = pOwnerId;
            this.cargo = pCargo;
            this.saddleInventory = pSaddleInventory;
            this.lastKnownDragon = pLastKnownDragon;
            this.lastKnownLocation = pLastKnownLocation;
        }

        /**
         * The saddle list starts filled with field_8037 and gets a default saddle only when
         * pInitiallySaddled is true. Cargo starts filled with field_8037.
         */
        private static ServerProfile create(UUID pDragonId, UUID pOwnerId, boolean pInitiallySaddled) {
            class_2371<class_1799> saddle = class_2371.method_10213(SADDLE_CAPACITY, class_1799.field_8037);
            if (pInitiallySaddled) {
                saddle.set(0, DragonSaddleItem.defaultInstance());
            }
            return new ServerProfile(
                    pDragonId,
                    pOwnerId,
                    class_2371.method_10213(CARGO_CAPACITY, class_1799.field_8037),
                    saddle,
                    null,
                    null);
        }

        /**
         * Rewrites the saddle slot when it holds something other than a single dragon saddle. A
         * dragon saddle with a count above one keeps SADDLE_CAPACITY, and the extra count goes to
         * cargo. A legacy saddle becomes DragonSaddleItem.transmuteLegacy and likewise sends any
         * extra to cargo. Any other item leaves the slot as field_8037 and goes wholly to cargo.
         * The change is made only if everything fits.
         */
        private static LoadedServerProfile load(UUID pDragonId, UUID pOwnerId, class_2487 pTag,
                class_7225.class_7874 pRegistries) {
            class_2371<class_1799> cargo = class_2371.method_10213(CARGO_CAPACITY, class_1799.field_8037);
            if (pTag.method_10573("Cargo", 10)) {
                class_1262.method_5429(pTag.method_10562("Cargo"), cargo, pRegistries);
            }

            class_2371<class_1799> saddle = class_2371.method_10213(SADDLE_CAPACITY, class_1799.field_8037);
            if (pTag.method_10573("SaddleInventory", 10)) {
                class_1262.method_5429(pTag.method_10562("SaddleInventory"), saddle, pRegistries);
            }
            class_1799 storedSaddle = saddle.get(0);
            boolean migrated = false;
            boolean customDragonSaddle = DragonSaddleItem.isDragonSaddle(storedSaddle);
            boolean legacyVanillaSaddle = DragonSaddleItem.isLegacyVanillaSaddle(storedSaddle)
                    && !customDragonSaddle;
            if (!storedSaddle.method_7960()
                    && (!customDragonSaddle || storedSaddle.method_7947() > SADDLE_CAPACITY)) {
                // The trial insert works on a copy, so if it fails, both the live cargo and the
                // saddle slot stay as they were loaded.
                class_2371<class_1799> migratedCargo = copyInventory(cargo);
                class_1799 normalizedSaddle = customDragonSaddle
                        ? storedSaddle.method_46651(SADDLE_CAPACITY)
                        : legacyVanillaSaddle
                                ? DragonSaddleItem.transmuteLegacy(storedSaddle)
                                : class_1799.field_8037;
                // For example, a dragon saddle with count 3 keeps 1 in the slot and transfers a
                // stack built by method_46651(2).
                class_1799 cargoTransfer = (!customDragonSaddle && !legacyVanillaSaddle)
                        ? storedSaddle.method_7972()
                        : storedSaddle.method_46651(storedSaddle.method_7947() - SADDLE_CAPACITY);
                if (tryInsertAll(migratedCargo, cargoTransfer)) {
                    replaceInventory(cargo, migratedCargo);
                    saddle.set(0, normalizedSaddle);
                    migrated = true;
                }
            }
            return new LoadedServerProfile(new ServerProfile(pDragonId, pOwnerId, cargo, saddle,
                    loadLastKnownDragon(pTag, pDragonId).orElse(null),
                    loadLastKnownLocation(pTag).orElse(null)), migrated);
        }

        /**
         * Copies each slot with method_7972, so changes to the copy never reach the original
         * stacks.
         */
        private static class_2371<class_1799> copyInventory(class_2371<class_1799> pInventory) {
            class_2371<class_1799> copy = class_2371.method_10213(pInventory.size(), class_1799.field_8037);
            for (int slot = 0; slot < pInventory.size(); slot++) {
                copy.set(slot, pInventory.get(slot).method_7972());
            }
            return copy;
        }

        /**
         * Assumes pReplacement has at least as many slots as pInventory, as a copyInventory result
         * does.
         */
        private static void replaceInventory(class_2371<class_1799> pInventory,
                class_2371<class_1799> pReplacement) {
            for (int slot = 0; slot < pInventory.size(); slot++) {
                pInventory.set(slot, pReplacement.get(slot));
            }
        }

        /**
         * First tops up matching stacks (method_31577) to their method_7914 limit, then fills free
         * slots. For example, 70 items against a 60-count stack with limit 64 move 4, then put 64
         * in the next free slot, then 2 in the one after. On false, the cargo passed in may
         * already be changed, which is why callers pass a copy.
         */
        private static boolean tryInsertAll(class_2371<class_1799> pCandidateCargo,
                class_1799 pTransfer) {
            class_1799 remaining = pTransfer.method_7972();
            for (int slot = 0; slot < pCandidateCargo.size() && !remaining.method_7960(); slot++) {
                class_1799 existing = pCandidateCargo.get(slot);
                if (!existing.method_7960() && class_1799.method_31577(existing, remaining)) {
                    int transferCount = Math.min(remaining.method_7947(),
                            Math.max(0, existing.method_7914() - existing.method_7947()));
                    if (transferCount > 0) {
                        existing.method_7933(transferCount);
                        remaining.method_7934(transferCount);
                    }
                }
            }
            for (int slot = 0; slot < pCandidateCargo.size() && !remaining.method_7960(); slot++) {
                if (pCandidateCargo.get(slot).method_7960()) {
                    int transferCount = Math.min(remaining.method_7947(), remaining.method_7914());
                    pCandidateCargo.set(slot, remaining.method_46651(transferCount));
                    remaining.method_7934(transferCount);
                }
            }
            return remaining.method_7960();
        }

        public UUID dragonId() {
            return this.dragonId;
        }

        public UUID ownerId() {
            return this.ownerId;
        }

        public Optional<LastKnownDragon> lastKnownDragon() {
            return Optional.ofNullable(this.lastKnownDragon);
        }

        public Optional<LastKnownDragonLocation> lastKnownLocation() {
            return Optional.ofNullable(this.lastKnownLocation);
        }

        /**
         * Both snapshots return method_7972 copies, not the live stacks.
         */
        public List<class_1799> cargoSnapshot() {
            return this.cargo.stream().map(class_1799::method_7972).toList();
        }

        public class_1799 saddleSnapshot() {
            return this.saddleInventory.get(0).method_7972();
        }
    }

    /**
     * Reads and writes profile.cargo directly. Each change that succeeds calls data.method_80
     * through method_5431.
     */
    private static final class ProfileCargoContainer implements class_1263 {
        private final DragonProfilesSavedData data;
        private final ServerProfile profile;
        private final Predicate<class_1657> canUse;

        private ProfileCargoContainer(DragonProfilesSavedData pData, ServerProfile pProfile,
                Predicate<class_1657> pCanUse) {
            this.data = pData;
            this.profile = pProfile;
            this.canUse = pCanUse;
        }

        @Override
        public int method_5439() {
            return CARGO_CAPACITY;
        }

        @Override
        public boolean method_5442() {
            return this.profile.cargo.stream().allMatch(class_1799::method_7960);
        }

        @Override
        public class_1799 method_5438(int pSlot) {
            // Returns the live stack itself, so the caller can change it in place without calling
            // method_5431.
            return this.profile.cargo.get(pSlot);
        }

        @Override
        public class_1799 method_5434(int pSlot, int pAmount) {
            // method_5431 runs only when something was actually removed.
            class_1799 removed = class_1262.method_5430(this.profile.cargo, pSlot, pAmount);
            if (!removed.method_7960()) {
                this.method_5431();
            }
            return removed;
        }

        @Override
        public class_1799 method_5441(int pSlot) {
            class_1799 removed = class_1262.method_5428(this.profile.cargo, pSlot);
            if (!removed.method_7960()) {
                this.method_5431();
            }
            return removed;
        }

        @Override
        public void method_5447(int pSlot, class_1799 pStack) {
            // Stores pStack itself, then applies method_58408 with this container's method_58350
            // value before marking the data.
            this.profile.cargo.set(pSlot, pStack);
            pStack.method_58408(this.method_58350(pStack));
            this.method_5431();
        }

        @Override
        public void method_5431() {
            this.data.method_80();
        }

        @Override
        public boolean method_5443(class_1657 pPlayer) {
            return this.canUse.test(pPlayer);
        }

        @Override
        public void method_5448() {
            // Fills every slot with field_8037 and marks the data once.
            Collections.fill(this.profile.cargo, class_1799.field_8037);
            this.method_5431();
        }
    }

    /**
     * Works like the cargo container over the one saddle slot, except that placement is checked
     * and every change reports the fitted state through onEquippedChanged.
     */
    private static final class ProfileSaddleContainer implements class_1263 {
        private final DragonProfilesSavedData data;
        private final ServerProfile profile;
        private final Predicate<class_1657> canUse;
        private final Predicate<class_1799> canEquip;
        private final Consumer<Boolean> onEquippedChanged;

        private ProfileSaddleContainer(DragonProfilesSavedData pData, ServerProfile pProfile,
                Predicate<class_1657> pCanUse, Predicate<class_1799> pCanEquip,
                Consumer<Boolean> pOnEquippedChanged) {
            this.data = pData;
            this.profile = pProfile;
            this.canUse = pCanUse;
            this.canEquip = pCanEquip;
            this.onEquippedChanged = pOnEquippedChanged;
        }

        @Override
        public int method_5439() {
            return SADDLE_CAPACITY;
        }

        @Override
        public boolean method_5442() {
            return this.profile.saddleInventory.get(0).method_7960();
        }

        @Override
        public class_1799 method_5438(int pSlot) {
            return this.profile.saddleInventory.get(pSlot);
        }

        @Override
        public class_1799 method_5434(int pSlot, int pAmount) {
            class_1799 removed = class_1262.method_5430(this.profile.saddleInventory, pSlot, pAmount);
            if (!removed.method_7960()) {
                this.method_5431();
            }
            return removed;
        }

        @Override
        public class_1799 method_5441(int pSlot) {
            class_1799 removed = class_1262.method_5428(this.profile.saddleInventory, pSlot);
            if (!removed.method_7960()) {
                this.method_5431();
            }
            return removed;
        }

        @Override
        public void method_5447(int pSlot, class_1799 pStack) {
            // A stack where method_7960 is true is always accepted, which is how the slot gets
            // cleared. Any other stack that fails method_5437 is silently ignored.
            if (!pStack.method_7960() && !this.method_5437(pSlot, pStack)) {
                return;
            }
            // method_58408 with SADDLE_CAPACITY is applied to pStack before it is stored, matching
            // the one-count rule for this slot.
            pStack.method_58408(SADDLE_CAPACITY);
            this.profile.saddleInventory.set(pSlot, pStack);
            this.method_5431();
        }

        @Override
        public int method_5444() {
            // A single saddle per slot.
            return SADDLE_CAPACITY;
        }

        @Override
        public int method_58350(class_1799 pStack) {
            return SADDLE_CAPACITY;
        }

        @Override
        public boolean method_5437(int pSlot, class_1799 pStack) {
            // Accepts only slot 0, only a dragon saddle, and only stacks that also pass the
            // caller's canEquip predicate.
            return pSlot == 0 && DragonSaddleItem.isDragonSaddle(pStack)
                    && this.canEquip.test(pStack);
        }

        @Override
        public void method_5431() {
            this.data.method_80();
            // Runs after every change, removals included. The callback receives true only when
            // slot 0 now holds a dragon saddle.
            this.onEquippedChanged.accept(DragonSaddleItem.isDragonSaddle(this.profile.saddleInventory.get(0)));
        }

        @Override
        public boolean method_5443(class_1657 pPlayer) {
            return this.canUse.test(pPlayer);
        }

        @Override
        public void method_5448() {
            // Empties slot 0 and reports false through method_5431.
            this.profile.saddleInventory.set(0, class_1799.field_8037);
            this.method_5431();
        }
    }
}
