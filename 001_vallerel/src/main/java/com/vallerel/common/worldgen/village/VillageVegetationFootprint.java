/*
 * Gathers the column keys covered by village lots and roads, padding every lot by `LOT_MARGIN` on
 * each side and every road column into a 3×3 square. Overlaps merge in a set, and the result is
 * returned through `VillageColumnCollections.copySet`.
 */
package com.vallerel.common.worldgen.village;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_3341;

final class VillageVegetationFootprint {
    static final int LOT_MARGIN = 2;
    static final int ROAD_MARGIN = 1;

    private VillageVegetationFootprint() {
    }

    static Set<Long> columns(List<class_3341> lots, Set<Long> roads) {
        Set<Long> result = new HashSet<>();
        for (class_3341 lot : lots) {
            // The lot's range is widened by 2 on both ends. A lot spanning x 0..4 therefore covers
            // x -2..6, which is 9 columns.
            for (int x = lot.method_35415() - LOT_MARGIN;
                    x <= lot.method_35418() + LOT_MARGIN; x++) {
                for (int z = lot.method_35417() - LOT_MARGIN;
                        z <= lot.method_35420() + LOT_MARGIN; z++) {
                    result.add(VillageLotGrading.columnKey(x, z));
                }
            }
        }
        for (long column : roads) {
            // With `ROAD_MARGIN` 1, each road column adds itself and its eight neighbours.
            for (int x = -ROAD_MARGIN; x <= ROAD_MARGIN; x++) {
                for (int z = -ROAD_MARGIN; z <= ROAD_MARGIN; z++) {
                    result.add(VillageLotGrading.columnKey(
                            VillagePathRaster.unpackX(column) + x,
                            VillagePathRaster.unpackZ(column) + z));
                }
            }
        }
        return VillageColumnCollections.copySet(result);
    }
}
