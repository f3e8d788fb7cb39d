/*
 * Picks a site for the catapult tower template beside a village shore and builds its coastal
 * piece. First, each shore anchor is expanded into a grid of entry positions, so the pass yields
 * cheaply filtered candidates scored by road distance, extension and terrace rise. Candidates are
 * then checked in score order against water coverage, buried rock base and foreign marine
 * footprints. Next comes a bridge route search limited in length and height, then rock foundation
 * fitting and a final ownership and collision check. The first candidate that passes every check
 * becomes the result. A memoized FootprintSurvey, counters that cap the work, and a rejection
 * tally shared with diagnose carry state across the loop.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.internal.BDAResource;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3499;

final class HooliganVillageCatapultPlacement {
    static final String TEMPLATE = "hooligan_village/coastal/catapult_tower";
    /**
     * Template-local feet position of the tower entry; originForEntry subtracts its rotated form
     * so the entry lands on the chosen world position.
     */
    static final class_2338 ENTRY_FEET = new class_2338(23, 21, 0);
    /**
     * Bridge limits are checked in shortApproach; MAX_APPROACH_REACH also filters candidates by
     * road distance.
     */
    static final int MAX_BRIDGE_WATER_REACH = 48;
    static final int MAX_BRIDGE_DECK_RISE = 24;
    static final int MAX_APPROACH_REACH = 96;

    /** Upper bound on bridge route searches per placement attempt. */
    static final int MAX_ACCESS_SEARCHES = 24;

    /** Upper bound on distinct footprints whose water coverage is surveyed. */
    static final int MAX_FOOTPRINT_SURVEYS = 4096;
    /**
     * Template Y at or below which rock blocks count as foundation contacts.
     */
    private static final int ROCK_TOP = 19;

    private HooliganVillageCatapultPlacement() {
    }

    /**
     * Returns null when the template cannot be loaded, no roads exist, or no candidate clears
     * every check.
     */
    static HooliganVillageCoastalPiece find(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache surface,
            List<HooliganVillageCoastalPlacement.ShoreAnchor> anchors,
            int seaLevel,
            List<class_3443> templatePieces,
            Map<Long, Integer> roads,
            Map<Long, Integer> settlementSurface
    ) {
        class_2960 template = BDAResource.resource(TEMPLATE);
        class_3499 rawTemplate = context.comp_565().method_15094(template).orElse(null);
        if (rawTemplate == null || roads.isEmpty()) {
            return null;
        }
        // The template is serialized to NBT once so both authored column bottoms and rock contacts
        // can be read from its block list.
        class_2487 templateData = rawTemplate.method_15175(new class_2487());
        Map<Long, Integer> templateBases = HooliganVillageCoastalPlacement.authoredColumnBottoms(
                templateData, class_2338.field_10980, class_2470.field_11467
        );
        List<class_3341> occupied = templatePieces.stream().map(class_3443::method_14935).toList();
        List<Candidate> candidates = new ArrayList<>();
        // Different anchors and offsets can produce the same origin and rotation, so repeats are
        // skipped.
        Set<Site> uniqueSites = new HashSet<>();
        for (HooliganVillageCoastalPlacement.ShoreAnchor anchor : anchors) {
            // The anchor direction's dominant axis decides the seaward facing; when |dx| equals
            // |dz|, the z axis wins.
            class_2350 seaward = Math.abs(anchor.dx()) > Math.abs(anchor.dz())
                    ? (anchor.dx() > 0.0 ? class_2350.field_11034 : class_2350.field_11039)
                    : (anchor.dz() > 0.0 ? class_2350.field_11035 : class_2350.field_11043);
            class_2470 rotation = rotationTowardShore(seaward);
            // The shore floor is at least seaLevel + 7, raised to the highest occupied floor above
            // sea level within six steps inland.
            int shoreFloor = seaLevel + 7;
            for (int inland = 1; inland <= 6; inland++) {
                int floor = surface.firstOccupiedOceanFloor(
                        anchor.x() - seaward.method_10148() * inland,
                        anchor.z() - seaward.method_10165() * inland
                );
                if (floor > seaLevel) {
                    shoreFloor = Math.max(shoreFloor, floor);
                }
            }
            // Each anchor yields up to 9 × 7 × 3 = 189 entries. For a seaward step of (1, 0), side
            // 12 and extension 10 put the entry at (x + 10, z + 12).
            for (int side : new int[]{0, -12, 12, -24, 24, -40, 40, -56, 56}) {
                for (int extension : new int[]{6, 10, 14, 18, 22, 26, 30}) {
                    for (int terraceRise : new int[]{0, 6, 12}) {
                        // Ground is capped at MAX_BRIDGE_DECK_RISE above sea level.
                        int groundY = Math.min(seaLevel + MAX_BRIDGE_DECK_RISE, shoreFloor + terraceRise);
                        class_2338 entryFeet = new class_2338(
                                anchor.x() + seaward.method_10148() * extension
                                        - seaward.method_10165() * side,
                                groundY + 1,
                                anchor.z() + seaward.method_10165() * extension
                                        + seaward.method_10148() * side
                        );
                        class_2338 origin = originForEntry(entryFeet, rotation);
                        if (!uniqueSites.add(new Site(origin, rotation))) {
                            continue;
                        }
                        class_3341 bounds = rawTemplate.method_16187(
                                HooliganVillageCoastalPiece.settings(rotation), origin
                        );
                        // Cheap rejections come first: outside world height, no marine structure
                        // owning the padded box, or within 4 of an existing piece.
                        if (bounds.method_35416() < context.comp_569().method_31607()
                                || bounds.method_35419() >= context.comp_569().method_31600()
                                || HooliganMarineStructure.owner(context.comp_568(), bounds.method_59718(2, 0, 2)).isEmpty()
                                || occupied.stream()
                                .anyMatch(other -> HooliganVillageCoastalPlacement.overlaps(other, bounds, 4))) {
                            continue;
                        }
                        // The bridge starts one step landward of the entry, and road reach is
                        // measured from there.
                        class_2338 access = entryFeet.method_10093(seaward.method_10153()).method_10074();
                        int reach = nearestRoad(access, roads);
                        if (reach <= MAX_APPROACH_REACH) {
                            candidates.add(new Candidate(
                                    origin, access, rotation, seaward, bounds,
                                    reach + extension + terraceRise
                            ));
                        }
                    }
                }
            }
        }
        // Lower scores win; ties fall back to origin x, z, then y, so the order does not depend on
        // anchor order.
        candidates.sort(Comparator.comparingInt(Candidate::score)
                .thenComparingInt(candidate -> candidate.origin().method_10263())
                .thenComparingInt(candidate -> candidate.origin().method_10260())
                .thenComparingInt(candidate -> candidate.origin().method_10264()));
        // All candidate boxes, grown by 96 horizontally, are merged so foreign marine obstacles
        // are gathered in a single query.
        class_3341 foreignSurvey = null;
        for (Candidate candidate : candidates) {
            if (foreignSurvey == null) {
                foreignSurvey = candidate.bounds().method_59718(96, 0, 96);
            } else {
                foreignSurvey.method_35412(candidate.bounds().method_59718(96, 0, 96));
            }
        }
        VillageSettlementSeparation.MarineObstacles marineObstacles = foreignSurvey == null
                ? new VillageSettlementSeparation.MarineObstacles(List.of())
                : VillageSettlementSeparation.marineObstacles(context, foreignSurvey);
        // Columns are hard-blocked by foreign obstacles or by lying within 2 of an existing piece.
        BiPredicate<Integer, Integer> hardOccupied = (x, z) -> marineObstacles.blocksColumn(x, z)
                || occupied.stream().anyMatch(box -> inside(box, x, z, 2));
        int attemptedAccesses = 0;
        int attemptedGeometry = 0;
        FootprintSurvey footprints = new FootprintSurvey(surface, seaLevel);
        Map<String, Integer> rejections = new TreeMap<>();
        List<String> unreachableCandidates = new ArrayList<>();
        // Hitting either cap ends the search rather than skipping, so lower-ranked candidates are
        // never examined.
        for (Candidate candidate : candidates) {
            if (!footprints.canCheck(candidate.bounds())
                    || attemptedAccesses >= MAX_ACCESS_SEARCHES) {
                break;
            }
            attemptedGeometry++;
            if (!footprints.fits(candidate.bounds())) {
                rejections.merge("water_footprint", 1, Integer::sum);
                continue;
            }

            // The authored rock base must not be buried below the existing ocean floor.
            if (!authoredBaseFits(surface, templateBases, candidate.origin(), candidate.rotation())) {
                rejections.merge("terrace_buried", 1, Integer::sum);
                continue;
            }

            // Reject towers whose own footprint collides with foreign marine structures.
            if (marineObstacles.conflictsWith(
                    List.of(VillageSettlementSeparation.footprint(candidate.bounds()))
            )) {
                rejections.merge("foreign_tower_footprint", 1, Integer::sum);
                continue;
            }

            // The route may not cross the candidate's own tower box either.
            BiPredicate<Integer, Integer> towerAccess = (x, z) ->
                    hardOccupied.test(x, z) || inside(candidate.bounds(), x, z, 0);
            // Counted before the search, so failed routes also use up the MAX_ACCESS_SEARCHES
            // budget.
            attemptedAccesses++;
            Map<Long, VillageDockAccess.Cell> approach = VillageDockAccess.findCatapult(
                    surface, candidate.start(), candidate.sea(), seaLevel,
                    roads, settlementSurface, towerAccess
            );

            // The bridge must exist, stay short and keep its deck above the water line.
            if (!shortApproach(approach, candidate.start(), seaLevel)) {
                // An empty route means none was found; a non-empty one failed the length or height
                // limits.
                rejections.merge(approach.isEmpty() ? "no_bridge_route" : "bridge_too_long_or_low", 1, Integer::sum);
                unreachableCandidates.add(candidate.start().method_23854()
                        + " cells=" + approach.size() + " sea=" + candidate.sea());
                continue;
            }

            Map<Long, Integer> rockContacts = rockContacts(templateData, candidate.origin(), candidate.rotation());
            if (rockContacts.isEmpty()) {
                rejections.merge("no_rock_contact", 1, Integer::sum);
                continue;
            }
            // Copied into a mutable map because addBoardwalkPiles adds pile supports for the
            // bridge cells. Foundation columns must be free of hard obstacles and owned by a
            // marine structure.
            Map<Long, HooliganVillageCoastalPiece.Support> supports = new HashMap<>(VillageStatueRockFoundation.fit(
                    surface, rockContacts, seaLevel, candidate.sea(), (x, z) -> !hardOccupied.test(x, z)
                            && HooliganMarineStructure.owner(context.comp_568(), new class_3341(x, 0, z, x, 0, z)).isPresent()
            ));
            HooliganVillageHarborPlacement.addBoardwalkPiles(surface, approach, supports);
            HooliganVillageCoastalPiece piece = new HooliganVillageCoastalPiece(
                            context.comp_565(), template, candidate.origin(), candidate.rotation(), seaLevel,
                            supports
                    )
                    .withNaturalRockSupports()
                    .withDockAccess(approach);
            // The finished piece's box, which now spans the bridge, must still fall under a marine
            // structure owner.
            if (HooliganMarineStructure.owner(context.comp_568(), piece.method_14935()).isEmpty()) {
                rejections.merge("bridge_reference_envelope", 1, Integer::sum);
                continue;
            }
            if (!marineObstacles.conflictsWith(piece.foreignCollisionFootprints())) {
                diagnose(context, true, attemptedGeometry, attemptedAccesses,
                        candidates.size(), footprints.checkedFootprints(), rejections, unreachableCandidates);
                return piece;
            }
            rejections.merge("foreign_structure", 1, Integer::sum);
        }
        diagnose(context, false, attemptedGeometry, attemptedAccesses,
                candidates.size(), footprints.checkedFootprints(), rejections, unreachableCandidates);
        return null;
    }

    private static void diagnose(
            class_3195.class_7149 context,
            boolean placed,
            int attemptedGeometry,
            int attemptedAccesses,
            int candidateCount,
            int checkedFootprints,
            Map<String, Integer> rejections,
            List<String> unreachableCandidates
    ) {
        // Logs only when the system property bda.hooliganVillageCensus.diagnoseAssembly is true.
        if (Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly")) {
            LogUtils.getLogger().info(
                    "Hooligan catapult stack at {} placed={} geometryAttempts={} bridgeSearches={}"
                            + " candidates={} uniqueFootprints={} rejections={} rejectedRoutes={}",
                    context.comp_568(), placed, attemptedGeometry, attemptedAccesses, candidateCount,
                    checkedFootprints, rejections, unreachableCandidates
            );
        }
    }

    /** Memoizes footprint water surveys by horizontal extent. */
    static final class FootprintSurvey {
        /**
         * Results are keyed by horizontal extent, so candidates differing only in height share one
         * survey.
         */
        private final VillageSurfaceHeightCache surface;
        private final int seaLevel;
        private final Map<Footprint, Boolean> cache = new HashMap<>();

        FootprintSurvey(
                VillageSurfaceHeightCache surface,
                int seaLevel
        ) {
            this.surface = surface;
            this.seaLevel = seaLevel;
        }

        /**
         * An already surveyed footprint can always be answered; a new one only while fewer than
         * MAX_FOOTPRINT_SURVEYS are cached.
         */
        boolean canCheck(class_3341 bounds) {
            return cache.containsKey(Footprint.of(bounds))
                    || cache.size() < MAX_FOOTPRINT_SURVEYS;
        }

        /**
         * Returns false without surveying once the cap blocks a new footprint; find stops before
         * that happens.
         */
        boolean fits(class_3341 bounds) {
            if (!canCheck(bounds)) {
                return false;
            }
            return cache.computeIfAbsent(
                    Footprint.of(bounds),
                    ignored -> footprintFits(surface, bounds, seaLevel)
            );
        }

        int checkedFootprints() {
            return cache.size();
        }
    }

    /** Cache key holding only the horizontal extent of a bounding box. */
    private record Footprint(int minX, int minZ, int maxX, int maxZ) {
        static Footprint of(class_3341 bounds) {
            return new Footprint(
                    bounds.method_35415(), bounds.method_35417(), bounds.method_35418(), bounds.method_35420()
            );
        }
    }

    /**
     * Each horizontal facing maps to its own rotation; any other facing throws.
     */
    static class_2470 rotationTowardShore(class_2350 seaFacing) {
        return switch (seaFacing) {
            case field_11035 -> class_2470.field_11467;
            case field_11039 -> class_2470.field_11463;
            case field_11043 -> class_2470.field_11464;
            case field_11034 -> class_2470.field_11465;
            default -> throw new IllegalArgumentException("Horizontal coast required");
        };
    }

    static class_2338 originForEntry(class_2338 entryFeet, class_2470 rotation) {
        return entryFeet.method_10059(VillageTemplateMetadata.transform(
                ENTRY_FEET, class_2338.field_10980, rotation
        ));
    }

    /**
     * The footprint plus a 2-block margin must pass shipWaterFits everywhere. The four outer
     * corners are tried first as a quick reject, then every column is checked. For example, x
     * 10..30 samples x 8..32.
     */
    static boolean footprintFits(VillageSurfaceHeightCache surface, class_3341 bounds, int seaLevel) {
        for (int sampleX : new int[]{bounds.method_35415() - 2, bounds.method_35418() + 2}) {
            for (int sampleZ : new int[]{bounds.method_35417() - 2, bounds.method_35420() + 2}) {
                if (!HooliganVillageCoastalPlacement.shipWaterFits(surface, sampleX, sampleZ, seaLevel, 1)) {
                    return false;
                }
            }
        }
        for (int sampleX = bounds.method_35415() - 2; sampleX <= bounds.method_35418() + 2; sampleX++) {
            for (int sampleZ = bounds.method_35417() - 2; sampleZ <= bounds.method_35420() + 2; sampleZ++) {
                if (!HooliganVillageCoastalPlacement.shipWaterFits(surface, sampleX, sampleZ, seaLevel, 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An empty authored base map always fails. Each authored bottom is protected from the origin Y
     * plus at least 20. For example, origin y 40 and bottom 3 protect from y 60, so a free ocean
     * floor of 62 there rejects the site.
     */
    static boolean authoredBaseFits(
            VillageSurfaceHeightCache surface,
            Map<Long, Integer> authoredBases,
            class_2338 origin,
            class_2470 rotation
    ) {
        if (authoredBases.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, Integer> authoredBase : authoredBases.entrySet()) {
            class_2338 planetBase = VillageTemplateMetadata.transform(
                    new class_2338(
                            VillagePathRaster.unpackX(authoredBase.getKey()),
                            authoredBase.getValue(),
                            VillagePathRaster.unpackZ(authoredBase.getKey())
                    ),
                    origin, rotation
            );
            int protectedBottom = origin.method_10264() + Math.max(20, authoredBase.getValue());
            if (surface.firstFreeOceanFloor(planetBase.method_10263(), planetBase.method_10260()) > protectedBottom) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rock blocks at template Y ≤ ROCK_TOP are transformed into the world. Each column keeps one
     * below its lowest rock block, and the result is an immutable copy.
     */
    static Map<Long, Integer> rockContacts(
            class_2487 template,
            class_2338 origin,
            class_2470 rotation
    ) {
        Map<Long, Integer> contacts = new HashMap<>();
        class_2499 palette = template.method_10554("palette", 10);
        for (class_2520 entry : template.method_10554("blocks", 10)) {
            class_2487 blockData = (class_2487) entry;
            class_2499 position = blockData.method_10554("pos", 3);
            String blockName = palette.method_10602(blockData.method_10550("state")).method_10558("Name");
            if (position.method_10600(1) <= ROCK_TOP && Set.of(
                    "minecraft:stone", "minecraft:andesite", "minecraft:diorite",
                    "minecraft:granite", "minecraft:cobblestone", "minecraft:mossy_cobblestone"
            ).contains(blockName)) {
                class_2338 block = new class_2338(
                        position.method_10600(0), position.method_10600(1), position.method_10600(2)
                );
                class_2338 world = VillageTemplateMetadata.transform(block, origin, rotation);
                contacts.merge(column(world.method_10263(), world.method_10260()), world.method_10264() - 1, Math::min);
            }
        }
        return Map.copyOf(contacts);
    }

    /**
     * Rejects empty routes and those over 288 cells. Every cell must be within Manhattan distance
     * 96 of the start and boardwalk cells within 48. Ground cells must reach sea level, boardwalk
     * cells sea level + 1.
     */
    static boolean shortApproach(Map<Long, VillageDockAccess.Cell> cells, class_2338 access, int seaLevel) {
        if (cells.isEmpty() || cells.size() > MAX_BRIDGE_WATER_REACH * 6) {
            return false;
        }
        for (Map.Entry<Long, VillageDockAccess.Cell> cell : cells.entrySet()) {
            int distance = Math.abs(VillagePathRaster.unpackX(cell.getKey()) - access.method_10263())
                    + Math.abs(VillagePathRaster.unpackZ(cell.getKey()) - access.method_10260());
            if (distance > MAX_APPROACH_REACH) {
                return false;
            }
            if (cell.getValue().boardwalk() && distance > MAX_BRIDGE_WATER_REACH) {
                return false;
            }
            if (cell.getValue().groundY() < seaLevel + (cell.getValue().boardwalk() ? 1 : 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Manhattan distance that includes the height difference to the road height; Integer.MAX_VALUE
     * when roads is empty.
     */
    private static int nearestRoad(class_2338 access, Map<Long, Integer> roads) {
        return roads.entrySet().stream().mapToInt(entry -> Math.abs(VillagePathRaster.unpackX(entry.getKey()) - access.method_10263())
                        + Math.abs(VillagePathRaster.unpackZ(entry.getKey()) - access.method_10260())
                        + Math.abs(entry.getValue() - access.method_10264()))
                .min().orElse(Integer.MAX_VALUE);
    }

    private static boolean inside(class_3341 box, int x, int z, int radius) {
        return x >= box.method_35415() - radius && x <= box.method_35418() + radius
                && z >= box.method_35417() - radius && z <= box.method_35420() + radius;
    }

    /**
     * Packs x into the high 32 bits; masking z keeps a negative z from filling the high bits.
     */
    private static long column(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    private record Site(class_2338 origin, class_2470 rotation) {
    }

    /**
     * start is the landward bridge start from find, and sea is the seaward facing used for the
     * route and foundations.
     */
    private record Candidate(class_2338 origin, class_2338 start, class_2470 rotation, class_2350 sea,
                             class_3341 bounds, int score) {
    }
}
