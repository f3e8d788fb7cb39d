/*
 * Builds the sea-side pieces of a coastal village around a center. It adds the harbor piece, then
 * an optional catapult, then the first statue pair whose two statues both fit and stay apart, then
 * hulls drawn from seeded candidates that are measured out along rays to the shoreline. Each
 * accepted piece joins one shared occupied list, so every later candidate must keep clear of the
 * pieces placed before it. fit turns a template name, center and rotation into a piece, or into
 * null with a counted reason. Template data is read once per path into a shared cache, and the
 * rejection counts are logged when a system property is set.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.internal.BDAResource;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_5819;
import net.minecraft.class_6626;

/**
 * Places the offshore statue pair, the optional catapult and the sailing fleet
 * around a coastal Hooligan village.
 */
final class HooliganVillageCoastalPlacement {
    /**
     * Added to each of the first three statue distances before they are doubled: (72 + 80) * 2 =
     * 304, (60 + 80) * 2 = 280 and (84 + 80) * 2 = 328.
     */
    static final int STATUE_OFFSHORE_SHIFT = 80;
    /**
     * add also passes this value, 2, as the statue index to outwardStatueRotation, which therefore
     * returns the plain rotationToward result without the extra quarter turn.
     */
    static final int STATUE_DISTANCE_MULTIPLIER = 2;
    /**
     * The two statue centers sit 27 blocks to either side of the pair center, so they are 54
     * blocks apart along the side axis.
     */
    static final int STATUE_SIDE_OFFSET = 27;
    /**
     * Compared in squared form by shipsSeparated: 36 * 36 = 1296.
     */
    static final int OFFSHORE_SHIP_GAP = 36;
    /** Sailing hull templates placed offshore. */
    private static final String[] SHIPS = {
        "ship_1_sailing", "ship_2_sailing", "ship_1_sailing_alternate"
    };
    /** Height of the waterline above a ship template's origin. */
    static final int SHIP_WATERLINE = 2;
    /**
     * Three distance bands of 96 candidates each.
     */
    static final int MAX_SHIP_CANDIDATES = 288;

