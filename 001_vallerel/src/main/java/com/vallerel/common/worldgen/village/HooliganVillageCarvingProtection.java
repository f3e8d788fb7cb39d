/*
 * Widens a chunk's carving mask so carving leaves the ground beneath and around planned hooligan
 * village terrain alone. The public overload gathers planned ground heights from every village
 * terrain piece in the chunk's structure starts. It also samples the chunk's own heightmap as the
 * pre-carving surface. The package-level overload then marks, column by column, a vertical band
 * around both the natural surface and the planned grade. The returned mask accepts a block if the
 * existing mask does or if the block lies inside that column's band.
 */
package com.vallerel.common.worldgen.village;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.class_1923;
import net.minecraft.class_2791;
import net.minecraft.class_2902;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_5138;
import net.minecraft.class_6643;

public final class HooliganVillageCarvingProtection {
    private HooliganVillageCarvingProtection() {
    }

    /**
     * Later pieces overwrite earlier heights for a shared column, because putAll replaces existing
     * keys.
     */
    public static class_6643.class_6828 compose(
            class_5138 structureReferences,
            class_2791 chunk,
            class_6643.class_6828 existingMask
    ) {
        Map<Long, Integer> plannedGround = new HashMap<>();
        for (class_3449 start : structureReferences.method_41035(
                chunk.method_12004(), structure -> structure instanceof HooliganVillageStructure
        )) {
            for (class_3443 piece : start.method_14963()) {
                if (piece instanceof HooliganVillageTerrainPiece terrain) {
                    plannedGround.putAll(terrain.groundHeights());
                }
            }
        }
        return compose(
                chunk.method_12004(), plannedGround, (x, z) -> {
                    // Heights below the chunk's minimum Y count as no surface, so those columns
                    // get no band.
                    int surface = chunk.method_12005(class_2902.class_2903.field_13195, x, z);
                    return surface >= chunk.method_31607()
                            ? OptionalInt.of(surface) : OptionalInt.empty();
                }, existingMask
        );
    }

    /**
     * Returns existingMask itself when no planned column lies within reach of the chunk.
     */
    static class_6643.class_6828 compose(
            class_1923 chunk,
            Map<Long, Integer> plannedGround,
            VillageTerrainGrading.SurfaceHeight preModifierSurface,
            class_6643.class_6828 existingMask
    ) {
        if (plannedGround.isEmpty()) {
            return existingMask;
        }
        // Bounds are indexed per local column; untouched columns keep MAX/MIN values, so their
        // range is empty.
        int[] minimumY = new int[16 * 16];
        int[] maximumY = new int[16 * 16];
        Arrays.fill(minimumY, Integer.MAX_VALUE);
        Arrays.fill(maximumY, Integer.MIN_VALUE);
        boolean preserved = false;
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = chunk.method_8326() + localX;
                int z = chunk.method_8328() + localZ;
                if (!insideRoundedShoulder(plannedGround, x, z)) {
                    continue;
                }
                OptionalInt originalGround = preModifierSurface.at(x, z);
                if (originalGround.isEmpty()) {
                    continue;
                }
                int ground = originalGround.getAsInt();
                // Shoulder columns without their own plan entry fall back to the natural ground,
                // giving a band of ground ± 5.
                int grade = plannedGround.getOrDefault(
                        VillageLotGrading.columnKey(x, z), ground
                );
                // For example, local x 3 and local z 2 give index 3 | 32 = 35.
                int index = localX | localZ << 4;
                // For example, ground 64 and grade 70 protect y 59 through 75.
                minimumY[index] = Math.min(ground, grade) - 5;
                maximumY[index] = Math.max(ground, grade) + 5;
                preserved = true;
            }
        }
        if (!preserved) {
            return existingMask;
        }
        // The lambda reuses the local column index, so x & 15 and z & 15 must match the chunk's
        // own columns.
        return (x, y, z) -> existingMask.test(x, y, z)
                || y >= minimumY[x & 15 | (z & 15) << 4]
                && y <= maximumY[x & 15 | (z & 15) << 4];
    }

    /**
     * A column qualifies if it is planned itself or a planned column lies within a Euclidean
     * radius of 8. For example, offset (8, 0) counts, but (6, 6) gives 72 > 64 and does not.
     */
    private static boolean insideRoundedShoulder(Map<Long, Integer> plan, int x, int z) {
        if (plan.containsKey(VillageLotGrading.columnKey(x, z))) {
            return true;
        }
        int shoulder = 8;
        for (int dx = -shoulder; dx <= shoulder; dx++) {
            for (int dz = -shoulder; dz <= shoulder; dz++) {
                if (dx * dx + dz * dz <= shoulder * shoulder
                        && plan.containsKey(VillageLotGrading.columnKey(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }
}
