/*
 * Decides whether a lot can be built on by sampling the native ground over its bounds plus a
 * one-column margin, and over any entrance columns outside that. Sampling stops early when a
 * height is unknown, the total spread exceeds the limit, or any column steps too far from an
 * already-sampled neighbour. A surviving lot gets a floor height drawn from the range within five
 * blocks of both the lowest and highest samples.
 */
package com.vallerel.common.worldgen.village;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.class_3341;

/**
 * Checks whether a lot's natural ground is even enough to build on and picks a floor height
 * within reach of every sampled column.
 */
final class VillageLotGrading {
    /**
     * Largest allowed gap between the highest and lowest sampled column.
     */
    static final int MAXIMUM_RELIEF = 10;
    /**
     * Largest allowed height difference between orthogonally adjacent sampled columns.
     */
    private static final int MAXIMUM_NATIVE_STEP = 3;

    private VillageLotGrading() {
    }

    /**
     * Packs X into the high 32 bits and Z, masked, into the low 32; x 1, z −1 gives high word 1
     * and low word 0xFFFFFFFF.
     */
    static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * @param preferredFloor floor height to use, clamped into the range allowed by the sampled ground
     */
    static Optional<Fit> fit(
            class_3341 bounds,
            Set<Long> entranceColumns,
            int preferredFloor,
            VillageTerrainGrading.SurfaceHeight surface
    ) {
        // The map's size becomes `columnCount` and also feeds the neighbour-step check, which sees
        // only columns sampled before the current one.
        Map<Long, Integer> heights = new LinkedHashMap<>();
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;

        // Samples the bounds plus a one-column margin on every side.
        for (int x = bounds.method_35415() - 1; x <= bounds.method_35418() + 1; x++) {
            for (int z = bounds.method_35417() - 1; z <= bounds.method_35420() + 1; z++) {
                OptionalInt height = surface.at(x, z);
                if (height.isEmpty()) {
                    return Optional.empty();
                }
                minimum = Math.min(minimum, height.getAsInt());
                maximum = Math.max(maximum, height.getAsInt());
                // Checked per sample, so the scan stops at the first column that breaks either
                // limit. Scanning X outer and Z inner, the earlier neighbours within the box are
                // those at x − 1 and z − 1.
                if (maximum - minimum > MAXIMUM_RELIEF
                        || exceedsNativeStep(heights, x, z, height.getAsInt())) {
                    return Optional.empty();
                }
                heights.put(columnKey(x, z), height.getAsInt());
            }
        }

        // Entrance columns inside the sampled box are skipped; others are checked against the same
        // relief and step limits.
        for (Long columnKey : entranceColumns) {
            if (heights.containsKey(columnKey)) {
                continue;
            }
            int x = VillagePathRaster.unpackX(columnKey);
            int z = VillagePathRaster.unpackZ(columnKey);
            OptionalInt height = surface.at(x, z);
            if (height.isEmpty()) {
                return Optional.empty();
            }
            minimum = Math.min(minimum, height.getAsInt());
            maximum = Math.max(maximum, height.getAsInt());
            if (maximum - minimum > MAXIMUM_RELIEF
                    || exceedsNativeStep(heights, x, z, height.getAsInt())) {
                return Optional.empty();
            }
            heights.put(columnKey, height.getAsInt());
        }

        // The floor must lie within five blocks of both the highest and the lowest sampled column.
        int lowestAcceptableFloor = maximum - 5;
        // Lowest 60 and highest 70 give a range of exactly 65 to 65; a spread of eight, 62 to 70,
        // gives 65 to 67.
        int highestAcceptableFloor = minimum + 5;
        if (lowestAcceptableFloor > highestAcceptableFloor) {
            return Optional.empty();
        }
        // A preferred floor of 70 against a range of 65 to 67 becomes 67.
        int floor = Math.clamp(preferredFloor, lowestAcceptableFloor, highestAcceptableFloor);
        return Optional.of(new Fit(floor, maximum - minimum, heights.size(),
                lowestAcceptableFloor, highestAcceptableFloor));
    }

    /**
     * True when any of the four orthogonal neighbours already in `samples` differs from `height`
     * by more than three; unsampled neighbours are ignored.
     */
    static boolean exceedsNativeStep(
            Map<Long, Integer> samples,
            int x,
            int z,
            int height
    ) {
        for (long neighbor : new long[] {
                columnKey(x - 1, z), columnKey(x + 1, z), columnKey(x, z - 1), columnKey(x, z + 1)
        }) {
            Integer neighborHeight = samples.get(neighbor);
            if (neighborHeight != null && Math.abs(height - neighborHeight) > MAXIMUM_NATIVE_STEP) {
                return true;
            }
        }
        return false;
    }

    /**
     * `relief` is highest minus lowest sample; `minimumFloor` and `maximumFloor` are the
     * acceptable floor range the chosen height was clamped into.
     */
    record Fit(
            int floorHeight,
            int relief,
            int columnCount,
            int minimumFloor,
            int maximumFloor
    ) {
    }
}
