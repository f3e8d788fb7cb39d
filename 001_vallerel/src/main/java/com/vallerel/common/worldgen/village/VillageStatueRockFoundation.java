/*
 * Builds rock supports under a statue and sloped underwater aprons around its edges. fit first
 * gives each contact column a Support from its free ocean floor up to the contact height, but only
 * when that floor lies at or below the contact. It then finds shoreline contacts, those missing a
 * contact on some horizontal side. Where the water under the apron top is at least 2 deep, it
 * spreads an elliptical apron along the forward axis, roughened by per-4x4 noise. Each apron top
 * slopes from the apron top down toward the floor with distance, and the highest top wins where
 * aprons overlap.
 */
package com.vallerel.common.worldgen.village;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.class_2350;

/**
 * Fits rock supports under a statue's contact columns, with sloping underwater aprons
 * around its edges.
 */
final class VillageStatueRockFoundation {
    static final int MAX_FORWARD_APRON = 12;
    static final int MAX_SIDE_APRON = 2;

    private VillageStatueRockFoundation() {}

    static Map<Long, HooliganVillageCoastalPiece.Support> fit(VillageSurfaceHeightCache heights,
            Map<Long, Integer> contacts, int seaLevel, class_2350 forward,
            BiPredicate<Integer, Integer> canPlace) {
        Map<Long, HooliganVillageCoastalPiece.Support> supports = new HashMap<>();
        for (Map.Entry<Long, Integer> contact : contacts.entrySet()) {
            int x = VillagePathRaster.unpackX(contact.getKey());
            int z = VillagePathRaster.unpackZ(contact.getKey());
            int floor = heights.firstFreeOceanFloor(x, z);
            if (floor <= contact.getValue()) {
                supports.put(contact.getKey(), new HooliganVillageCoastalPiece.Support(floor, contact.getValue()));
            }
        }
        Map<Long, Integer> aprons = new HashMap<>();
        for (Map.Entry<Long, Integer> contact : contacts.entrySet()) {
            int x = VillagePathRaster.unpackX(contact.getKey());
            int z = VillagePathRaster.unpackZ(contact.getKey());
            boolean shoreline = false;
            // A contact is on the shoreline when any neighbour, stepped by method_10148 on x and
            // method_10165 on z for each direction in class_2350.class_2353.field_11062, is not
            // itself a contact.
            for (class_2350 direction : class_2350.class_2353.field_11062) {
                shoreline |= !contacts.containsKey(column(
                        x + direction.method_10148(), z + direction.method_10165()));
            }
            if (!shoreline) {
                continue;
            }
            // With sea level 63 and a contact at 62, the apron top is min(60, 61) = 60. A floor at
            // 50 gives depth 10 and length min(12, max(2, ceil(4.5))) = 5.
            int apronTop = Math.min(seaLevel - 3, contact.getValue() - 1);
            int depth = apronTop - heights.firstFreeOceanFloor(x, z);
            if (depth < 2) {
                continue;
            }
            int length = Math.min(MAX_FORWARD_APRON,
                    Math.max(2, (int) Math.ceil(depth * 0.45D)));
            for (int depthOffset = -length; depthOffset <= length; depthOffset++) {
                for (int widthOffset = -MAX_SIDE_APRON; widthOffset <= MAX_SIDE_APRON; widthOffset++) {
                    // depthOffset steps along the forward direction and widthOffset steps across
                    // it, so the apron reaches length columns forward and back and MAX_SIDE_APRON
                    // columns to each side.
                    int terrainX = x + forward.method_10148() * depthOffset
                            + forward.method_10165() * widthOffset;
                    int terrainZ = z + forward.method_10165() * depthOffset
                            - forward.method_10148() * widthOffset;
                    long position = column(terrainX, terrainZ);
                    // Contact columns already have their own supports, so aprons never overwrite
                    // them; canPlace can also veto any column.
                    if (contacts.containsKey(position) || !canPlace.test(terrainX, terrainZ)) {
                        continue;
                    }
                    // Normalized ellipse distance: the semi-axis is length along the forward
                    // direction and 2.75 across it, since 7.5625 is 2.75 squared.
                    double distance = Math.sqrt(
                            depthOffset * depthOffset / (double) (length * length)
                                    + widthOffset * widthOffset / 7.5625D);
                    long weather = weather(terrainX, terrainZ);
                    // Shifts the distance by a noise step between -0.07 and +0.07, floored at 0.04
                    // so the center stays inside the ellipse.
                    distance = Math.max(0.04D,
                            distance + (Math.floorMod(weather, 5) - 2) * 0.035D);
                    if (distance > 1.0D) {
                        continue;
                    }
                    int targetFloor = heights.firstFreeOceanFloor(terrainX, terrainZ);
                    // Only columns whose free world surface is exactly one above sea level and
                    // whose floor is not above the apron top get an apron.
                    if (heights.firstFreeWorldSurface(terrainX, terrainZ) != seaLevel + 1
                            || targetFloor > apronTop) {
                        continue;
                    }
                    // The exponent 0.8 makes the slope fall faster near the statue. Apron top 60,
                    // floor 50 and distance 0.5 give ceil(10 * 0.574) = 6, so the top is 54.
                    int top = apronTop - (int) Math.ceil(
                            (apronTop - targetFloor) * Math.pow(distance, 0.80D));
                    if (top >= targetFloor) {
                        // Where aprons from several shoreline contacts overlap, the highest top is
                        // kept.
                        aprons.merge(position, top, Math::max);
                    }
                }
            }
        }
        // Each apron support runs from the column's own free ocean floor up to its merged top.
        aprons.forEach((position, top) -> supports.put(position, new HooliganVillageCoastalPiece.Support(
                heights.firstFreeOceanFloor(
                        VillagePathRaster.unpackX(position), VillagePathRaster.unpackZ(position)),
                top)));
        return supports;
    }

    private static long column(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32; masking z stops a negative z from
        // sign-extending over x.
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    /** Deterministic per-4x4-block noise used to roughen the apron edges. */
    private static long weather(int x, int z) {
        // floorDiv groups columns into 4-wide cells that also round negative coordinates down, so
        // -1 and -4 share cell -1 and every column in one 4x4 block gets the same noise.
        long result = Math.floorDiv(x, 4) * 341_873_128_712L
                ^ Math.floorDiv(z, 4) * 42_317_861L;
        result = (result ^ (result >>> 30)) * -4_658_895_280_553_007_687L;
        return result ^ (result >>> 27);
    }
}
