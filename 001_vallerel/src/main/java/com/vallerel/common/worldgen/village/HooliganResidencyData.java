/*
 * Keeps a per-world registry of settlement homes and of which resident holds which exact bed or
 * rest slot and spawn position, and saves it to and restores it from a compound tag. Callers first
 * register discovered homes, then query nearby homes and claim, adopt or release slots for
 * residents. The assignment map is the record of truth, and three reverse indexes of claimed bed,
 * rest-slot and spawn positions let conflicts be checked in constant time. Every public method is
 * synchronized, so index updates stay consistent with assignments. Each mutation calls method_80,
 * and loading rebuilds all five maps deterministically from sorted input.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

/**
 * Per-world store of settlement homes and exact resident assignments.
 *
 * <p>Homes are only known once callers {@linkplain #registerHomes(List) register}
 * them. Assignments store the resident UUID and exact home/bed/rest slot.</p>
 */
public final class HooliganResidencyData extends class_18 {
    static final String FILE_ID = "bda_hooligan_residency";
    /**
     * Ties the no-argument constructor for a fresh store and load for saved data into the factory
     * that class_18 uses.
     */
    static final class_18.class_8645<HooliganResidencyData> FACTORY =
            new class_18.class_8645<>(HooliganResidencyData::new, HooliganResidencyData::load,
                    class_4284.field_45077);

    /**
     * Written on every save; load refuses tags whose schema number is higher than this, and treats
     * a tag with no schema entry as schema 0.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String SCHEMA_TAG = "Schema";
    private static final String HOMES_TAG = "Homes";
    private static final String ASSIGNMENTS_TAG = "Assignments";

    /**
     * Keyed by the home position's long value from method_10063, so re-registering a home at the
     * same position replaces the earlier entry.
     */
    private final Map<Long, Home> homes = new HashMap<>();
    private final Map<UUID, Assignment> assignments = new HashMap<>();
    /**
     * The reverse indexes map a position's long value to the owning resident; claim, adopt,
     * adoptLoaded and release keep them in step with assignments.
     */
    private final Map<Long, UUID> claimedBeds = new HashMap<>();
    private final Map<Long, UUID> claimedRestSlots = new HashMap<>();
    private final Map<Long, UUID> claimedSpawns = new HashMap<>();

    public HooliganResidencyData() {
    }

    /**
     * Sorting before insertion makes the rebuilt state independent of tag order: for homes with
     * the same position, the first after sorting is kept; for conflicting assignments, the
     * resident whose UUID string sorts first wins the slot.
     */
    private HooliganResidencyData(List<Home> loadedHomes, List<Assignment> loadedAssignments) {
        loadedHomes.stream()
                .sorted(Comparator.comparingLong(home -> home.home().method_10063()))
                .forEach(home -> homes.putIfAbsent(home.home().method_10063(), home));
        loadedAssignments.stream()
                .sorted(Comparator.comparing(assignment -> assignment.resident().toString()))
                .forEach(this::adoptLoaded);
    }

    /** Stores or updates the given homes; returns whether anything changed. */
    public synchronized boolean registerHomes(List<Home> discovered) {
        boolean changed = false;
        // Homes are only added or replaced here, never removed, and existing assignments keep the
        // door, meeting-point and other values they were created with.
        for (Home home : discovered) {
            long key = home.home().method_10063();
            Home previous = homes.get(key);
            // Record equality compares every field, including the bed, rest-slot and spawn lists,
            // so a home whose slots changed still counts as a change.
            if (!home.equals(previous)) {
                homes.put(key, home);
                changed = true;
            }
        }
        // method_80 is called at most once per batch, and only when some home actually differed.
        if (changed) method_80();
        return changed;
    }

    /** Returns saved homes within the horizontal radius, least occupied and nearest first. */
    public synchronized List<Home> homesNear(class_2338 origin, int horizontalRadius) {
        // The radius is widened to long before squaring, so a radius of 50000 gives 2500000000
        // instead of overflowing int.
        final long radiusSq = (long) horizontalRadius * horizontalRadius;
        return homes.values().stream()
                .filter(home -> horizontalDistanceSquared(home.home(), origin) <= radiusSq)
                .sorted(Comparator.comparingInt(this::occupantCount)
                        .thenComparingLong(home -> horizontalDistanceSquared(home.home(), origin))
                        .thenComparingLong(home -> home.home().method_10063()))
                .toList();
    }

    public synchronized Optional<Assignment> assignment(UUID resident) {
        return Optional.ofNullable(assignments.get(resident));
    }

    public synchronized boolean ownsBed(UUID resident, class_2338 bed) {
        return resident.equals(claimedBeds.get(bed.method_10063()));
    }

    public synchronized boolean isBedClaimed(class_2338 bed) {
        return claimedBeds.containsKey(bed.method_10063());
    }