    /**
     * Adds the harbor, the catapult, the statue pair and the ship fleet.
     * Returns whether the statue pair was placed.
     */
    static boolean add(class_3195.class_7149 pContext, VillageSurfaceHeightCache pHeights,
            class_6626 pBuilder, int pX, int pZ, class_2350 pQuayDirection,
            HooliganVillageCoastalPiece pPier) {
        // With no settlement pieces there is nothing to anchor the coast to, so nothing is added,
        // not even the harbor.
        List<class_3443> settlement = pBuilder.method_38714().comp_132();
        if (settlement.isEmpty()) {
            return false;
        }
        // Only village pieces start as obstacles; path pieces are not added here and instead feed
        // the terrain map. The list is a mutable copy because each placed piece is appended to it.
        List<class_3443> occupied = new ArrayList<>(settlement.stream()
            .filter(HooliganVillagePiece.class::isInstance).toList());
        // The harbor piece is always placed first.
        pBuilder.method_35462(pPier);
        occupied.add(pPier);
        // Used as the y of every statue and ship center, and as the level that the water checks
        // expect the surface to sit just above.
        int waterline = pContext.comp_562().method_16398() - 1;
        // Computed once and shared by the catapult search and every ship candidate.
        List<ShoreAnchor> shoreline = shorelineAnchors(
            pHeights, pX, waterline, pZ, pQuayDirection);
        // Merges the cells of all path pieces; on a duplicate key, a later path overwrites an
        // earlier one.
        Map<Long, Integer> terrain = new HashMap<>();
        settlement.stream().filter(HooliganVillagePathPiece.class::isInstance)
            .map(HooliganVillagePathPiece.class::cast)
            .forEach(path -> terrain.putAll(path.pathCells()));

        // When a catapult is found it joins occupied before the statues are tried, so the statues
        // must keep clear of it.
        HooliganVillageCoastalPiece catapult = HooliganVillageCatapultPlacement.find(
            pContext, pHeights, shoreline, waterline, occupied, terrain,
            VillageDockAccess.settlementGround(settlement));
        if (catapult != null) {
            pBuilder.method_35462(catapult);
            occupied.add(catapult);
        }

        // Cache of template data by path, shared by all statue and ship fits.
        Map<class_2960, class_2487> data = new HashMap<>();
        // Sorted so the logged reasons appear in name order. The same map collects the ship
        // rejections, so the fleet log also includes the statue counts.
        Map<String, Integer> statueRejections = new TreeMap<>();
        int statueAttempts = 0;
        boolean statuesPlaced = false;
        PairCandidate attemptedCandidate = null;
        // Candidates come in preference order; the first one whose two statues both fit and do not
        // crowd each other wins.
        for (PairCandidate candidate : pairCandidates(pQuayDirection)) {
            statueAttempts++;
            class_2338 attemptedCenter = offset(pX, waterline, pZ, candidate.shore(),
                candidate.forward(), candidate.side());
            // Rotating the +x direction (the one outwardStatueRotation picks for a positive x
            // offset) by this rotation gives the facing that lays out the pair.
            class_2470 attemptedRotation = outwardStatueRotation(
                new class_2338(pX, waterline, pZ), attemptedCenter, STATUE_DISTANCE_MULTIPLIER);
            class_2350 attemptedFacing = attemptedRotation.method_10503(class_2350.field_11034);
            List<HooliganVillageCoastalPiece> attempt = new ArrayList<>();
            // Statue 1 is fitted before statue 2, and the first failure abandons the candidate.
            for (int index = 1; index <= 2; index++) {
                class_2338 center = statueCenter(attemptedCenter, attemptedFacing, index);
                HooliganVillageCoastalPiece statue = fit(pContext, pHeights,
                    "sea_stack_statue_" + index, center, statueRotation(
                        attemptedFacing, index),
                    index - 1, true, occupied, data, statueRejections);
                if (statue == null) {
                    break;
                }
                attempt.add(statue);
            }
            // fit checked each statue against occupied, but statue 1 was not yet in that list when
            // statue 2 was fitted, so the two are checked against each other here with the same
            // 3-block margin.
            if (attempt.size() == 2 && !overlaps(attempt.get(0).method_14935(),
                attempt.get(1).method_14935(), 3)) {
                // Pieces are committed only as a complete pair; a lone statue is never added.
                attempt.forEach(pBuilder::method_35462);
                occupied.addAll(attempt);
                statuesPlaced = true;
                attemptedCandidate = candidate;
                break;
            }
        }
        // Boolean.getBoolean is true only when the JVM system property is set to "true".
        if (Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly")) {
            LogUtils.getLogger().info(
                "Hooligan coastal pair seed={} at {} placed={} attempts={} selected={} rejections={}",
                pContext.comp_567(), pContext.comp_568(), statuesPlaced,
                statueAttempts, attemptedCandidate, statueRejections);
        }

        // Ship candidates are seeded from the world seed and the chunk position.
        long mix = pContext.comp_567() ^ pContext.comp_568().method_8324();
        // Always 3 at present; the seed is not used.
        int targetShips = desiredShipCount(mix);
        int placed = 0;
        List<class_3341> ships = new ArrayList<>();
        // Indexed by shipDistanceBand: 0, 1 or 2.
        boolean[] distanceBands = new boolean[3];
        // Place one hull per distance band before accepting additional nearby
        // hulls.
        for (int pass = 0; pass < 2 && placed < targetShips; pass++) {
        for (ShipCandidate candidate : shipCandidates(mix)) {
            // With no shoreline anchors there is nothing to measure from, so no ship is placed.
            if (placed == targetShips || shoreline.isEmpty()) {
                break;
            }
            int candidateBand = shipDistanceBand(candidate.forward());
            if (pass == 0 && distanceBands[candidateBand]) {
                continue;
            }
            // floorMod keeps the index in range, e.g. side 4321 with 40 anchors gives anchor 1.
            ShoreAnchor anchor = shoreline.get(Math.floorMod(candidate.side(), shoreline.size()));
            // Steps forward along the ray that found the anchor; anchor (100, 50) with dx 1, dz 0
            // and forward 120 gives center (220, 50).
            class_2338 center = new class_2338(
                anchor.x() + (int) Math.round(anchor.dx() * candidate.forward()), waterline,
                anchor.z() + (int) Math.round(anchor.dz() * candidate.forward()));
            // The center needs an open-ocean biome and water at all 48 clearance samples before
            // the template is tried.
            if (!VillageCoastalBiomePolicy.isOpenOcean(pHeights.biomeAt(pContext,
                    center.method_10263(), waterline, center.method_10260()))
                    || !shoreClearanceFits(pHeights, center, waterline)) {
                continue;
            }
            // Ships pass SHIP_WATERLINE as the vertical offset, so the template origin sits 2
            // below the waterline.
            HooliganVillageCoastalPiece ship = fit(pContext, pHeights,
                SHIPS[candidate.variant()], center, candidate.rotation(), SHIP_WATERLINE,
                false, occupied, data, statueRejections);
            // Each new hull must clear every hull already placed by the 36-block gap.
            if (ship == null || ships.stream().anyMatch(
                    other -> !shipsSeparated(ship.method_14935(), other))) {
                continue;
            }
            ship.withOffshoreDistance(center, anchor.x(), anchor.z());
            pBuilder.method_35462(ship);
            occupied.add(ship);
            ships.add(ship.method_14935());
            // Marks the band so that pass 0 skips further candidates in it.
            distanceBands[candidateBand] = true;
            placed++;
        }
        }
        if (Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly")) {
            LogUtils.getLogger().info(
                "Hooligan sailing fleet seed={} at {} placed={} shorelineAnchors={} rejections={}",
                pContext.comp_567(), pContext.comp_568(), placed, shoreline.size(), statueRejections);
        }
        return statuesPlaced;
    }

