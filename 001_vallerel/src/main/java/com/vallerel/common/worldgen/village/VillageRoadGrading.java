/*
 * Grades road columns into heights that change by at most one block between orthogonal neighbours.
 * resolve gives each free road column a band of five blocks either side of its natural ground and
 * pins the lots' exterior boundary. It hands both to resolveSurface with every column active and a
 * step of 1, then adds the fixed lots back and rechecks the whole surface. resolveSurface first
 * narrows the bands by propagating the step limit between neighbours, then clamps each preferred
 * height into its band and raises neighbours until no step is too steep. An empty band, an
 * unreachable height or a missing natural height yields an empty result.
 */
package com.vallerel.common.worldgen.village;

import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntBiFunction;

final class VillageRoadGrading {
    private static final AtomicInteger DIAGNOSTIC_LINES = new AtomicInteger();

    private VillageRoadGrading() {
    }

    static Optional<Map<Long, Integer>> resolve(
            Map<Long, Integer> pRoads,
            Map<Long, Integer> pFixedLots,
            VillageTerrainGrading.SurfaceHeight pNaturalGround) {
        // Lots that already fail VillageTerrainGrading.canJoinRoute on their own end grading
        // before any road column is sampled.
        if (!VillageTerrainGrading.canJoinRoute(Map.of(), pFixedLots)) {
            return Optional.empty();
        }

        Map<Long, Band> terrainBands = new HashMap<>();
        Map<Long, Integer> naturalHeights = new TreeMap<>();
        for (Map.Entry<Long, Integer> road : pRoads.entrySet()) {
            long column = road.getKey().longValue();
            // Columns covered by a fixed lot keep the lot's height and are left out of the bands.
            if (pFixedLots.containsKey(column)) {
                continue;
            }
            OptionalInt natural = pNaturalGround.at(
                    VillagePathRaster.unpackX(column),
                    VillagePathRaster.unpackZ(column));
            if (natural.isEmpty()) {
                return Optional.empty();
            }
            naturalHeights.put(column, natural.getAsInt());
            // A natural height of 64 gives a band of 59 to 69.
            terrainBands.put(column, new Band(
                    natural.getAsInt() - 5,
                    natural.getAsInt() + 5));
        }

        Map<Long, Integer> boundary = VillageTerrainBoundary.exterior(pFixedLots);
        // The lots' exterior boundary is pinned to its own height; neighbouring road
        // columns then relax toward it one block per step.
        boundary.forEach((column, height) -> terrainBands.put(column, new Band(height, height)));
        // Boundary heights also become preferences, replacing a road's natural height wherever the
        // two share a column.
        naturalHeights.putAll(boundary);

        // Every column is active, and every step between neighbours is one block.
        Optional<Map<Long, Integer>> preferred = resolveSurface(
                naturalHeights,
                terrainBands,
                naturalHeights.keySet(),
                (first, second) -> 1)
                .map(surface -> {
                    // Fixed lots are laid over the graded surface, so their heights win on any
                    // shared column.
                    Map<Long, Integer> complete = new TreeMap<>(surface);
                    complete.putAll(pFixedLots);
                    return VillageColumnCollections.copyMap(complete);
                })
                .filter(surface -> VillageTerrainGrading.canJoinRoute(Map.of(), surface));
        return preferred;
    }

    static Optional<Map<Long, Integer>> resolveSurface(
            Map<Long, Integer> pPreferences,
            Map<Long, Band> pBands,
            Set<Long> pActive,
            ToIntBiFunction<Long, Long> pMaximumStep) {
        return resolveSurface(pPreferences, pBands, pActive, pMaximumStep, Set.of());
    }