    public synchronized boolean isSpawnClaimed(class_2338 spawn) {
        return claimedSpawns.containsKey(spawn.method_10063());
    }

    public synchronized int occupantCount(Home home) {
        // Occupancy is matched by home position only, so it counts assignments made before the
        // home was re-registered with different details.
        return (int) assignments.values().stream()
                .filter(assignment -> assignment.home().equals(home.home()))
                .count();
    }

    /**
     * Atomically claims a slot for a resident.
     *
     * @return an existing/new assignment, or empty when the slot or spawn is
     *         already another resident's exact claim
     */
    public synchronized Optional<Assignment> claim(UUID resident, Home home, Optional<class_2338> bed,
                                                   Optional<class_2338> restSlot, class_2338 spawn) {
        // A resident who already has an assignment gets it back unchanged, whatever home or slots
        // were passed, and the bed/rest validation below is skipped for them.
        Assignment existing = assignments.get(resident);
        if (existing != null) return Optional.of(existing);
        // Rejects both-present and both-empty here, before any conflict checks; the Assignment
        // constructor would also reject these, but only after claim had begun building it.
        if (bed.isPresent() == restSlot.isPresent()) {
            throw new IllegalArgumentException(
                    "A residency needs exactly one bed or bedless rest slot");
        }
        // Occupancy of the bed or rest slot is the only check; nothing verifies that the slot or
        // spawn belongs to the given home or that the home is registered.
        if (bed.isPresent() && claimedBeds.containsKey(bed.orElseThrow().method_10063())) return Optional.empty();
        if (restSlot.isPresent() && claimedRestSlots.containsKey(restSlot.orElseThrow().method_10063())) {
            return Optional.empty();
        }
        if (claimedSpawns.containsKey(spawn.method_10063())) return Optional.empty();

        Assignment assignment = new Assignment(resident, home.settlementKey(), home.home(),
                home.exteriorDoor(), home.interiorDoor(), bed, restSlot, home.meetingPoint(), spawn);
        // The assignment and all reverse indexes are updated together inside the lock, so no other
        // caller can see a half-recorded claim.
        assignments.put(resident, assignment);
        bed.ifPresent(position -> claimedBeds.put(position.method_10063(), resident));
        restSlot.ifPresent(position -> claimedRestSlots.put(position.method_10063(), resident));
        claimedSpawns.put(spawn.method_10063(), resident);
        method_80();
        return Optional.of(assignment);
    }

    /**
     * Adopts a ready-made assignment. Unlike {@link #claim}, an existing
     * assignment only counts as success when it is equal, and a conflicting
     * slot or spawn is a failure.
     */
    public synchronized boolean adopt(Assignment assignment) {
        Assignment existing = assignments.get(assignment.resident());
        // Returns true for an identical existing assignment without touching any state or calling
        // method_80, so repeated adoption of the same data is harmless.
        if (existing != null) return existing.equals(assignment);
        if (assignment.bed().isPresent()
                && claimedBeds.containsKey(assignment.bed().orElseThrow().method_10063())) {
            return false;
        }
        if (assignment.restSlot().isPresent()
                && claimedRestSlots.containsKey(assignment.restSlot().orElseThrow().method_10063())) {
            return false;
        }
        // Like claim, a spawn already held by anyone blocks adoption; unlike claim, the bed/rest
        // shape needs no check here because the Assignment record has already enforced it.
        if (claimedSpawns.containsKey(assignment.spawnPosition().method_10063())) return false;

        assignments.put(assignment.resident(), assignment);
        assignment.bed().ifPresent(position -> claimedBeds.put(position.method_10063(), assignment.resident()));
        assignment.restSlot()
                .ifPresent(position -> claimedRestSlots.put(position.method_10063(), assignment.resident()));
        claimedSpawns.put(assignment.spawnPosition().method_10063(), assignment.resident());
        method_80();
        return true;
    }

    /**
     * Returns empty for an unknown resident without calling method_80.
     */
    public synchronized Optional<Assignment> release(UUID resident) {
        Assignment removed = assignments.remove(resident);
        if (removed == null) return Optional.empty();

        // The two-argument remove only clears an index entry still mapped to this resident, so a
        // slot that now belongs to someone else is not freed by mistake.
        removed.bed().ifPresent(position -> claimedBeds.remove(position.method_10063(), resident));
        removed.restSlot().ifPresent(position -> claimedRestSlots.remove(position.method_10063(), resident));
        claimedSpawns.remove(removed.spawnPosition().method_10063(), resident);
        method_80();
        return Optional.of(removed);
    }

    @Override
    public synchronized class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        // The schema number is written first so load can reject data from a newer format before
        // reading anything else.
        tag.method_10569(SCHEMA_TAG, SCHEMA_VERSION);