    /**
     * Centers the template on center, then checks in order: the reference envelope, the occupied
     * pieces, the column fit for statues or ships, statue rock contact and supports, and foreign
     * structures. It returns a piece, or null after counting the reason.
     */
    private static HooliganVillageCoastalPiece fit(class_3195.class_7149 pContext,
            VillageSurfaceHeightCache pHeights, String name, class_2338 center,
            class_2470 rotation, int waterline, boolean statue, List<class_3443> occupied,
            Map<class_2960, class_2487> data, Map<String, Integer> rejections) {
        class_2960 path = BDAResource.resource(
            "hooligan_village/coastal/" + name);
        class_3499 template = pContext.comp_565().method_15094(path).orElse(null);
        if (template == null) {
            return rejected(rejections, "missing_template");
        }
        class_3492 settings = HooliganVillageCoastalPiece.settings(rotation);
        // Bounds at the zero origin give the offset that centers the box horizontally; with min x
        // -3 and max x 8, (−3 + 8) / 2 = 2, so origin x = center x − 2. Integer division truncates
        // toward zero.
        class_3341 relative = template.method_16187(settings, class_2338.field_10980);
        class_2338 origin = new class_2338(
            center.method_10263() - (relative.method_35415() + relative.method_35418()) / 2,
            center.method_10264() - waterline,
            center.method_10260() - (relative.method_35417() + relative.method_35420()) / 2);
        class_3341 bounds = template.method_16187(settings, origin);
        // Statues reserve a two-block horizontal margin around their bounds.
        class_3341 marineOccupation = statue ? bounds.method_59718(2, 0, 2) : bounds;
        // The occupation box must have an owner in the marine structure, and the bounds must stay
        // below the limit read from the context.
        Optional<class_1923> near = HooliganMarineStructure.owner(pContext.comp_568(), marineOccupation);
        if (bounds.method_35419() >= pContext.comp_569().method_31600() || near.isEmpty()) {
            return rejected(rejections, "reference_envelope");
        }
        // For statues this margin of 3 comes on top of the 2-block reservation, so they stand at
        // least 5 blocks clear of other pieces horizontally.
        if (occupied.stream().anyMatch(s -> overlaps(s.method_14935(), marineOccupation, 3))) {
            return rejected(rejections, "occupied");
        }
        // The template is written out once per path and then reused for every later fit of that
        // path.
        class_2487 raw = data.computeIfAbsent(path, ignored -> template.method_15175(new class_2487()));
        if (statue) {
            if (VillageSettlementSeparation.statueConflictsWithVillage(pContext, marineOccupation)) {
                return rejected(rejections, "neighboring_village");
            }
            String statueRejection = statueColumnRejection(
                pHeights, authoredColumnBottoms(raw, origin, rotation), center.method_10264());
            if (statueRejection != null) {
                return rejected(rejections, statueRejection);
            }
        } else if (!shipColumnsFit(pHeights, authoredColumnBottoms(raw, origin, rotation),
                center.method_10264())) {
            return rejected(rejections, "ship_draft");
        }
        Map<Long, HooliganVillageCoastalPiece.Support> columns = new HashMap<>();
        if (statue) {
            // Per column, the cell below the lowest stone block up to four
            // blocks above the waterline.
            Map<Long, Integer> lowestRock = new HashMap<>();
            for (class_3499.class_3501 info : template.method_15165(origin, settings,
                    class_2246.field_10340, true)) {
                if (info.comp_1341().method_10264() <= center.method_10264() + 4) {
                    long key = ((long) info.comp_1341().method_10263() << 32)
                        | (info.comp_1341().method_10260() & 0xffffffffL);
                    lowestRock.merge(key, info.comp_1341().method_10264() - 1, Math::min);
                }
            }
            lowestRock = Map.copyOf(lowestRock);
            // A statue with no stone at or below 4 blocks above the waterline has nothing to rest
            // a foundation on.
            if (lowestRock.isEmpty()) {
                return rejected(rejections, "no_rock_contact");
            }
            // Rock foundation under the stone contacts, limited to free columns
            // inside the reference envelope.
            columns.putAll(VillageStatueRockFoundation.fit(pHeights, lowestRock,
                center.method_10264(), rotation.method_10503(
                    name.endsWith("_1") ? class_2350.field_11035 : class_2350.field_11034),
                (x, z) -> {
                    class_3341 column = new class_3341(x, 0, z, x, 0, z);
                    return HooliganVillageReferenceEnvelope.contains(near.orElseThrow(), column)
                        && occupied.stream().noneMatch(
                            piece -> overlaps(piece.method_14935(), column, 3));
                }));
            // Vertical timber posts are extended down to the sea floor.
            for (var entry : timberColumnBottoms(raw, origin, rotation, center.method_10264() + 5).entrySet()) {
                int x = VillagePathRaster.unpackX(entry.getKey());
                int z = VillagePathRaster.unpackZ(entry.getKey());
                int seabed = pHeights.firstFreeOceanFloor(x, z);
                int top = entry.getValue().top();
                if (top < seabed) {
                    continue; // The post already ends below the sea floor.
                }
                if (!supportFits(seabed, top)) {
                    return rejected(rejections, "timber_support_depth");
                }
                columns.put(entry.getKey(), new HooliganVillageCoastalPiece.Support(
                    seabed, top, entry.getValue().material()));
            }
        }
        // The foreign-structure check runs on the final piece bounds, after the supports are
        // known.
        HooliganVillageCoastalPiece piece = new HooliganVillageCoastalPiece(
            pContext.comp_565(), path, origin, rotation, center.method_10264(), columns);
        if (VillageSettlementSeparation.marineConflictsWithForeign(pContext, piece.method_14935())) {
            return rejected(rejections, "foreign_structure");
        }
        // Statues named with "_2" get facing index 2, and all others get 1.
        return statue ? piece.withNaturalRockSupports()
            .withOceanFacing(rotation, name.endsWith("_2") ? 2 : 1) : piece;
    }

