/*
 * Builds two ship lanes for a harbor placed at an origin with a rotation, laying each box out in
 * template model coordinates and transforming it into world space. Each lane has three boxes: a
 * berth maneuver box covering the bow and the shifted position up to one block past the harbor
 * end, an outward box running from the berth to the open-sea end, and an open-sea box that is kept
 * but not reserved. waterFits checks each reserved column for enough water depth, while overlaps
 * and containsColumn test bounds or a column against the reserved boxes only.
 */
package com.vallerel.common.worldgen.village;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_3341;

/**
 * Departure lanes reserved for the two ships leaving the village harbor.
 */
public final class HooliganVillageHarborDeparture {
    public static final int SHIP_LENGTH = 30;
    public static final int SHIP_WIDTH = 17;
    public static final int SIDE_CLEARANCE = 2;
    public static final int OUTBOARD_SHIFT = 8;
    public static final int MINIMUM_DEPTH = 4;
    public static final int MAST_CLEARANCE = 24;
    private static final int SHIP_START_Z = 15;
    /**
     * The harbor ends at model Z 45, and the lanes then run one ship length further, to 75.
     */
    private static final int HARBOR_END_Z = SHIP_START_Z + SHIP_LENGTH;

    private HooliganVillageHarborDeparture() {
    }

    /**
     * Reads the origin from TPX, TPY and TPZ, the rotation by its enum constant name from
     * CoastalRotation, and the water level from WaterY; if the name matches no constant, valueOf
     * throws IllegalArgumentException.
     */
    public static List<Lane> lanes(class_2487 coastalData) {
        return lanes(
                new class_2338(coastalData.method_10550("TPX"), coastalData.method_10550("TPY"),
                        coastalData.method_10550("TPZ")),
                class_2470.valueOf(coastalData.method_10558("CoastalRotation")),
                coastalData.method_10550("WaterY"));
    }

    /**
     * Ship 1 bows at model X 8 and shifts 8 toward negative X, while ship 2 bows at 29 and shifts
     * 8 toward positive X, so the two lanes move apart.
     */
    public static List<Lane> lanes(class_2338 origin, class_2470 rotation, int waterSurfaceY) {
        return List.of(
                lane(1, 8, -OUTBOARD_SHIFT, origin, rotation, waterSurfaceY),
                lane(2, 29, OUTBOARD_SHIFT, origin, rotation, waterSurfaceY));
    }

    private static Lane lane(int ship, int bowLocalX, int outboardShift, class_2338 origin, class_2470 rotation,
            int waterSurfaceY) {
        // For ship 1 this gives shiftedX 0, fromZ 13, harborExitZ 46, openSeaEndZ 75 and a
        // straight lane from X -2 to 18. For ship 2, shiftedX is 37 and X runs from 35 to 55.
        int shiftedX = bowLocalX + outboardShift;
        int fromZ = SHIP_START_Z - SIDE_CLEARANCE;
        int harborExitZ = HARBOR_END_Z + 1;
        int openSeaEndZ = HARBOR_END_Z + SHIP_LENGTH;
        int minX = shiftedX - SIDE_CLEARANCE;
        int maxX = shiftedX + SHIP_WIDTH - 1 + SIDE_CLEARANCE;
        // Every box of the lane shares this vertical range: with water at 62 it runs from 59, four
        // blocks counting the surface, up to 86 for mast clearance.
        int fromY = waterSurfaceY - MINIMUM_DEPTH + 1;
        int toY = waterSurfaceY + MAST_CLEARANCE;
        // Spans both the bow and the shifted X, giving -2 to 26 for ship 1 and 27 to 55 for ship
        // 2, so the sideways move out of the berth is reserved.
        class_3341 berthManeuver = box(
                Math.min(bowLocalX, shiftedX) - SIDE_CLEARANCE,
                fromZ,
                Math.max(bowLocalX, shiftedX) + SHIP_WIDTH - 1 + SIDE_CLEARANCE,
                harborExitZ,
                fromY,
                toY,
                origin,
                rotation);
        class_3341 outward = box(minX, fromZ, maxX, openSeaEndZ, fromY, toY, origin, rotation);
        class_3341 openSea = box(minX, harborExitZ, maxX, openSeaEndZ, fromY, toY, origin, rotation);
        return new Lane(ship, rotation.method_10503(class_2350.field_11035), berthManeuver, outward, openSea);
    }

    private static class_3341 box(int fromModelX, int fromModelZ, int toModelX, int toModelZ,
            int fromY, int toY, class_2338 origin, class_2470 rotation) {
        // Only two opposite model corners are transformed and then sorted per axis, so the box
        // stays ordered under any rotation; Y comes straight from the lane and is not transformed.
        class_2338 first = VillageTemplateMetadata.transform(new class_2338(fromModelX, 0, fromModelZ), origin, rotation);
        class_2338 second = VillageTemplateMetadata.transform(new class_2338(toModelX, 0, toModelZ), origin, rotation);
        return new class_3341(
                Math.min(first.method_10263(), second.method_10263()), fromY,
                Math.min(first.method_10260(), second.method_10260()),
                Math.max(first.method_10263(), second.method_10263()), toY,
                Math.max(first.method_10260(), second.method_10260()));
    }

    static boolean waterFits(VillageSurfaceHeightCache heights, List<Lane> lanes, int waterSurfaceY) {
        for (Lane lane : lanes) {
            for (class_3341 box : lane.reservedBounds()) {
                // Corners first, then every column of the box.
                for (int x : new int[] { box.method_35415(), box.method_35418() }) {
                    for (int z : new int[] { box.method_35417(), box.method_35420() }) {
                        if (!HooliganVillageCoastalPlacement.shipWaterFits(
                                heights, x, z, waterSurfaceY, MINIMUM_DEPTH)) {
                            return false;
                        }
                    }
                }
                for (int x = box.method_35415(); x <= box.method_35418(); x++) {
                    for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                        if (!HooliganVillageCoastalPlacement.shipWaterFits(
                                heights, x, z, waterSurfaceY, MINIMUM_DEPTH)) {
                            return false;
                        }
                    }
                }
            }
        }
        // This is reached only when every reserved column fits; the result is true only for
        // exactly two lanes, so an empty list yields false.
        return lanes.size() == 2;
    }

    public static boolean overlaps(List<Lane> lanes, class_3341 bounds) {
        // Only the berth maneuver and outward boxes are tested, with zero margin, so other bounds
        // may lie in the open-sea segment.
        return lanes.stream().flatMap(lane -> lane.reservedBounds().stream())
                .anyMatch(reserved -> HooliganVillageCoastalPlacement.overlaps(reserved, bounds, 0));
    }

    /** Whether the packed column lies inside any reserved lane bounds. */
    static boolean containsColumn(List<Lane> lanes, long packed) {
        int x = VillagePathRaster.unpackX(packed);
        int z = VillagePathRaster.unpackZ(packed);
        // The column becomes a single-block box at Y 0 and goes through the same overlap test as
        // any other bounds.
        return overlaps(lanes, new class_3341(x, 0, z, x, 0, z));
    }

    public record Lane(int ship, class_2350 seaward, class_3341 berthManeuver, class_3341 outward, class_3341 openSea) {
        public List<class_3341> reservedBounds() {
            // The open-sea segment is not reserved.
            return List.of(berthManeuver, outward);
        }
    }
}
