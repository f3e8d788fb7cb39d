/*
 * Searches for a harbour site for a settlement and records it so a later call on the same pieces
 * can retrieve it. `fit` picks an anchor piece, finds an open-water direction from its centre and
 * collects road cells from the path pieces. It then builds shoreline anchors and asks the harbour
 * search for a coastal piece, storing the result against the anchor. `find` looks the result up
 * again from any piece list that contains that anchor.
 */
package com.vallerel.common.worldgen.village;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_3443;

/**
 * Finds a harbour for a village facing open water and reserves it against the village's anchor
 * piece so it can be looked up again later.
 */
final class VillageHarborReservation {
    /**
     * Half-width, in blocks, of the square checked by `withinReach`.
     */
    static final int MAX_RADIUS = 264;

    /**
     * Weak keys let a reservation be dropped once its anchor piece is no longer referenced
     * elsewhere. WeakHashMap is not synchronised, so every access locks on the map itself.
     */
    private static final Map<class_3443, Reservation> RESERVED = new WeakHashMap<>();

    private VillageHarborReservation() {
    }

    /** Finds a harbour reachable from the village roads and reserves it; false when none fits. */
    static boolean fit(class_3195.class_7149 context, VillageSurfaceHeightCache heights,
            List<class_3443> injectedVillage) {
        // Only HooliganVillagePiece instances count as occupied; path pieces are gathered
        // separately below.
        List<class_3443> occupied = injectedVillage.stream()
                .filter(HooliganVillagePiece.class::isInstance)
                .toList();
        if (occupied.isEmpty()) {
            return false;
        }

        // The great hall is the anchor when present, otherwise the first occupied piece in list
        // order; the reservation is stored under this piece.
        class_3443 anchor = occupied.stream()
                .filter(piece -> ((HooliganVillagePiece) piece).isGreatHall())
                .findFirst()
                .orElse(occupied.getFirst());
        class_2338 center = anchor.method_14935().method_22874();
        var shore = HooliganVillageStructure.findOpenWaterDirection(
                context, heights, center.method_10263(), center.method_10260());
        if (shore.isEmpty()) {
            return false;
        }

        Map<Long, Integer> roadCells = new HashMap<>();
        injectedVillage.stream()
                .filter(HooliganVillagePathPiece.class::isInstance)
                .map(HooliganVillagePathPiece.class::cast)
                .forEach(path -> roadCells.putAll(path.pathCells()));
        if (roadCells.isEmpty()) {
            return false;
        }

        // The same water-surface height feeds both the shoreline anchors and the harbour search.
        int waterSurface = context.comp_562().method_16398() - 1;
        List<HooliganVillageCoastalPlacement.ShoreAnchor> shoreline = HooliganVillageCoastalPlacement
                .shorelineAnchors(heights, center.method_10263(), waterSurface, center.method_10260(),
                        shore.orElseThrow());
        HooliganVillageCoastalPiece harbor = HooliganVillageHarborPlacement.find(
                context, heights, shoreline, waterSurface, occupied, roadCells,
                VillageDockAccess.settlementGround(injectedVillage));
        if (harbor == null) {
            return false;
        }

        // Overwrites any earlier reservation for the same anchor.
        synchronized (RESERVED) {
            RESERVED.put(anchor, new Reservation(center, shore.orElseThrow(), harbor));
        }
        return true;
    }

    /**
     * Returns the reservation of the first piece, in list order, that has one; empty when none do.
     */
    static Optional<Reservation> find(List<class_3443> settlement) {
        synchronized (RESERVED) {
            return settlement.stream()
                    .map(RESERVED::get)
                    .filter(Objects::nonNull)
                    .findFirst();
        }
    }

    /**
     * Whether the bounds lie within MAX_RADIUS blocks of the parent chunk position on both axes.
     */
    static boolean withinReach(class_1923 parentChunk, class_3341 bounds) {
        int centerX = parentChunk.method_33940();
        int centerZ = parentChunk.method_33942();
        // All four comparisons are inclusive, so bounds touching the edge of the square still
        // count as within reach.
        return bounds.method_35415() >= centerX - MAX_RADIUS
                && bounds.method_35418() <= centerX + MAX_RADIUS
                && bounds.method_35417() >= centerZ - MAX_RADIUS
                && bounds.method_35420() <= centerZ + MAX_RADIUS;
    }

    record Reservation(class_2338 center, class_2350 shore, HooliganVillageCoastalPiece harbor) {
    }
}