    /**
     * Returns null so that callers can return its result directly.
     */
    private static HooliganVillageCoastalPiece rejected(Map<String, Integer> rejections, String reason) {
        rejections.merge(reason, 1, Integer::sum);
        return null;
    }

    /** Statue pair positions in preference order, the preferred shore first. */
    static List<PairCandidate> pairCandidates(class_2350 preferredShore) {
        LinkedHashSet<PairCandidate> ordered = new LinkedHashSet<>();
        for (int distance : new int[] {72, 60, 84}) {
            ordered.add(new PairCandidate(preferredShore, (distance + STATUE_OFFSHORE_SHIFT) * STATUE_DISTANCE_MULTIPLIER, 0));
        }
        for (class_2350 shore : new class_2350[] {preferredShore, preferredShore.method_10170(),
                preferredShore.method_10160(), preferredShore.method_10153()}) {
            for (int distance : new int[] {152, 140, 164, 148, 156, 144, 160}) {
                for (int side : new int[] {0, -8, 8, -16, 16, -24, 24, -32, 32, -48, 48, -64, 64}) {
                    ordered.add(new PairCandidate(shore, distance * STATUE_DISTANCE_MULTIPLIER, side));
                }
            }
        }
        return List.copyOf(ordered);
    }

    static boolean shipsSeparated(class_3341 first, class_3341 second) {
        // Counts the empty columns between the boxes on each axis, or 0 where they overlap; x
        // ranges 0..10 and 20..30 give 20 − 10 − 1 = 9.
        int gapX = Math.max(0, Math.max(first.method_35415() - second.method_35418() - 1,
            second.method_35415() - first.method_35418() - 1));
        int gapZ = Math.max(0, Math.max(first.method_35417() - second.method_35420() - 1,
            second.method_35417() - first.method_35420() - 1));
        // The arithmetic is done in long so that the squares cannot overflow.
        return (long) gapX * gapX + (long) gapZ * gapZ >= OFFSHORE_SHIP_GAP * OFFSHORE_SHIP_GAP;
    }

