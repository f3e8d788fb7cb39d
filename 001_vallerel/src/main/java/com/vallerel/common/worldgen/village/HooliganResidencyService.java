/*
 * Assigns hooligan residents to beds, or to rest slots in a great hall, inside generated villages,
 * and keeps those assignments valid over time. When a village is registered, the markers of its
 * residence pieces become Home records in the level's shared HooliganResidencyData, and nearby
 * residents are assigned. Later calls check that data first, then the entity's own copy, and only
 * then search for a free bed. A bed claim lives in two places that must agree: a POI ticket on the
 * bed and a claim in the residency data. When the data claim fails, the ticket is handed back.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.entity.hooligan.HooliganEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.class_11;
import net.minecraft.class_1923;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3481;
import net.minecraft.class_4153;
import net.minecraft.class_4156;
import net.minecraft.class_7477;
import net.minecraft.class_9;

public final class HooliganResidencyService {
    /**
     * Radius passed to homesNear around the resident's village center when assignNew gathers
     * candidate homes.
     */
    private static final int HOME_SEARCH_RADIUS = 160;

    private HooliganResidencyService() {
    }

    /**
     * Called with the village structure start. Residents are migrated only after the homes are
     * registered, because ensureAssignment reads homes from the same data.
     */
    static void registerVillageAndMigrate(class_3218 level, class_3449 start, class_2338 startPosition) {
        List<HomeSeed> seeds = new ArrayList<>();
        for (class_3443 piece : start.method_14963()) {
            if (piece instanceof HooliganVillagePiece hooliganPiece && hooliganPiece.isResidence()) {
                // Pieces whose markers are absent are skipped. Each seed remembers whether it came
                // from a great hall, which later decides where rest slots may be used.
                hooliganPiece.markers().ifPresent(markers -> seeds.add(new HomeSeed(markers, hooliganPiece.isGreatHall())));
            }
        }
        // A village with no marked residences registers nothing and moves no residents.
        if (seeds.isEmpty()) {
            return;
        }
        // The first great hall's meeting point is the settlement center. Without a great hall, the
        // structure start position is used.
        class_2338 meetingPoint = seeds.stream()
                .filter(HomeSeed::greatHall)
                .map(seed -> seed.markers().meetingPoint())
                .findFirst()
                .orElse(startPosition);
        // Shared spawn list for the whole settlement: usable spots, without duplicates, nearest to
        // the meeting point first. Ties are broken by the packed position value, so the order does
        // not depend on piece order.
        List<class_2338> settlementSpawns = seeds.stream()
                .flatMap(seed -> seed.markers().residentSpawns().stream())
                .filter(position -> isUsableRestSlot(level, position))
                .distinct()
                .sorted(Comparator.comparingLong((class_2338 position) -> horizontalDistanceSquared(position, meetingPoint))
                        .thenComparingLong(class_2338::method_10063))
                .toList();
        // Every home in this village gets the same key, taken from the start's chunk position.
        // selectSettlementHomes later groups homes by this key.
        long settlementKey = start.method_34000().method_8324();
        List<HooliganResidencyData.Home> homes = seeds.stream()
                .map(seed -> home(level, settlementKey, meetingPoint, seed, settlementSpawns))
                .toList();
        data(level).registerHomes(homes);
        // Residents are searched in the structure's bounding box grown by 32 horizontally and 16
        // vertically. They are then kept only if their own village center lies within 48 blocks of
        // the start, which is a squared distance of 2304.
        class_238 migrationArea = class_238.method_19316(start.method_14969()).method_1009(32.0D, 16.0D, 32.0D);
        level.method_18467(HooliganEntity.class, migrationArea).stream()
                .filter(resident -> resident.villageCenter().method_10262(startPosition) <= 48.0D * 48.0D)
                .sorted(Comparator.comparing(resident -> resident.method_5667().toString()))
                .forEach(HooliganResidencyService::ensureAssignment);
    }

    /**
     * The saved data is authoritative. A registered assignment is pushed onto the entity.
     * Otherwise the entity's own stored copy is offered to adopt, which may refuse it, for example
     * when the bed is taken. Only then is a new bed searched for, with great-hall rest slots
     * allowed as a fallback.
     */
    public static Optional<HooliganResidencyData.Assignment> ensureAssignment(HooliganEntity resident) { if (!(resident.method_37908() instanceof class_3218 level)) { return Optional.empty(); } HooliganResidencyData residency = data(level); Optional<HooliganResidencyData.Assignment> registered = residency.assignment(resident.method_5667()); if (registered.isPresent()) { HooliganResidencyData.Assignment assignment = registered.orElseThrow(); resident.applyResidencyAssignment(assignment); return registered; } Optional<HooliganResidencyData.Assignment> entityCopy = resident.residencyAssignment(); if (entityCopy.isPresent() && residency.adopt(entityCopy.orElseThrow())) { return entityCopy; } return assignNew(level, resident, Optional.empty(), true); }

    /** Claims the nearest free, reachable home bed for a resident that does not own a bed yet. */
    public static Optional<HooliganResidencyData.Assignment> claimNearbyUnassignedBed(HooliganEntity resident) { if (!(resident.method_37908() instanceof class_3218 level)) { return Optional.empty(); } HooliganResidencyData residency = data(level); Optional<HooliganResidencyData.Assignment> previous = residency.assignment(resident.method_5667()); if (previous.flatMap(HooliganResidencyData.Assignment::bed).isPresent()) { return previous; } class_2338 center = resident.method_24515(); List<class_2338> loadedBeds = new ArrayList<>(); for (int x = (center.method_10263() - 32) >> 4; x <= (center.method_10263() + 32) >> 4; x++) { for (int z = (center.method_10260() - 32) >> 4; z <= (center.method_10260() + 32) >> 4; z++) { if (level.method_14178().method_21730(x, z) == null) { continue; } level.method_19494().method_19123(type -> type.method_40225(class_7477.field_39291), new class_1923(x, z), class_4153.class_4155.field_18487) .map(class_4156::method_19141) .filter(bed -> center.method_10262(bed) <= 32.0D * 32.0D && !residency.isBedClaimed(bed)) .forEach(loadedBeds::add); } } List<class_2338> candidates = loadedBeds.stream() .sorted(Comparator.comparingDouble(center::method_10262)) .limit(16) .toList(); for (class_2338 bed : candidates) { if (!isBedHead(level.method_8320(bed))) { continue; } class_2338 foot = bed.method_10093(level.method_8320(bed).method_11654(class_2244.field_11177).method_10153()); if (level.method_14178().method_21730(foot.method_10263() >> 4, foot.method_10260() >> 4) == null || !isUsableBed(level, bed) || level.method_8320(bed).method_11654(class_2244.field_9968)) { continue; } class_11 path = resident.method_5942().method_6348(bed, 1); if (path == null || !path.method_21655() || path.method_45() == null) { continue; } class_9 end = path.method_45(); class_2338 approach = new class_2338(end.field_40, end.field_39, end.field_38); long settlement = previous.map(HooliganResidencyData.Assignment::settlementKey).orElse(new class_1923(bed).method_8324()); class_2338 meeting = previous.map(HooliganResidencyData.Assignment::meetingPoint).orElse(resident.villageCenter()); class_2338 spawn = previous.map(HooliganResidencyData.Assignment::spawnPosition).orElse(bed); HooliganResidencyData.Home home = new HooliganResidencyData.Home(settlement, bed, approach, approach, List.of(bed), List.of(), List.of(spawn), meeting, false); if (!takeExactBed(level, bed)) { continue; } previous.ifPresent(assignment -> residency.release(resident.method_5667())); Optional<HooliganResidencyData.Assignment> claimed = residency.claim(resident.method_5667(), home, Optional.of(bed), Optional.empty(), spawn); if (claimed.isPresent()) { if (previous.isPresent()) { resident.clearInvalidRestAssignment(); } resident.applyResidencyAssignment(claimed.orElseThrow()); return claimed; } previous.ifPresent(residency::adopt); releasePoiTicket(level, bed); } return previous; }

    /** Assigns a bed from the generated homes; rest slots are never used here. */
    static Optional<HooliganResidencyData.Assignment> assignGeneratedBed(HooliganEntity resident) {
        // Residents outside a server level have no residency data, so nothing is assigned.
        if (!(resident.method_37908() instanceof class_3218 level)) {
            return Optional.empty();
        }
        Optional<HooliganResidencyData.Assignment> existing =
                data(level).assignment(resident.method_5667());
        if (existing.isPresent()) {
            HooliganResidencyData.Assignment assignment = existing.orElseThrow();
            // Only a plain bed assignment counts as a generated bed here. A resident holding a
            // rest slot, or with no bed, gets an empty result, and its existing assignment is left
            // alone.
            if (assignment.bed().isEmpty() || assignment.restSlot().isPresent()) {
                return Optional.empty();
            }
            resident.applyResidencyAssignment(assignment);
            return existing;
        }
        // The false flag keeps assignNew from falling back to rest slots.
        return assignNew(level, resident, Optional.empty(), false);
    }

    /**
     * Reports whether all of a village's marked beds can be assigned yet, or what must load first.
     * The result is one of three GeneratedBedAvailability records.
     */
    static GeneratedBedAvailability generatedBedAvailability(class_3218 level, class_3449 start) {
        HooliganResidencyData residency = data(level);
        // Bed positions from the markers of every residence piece, without duplicates.
        List<class_2338> authoredBeds = start.method_14963().stream()
                .filter(HooliganVillagePiece.class::isInstance)
                .map(HooliganVillagePiece.class::cast)
                .filter(HooliganVillagePiece::isResidence)
                .flatMap(piece -> piece.markers().stream())
                .flatMap(markers -> markers.beds().stream())
                .distinct()
                .toList();
        // Every head chunk is checked before any block is read. The first unloaded chunk in list
        // order is reported, and no count is returned until all of them are loaded.
        for (class_2338 bed : authoredBeds) {
            class_1923 headChunk = new class_1923(bed);
            if (level.method_14178().method_21730(headChunk.field_9181, headChunk.field_9180) == null) {
                return new GeneratedBedAvailability.WaitingForBedChunk(headChunk);
            }
        }
        // Only beds whose home POI is unclaimed and that still have a free ticket count toward
        // availableBeds. Broken beds are skipped instead of causing a wait.
        int availableBeds = 0;
        for (class_2338 bed : authoredBeds) {
            class_2680 head = level.method_8320(bed);
            if (!isBedHead(head)) {
                continue;
            }
            // The foot lies one step opposite the head's facing, so it can sit in a neighbouring
            // chunk. That chunk must be loaded too before the bed can be judged.
            class_2338 foot = bed.method_10093(head.method_11654(class_2244.field_11177).method_10153());
            class_1923 footChunk = new class_1923(foot);
            if (level.method_14178().method_21730(footChunk.field_9181, footChunk.field_9180) == null) {
                return new GeneratedBedAvailability.WaitingForBedChunk(footChunk);
            }
            if (!isUsableBed(level, bed)) {
                continue;
            }
            // The bed block is in place, but its home POI is not registered yet.
            if (level.method_19494().method_19132(bed)
                    .filter(type -> type.method_40225(class_7477.field_39291)).isEmpty()) {
                return new GeneratedBedAvailability.WaitingForHomePoi(bed);
            }
            // A positive count from the POI manager for this bed is the same test releasePoiTicket
            // uses to decide the ticket is not held.
            if (!residency.isBedClaimed(bed) && level.method_19494().method_35155(bed) > 0) {
                availableBeds++;
            }
        }
        return new GeneratedBedAvailability.Ready(availableBeds);
    }

    /**
     * Order of checks: with no assignment, one is created. With an assignment but no bed, a nearby
     * bed is tried. With an owned, usable bed, the assignment is simply reapplied. Otherwise the
     * old claim is dropped and a new bed is sought, with the old home tried first.
     */
    public static void revalidate(HooliganEntity resident) {
        if (!(resident.method_37908() instanceof class_3218 level)) {
            return;
        }
        HooliganResidencyData residency = data(level);
        Optional<HooliganResidencyData.Assignment> current = residency.assignment(resident.method_5667());
        if (current.isEmpty()) {
            ensureAssignment(resident);
            return;
        }
        HooliganResidencyData.Assignment assignment = current.orElseThrow();
        if (assignment.bed().isEmpty()) {
            claimNearbyUnassignedBed(resident)
                    .ifPresent(resident::applyResidencyAssignment);
            return;
        }
        class_2338 bed = assignment.bed().orElseThrow();
        if (residency.ownsBed(resident.method_5667(), bed) && isUsableBed(level, bed)) {
            resident.applyResidencyAssignment(assignment);
            return;
        }
        // The release is not permanent, and the entity's rest state is cleared before reassigning,
        // so the old assignment cannot be re-applied during the search.
        release(level, resident.method_5667(), false);
        resident.clearInvalidRestAssignment();
        assignNew(level, resident, Optional.of(assignment.home()), true);
    }

    /**
     * Entry point for removing a resident for good. It frees both the data claim and any POI
     * ticket on its bed.
     */
    public static void release(HooliganEntity resident) {
        if (resident.method_37908() instanceof class_3218 level) {
            release(level, resident.method_5667(), true);
        }
    }

    /**
     * Search order: homes near the village center, narrowed to one settlement; the preferred home
     * first if given; each home's beds in the resident's stable order; then, if allowed,
     * great-hall rest slots. The first successful claim is applied to the entity and returned.
     */
    private static Optional<HooliganResidencyData.Assignment> assignNew(class_3218 level, HooliganEntity resident,
                                                                       Optional<class_2338> preferredHome,
                                                                       boolean allowRestFallback) {
        HooliganResidencyData residency = data(level);
        List<HooliganResidencyData.Home> homes = residency.homesNear(resident.villageCenter(), HOME_SEARCH_RADIUS);
        if (homes.isEmpty()) {
            return Optional.empty();
        }
        homes = selectSettlementHomes(homes, resident.preferredSettlementKey(), resident.villageCenter());
        if (homes.isEmpty()) {
            return Optional.empty();
        }
        if (preferredHome.isPresent()) {
            class_2338 preferred = preferredHome.orElseThrow();
            // false sorts before true, so the preferred home comes first. The rest follow by
            // fewest occupants, then by packed position. Without a preferred home, the list keeps
            // the order homesNear returned.
            homes = homes.stream()
                    .sorted(Comparator
                            .comparing((HooliganResidencyData.Home home) -> !home.home().equals(preferred))
                            .thenComparingInt(residency::occupantCount)
                            .thenComparingLong(home -> home.home().method_10063()))
                    .toList();
        }
        for (HooliganResidencyData.Home home : homes) {
            for (class_2338 bed : stableOrder(home.beds(), resident.method_5667())) {
                // The POI ticket is taken before the data claim. Every path below that fails to
                // claim must release that ticket, or the bed would stay reserved with no owner.
                if (!isUsableBed(level, bed) || !takeExactBed(level, bed)) {
                    continue;
                }
                Optional<class_2338> spawn = spawnFor(residency, home, resident.method_5667());
                if (spawn.isEmpty()) {
                    releasePoiTicket(level, bed);
                    continue;
                }
                Optional<HooliganResidencyData.Assignment> claimed = residency.claim(resident.method_5667(), home,
                        Optional.of(bed), Optional.empty(), spawn.orElseThrow());
                if (claimed.isPresent()) {
                    resident.applyResidencyAssignment(claimed.orElseThrow());
                    return claimed;
                }
                releasePoiTicket(level, bed);
            }
        }
        if (!allowRestFallback) {
            return Optional.empty();
        }
        // Great halls are tried least occupied first. Ties are broken by packed position, so two
        // calls with the same data choose alike.
        List<HooliganResidencyData.Home> greatHalls = homes.stream()
                .filter(HooliganResidencyData.Home::greatHall)
                .sorted(Comparator.comparingInt(residency::occupantCount)
                        .thenComparingLong(home -> home.home().method_10063()))
                .toList();
        for (HooliganResidencyData.Home greatHall : greatHalls) {
            for (class_2338 restSlot : stableOrder(greatHall.restSlots(), resident.method_5667())) {
                if (!isUsableRestSlot(level, restSlot)) {
                    continue;
                }
                Optional<class_2338> spawn = spawnFor(residency, greatHall, resident.method_5667());
                // The spawn does not depend on the rest slot, so if this hall has no free spawn,
                // every other slot in it would fail too. The loop moves on to the next hall.
                if (spawn.isEmpty()) {
                    break;
                }
                Optional<HooliganResidencyData.Assignment> claimed = residency.claim(resident.method_5667(), greatHall,
                        Optional.empty(), Optional.of(restSlot), spawn.orElseThrow());
                if (claimed.isPresent()) {
                    resident.applyResidencyAssignment(claimed.orElseThrow());
                    return claimed;
                }
            }
        }
        return Optional.empty();
    }

    /** Keeps the homes of the preferred settlement, or else of the settlement whose meeting point is nearest. */
    static List<HooliganResidencyData.Home> selectSettlementHomes(List<HooliganResidencyData.Home> homes,
                                                                  OptionalLong preferredSettlement,
                                                                  class_2338 villageCenter) {
        // Returns an empty list for no homes, because orElseThrow below needs at least one home.
        if (homes.isEmpty()) {
            return List.of();
        }
        if (preferredSettlement.isPresent()) {
            List<HooliganResidencyData.Home> exact = homes.stream()
                    .filter(home -> home.settlementKey() == preferredSettlement.getAsLong())
                    .toList();
            if (!exact.isEmpty()) {
                return exact;
            }
        }
        long nearestSettlement = homes.stream()
                .min(Comparator
                        .comparingLong((HooliganResidencyData.Home home) ->
                                horizontalDistanceSquared(home.meetingPoint(), villageCenter))
                        .thenComparingLong(HooliganResidencyData.Home::settlementKey))
                .orElseThrow()
                .settlementKey();
        return homes.stream()
                .filter(home -> home.settlementKey() == nearestSettlement)
                .toList();
    }

    /**
     * Frees the data claim first, then the POI ticket of the bed it held, if any. A rest-slot
     * claim has no bed, so no ticket is touched.
     */
    private static void release(class_3218 level, java.util.UUID resident, boolean permanent) {
        Optional<HooliganResidencyData.Assignment> removed = data(level).release(resident);
        removed.flatMap(HooliganResidencyData.Assignment::bed)
                .ifPresent(bed -> releasePoiTicket(level, bed));
        if (!permanent) {
            return;
        }
    }

    private static boolean takeExactBed(class_3218 level, class_2338 bed) {
        class_4153 poiManager = level.method_19494();
        // Takes a home POI ticket within distance 1 of the bed, but the position filter accepts
        // only the bed itself, so a neighbouring bed is never taken in its place. The result is
        // true only if a ticket was actually taken.
        return poiManager.method_19126(type -> type.method_40225(class_7477.field_39291), (type, position) -> position.equals(bed), bed, 1)
                .isPresent();
    }

    private static void releasePoiTicket(class_3218 level, class_2338 bed) {
        class_4153 poiManager = level.method_19494();
        // Nothing is released when the position holds no home POI, or when the POI manager already
        // reports a free ticket for it.
        if (poiManager.method_19132(bed).filter(type -> type.method_40225(class_7477.field_39291)).isEmpty()
                || poiManager.method_35155(bed) > 0) {
            return;
        }
        poiManager.method_19129(bed);
    }

    /**
     * A bed is usable only if both halves are present and match. The foot must be the same block,
     * be the foot part, face the same way as the head, and have clear space above each half.
     */
    private static boolean isUsableBed(class_3218 level, class_2338 bedHead) {
        class_2680 head = level.method_8320(bedHead);
        if (!isBedHead(head)) {
            return false;
        }
        class_2338 foot = bedHead.method_10093(head.method_11654(class_2244.field_11177).method_10153());
        class_2680 footState = level.method_8320(foot);
        return footState.method_27852(head.method_26204())
                && footState.method_11654(class_2244.field_9967) == class_2742.field_12557
                && footState.method_11654(class_2244.field_11177) == head.method_11654(class_2244.field_11177)
                && clearBedHeadroom(level, bedHead)
                && clearBedHeadroom(level, foot);
    }

    /**
     * Bed heads are recognised by the bed block class, the bed tag and the head part together. A
     * foot half or a bed-like block without the tag is rejected.
     */
    private static boolean isBedHead(class_2680 state) {
        return state.method_26204() instanceof class_2244
                && state.method_26164(class_3481.field_16443)
                && state.method_11654(class_2244.field_9967) == class_2742.field_12560;
    }

    /**
     * Clear means no fluid above and an empty collision shape above.
     */
    private static boolean clearBedHeadroom(class_3218 level, class_2338 bedPart) {
        class_2338 above = bedPart.method_10084();
        return level.method_8316(above).method_15769()
                && level.method_8320(above).method_26220(level, above).method_1110();
    }

    /**
     * A rest slot needs a solid, fluid-free block underneath, and two open, fluid-free blocks: the
     * slot itself and the one above it.
     */
    private static boolean isUsableRestSlot(class_3218 level, class_2338 restSlot) {
        class_2338 support = restSlot.method_10074();
        return level.method_8316(support).method_15769()
                && !level.method_8320(support).method_26220(level, support).method_1110()
                && level.method_8316(restSlot).method_15769()
                && level.method_8320(restSlot).method_26220(level, restSlot).method_1110()
                && level.method_8316(restSlot.method_10084()).method_15769()
                && level.method_8320(restSlot.method_10084()).method_26220(level, restSlot.method_10084()).method_1110();
    }

    /**
     * A home without its own spawns uses its exterior door as its single spawn. The first
     * unclaimed spawn in the resident's stable order is returned, or empty when all are taken.
     */
    private static Optional<class_2338> spawnFor(HooliganResidencyData residency, HooliganResidencyData.Home home,
                                                 java.util.UUID resident) {
        List<class_2338> spawns = home.residentSpawns();
        if (spawns.isEmpty()) {
            spawns = List.of(home.exteriorDoor());
        }
        return stableOrder(spawns, resident).stream()
                .filter(spawn -> !residency.isSpawnClaimed(spawn))
                .findFirst();
    }

    /**
     * Positions are deduplicated and sorted by packed value, then rotated by a per-resident
     * offset. Each resident therefore starts at a different but repeatable point. Example: sorted
     * [a, b, c, d] with offset 1 becomes [d, a, b, c]. floorMod keeps the offset in range for
     * negative hashes, so a hash of -5 over four items gives 3.
     */
    private static List<class_2338> stableOrder(List<class_2338> positions, java.util.UUID resident) {
        if (positions.isEmpty()) {
            return List.of();
        }
        List<class_2338> ordered = positions.stream()
                .distinct()
                .sorted(Comparator.comparingLong(class_2338::method_10063))
                .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        Collections.rotate(ordered, Math.floorMod(stableHash(resident), ordered.size()));
        return List.copyOf(ordered);
    }

    /**
     * Mixes both halves of the UUID into an int. The same UUID always gives the same value, which
     * keeps stableOrder repeatable across restarts.
     */
    private static int stableHash(java.util.UUID resident) {
        long value = resident.getMostSignificantBits() ^ resident.getLeastSignificantBits();
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return (int) (value ^ (value >>> 31));
    }

    /**
     * Coordinates are widened to long before subtracting and squaring, so large coordinates cannot
     * overflow int. Example: dx 3 and dz 4 give 25. Height is ignored.
     */
    private static long horizontalDistanceSquared(class_2338 first, class_2338 second) {
        long dx = (long) first.method_10263() - second.method_10263();
        long dz = (long) first.method_10260() - second.method_10260();
        return dx * dx + dz * dz;
    }

    /**
     * getFirst throws when a doorway list is empty, so each residence's markers need at least one
     * exterior and one interior doorway.
     */
    private static HooliganResidencyData.Home home(class_3218 level, long settlementKey, class_2338 settlementCenter,
                                                   HomeSeed seed, List<class_2338> settlementSpawns) {
        VillageTemplateMetadata.WorldMarkers markers = seed.markers();
        // Only this residence's usable spawns come first. The settlement-wide list, already
        // filtered, follows as overflow.
        List<class_2338> preferredSpawns = markers.residentSpawns().stream()
                .filter(position -> isUsableRestSlot(level, position))
                .toList();
        return new HooliganResidencyData.Home(settlementKey, markers.home(),
                markers.exteriorDoorways().getFirst(), markers.interiorDoorways().getFirst(),
                markers.beds(), markers.restSlots(), mergeResidentSpawns(preferredSpawns, settlementSpawns),
                settlementCenter, seed.greatHall());
    }

    /** The home's own spawns come first, then the settlement's shared spawns, without duplicates. */
    static List<class_2338> mergeResidentSpawns(List<class_2338> preferred, List<class_2338> settlementSpawns) {
        LinkedHashSet<class_2338> selected = new LinkedHashSet<>();
        for (List<class_2338> source : List.of(preferred, settlementSpawns)) {
            for (class_2338 position : source) {
                selected.add(position.method_10062());
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Every method here reads and writes this one per-level data object, fetched from the level's
     * saved data by a fixed key with FACTORY. Claims made by one call are therefore seen by all
     * others.
     */
    private static HooliganResidencyData data(class_3218 level) {
        return level.method_17983().method_17924(HooliganResidencyData.FACTORY, "bda_hooligan_residency");
    }

    /** Whether the generated beds of a settlement can be assigned yet. */
    sealed interface GeneratedBedAvailability permits GeneratedBedAvailability.Ready,
            GeneratedBedAvailability.WaitingForBedChunk, GeneratedBedAvailability.WaitingForHomePoi {
        /**
         * A count of zero is allowed and means every marked bed is loaded and registered but none
         * is free.
         */
        record Ready(int availableCount) implements GeneratedBedAvailability {
            /**
             * Negative counts are rejected when the record is built.
             */
            public Ready {
                if (availableCount < 0) {
                    throw new IllegalArgumentException("Available bed count cannot be negative");
                }
            }
        }

        /**
         * Carries the first unloaded chunk found, either for a bed head or for a bed foot.
         */
        record WaitingForBedChunk(class_1923 chunk) implements GeneratedBedAvailability {
        }

        /**
         * Carries the bed whose block is in place but whose home POI is not registered yet.
         */
        record WaitingForHomePoi(class_2338 bed) implements GeneratedBedAvailability {
        }
    }

    /**
     * Marker set of one residence piece, flagged when that piece is a great hall. Seeds exist only
     * while registerVillageAndMigrate builds homes.
     */
    private record HomeSeed(VillageTemplateMetadata.WorldMarkers markers, boolean greatHall) {
    }
}
