/*
 * Keeps the server's Red Death map progress: one write-once destination binding plus one immutable
 * PlayerRecord per player UUID, holding stage, unlock time, optional source id and a physical-map
 * flag. Mutators check isWritable first, replace whole records, call method_80 only when something
 * changed, and report the outcome through a result enum instead of throwing. load validates the
 * schema version, then reads quarantine, destination and players in that order, diverting
 * malformed entries into quarantine copies. method_75 either hands back the untouched unsupported
 * source or rebuilds the tag from current state plus every quarantined copy.
 */
package com.vallerel.common.server.map;

import com.vallerel.common.map.RedDeathMapStage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Server-authoritative singleton map progression state for the Red Death.
 *
 * <p>Every persisted map aggregate is surfaced: a valid destination binding and
 * valid player stages are loaded, and corrupt records are kept in quarantine and
 * written back as copies. Unsupported schemas are kept read-only and are saved
 * back exactly as they were loaded.
 */
public final class RedDeathMapSavedData extends class_18 {
    /**
     * Key passed with FACTORY in get, so every caller of get shares one instance per server.
     */
    public static final String FILE_ID = "bda_red_death_maps";
    /**
     * Written on every save; loads of a lower version are migrated and passed to method_80 so they
     * are rewritten at this version.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Vanilla-safe horizontal world limit expressed in 16-block chunks. */
    private static final int MAX_CHUNK_COORDINATE = 30_000_000 / 16;
    /**
     * Pairs the no-argument constructor for a fresh state with load for an existing tag; get
     * supplies it on every lookup.
     */
    private static final class_18.class_8645<RedDeathMapSavedData> FACTORY =
            new class_18.class_8645<>(RedDeathMapSavedData::new, RedDeathMapSavedData::load,
                    class_4284.field_45077);

    /**
     * At most one record per UUID; load keeps the first and quarantines later duplicates.
     */
    private final Map<UUID, PlayerRecord> players = new HashMap<>();
    /**
     * Player entries that failed parsePlayer or duplicated a UUID, held as copies and written back
     * under QuarantinedPlayers.
     */
    private final List<class_2487> quarantinedPlayers = new ArrayList<>();
    private final List<class_2487> quarantinedDestinations = new ArrayList<>();
    private Destination destination;
    /**
     * Either a carried-over QuarantinedTopLevel compound or a copy of the entire root tag when a
     * top-level field had the wrong shape.
     */
    private class_2487 quarantinedTopLevel;
    /**
     * Non-null only when load rejected the schema; it then disables every mutator and replaces
     * what method_75 returns.
     */
    private class_2487 unsupportedSchemaSource;
    /**
     * Stays at the current version for a fresh instance; load sets 0 when the tag has no
     * SchemaVersion.
     */
    private int loadedSchemaVersion = SCHEMA_VERSION;

