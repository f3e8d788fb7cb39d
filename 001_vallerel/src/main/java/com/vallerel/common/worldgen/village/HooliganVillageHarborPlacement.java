/*
 * Searches a village shoreline for a place to put a fixed harbor template and returns the built
 * coastal piece, or null when none fits. find turns shore entries from shoreEntries into a
 * template origin and rotation, scores them by distance to a road, and tests them lowest score
 * first. The cheap column and lane checks come first, then bounds and foreign-obstacle checks
 * before any access search, then a dock access route, then the same bounds checks on the finished
 * piece. Two rounds run, near lateral offsets first and far ones second, and they share a set of
 * positions already tried. Rejection counts can be logged when a system property is set.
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

final class HooliganVillageHarborPlacement {
    /**
     * Resolved through BDAResource; if the structure template manager has no template under this
     * id, find returns null before doing any other work.
     */
    static final String TEMPLATE = "hooligan_village/coastal/dock_with_ships";
    /**
     * Template-local block where the dock meets the shore; find subtracts its rotated position
     * from each shore entry, so that this block lands exactly on the entry.
     */
    static final class_2338 ENTRY = new class_2338(27, 4, 1);
    /**
     * Offset between ENTRY's y of 4 and the water surface: shoreEntries places entries at pWaterY
     * + 4 - 2, and columnsFit adds it to each ship column's draft.
     */
    static final int WATERLINE = 2;

    private HooliganVillageHarborPlacement() {}

    /**
     * Returns the first candidate that passes every check, in ascending score order within a
     * round; pOccupied holds pieces already placed, and pRoads and pSettlementGround only feed the
     * access search.
     */
    static HooliganVillageCoastalPiece find(
            class_3195.class_7149 pContext, VillageSurfaceHeightCache pHeights,
            List<HooliganVillageCoastalPlacement.ShoreAnchor> pAnchors, int pWaterY,
            List<class_3443> pOccupied, Map<Long, Integer> pRoads, Map<Long, Integer> pSettlementGround
    ) {
        class_2960 id = BDAResource.resource(TEMPLATE);
        class_3499 template = pContext.comp_565().method_15094(id).orElse(null);
        if (template == null) {
            return null;
        }
        class_2487 data = template.method_15175(new class_2487());
        // Column bottoms are read once in unrotated template space and reused for every candidate
        // by the private columnsFit overload.
        Map<Long, Integer> columnBottoms = HooliganVillageCoastalPlacement.authoredColumnBottoms(
                data, class_2338.field_10980, class_2470.field_11467
        );
        // Only used to report elapsed milliseconds in diagnose.
        long started = System.nanoTime();
        VillageSettlementSeparation.MarineObstacles foreign = VillageSettlementSeparation.marineObstacles(pContext);
        // The lambda marks a column as blocked when a foreign marine obstacle blocks it or it lies
        // inside the x/z extent of any occupied piece's box; height is not considered.
        VillageDockAccess.Search access = new VillageDockAccess.Search(
                pHeights, pWaterY, pRoads, pSettlementGround, (ax, az) -> {
                    if (foreign.blocksColumn(ax, az)) {
                        return true;
                    }
                    for (class_3443 placed : pOccupied) {
                        class_3341 occupied = placed.method_14935();
                        if (ax >= occupied.method_35415() && ax <= occupied.method_35418()
                                && az >= occupied.method_35417() && az <= occupied.method_35420()) {
                            return true;
                        }
                    }
                    return false;
                }
        );
        // Shared by both rounds, so an origin and rotation produced again by the extended offsets
        // is not scored twice.
        Set<DockPosition> entries = new HashSet<>();
        // The extended round only runs when every candidate of the first round was rejected,
        // because an accepted candidate returns at once.
        for (boolean extendedShore : new boolean[] {false, true}) {
            List<Candidate> candidates = new ArrayList<>();
            for (ShoreEntry shore : shoreEntries(pHeights, pAnchors, pWaterY, extendedShore)) {
                class_2350 sea = shore.sea();
                class_2470 rotation = rotation(sea);
                class_2338 entry = shore.entry();
                class_2338 transformed = VillageTemplateMetadata.transform(ENTRY, class_2338.field_10980, rotation);
                // When the rotation leaves ENTRY at (27, 4, 1), an entry at (100, 63, 200) gives
                // origin (73, 59, 199).
                class_2338 origin = entry.method_10059(transformed);
                class_3341 box = template.method_16187(HooliganVillageCoastalPiece.settings(rotation), origin);
                // Skips boxes with no owning marine structure and boxes that overlap an occupied
                // piece with a margin of 3, before any scoring is done.
                if (HooliganMarineStructure.owner(pContext.comp_568(), box).isEmpty()
                        || pOccupied.stream().anyMatch(placed -> HooliganVillageCoastalPlacement
                                .overlaps(placed.method_14935(), box, 3))) {
                    continue;
                }
                // The access search starts one block landward of the entry and one block lower.
                class_2338 start = entry.method_10093(sea.method_10153()).method_10074();
                if (entries.add(new DockPosition(origin, rotation))) {
                    // A slab entry pays 16 on top of its road distance, so a regular entry at
                    // distance 20 (score 20) still beats a slab entry at distance 5 (score 21).
                    candidates.add(new Candidate(origin, start, rotation, sea,
                            access.distanceToRoad(start) + (shore.slabConnection() ? 16 : 0)));
                }
            }
            // List.sort is stable, so equal scores keep the order in which shoreEntries produced
            // them.
            candidates.sort(Comparator.comparingInt(Candidate::score));
            int columnsRejected = 0;
            int accessRejected = 0;
            BoundsRejections boundsRejected = new BoundsRejections();
            for (Candidate candidate : candidates) {
                class_2338 origin = candidate.origin();
                class_2470 rotation = candidate.rotation();
                // Counted as a column rejection and skipped before the more costly lane and bounds
                // work.
                if (!columnsFit(pHeights, columnBottoms, origin, rotation, pWaterY)) {
                    columnsRejected++;
                    continue;
                }
                List<HooliganVillageHarborDeparture.Lane> departures = HooliganVillageHarborDeparture.lanes(
                        origin, rotation, pWaterY
                );
                // The departure lanes must not overlap any occupied piece and must have enough
                // water; failures here share the column rejection counter.
                if (pOccupied.stream().anyMatch(placed -> HooliganVillageHarborDeparture
                        .overlaps(departures, placed.method_14935()))
                        || !HooliganVillageHarborDeparture.waterFits(pHeights, departures, pWaterY)) {
                    columnsRejected++;
                    continue;
                }
                // First pass: template bounds and departure lanes only, before any access route is searched.
                class_3341 bareBounds = beforeAccessBounds(
                        template.method_16187(HooliganVillageCoastalPiece.settings(rotation), origin),
                        departures
                );
                // The bare bounds must be within the harbor reservation's reach and owned by a
                // marine structure.
                if (!VillageHarborReservation.withinReach(pContext.comp_568(), bareBounds)
                        || HooliganMarineStructure.owner(pContext.comp_568(), bareBounds).isEmpty()) {
                    boundsRejected.beforeAccessEnvelope++;
                    continue;
                }
                // Empty support and access sets, because neither exists yet at this stage.
                if (foreign.conflictsWith(collisionFootprints(
                        template.method_16187(HooliganVillageCoastalPiece.settings(rotation), origin),
                        departures, Set.of(), Set.of()))) {
                    boundsRejected.beforeAccessForeign++;
                    continue;
                }
                // The first search runs with the flag false; only an empty result triggers a
                // second search with it set to true.
                Map<Long, VillageDockAccess.Cell> approach = access.find(
                        candidate.start(), candidate.sea(), false
                );
                if (approach.isEmpty()) {
                    approach = access.find(candidate.start(), candidate.sea(), true);
                }
                // A route that is missing, or that passes through any departure lane column,
                // rejects the candidate, so the approach never crosses the ships' way out.
                if (approach.isEmpty()
                        || approach.keySet().stream().anyMatch(column -> HooliganVillageHarborDeparture
                                .containsColumn(departures, column))) {
                    accessRejected++;
                    // Logs only on the 1st, 16th, 32nd and later multiples of 16 access
                    // rejections, to limit log volume.
                    if (accessRejected != 1 && accessRejected % 16 != 0) {
                        continue;
                    }
                    diagnose(pContext, started, candidates.size(), columnsRejected, accessRejected,
                            boundsRejected, access, "searching");
                    continue;
                }
                // Second pass: the full piece, including its dock access, is checked again.
                Map<Long, HooliganVillageCoastalPiece.Support> supports = pileSupports(pHeights, data, origin, rotation);
                addBoardwalkPiles(pHeights, approach, supports);
                // The piece now carries its supports and access route, so its box can be larger
                // than the bare bounds, which is why the reach, owner and foreign checks run
                // again.
                HooliganVillageCoastalPiece piece =
                        new HooliganVillageCoastalPiece(pContext.comp_565(), id, origin, rotation,
                                pWaterY, supports).withDockAccess(approach);
                if (!VillageHarborReservation.withinReach(pContext.comp_568(), piece.method_14935())
                        || HooliganMarineStructure.owner(pContext.comp_568(), piece.method_14935()).isEmpty()) {
                    boundsRejected.fullEnvelope++;
                    continue;
                }
                if (foreign.conflictsWith(piece.foreignCollisionFootprints())) {
                    boundsRejected.fullForeign++;
                    continue;
                }
                diagnose(pContext, started, candidates.size(), columnsRejected, accessRejected,
                        boundsRejected, access, "accepted");
                return piece;
            }
            // Reached only when every candidate of this round failed; the loop then moves on to
            // the extended round, or find returns null after it.
            diagnose(pContext, started, candidates.size(), columnsRejected, accessRejected,
                    boundsRejected, access, "rejected");
        }
        return null;
    }

    /**
     * Produces candidate dock entries around each anchor, with every regular entry listed before
     * any slab entry.
     */
    static List<ShoreEntry> shoreEntries(
            VillageSurfaceHeightCache pHeights, List<HooliganVillageCoastalPlacement.ShoreAnchor> pAnchors,
            int pWaterY, boolean pExtended
    ) {
        List<ShoreEntry> result = new ArrayList<>();
        // The regular round spans lateral offsets 0 to ±32 in steps of 8; the extended round spans
        // ±48 to ±96 in steps of 16.
        int[] lateralOffsets = pExtended
                ? new int[] {-48, 48, -64, 64, -80, 80, -96, 96}
                : new int[] {0, -8, 8, -16, 16, -24, 24, -32, 32};
        for (boolean slab : new boolean[] {false, true}) {
            for (HooliganVillageCoastalPlacement.ShoreAnchor anchor : pAnchors) {
                // The sea faces along the anchor's dominant axis, and a tie goes to z; for example
                // dx 0.5 and dz -0.8 gives the direction used for negative z.
                class_2350 sea = Math.abs(anchor.dx()) > Math.abs(anchor.dz())
                        ? anchor.dx() > 0.0 ? class_2350.field_11034 : class_2350.field_11039
                        : anchor.dz() > 0.0 ? class_2350.field_11035 : class_2350.field_11043;
                for (int lateral : lateralOffsets) {
                    // Regular entries step every block from -12 to 12 along the sea axis (25
                    // steps); slab entries only try steps 4, 8 and 12.
                    for (int step = slab ? 4 : -12; step <= 12; step += slab ? 4 : 1) {
                        // Step moves along the sea direction and lateral moves along its
                        // perpendicular (-sz, sx); with sea (1, 0), step 3 and lateral 8, the
                        // point is (x + 3, z + 8).
                        int x = anchor.x() + sea.method_10148() * step
                                - sea.method_10165() * lateral;
                        int z = anchor.z() + sea.method_10165() * step
                                + sea.method_10148() * lateral;
                        // The entry column itself needs water at least one block deep.
                        if (HooliganVillageCoastalPlacement.shipWaterFits(pHeights, x, z, pWaterY, 1)) {
                            int dryX = x - sea.method_10148();
                            int dryZ = z - sea.method_10165();
                            // Slab connections skip the check for a low dry shore column behind the entry.
                            if (slab || (pHeights.firstFreeOceanFloor(dryX, dryZ) > pWaterY
                                    && pHeights.firstFreeWorldSurface(dryX, dryZ) <= pWaterY + 3)) {
                                result.add(new ShoreEntry(new class_2338(
                                        x, pWaterY + ENTRY.method_10264() - WATERLINE, z
                                ), sea, slab));
                            }
                        }
                    }
                }
            }
        }
        // Returns an unmodifiable list.
        return List.copyOf(result);
    }

    /**
     * Maps each of the four horizontal sea directions to its own template rotation; any other
     * direction throws. The directions that find passes in come from shoreEntries, which only
     * picks horizontal ones.
     */
    static class_2470 rotation(class_2350 pSea) {
        return switch (pSea) {
            case field_11035 -> class_2470.field_11467;
            case field_11039 -> class_2470.field_11463;
            case field_11043 -> class_2470.field_11464;
            case field_11034 -> class_2470.field_11465;
            default -> throw new IllegalArgumentException("Horizontal shore required");
        };
    }

    /**
     * slabConnection records which branch of shoreEntries produced the entry; find adds its
     * 16-point score penalty from it.
     */
    record ShoreEntry(class_2338 entry, class_2350 sea, boolean slabConnection) {}

    /**
     * Does nothing unless the JVM system property bda.hooliganVillageCensus.diagnoseAssembly is
     * true; the outcome string tells where in find it was called.
     */
    private static void diagnose(
            class_3195.class_7149 pContext, long pStarted, int pCandidates, int pColumnsRejected,
            int pAccessRejected, BoundsRejections pBoundsRejected, VillageDockAccess.Search pAccess,
            String pOutcome
    ) {
        if (Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly")) {
            LogUtils.getLogger().info(
                    "Hooligan mandatory harbor at {} outcome={} elapsedMs={} candidates={} "
                            + "columnsRejected={} accessRejected={} beforeAccessEnvelopeRejected={} "
                            + "beforeAccessForeignRejected={} fullEnvelopeRejected={} "
                            + "fullForeignRejected={} {}",
                    pContext.comp_568(), pOutcome, (System.nanoTime() - pStarted) / 1_000_000L,
                    pCandidates, pColumnsRejected, pAccessRejected, pBoundsRejected.beforeAccessEnvelope,
                    pBoundsRejected.beforeAccessForeign, pBoundsRejected.fullEnvelope,
                    pBoundsRejected.fullForeign, pAccess.statistics()
            );
        }
    }

    /**
     * Counters for one round of find, one per bounds check that can reject a candidate.
     */
    private static final class BoundsRejections {
        private int beforeAccessEnvelope;
        private int beforeAccessForeign;
        private int fullEnvelope;
        private int fullForeign;
    }

    /**
     * Starts from a new box with the template's corners and grows it to cover each lane's berth
     * manoeuvre and outward areas.
     */
    static class_3341 beforeAccessBounds(
            class_3341 pTemplateBounds, List<HooliganVillageHarborDeparture.Lane> pDepartures
    ) {
        class_3341 bounds = new class_3341(pTemplateBounds.method_35415(), pTemplateBounds.method_35416(),
                pTemplateBounds.method_35417(), pTemplateBounds.method_35418(),
                pTemplateBounds.method_35419(), pTemplateBounds.method_35420());
        for (HooliganVillageHarborDeparture.Lane lane : pDepartures) {
            bounds.method_35412(lane.berthManeuver());
            bounds.method_35412(lane.outward());
        }
        return bounds;
    }

    /**
     * The template box and both areas of every lane each become one footprint.
     */
    static List<VillageSettlementSeparation.Footprint> collisionFootprints(
            class_3341 pTemplateBounds, List<HooliganVillageHarborDeparture.Lane> pDepartures,
            Set<Long> pSupports, Set<Long> pAccess
    ) {
        List<VillageSettlementSeparation.Footprint> footprints = new ArrayList<>();
        footprints.add(VillageSettlementSeparation.footprint(pTemplateBounds));
        for (HooliganVillageHarborDeparture.Lane lane : pDepartures) {
            footprints.add(VillageSettlementSeparation.footprint(lane.berthManeuver()));
            footprints.add(VillageSettlementSeparation.footprint(lane.outward()));
        }
        // The union removes columns that appear in both supports and access, so each becomes a
        // single one-block footprint.
        Set<Long> columns = new HashSet<>(pSupports);
        columns.addAll(pAccess);
        for (long column : columns) {
            int x = VillagePathRaster.unpackX(column);
            int z = VillagePathRaster.unpackZ(column);
            footprints.add(new VillageSettlementSeparation.Footprint(x, z, x, z));
        }
        return List.copyOf(footprints);
    }

    static void addBoardwalkPiles(
            VillageSurfaceHeightCache pHeights, Map<Long, VillageDockAccess.Cell> pApproach,
            Map<Long, HooliganVillageCoastalPiece.Support> pSupports
    ) {
        // Intentionally adds no piles under the approach.
    }

    /**
     * Template-local test: rows with z at least 16 are ship columns unless x is in 22 to 33; for
     * example (10, 20) is a ship column and (27, 20) is not.
     */
    static boolean isShipColumn(int pX, int pZ) {
        return pZ >= 16 && (pX < 22 || pX > 33);
    }

    /**
     * Recomputes the authored column bottoms from the template data on each call, then uses the
     * same test as find.
     */
    static boolean columnsFit(
            VillageSurfaceHeightCache pHeights, class_2487 pData, class_2338 pOrigin,
            class_2470 pRotation, int pWaterY
    ) {
        Map<Long, Integer> local = HooliganVillageCoastalPlacement.authoredColumnBottoms(
                pData, class_2338.field_10980, class_2470.field_11467
        );
        return columnsFit(pHeights, local, pOrigin, pRotation, pWaterY);
    }

    private static boolean columnsFit(
            VillageSurfaceHeightCache pHeights, Map<Long, Integer> pColumnBottoms, class_2338 pOrigin,
            class_2470 pRotation, int pWaterY
    ) {
        // Each column is tested by its template-local x and z but checked at its rotated world
        // position; the first failing column ends the loop.
        for (Map.Entry<Long, Integer> column : pColumnBottoms.entrySet()) {
            int x = VillagePathRaster.unpackX(column.getKey());
            int z = VillagePathRaster.unpackZ(column.getKey());
            class_2338 pos = VillageTemplateMetadata.transform(
                    new class_2338(x, column.getValue(), z), pOrigin, pRotation
            );
            if (isShipColumn(x, z)) {
                // Ship columns need water deep enough for their draft.
                int draft = Math.max(1, pWaterY - pos.method_10264() + WATERLINE);
                if (!HooliganVillageCoastalPlacement.shipWaterFits(
                        pHeights, pos.method_10263(), pos.method_10260(), pWaterY, draft
                )) {
                    return false;
                }
                continue;
            }
            // Columns with local z up to 4 are on the shore side.
            if (z <= 4) {
                // Shore-side columns only need a surface no more than three blocks above the water.
                if (pHeights.firstFreeWorldSurface(pos.method_10263(), pos.method_10260()) > pWaterY + 3) {
                    return false;
                }
                continue;
            }
            // Columns past the shore that are not ship columns still need water at least one block
            // deep.
            if (!HooliganVillageCoastalPlacement.shipWaterFits(
                    pHeights, pos.method_10263(), pos.method_10260(), pWaterY, 1
            )) {
                return false;
            }
        }
        // A template with no authored columns never fits.
        return !pColumnBottoms.isEmpty();
    }

    /**
     * Builds pile supports from the template's block list, keyed by world column, each spanning
     * from the ocean floor to one block under the footing block.
     */
    static Map<Long, HooliganVillageCoastalPiece.Support> pileSupports(
            VillageSurfaceHeightCache pHeights, class_2487 pData, class_2338 pOrigin, class_2470 pRotation
    ) {
        Map<Long, HooliganVillageCoastalPiece.Support> supports = new HashMap<>();
        // Each block's state is an index into this palette, which gives the block's Name.
        class_2499 palette = pData.method_10554("palette", 10);
        for (class_2520 raw : pData.method_10554("blocks", 10)) {
            class_2487 block = (class_2487) raw;
            class_2499 pos = block.method_10554("pos", 3);
            String material = palette.method_10602(block.method_10550("state")).method_10558("Name");
            // Piles go under low chiseled stone bricks and under the lowest stripped dark oak logs
            // at the far end of the template.
            boolean stoneFoot = material.equals("minecraft:chiseled_stone_bricks")
                    && pos.method_10600(1) <= 2;
            boolean frameFoot = material.equals("minecraft:stripped_dark_oak_log")
                    && pos.method_10600(1) == 1 && pos.method_10600(2) >= 38;
            if (!stoneFoot && !frameFoot) {
                continue;
            }
            class_2338 at = VillageTemplateMetadata.transform(new class_2338(
                    pos.method_10600(0), pos.method_10600(1), pos.method_10600(2)
            ), pOrigin, pRotation);
            // Skips the footing when the ocean floor is already above the block's underside, since
            // no pile is needed there.
            int bottom = pHeights.firstFreeOceanFloor(at.method_10263(), at.method_10260());
            int top = at.method_10264() - 1;
            if (bottom > top) {
                continue;
            }
            // Packs x into the high 32 bits and z into the low 32 bits; a second footing in the
            // same column replaces the first.
            long key = (long) at.method_10263() << 32 | (at.method_10260() & 4294967295L);
            // The same log material is used for every pile, whether the footing is stone or wood.
            supports.put(key, new HooliganVillageCoastalPiece.Support(
                    bottom, top, "minecraft:stripped_dark_oak_log"
            ));
        }
        return supports;
    }

    /**
     * score is the road distance plus any slab penalty; start is where the access search begins.
     */
    private record Candidate(class_2338 origin, class_2338 start, class_2470 rotation, class_2350 sea,
            int score) {}

    /**
     * Identity for de-duplicating placements across anchors, offsets and rounds; a record's
     * equality compares origin and rotation.
     */
    private record DockPosition(class_2338 origin, class_2470 rotation) {}
}