    /**
     * forward is already multiplied by STATUE_DISTANCE_MULTIPLIER; side is the perpendicular
     * shift.
     */
    record PairCandidate(class_2350 shore, int forward, int side) {}

    /**
     * Statue 1 is shifted by −27 along the side axis and statue 2 by +27.
     */
    static class_2338 statueCenter(class_2338 pairCenter, class_2350 pairFacing, int index) {
        return offset(pairCenter.method_10263(), pairCenter.method_10264(),
            pairCenter.method_10260(), pairFacing, 0,
            index == 1 ? -STATUE_SIDE_OFFSET : STATUE_SIDE_OFFSET);
    }

    /** Number of ships in the fleet. */
    static int desiredShipCount(long seed) {
        return 3;
    }

    /** Distance band of a ship candidate from the shore. */
    static int shipDistanceBand(int forward) {
        // The generated forwards, 44–84, 100–140 and 155–195, each fall into their own band: 0, 1
        // and 2.
        return forward < 95 ? 0 : forward < 150 ? 1 : 2;
    }

    /** Seeded ship candidates, 96 for each distance band. */
    static List<ShipCandidate> shipCandidates(long seed) {
        // Four values are drawn per candidate in a fixed order, so the same seed always yields the
        // same list.
        class_5819 random = class_5819.method_43049(mix(seed));
        List<ShipCandidate> candidates = new ArrayList<>();
        for (int index = 0; index < MAX_SHIP_CANDIDATES; index++) {
            int band = index / 96;
            // forward is the band base plus 0–40; side is 0–9999, reduced modulo the anchor count
            // by the caller.
            candidates.add(new ShipCandidate(
                (new int[] {44, 100, 155})[band] + random.method_43048(41),
                random.method_43048(10_000),
                class_2470.values()[random.method_43048(4)],
                random.method_43048(SHIPS.length)));
        }
        return List.copyOf(candidates);
    }