    /**
     * Phase one works on bands alone and can fail. Phase two assigns heights only to columns that
     * have a preference, and the result holds only those columns. pBands must contain every
     * preferred column.
     */
    static Optional<Map<Long, Integer>> resolveSurface(
            Map<Long, Integer> pPreferences,
            Map<Long, Band> pBands,
            Set<Long> pActive,
            ToIntBiFunction<Long, Long> pMaximumStep,
            Set<Long> pMandatoryCore) {
        SurfaceGrid grid = new SurfaceGrid(pBands);
        int size = grid.columns.length;
        int[] minimum = new int[size];
        int[] maximum = new int[size];
        int[] height = new int[size];
        boolean[] active = new boolean[size];
        boolean[] mandatory = new boolean[size];
        boolean[] fixed = new boolean[size];
        // The queue skips an index that is already queued, so one slot per column is enough
        // capacity.
        IndexQueue pending = new IndexQueue(size);
        for (int i = 0; i < size; i++) {
            Long column = grid.boxedColumns[i];
            Band band = pBands.get(column);
            minimum[i] = band.minimum();
            maximum[i] = band.maximum();
            active[i] = pActive.contains(column);
            mandatory[i] = pMandatoryCore.contains(column);
            pending.add(i);
        }

        // Each removed column tightens every linked neighbour to within the step of its own band,
        // and requeues that neighbour when it changed, until nothing moves. With a band of 60 to
        // 62 and step 1, a neighbour at 50 to 70 becomes 59 to 63.
        while (!pending.isEmpty()) {
            int index = pending.remove();
            if (minimum[index] > maximum[index]) {
                return Optional.empty();
            }
            for (int direction = 0; direction < 4; direction++) {
                int adjacent = grid.adjacent[index * 4 + direction];
                // A link counts when either end is active or both ends are mandatory. Absent
                // neighbours have a negative index.
                if (adjacent < 0
                        || (!active[index]
                        && !active[adjacent]
                        && (!mandatory[index] || !mandatory[adjacent]))) {
                    continue;
                }
                // The step is looked up with this column first, so a step function that differs by
                // direction constrains each side separately.
                int difference = pMaximumStep.applyAsInt(
                        grid.boxedColumns[index], grid.boxedColumns[adjacent]);
                int lower = Math.max(minimum[adjacent], minimum[index] - difference);
                int upper = Math.min(maximum[adjacent], maximum[index] + difference);
                // A neighbour at 70 to 80 beside a band of 60 to 62 with step 1 gives 70 above 63,
                // an empty range, and the whole grading fails.
                if (lower > upper) {
                    return rejected(
                            grid.columns[index], grid.columns[adjacent], new Band(minimum[index], maximum[index]),
                            new Band(minimum[adjacent], maximum[adjacent]), difference);
                }
                if (lower != minimum[adjacent] || upper != maximum[adjacent]) {
                    minimum[adjacent] = lower;
                    maximum[adjacent] = upper;
                    pending.add(adjacent);
                }
            }
        }

        for (Map.Entry<Long, Integer> preference : pPreferences.entrySet()) {
            int index = Arrays.binarySearch(grid.columns, preference.getKey());
            // A preference outside the band map throws rather than being ignored.
            if (index < 0) {
                throw new NullPointerException("Missing terrain band for preferred column");
            }
            // A preference outside its narrowed band starts at the nearest edge: natural 75 in a
            // band of 59 to 69 starts at 69.
            height[index] = Math.clamp(preference.getValue(), minimum[index], maximum[index]);
            fixed[index] = true;
        }

        for (int i = 0; i < size; i++) {
            if (fixed[i]) {
                pending.add(i);
            }
        }
        // Phase two only raises heights: a fixed neighbour lower than this height minus the step
        // is lifted, so 64 beside 60 with step 1 lifts 60 to 63. Raising can cascade, and it ends
        // because no height may pass its maximum; passing one fails the grading.
        while (!pending.isEmpty()) {
            int index = pending.remove();
            int currentHeight = height[index];
            for (int direction = 0; direction < 4; direction++) {
                int adjacent = grid.adjacent[index * 4 + direction];
                if (adjacent < 0
                        || !fixed[adjacent]
                        || (!active[index]
                        && !active[adjacent]
                        && (!mandatory[index] || !mandatory[adjacent]))) {
                    continue;
                }
                int lower = currentHeight - pMaximumStep.applyAsInt(
                        grid.boxedColumns[index], grid.boxedColumns[adjacent]);
                if (height[adjacent] < lower) {
                    if (lower > maximum[adjacent]) {
                        return Optional.empty();
                    }
                    height[adjacent] = lower;
                    pending.add(adjacent);
                }
            }
        }

        // Iteration follows the sorted grid, so keys come out in ascending packed order.
        Map<Long, Integer> result = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            if (fixed[i]) {
                result.put(grid.boxedColumns[i], height[i]);
            }
        }
        return Optional.of(VillageColumnCollections.copyMap(result));
    }

    /**
     * Holds the sorted packed columns and their boxed forms, which are reused as map keys and step
     * arguments. It also holds four neighbour indices per column, negative where that neighbour is
     * not in the band map.
     */
    private static final class SurfaceGrid {
        final long[] columns;
        final Long[] boxedColumns;
        final int[] adjacent;

        SurfaceGrid(Map<Long, Band> pBands) {
            columns = pBands.keySet().stream().mapToLong(Long::longValue).sorted().toArray();
            boxedColumns = new Long[columns.length];
            adjacent = new int[columns.length * 4];
            for (int i = 0; i < columns.length; i++) {
                boxedColumns[i] = columns[i];
                long[] orthogonal = neighbors(columns[i]);
                for (int direction = 0; direction < 4; direction++) {
                    adjacent[i * 4 + direction] = Arrays.binarySearch(columns, orthogonal[direction]);
                }
            }
        }
    }

    private static final class IndexQueue {
        private final int[] values;
        private final boolean[] queued;
        private int head;
        private int tail;
        private int count;

        IndexQueue(int pSize) {
            // At least one slot keeps the modulo defined for an empty grid; values wraps around as
            // a ring buffer.
            values = new int[Math.max(1, pSize)];
            queued = new boolean[pSize];
        }

        boolean isEmpty() {
            return count == 0;
        }

        void add(int pIndex) {
            if (queued[pIndex]) {
                return;
            }
            queued[pIndex] = true;
            values[tail] = pIndex;
            tail = (tail + 1) % values.length;
            count++;
        }

        int remove() {
            int index = values[head];
            head = (head + 1) % values.length;
            count--;
            queued[index] = false;
            return index;
        }
    }

    /**
     * When the diagnostic property is set, logs the conflicting pair, capped at 128 lines across
     * threads. Always returns empty.
     */
    private static Optional<Map<Long, Integer>> rejected(
            long pColumn,
            long pNeighbor,
            Band pCurrent,
            Band pAdjacent,
            int pStep) {
        if (Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly")
                && DIAGNOSTIC_LINES.getAndIncrement() < 128) {
            LogUtils.getLogger().info(
                    "Hooligan continuous terrain diagnostic at {},{} band={}/{} "
                            + "neighbor={},{} band={}/{} maximumStep={}",
                    VillagePathRaster.unpackX(pColumn),
                    VillagePathRaster.unpackZ(pColumn),
                    pCurrent.minimum(),
                    pCurrent.maximum(),
                    VillagePathRaster.unpackX(pNeighbor),
                    VillagePathRaster.unpackZ(pNeighbor),
                    pAdjacent.minimum(),
                    pAdjacent.maximum(),
                    pStep);
        }
        return Optional.empty();
    }

    /**
     * The order is minus x, plus x, minus z, plus z, matching the four adjacent slots kept per
     * column.
     */
    private static long[] neighbors(long pColumn) {
        int x = VillagePathRaster.unpackX(pColumn);
        int z = VillagePathRaster.unpackZ(pColumn);
        return new long[]{
            pack(x - 1, z),
            pack(x + 1, z),
            pack(x, z - 1),
            pack(x, z + 1)
        };
    }

    private static long pack(int pX, int pZ) {
        // x fills the high 32 bits and z the low 32, masked so a negative z does not overwrite x;
        // x 1 with z -1 gives 0x00000001FFFFFFFF. SurfaceGrid finds a neighbour only when the band
        // map keys use this same layout.
        return (long)pX << Integer.SIZE | pZ & 0xFFFFFFFFL;
    }

    /**
     * Inclusive height range; a minimum above the maximum means no height fits.
     */
    record Band(int minimum, int maximum) {
    }
}