    public static RedDeathMapSavedData get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(FACTORY, FILE_ID);
    }

    /** Unsupported schemas are preserved but cannot be replaced by this build. */
    public boolean isWritable() {
        return this.unsupportedSchemaSource == null;
    }

    /** Schema found on disk; {@code -1} means the version tag was not an integer. */
    public int loadedSchemaVersion() {
        return this.loadedSchemaVersion;
    }

    public Optional<Destination> destination() {
        return Optional.ofNullable(this.destination);
    }

    public Optional<PlayerRecord> player(UUID playerId) {
        return Optional.ofNullable(this.players.get(Objects.requireNonNull(playerId, "player id")));
    }

    public boolean isUnlocked(UUID playerId) {
        return this.player(playerId).isPresent();
    }

    public boolean hasReceivedPhysicalMap(UUID playerId) {
        return this.player(playerId).map(PlayerRecord::physicalMapReceived).orElse(false);
    }

    /**
     * Returns false when read-only, when the player has no record, or when the flag is already
     * set, so only the first call per player changes state.
     */
    public boolean markPhysicalMapReceived(UUID playerId) {
        if (!this.isWritable()) {
            return false;
        }
        PlayerRecord existing = this.players.get(playerId);
        if (existing == null || existing.physicalMapReceived()) {
            return false;
        }
        // Records are immutable, so a copy is built with every other field carried over and the
        // flag set.
        this.players.put(playerId, new PlayerRecord(existing.playerId(), existing.stage(),
                existing.unlockedAtGameTime(), existing.sourceHooliganId(), true));
        this.method_80();
        return true;
    }

    /**
     * The first successful call fixes the destination for good; a repeat with equal values gives
     * UNCHANGED, different values give CONFLICT, and nothing here clears it. Out-of-range chunks
     * make the Destination constructor throw on a writable instance.
     */
    public BindingResult bindDestination(class_2960 dimension, class_1923 startChunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(startChunk, "start chunk");
        if (!this.isWritable()) {
            return BindingResult.READ_ONLY;
        }

        Destination candidate = new Destination(dimension, startChunk);
        if (this.destination == null) {
            this.destination = candidate;
            this.method_80();
            return BindingResult.BOUND;
        }
        return this.destination.equals(candidate)
                ? BindingResult.UNCHANGED
                : BindingResult.CONFLICT;
    }

    /**
     * Unlocking happens once per player; a second call leaves the stored record untouched.
     */
    public UnlockResult unlock(UUID playerId, long unlockedAtGameTime, UUID sourceHooliganId) {
        Objects.requireNonNull(playerId, "player id");
        if (!this.isWritable()) {
            return UnlockResult.READ_ONLY;
        }
        if (this.players.containsKey(playerId)) {
            return UnlockResult.ALREADY_UNLOCKED;
        }

        // A negative time is clamped, so -5 is stored as 0 and the PlayerRecord constructor never
        // throws here; a null source becomes an empty Optional.
        PlayerRecord record = new PlayerRecord(playerId, RedDeathMapStage.CHART_REVEALED,
                Math.max(0L, unlockedAtGameTime), Optional.ofNullable(sourceHooliganId));
        this.players.put(playerId, record);
        this.method_80();
        return UnlockResult.UNLOCKED;
    }

    /**
     * Which targets are allowed rests entirely on canAdvanceTo, so any refused transition,
     * including a repeat of the current stage, reports UNCHANGED.
     */
    public AdvanceResult advance(UUID playerId, RedDeathMapStage targetStage) {
        Objects.requireNonNull(playerId, "player id");
        Objects.requireNonNull(targetStage, "target stage");
        if (!this.isWritable()) {
            return AdvanceResult.READ_ONLY;
        }

        PlayerRecord existing = this.players.get(playerId);
        if (existing == null) {
            return AdvanceResult.NOT_UNLOCKED;
        }
        if (!existing.stage().canAdvanceTo(targetStage)) {
            return AdvanceResult.UNCHANGED;
        }

        this.players.put(playerId, existing.withStage(targetStage));
        this.method_80();
        return AdvanceResult.ADVANCED;
    }

    /**
     * When the schema was unsupported the passed tag is ignored and a copy of the loaded root is
     * returned.
     */
    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        // Do not rewrite unsupported data. Keeping the source preserves records
        // this build cannot understand.
        if (this.unsupportedSchemaSource != null) {
            return this.unsupportedSchemaSource.method_10553();
        }

        tag.method_10569("SchemaVersion", SCHEMA_VERSION);

        if (this.destination != null) {
            tag.method_10566("Destination", saveDestination(this.destination));
        }

        class_2499 playerList = new class_2499();
        // Sorting by the UUID's string form gives the same list order on every save regardless of
        // HashMap iteration.
        this.players.values().stream()
                .sorted(Comparator.comparing(player -> player.playerId().toString()))
                .map(RedDeathMapSavedData::savePlayer)
                .forEach(playerList::add);
        tag.method_10566("Players", playerList);

        // Quarantine keys are written only when non-empty, and each entry is copied so the output
        // never shares tags with this state.
        if (!this.quarantinedPlayers.isEmpty()) {
            class_2499 quarantine = new class_2499();
            this.quarantinedPlayers.forEach(player -> quarantine.add(player.method_10553()));
            tag.method_10566("QuarantinedPlayers", quarantine);
        }
        if (!this.quarantinedDestinations.isEmpty()) {
            class_2499 quarantine = new class_2499();
            this.quarantinedDestinations
                    .forEach(destinationTag -> quarantine.add(destinationTag.method_10553()));
            tag.method_10566("QuarantinedDestinations", quarantine);
        }
        if (this.quarantinedTopLevel != null) {
            tag.method_10566("QuarantinedTopLevel", this.quarantinedTopLevel.method_10553());
        }
        return tag;
    }

    /**
     * Example: no SchemaVersion reads as 0 and migrates; 3 is stored as unsupported; a
     * SchemaVersion not of type 3 gives -1 and is stored unchanged.
     */
    static RedDeathMapSavedData load(class_2487 tag, class_7225.class_7874 registries) {
        RedDeathMapSavedData data = new RedDeathMapSavedData();
        if (tag.method_10545("SchemaVersion") && !tag.method_10573("SchemaVersion", 3)) {
            data.loadedSchemaVersion = -1;
            data.unsupportedSchemaSource = tag.method_10553();
            return data;
        }

        int schemaVersion = tag.method_10573("SchemaVersion", 3)
                ? tag.method_10550("SchemaVersion")
                : 0;
        data.loadedSchemaVersion = schemaVersion;
        if (schemaVersion < 0 || schemaVersion > SCHEMA_VERSION) {
            data.unsupportedSchemaSource = tag.method_10553();
            return data;
        }

        // Quarantine is read first; a later quarantineTopLevel call replaces quarantinedTopLevel
        // with a copy of the whole root, which still contains the earlier value.
        data.loadExistingQuarantine(tag);
        data.loadDestination(tag);
        data.loadPlayers(tag);
        if (schemaVersion < SCHEMA_VERSION) {
            data.method_80();
        }
        return data;
    }

    /**
     * Each wrongly shaped key quarantines the whole root, so a retained copy exists even though
     * that key's own contents are skipped.
     */
    private void loadExistingQuarantine(class_2487 tag) {
        if (tag.method_10573("QuarantinedTopLevel", 10)) {
            this.quarantinedTopLevel = tag.method_10562("QuarantinedTopLevel").method_10553();
        } else if (tag.method_10545("QuarantinedTopLevel")) {
            this.quarantineTopLevel(tag);
        }

        if (isOptionalCompoundList(tag, "QuarantinedPlayers")) {
            copyCompoundList(tag, "QuarantinedPlayers", this.quarantinedPlayers);
        } else {
            this.quarantineTopLevel(tag);
        }
        if (isOptionalCompoundList(tag, "QuarantinedDestinations")) {
            copyCompoundList(tag, "QuarantinedDestinations", this.quarantinedDestinations);
        } else {
            this.quarantineTopLevel(tag);
        }
    }

    /**
     * A missing Destination is normal; a wrong-typed one quarantines the root, while a compound
     * that fails parseDestination is kept as a destination copy.
     */
    private void loadDestination(class_2487 tag) {
        if (!tag.method_10545("Destination")) {
            return;
        }
        if (!tag.method_10573("Destination", 10)) {
            this.quarantineTopLevel(tag);
            return;
        }
        class_2487 destinationTag = tag.method_10562("Destination");
        Optional<Destination> parsed = parseDestination(destinationTag);
        if (parsed.isPresent()) {
            this.destination = parsed.orElseThrow();
        } else {
            this.quarantinedDestinations.add(destinationTag.method_10553());
        }
    }

    /**
     * A malformed Players field quarantines the root and loads no players; individual bad entries
     * go to quarantinedPlayers while the rest still load.
     */
    private void loadPlayers(class_2487 tag) {
        if (!isOptionalCompoundList(tag, "Players")) {
            this.quarantineTopLevel(tag);
            return;
        }
        class_2499 playerList = tag.method_10554("Players", 10);
        for (int index = 0; index < playerList.size(); index++) {
            class_2487 playerTag = playerList.method_10602(index);
            Optional<PlayerRecord> parsed = parsePlayer(playerTag);
            if (parsed.isEmpty()) {
                this.quarantinedPlayers.add(playerTag.method_10553());
                continue;
            }
            PlayerRecord player = parsed.orElseThrow();
            if (this.players.putIfAbsent(player.playerId(), player) != null) {
                // A duplicate entry never overrides the record already loaded
                // for that UUID.
                this.quarantinedPlayers.add(playerTag.method_10553());
            }
        }
    }

    /**
     * Stores a copy, so later edits to the source tag do not alter what is written back.
     */
    private void quarantineTopLevel(class_2487 tag) {
        this.quarantinedTopLevel = tag.method_10553();
    }

    private static class_2487 saveDestination(Destination destination) {
        class_2487 tag = new class_2487();
        tag.method_10582("Dimension", destination.dimension().toString());
        tag.method_10569("StartChunkX", destination.startChunk().field_9181);
        tag.method_10569("StartChunkZ", destination.startChunk().field_9180);
        return tag;
    }

    /**
     * Checks tag types first, then content; a null from method_12829 or a coordinate beyond
     * MAX_CHUNK_COORDINATE returns empty rather than letting the Destination constructor throw
     * during load.
     */
    private static Optional<Destination> parseDestination(class_2487 tag) {
        if (!tag.method_10573("Dimension", 8)
                || !tag.method_10573("StartChunkX", 3)
                || !tag.method_10573("StartChunkZ", 3)) {
            return Optional.empty();
        }
        class_2960 dimension = class_2960.method_12829(tag.method_10558("Dimension"));
        int startChunkX = tag.method_10550("StartChunkX");
        int startChunkZ = tag.method_10550("StartChunkZ");
        if (dimension == null
                || !validChunkCoordinate(startChunkX)
                || !validChunkCoordinate(startChunkZ)) {
            return Optional.empty();
        }
        return Optional.of(new Destination(dimension, new class_1923(startChunkX, startChunkZ)));
    }

    /**
     * Stage is stored by enum name for RedDeathMapStage.parse to read back; SourceHooligan is left
     * out when absent, matching the optional check in parsePlayer.
     */
    private static class_2487 savePlayer(PlayerRecord player) {
        class_2487 tag = new class_2487();
        tag.method_25927("Id", player.playerId());
        tag.method_10582("Stage", player.stage().name());
        tag.method_10544("UnlockedAt", player.unlockedAtGameTime());
        tag.method_10556("PhysicalMapReceived", player.physicalMapReceived());
        player.sourceHooliganId()
                .ifPresent(source -> tag.method_25927("SourceHooligan", source));
        return tag;
    }

    /**
     * Id, Stage and UnlockedAt are required; SourceHooligan and PhysicalMapReceived are optional
     * but must be well formed if present, e.g. a PhysicalMapReceived of 2 rejects the entry.
     */
    private static Optional<PlayerRecord> parsePlayer(class_2487 tag) {
        if (!tag.method_25928("Id")
                || !tag.method_10573("Stage", 8)
                || !tag.method_10573("UnlockedAt", 4)
                || (tag.method_10545("SourceHooligan") && !tag.method_25928("SourceHooligan"))
                || (tag.method_10545("PhysicalMapReceived")
                && !(tag.method_10573("PhysicalMapReceived", 1)
                && tag.method_10571("PhysicalMapReceived") >= 0
                && tag.method_10571("PhysicalMapReceived") <= 1))) {
            return Optional.empty();
        }
        Optional<RedDeathMapStage> stage = RedDeathMapStage.parse(tag.method_10558("Stage"));
        // Rejecting a negative UnlockedAt here keeps the PlayerRecord constructor from throwing
        // while loading.
        if (stage.isEmpty() || tag.method_10537("UnlockedAt") < 0L) {
            return Optional.empty();
        }
        return Optional.of(new PlayerRecord(tag.method_25926("Id"), stage.orElseThrow(),
                tag.method_10537("UnlockedAt"),
                tag.method_25928("SourceHooligan")
                        ? Optional.of(tag.method_25926("SourceHooligan"))
                        : Optional.empty(),
                tag.method_10577("PhysicalMapReceived")));
    }

    private static boolean validChunkCoordinate(int coordinate) {
        // Widening to long first matters because Math.abs(Integer.MIN_VALUE) stays negative as an
        // int and would pass the bound.
        return Math.abs((long) coordinate) <= MAX_CHUNK_COORDINATE;
    }

    /**
     * Absent counts as valid; a present value must be a list, either empty, whose element type is
     * irrelevant, or holding elements of type 10.
     */
    private static boolean isOptionalCompoundList(class_2487 tag, String field) {
        class_2520 value = tag.method_10580(field);
        if (value == null) {
            return true;
        }
        return value instanceof class_2499 list
                && (list.isEmpty() || list.method_10601() == 10);
    }

    /**
     * Copies each element so the quarantine lists never alias tags from the loaded root.
     */
    private static void copyCompoundList(class_2487 tag, String field, List<class_2487> target) {
        class_2499 list = tag.method_10554(field, 10);
        for (int index = 0; index < list.size(); index++) {
            target.add(list.method_10602(index).method_10553());
        }
    }

    /**
     * Validation matches parseDestination's bounds, so every Destination held here is in range.
     */
    public record Destination(class_2960 dimension, class_1923 startChunk) {
        public Destination {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(startChunk, "start chunk");
            if (!RedDeathMapSavedData.validChunkCoordinate(startChunk.field_9181)
                    || !RedDeathMapSavedData.validChunkCoordinate(startChunk.field_9180)) {
                throw new IllegalArgumentException("Red Death destination lies outside the playable world");
            }
        }
    }

    /**
     * sourceHooliganId must be an Optional, never null; absence is an empty Optional.
     */
    public record PlayerRecord(UUID playerId, RedDeathMapStage stage, long unlockedAtGameTime,
                               Optional<UUID> sourceHooliganId, boolean physicalMapReceived) {
        /**
         * Defaults physicalMapReceived to false, used when a player is first unlocked.
         */
        public PlayerRecord(UUID playerId, RedDeathMapStage stage,
                            long unlockedAtGameTime, Optional<UUID> sourceHooliganId) {
            this(playerId, stage, unlockedAtGameTime, sourceHooliganId, false);
        }

        public PlayerRecord {
            Objects.requireNonNull(playerId, "player id");
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(sourceHooliganId, "source hooligan id");
            if (unlockedAtGameTime < 0L) {
                throw new IllegalArgumentException("Unlock game time cannot be negative");
            }
        }

        /**
         * Changes only the stage, keeping the unlock time, source and physical-map flag.
         */
        private PlayerRecord withStage(RedDeathMapStage stage) {
            return new PlayerRecord(this.playerId, stage, this.unlockedAtGameTime,
                    this.sourceHooliganId, this.physicalMapReceived);
        }
    }

    /**
     * READ_ONLY is returned before any other check, so it says nothing about an existing binding.
     */
    public enum BindingResult {
        BOUND,
        UNCHANGED,
        CONFLICT,
        READ_ONLY
    }

    /**
     * ALREADY_UNLOCKED means the existing record, whatever its stage, was kept.
     */
    public enum UnlockResult {
        UNLOCKED,
        ALREADY_UNLOCKED,
        READ_ONLY
    }

    /**
     * NOT_UNLOCKED means no record exists; UNCHANGED means canAdvanceTo refused the target.
     */
    public enum AdvanceResult {
        ADVANCED,
        UNCHANGED,
        NOT_UNLOCKED,
        READ_ONLY
    }
}
