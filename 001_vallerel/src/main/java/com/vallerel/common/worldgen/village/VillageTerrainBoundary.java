/*
 * Picks every column of a height map that lacks any of its four x/z neighbours in that map,
 * keeping its height in a sorted map.
 */
package com.vallerel.common.worldgen.village;

import java.util.Map;
import java.util.TreeMap;

/** Selects the columns on the outer edge of a column set. */
final class VillageTerrainBoundary {
    private VillageTerrainBoundary() {
    }

    static Map<Long, Integer> exterior(Map<Long, Integer> columns) {
        Map<Long, Integer> result = new TreeMap<>();
        columns.forEach((column, height) -> {
            int x = VillagePathRaster.unpackX(column);
            int z = VillagePathRaster.unpackZ(column);
            // Diagonal neighbours are ignored, so an isolated column or a one-wide line is wholly
            // exterior; an empty map gives an empty result.
            if (!columns.containsKey(pack(x - 1, z)) || !columns.containsKey(pack(x + 1, z))
                    || !columns.containsKey(pack(x, z - 1)) || !columns.containsKey(pack(x, z + 1))) {
                result.put(column, height);
            }
        });
        return result;
    }

    private static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }
}
