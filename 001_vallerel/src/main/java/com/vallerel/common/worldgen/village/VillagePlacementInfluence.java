/*
 * Tests whether a box or a set of packed columns lies within MAX_RADIUS blocks, on both x and z,
 * of the start position's coordinates. An empty column map passes.
 */
package com.vallerel.common.worldgen.village;

import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_3341;

final class VillagePlacementInfluence {
    static final int MAX_RADIUS = 111;

    private VillagePlacementInfluence() {
    }

    static boolean contains(class_1923 pStart, class_3341 pBounds) {
        int x = pStart.method_33940();
        int z = pStart.method_33942();
        return pBounds.method_35415() >= x - MAX_RADIUS
                && pBounds.method_35418() <= x + MAX_RADIUS
                && pBounds.method_35417() >= z - MAX_RADIUS
                && pBounds.method_35420() <= z + MAX_RADIUS;
    }

    static boolean containsColumns(class_1923 pStart, Map<Long, Integer> pColumns, int pMargin) {
        int x = pStart.method_33940();
        int z = pStart.method_33942();
        for (long column : pColumns.keySet()) {
            // Long arithmetic keeps the offset plus the margin from overflowing. With x 0, margin
            // 12 and a column at x 100, 100 + 12 = 112 exceeds 111, so the set is rejected.
            if (Math.abs((long) VillagePathRaster.unpackX(column) - x) + pMargin > MAX_RADIUS
                    || Math.abs((long) VillagePathRaster.unpackZ(column) - z) + pMargin > MAX_RADIUS) {
                return false;
            }
        }
        return true;
    }
}