    /** A shoreline point and the direction of the ray that found it. */
    record ShoreAnchor(int x, int z, double dx, double dz) {}

    /**
     * Casts 48 rays from the village center and records, for each ray, the
     * first point where open water follows land.
     */
    static List<ShoreAnchor> shorelineAnchors(VillageSurfaceHeightCache heights, int pierX,
            int springY, int pierZ, class_2350 preferredShore) {
        List<ShoreAnchor> anchors = new ArrayList<>();
        // Rays start at the preferred shore direction and advance by π/24, 7.5°, so the 48 rays
        // cover the full circle.
        double preferredAngle = Math.atan2(preferredShore.method_10165(), preferredShore.method_10148());
        for (int ray = 0; ray < 48; ray++) {
            double angle = preferredAngle + ray * Math.PI / 24.0;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            int distance = 0;
            boolean sawLand = false;
            int lastLand = 0;
            // Coarse 8-block steps up to 256. Water met before any land is ignored, and a ray that
            // never passes from land to water adds no anchor.
            while (distance <= 256) {
                int x = pierX + (int) Math.round(dx * distance);
                int z = pierZ + (int) Math.round(dz * distance);
                boolean water = shipWaterFits(heights, x, z, springY, 1);
                if (!water) {
                    sawLand = true;
                    lastLand = distance;
                } else if (sawLand) {
                    // Walks forward one block at a time from the last land sample to find the
                    // first water block; the coarse water sample ends this search at the latest.
                    int refined = lastLand;
                    for (int step = lastLand + 1; step <= distance; step++) {
                        int x2 = pierX + (int) Math.round(dx * step);
                        int z2 = pierZ + (int) Math.round(dz * step);
                        if (shipWaterFits(heights, x2, z2, springY, 1)) {
                            refined = step;
                            break;
                        }
                    }
                    anchors.add(new ShoreAnchor(pierX + (int) Math.round(dx * refined),
                        pierZ + (int) Math.round(dz * refined), dx, dz));
                    break;
                }
                distance += 8;
            }
        }
        return List.copyOf(anchors);
    }