        class_2499 savedHomes = new class_2499();
        // Both lists are written in sorted order, homes by position key and assignments by UUID
        // string, so identical state produces identical output.
        homes.values().stream()
                .sorted(Comparator.comparingLong(home -> home.home().method_10063()))
                .map(HooliganResidencyData::saveHome)
                .forEach(savedHomes::add);
        tag.method_10566(HOMES_TAG, savedHomes);

        class_2499 savedAssignments = new class_2499();
        assignments.values().stream()
                .sorted(Comparator.comparing(assignment -> assignment.resident().toString()))
                .map(HooliganResidencyData::saveAssignment)
                .forEach(savedAssignments::add);
        tag.method_10566(ASSIGNMENTS_TAG, savedAssignments);
        return tag;
    }

    static HooliganResidencyData load(class_2487 tag, class_7225.class_7874 registries) {
        final int schema = tag.method_10545(SCHEMA_TAG) ? tag.method_10550(SCHEMA_TAG) : 0;
        // Throwing instead of returning an empty store keeps newer data from being loaded as an
        // empty store and then saved over.
        if (schema > SCHEMA_VERSION) {
            throw new IllegalStateException(
                    "Unsupported future Hooligan residency schema " + schema
                            + "; preserving saved data");
        }

        // 10 is the compound tag type id
        List<Home> loadedHomes = new ArrayList<>();
        // Entries missing required keys are skipped one by one instead of failing the whole load.
        for (class_2520 entry : tag.method_10554(HOMES_TAG, 10)) {
            readHome((class_2487) entry).ifPresent(loadedHomes::add);
        }
        List<Assignment> loadedAssignments = new ArrayList<>();
        for (class_2520 entry : tag.method_10554(ASSIGNMENTS_TAG, 10)) {
            readAssignment((class_2487) entry).ifPresent(loadedAssignments::add);
        }
        // Conflicting or duplicate entries are filtered later by the private constructor, not
        // here.
        return new HooliganResidencyData(loadedHomes, loadedAssignments);
    }

    private void adoptLoaded(Assignment assignment) {
        // Mirrors adopt's checks, but a resident already present counts as a conflict even when
        // the entries are equal, and no method_80 call is made because the data was just read.
        if (assignments.containsKey(assignment.resident())
                || assignment.bed().isPresent()
                && claimedBeds.containsKey(assignment.bed().orElseThrow().method_10063())
                || assignment.restSlot().isPresent()
                && claimedRestSlots.containsKey(assignment.restSlot().orElseThrow().method_10063())
                || claimedSpawns.containsKey(assignment.spawnPosition().method_10063())) {
            // Preserve loadable data but ignore impossible duplicates; never
            // introduce two residents into one exact slot.
            return;
        }
        assignments.put(assignment.resident(), assignment);
        assignment.bed().ifPresent(position -> claimedBeds.put(position.method_10063(), assignment.resident()));
        assignment.restSlot()
                .ifPresent(position -> claimedRestSlots.put(position.method_10063(), assignment.resident()));
        claimedSpawns.put(assignment.spawnPosition().method_10063(), assignment.resident());
    }

    private static class_2487 saveHome(Home home) {
        class_2487 tag = new class_2487();
        // Positions are stored as their long values; saveHome, readHome, saveAssignment and
        // readAssignment must keep using the same key names for data to round-trip.
        tag.method_10544("Settlement", home.settlementKey());
        tag.method_10544("Home", home.home().method_10063());
        tag.method_10544("Exterior", home.exteriorDoor().method_10063());
        tag.method_10544("Interior", home.interiorDoor().method_10063());
        tag.method_10544("Meeting", home.meetingPoint().method_10063());
        tag.method_10556("GreatHall", home.greatHall());
        putPositions(tag, "Beds", home.beds());
        putPositions(tag, "RestSlots", home.restSlots());
        putPositions(tag, "Spawns", home.residentSpawns());
        return tag;
    }

    private static Optional<Home> readHome(class_2487 tag) {
        // Only the home position and the two doors are required; Settlement, Meeting and GreatHall
        // are read without a presence check.
        if (!tag.method_10545("Home") || !tag.method_10545("Exterior") || !tag.method_10545("Interior")) {
            return Optional.empty();
        }
        return Optional.of(new Home(
                tag.method_10537("Settlement"),
                class_2338.method_10092(tag.method_10537("Home")),
                class_2338.method_10092(tag.method_10537("Exterior")),
                class_2338.method_10092(tag.method_10537("Interior")),
                readPositions(tag, "Beds"),
                readPositions(tag, "RestSlots"),
                readPositions(tag, "Spawns"),
                class_2338.method_10092(tag.method_10537("Meeting")),
                tag.method_10577("GreatHall")));
    }

    private static class_2487 saveAssignment(Assignment assignment) {
        class_2487 tag = new class_2487();
        tag.method_25927("Resident", assignment.resident());
        tag.method_10544("Settlement", assignment.settlementKey());
        tag.method_10544("Home", assignment.home().method_10063());
        tag.method_10544("Exterior", assignment.exteriorDoor().method_10063());
        tag.method_10544("Interior", assignment.interiorDoor().method_10063());
        // Exactly one of Bed or Rest is written, because the Assignment record guarantees exactly
        // one is present.
        assignment.bed().ifPresent(position -> tag.method_10544("Bed", position.method_10063()));
        assignment.restSlot().ifPresent(position -> tag.method_10544("Rest", position.method_10063()));
        tag.method_10544("Meeting", assignment.meetingPoint().method_10063());
        tag.method_10544("Spawn", assignment.spawnPosition().method_10063());
        return tag;
    }

    private static Optional<Assignment> readAssignment(class_2487 tag) {
        // Requiring exactly one of Bed and Rest here skips a malformed entry instead of letting
        // the Assignment constructor throw and abort the whole load.
        if (!tag.method_25928("Resident") || !tag.method_10545("Home") || !tag.method_10545("Exterior")
                || !tag.method_10545("Interior")
                || tag.method_10545("Bed") == tag.method_10545("Rest")) {
            return Optional.empty();
        }
        return Optional.of(new Assignment(
                tag.method_25926("Resident"),
                tag.method_10537("Settlement"),
                class_2338.method_10092(tag.method_10537("Home")),
                class_2338.method_10092(tag.method_10537("Exterior")),
                class_2338.method_10092(tag.method_10537("Interior")),
                tag.method_10545("Bed") ? Optional.of(class_2338.method_10092(tag.method_10537("Bed"))) : Optional.empty(),
                tag.method_10545("Rest") ? Optional.of(class_2338.method_10092(tag.method_10537("Rest"))) : Optional.empty(),
                class_2338.method_10092(tag.method_10537("Meeting")),
                class_2338.method_10092(tag.method_10537("Spawn"))));
    }

    private static void putPositions(class_2487 tag, String key, List<class_2338> positions) {
        tag.method_10564(key, positions.stream().mapToLong(class_2338::method_10063).toArray());
    }

    private static List<class_2338> readPositions(class_2487 tag, String key) {
        // Duplicate positions inside one stored list are dropped, so a home never lists the same
        // bed, rest slot or spawn twice after loading.
        return Arrays.stream(tag.method_10565(key)).mapToObj(class_2338::method_10092).distinct().toList();
    }

    private static long horizontalDistanceSquared(class_2338 left, class_2338 right) {
        // Widening to long before subtracting avoids int overflow for far-apart coordinates; the
        // vertical axis is ignored, so (0,64,0) and (3,10,4) give 9 + 16 = 25.
        long dx = (long) left.method_10263() - right.method_10263();
        long dz = (long) left.method_10260() - right.method_10260();
        return dx * dx + dz * dz;
    }

    /** A settlement home with its doors, sleeping slots, spawn positions and meeting point. */
    public record Home(long settlementKey, class_2338 home, class_2338 exteriorDoor,
                       class_2338 interiorDoor, List<class_2338> beds,
                       List<class_2338> restSlots, List<class_2338> residentSpawns,
                       class_2338 meetingPoint, boolean greatHall) {
        /**
         * Positions are normalized with method_10062 and the lists are copied with List.copyOf,
         * which rejects null elements; equals then compares values the caller can no longer
         * change.
         */
        public Home {
            home = home.method_10062();
            exteriorDoor = exteriorDoor.method_10062();
            interiorDoor = interiorDoor.method_10062();
            beds = List.copyOf(beds);
            restSlots = List.copyOf(restSlots);
            residentSpawns = List.copyOf(residentSpawns);
            meetingPoint = meetingPoint.method_10062();
        }
    }

    /** Exact residence; absent bed means this assignment owns a rest slot. */
    public record Assignment(UUID resident, long settlementKey, class_2338 home,
                             class_2338 exteriorDoor, class_2338 interiorDoor,
                             Optional<class_2338> bed, Optional<class_2338> restSlot,
                             class_2338 meetingPoint, class_2338 spawnPosition) {
        /**
         * Normalization runs before the check, so the rule that exactly one of bed and rest slot
         * is present applies to the stored values; passing both, or neither, throws.
         */
        public Assignment {
            home = home.method_10062();
            exteriorDoor = exteriorDoor.method_10062();
            interiorDoor = interiorDoor.method_10062();
            bed = bed.map(class_2338::method_10062);
            restSlot = restSlot.map(class_2338::method_10062);
            meetingPoint = meetingPoint.method_10062();
            spawnPosition = spawnPosition.method_10062();
            if (bed.isPresent() == restSlot.isPresent()) {
                throw new IllegalArgumentException("Assignment must contain exactly one bed or rest slot");
            }
        }
    }
}