    /** Open water must surround the ship center at three sampled radii. */
    static boolean shoreClearanceFits(VillageSurfaceHeightCache heights, class_2338 center, int waterline) {
        // 16 rays at 22.5° times three radii gives 48 samples, and any dry sample fails.
        for (int ray = 0; ray < 16; ray++) {
            double angle = ray * Math.PI / 8.0;
            for (int radius : new int[] {16, 28, 39}) {
                if (!shipWaterFits(heights, center.method_10263() + (int) Math.round(Math.cos(angle) * radius),
                        center.method_10260() + (int) Math.round(Math.sin(angle) * radius), waterline, 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Rotation that turns a statue away from the village. */
    static class_2470 outwardStatueRotation(class_2338 pierCenter, class_2338 statueCenter, int statueIndex) {
        int outwardX = statueCenter.method_10263() - pierCenter.method_10263();
        int outwardZ = statueCenter.method_10260() - pierCenter.method_10260();
        if (outwardX == 0 && outwardZ == 0) {
            throw new IllegalArgumentException("Statues must be offshore from the village");
        }
        // The larger axis of the offset wins, and a tie goes to the z axis.
        class_2350 outward = Math.abs(outwardX) > Math.abs(outwardZ)
            ? outwardX > 0 ? class_2350.field_11034 : class_2350.field_11039
            : outwardZ > 0 ? class_2350.field_11035 : class_2350.field_11043;
        return statueRotation(outward, statueIndex);
    }

    /** SplitMix64 finalizer. */
    private static long mix(long seed) {
        long value = seed;
        // Spreads the seed bits before they seed the random source.
        value = (value ^ (value >>> 30)) * -4_658_895_280_553_007_687L;
        value = (value ^ (value >>> 27)) * -7_723_592_293_110_705_685L;
        return value ^ (value >>> 31);
    }

    /** Forward is the distance offshore; side selects the shoreline anchor. */
    record ShipCandidate(int forward, int side, class_2470 rotation, int variant) {}

    /** Every hull column must lie over sea deep enough for its lowest block. */
    static boolean shipColumnsFit(VillageSurfaceHeightCache heights,
            Map<Long, Integer> hullBottoms, int waterline) {
        // A template with no solid blocks is treated as not fitting.
        if (hullBottoms.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, Integer> hullBottom : hullBottoms.entrySet()) {
            int x = VillagePathRaster.unpackX(hullBottom.getKey());
            int z = VillagePathRaster.unpackZ(hullBottom.getKey());
            // E.g. waterline 62 and hull bottom 61 give 62 − 61 + 2 = 3 blocks of water needed,
            // and never less than 1.
            int minimumDepth = Math.max(1, waterline - hullBottom.getValue() + SHIP_WATERLINE);
            if (!shipWaterFits(heights, x, z, waterline, minimumDepth)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per column, the cell below the lowest vertical log or wood block at or
     * below the given height, with that block's name as material.
     */
    static Map<Long, HooliganVillageCoastalPiece.Support> timberColumnBottoms(class_2487 template, class_2338 origin,
            class_2470 rotation, int contactTop) {
        // Tag type 10 reads lists of compounds; positions are read as lists of ints with type 3.
        class_2499 palette = template.method_10554("palette", 10);
        class_2499 blocks = template.method_10554("blocks", 10);
        Map<Long, HooliganVillageCoastalPiece.Support> result = new HashMap<>();
        for (int index = 0; index < blocks.size(); index++) {
            class_2487 block = blocks.method_10602(index);
            class_2487 state = palette.method_10602(block.method_10550("state"));
            String name = state.method_10558("Name");
            if (!name.endsWith("_log") && !name.endsWith("_wood")) {
                continue;
            }
            class_2487 properties = state.method_10562("Properties");
            // Only upright posts count; horizontal logs are skipped.
            if (!properties.method_10558("axis").equals("y")) {
                continue;
            }
            class_2499 raw = block.method_10554("pos", 3);
            class_2338 world = VillageTemplateMetadata.transform(
                new class_2338(raw.method_10600(0), raw.method_10600(1), raw.method_10600(2)), origin, rotation);
            if (world.method_10264() <= contactTop) {
                long key = ((long) world.method_10263() << 32) | (world.method_10260() & 0xffffffffL);
                // On a duplicate column the support with the lower top wins; bottom 0 is a
                // placeholder that fit replaces with the seabed.
                result.merge(key, new HooliganVillageCoastalPiece.Support(0, world.method_10264() - 1, name), (a, b) ->
                        a.top() < b.top() ? a : b);
            }
        }
        return result;
    }

    /** True when the column is sea at the given level with at least the given depth. */
    static boolean shipWaterFits(VillageSurfaceHeightCache heights, int x, int z, int waterline, int draft) {
        int seabed = heights.firstFreeOceanFloor(x, z);
        // The surface must sit just above the waterline, and the depth counts both ends: waterline
        // 62 with seabed 58 gives 5.
        return heights.firstFreeWorldSurface(x, z) == waterline + 1 && waterline - seabed + 1 >= draft;
    }

    static boolean supportFits(int bottom, int top) {
        return top >= bottom;
    }

    static boolean statueColumnsFit(VillageSurfaceHeightCache heights,
            Map<Long, Integer> authoredBottoms, int waterline) {
        return statueColumnRejection(heights, authoredBottoms, waterline) == null;
    }

    static String statueColumnRejection(VillageSurfaceHeightCache heights,
            Map<Long, Integer> authoredBottoms, int waterline) {
        // A statue template with no solid blocks is reported under its own reason.
        if (authoredBottoms.isEmpty()) {
            return "statue_empty_mask";
        }
        // The first failing column decides the reason, checked in this order for each column: dry
        // floor, non-sea surface, then seabed above the statue's lowest block.
        for (Map.Entry<Long, Integer> column : authoredBottoms.entrySet()) {
            int x = VillagePathRaster.unpackX(column.getKey());
            int z = VillagePathRaster.unpackZ(column.getKey());
            int surface = heights.firstFreeWorldSurface(x, z);
            int bed = heights.firstFreeOceanFloor(x, z);
            if (bed > waterline) {
                return "statue_dry_shore";
            }
            if (surface != waterline + 1) {
                return "statue_non_sea_surface";
            }
            if (bed > column.getValue()) {
                return "statue_authored_bed_collision";
            }
        }
        return null;
    }

    /** Lowest non-air template block for each footprint column. */
    static Map<Long, Integer> authoredColumnBottoms(class_2487 template,
            class_2338 origin, class_2470 rotation) {
        class_2499 palette = template.method_10554("palette", 10);
        class_2499 blocks = template.method_10554("blocks", 10);
        Map<Long, Integer> bottoms = new HashMap<>();
        for (int index = 0; index < blocks.size(); index++) {
            class_2487 block = blocks.method_10602(index);
            String name = palette.method_10602(block.method_10550("state")).method_10558("Name");
            // Air, cave air and structure void do not mark a column as part of the footprint.
            if (name.equals("minecraft:air") || name.equals("minecraft:cave_air")
                    || name.equals("minecraft:structure_void")) {
                continue;
            }
            class_2499 raw = block.method_10554("pos", 3);
            class_2338 world = VillageTemplateMetadata.transform(
                new class_2338(raw.method_10600(0), raw.method_10600(1), raw.method_10600(2)),
                origin, rotation);
            // Same x/z packing as the other column maps, so the keys line up with the rock and
            // timber maps.
            long key = ((long) world.method_10263() << 32) | (world.method_10260() & 0xffffffffL);
            bottoms.merge(key, world.method_10264(), Math::min);
        }
        return bottoms;
    }

    static boolean overlaps(class_3341 first, class_3341 second, int margin) {
        // Only x and z are compared, and the margin widens the first box on both sides; a max x of
        // 10 with margin 3 touches a min x of 13.
        return first.method_35418() + margin >= second.method_35415()
            && first.method_35415() - margin <= second.method_35418()
            && first.method_35420() + margin >= second.method_35417()
            && first.method_35417() - margin <= second.method_35420();
    }

    static class_2338 offset(int x, int y, int z, class_2350 forwardTo, int forward, int side) {
        // The side axis is the forward axis turned: a forward step (1, 0) with forward 5 and side
        // 2 gives x + 5, z − 2.
        return new class_2338(
            x + forwardTo.method_10148() * forward + forwardTo.method_10165() * side,
            y,
            z + forwardTo.method_10165() * forward - forwardTo.method_10148() * side
        );
    }

    static class_2470 rotationToward(class_2350 forwardTo) {
        // Only four directions are mapped, and anything else throws.
        return switch (forwardTo) {
            case field_11034 -> class_2470.field_11467;
            case field_11035 -> class_2470.field_11463;
            case field_11039 -> class_2470.field_11464;
            case field_11043 -> class_2470.field_11465;
            default -> throw new IllegalArgumentException("Coast direction must be horizontal");
        };
    }

    /** The first statue is turned a further quarter counterclockwise. */
    static class_2470 statueRotation(class_2350 forwardTo, int statueIndex) {
        // Any index other than 1 gets the plain rotation.
        return statueIndex == 1
            ? rotationToward(forwardTo).method_10501(class_2470.field_11465)
            : rotationToward(forwardTo);
    }

    /**
     * All members are static.
     */
    private HooliganVillageCoastalPlacement() {}
}
