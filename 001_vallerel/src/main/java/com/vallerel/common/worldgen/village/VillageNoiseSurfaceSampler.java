/*
 * Computes two heights for each column: the first state from the top passing the world-surface
 * test, and the first passing the ocean-floor test. It does this by running a private noise chunk
 * downward through the cells of the generator settings. A request is first answered from a shared
 * cell store when one is supplied. Otherwise a Batch keyed by its square's start is created or
 * reused, the requested X cell is selected, and sampleCell descends block rows until each column
 * has its ocean floor. With the slice mixin present, Batch fills the interpolator slices itself
 * from a CornerCache, so corners shared by neighbouring cells are evaluated once. A batch's noise
 * chunk is released, and the batch dropped, once all its columns are marked or when sampling
 * throws.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.mixin.worldgen.NoiseChunkSliceAccessor;
import com.vallerel.common.mixin.worldgen.NoiseInterpolatorSliceAccessor;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3754;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_5539;
import net.minecraft.class_6350;
import net.minecraft.class_6568;
import net.minecraft.class_6748;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_7138;

/**
 * Samples world-surface and ocean-floor heights from the generator's noise
 * chunk, reusing interpolator corners across a batch of cells.
 */
final class VillageNoiseSurfaceSampler implements VillageSurfaceHeightCache.SurfaceSource {
    private final class_5284 settings;
    private final class_5309 noiseSettings;
    private final class_7138 randomState;
    private final int minimumY;
    private final class_6350.class_6565 fluids;
    private final VillageSharedSurfaceCells.Context sharedCells;
    private final VillagePreliminarySurfaceCache.Scope preliminarySurfaces;
    // With the slice mixin a batch spans a whole square along X; without it,
    // a single cell width.
    private final boolean cacheSlices = cachedDensitySlicesAvailable();
    /**
     * Open batches keyed by the packed start X and Z of their square; a batch stays here until
     * every one of its columns is marked sampled.
     */
    private final Map<Long, Batch> batches = new HashMap<>();
    /**
     * Columns computed by this sampler, counted per request: a full cell of width * width columns
     * for a dense call.
     */
    private long evaluatedColumns;
    /**
     * Columns copied from the shared store instead of computed.
     */
    private long sharedRestoredColumns;

    /** Whether the slice accessor mixin is applied to the noise chunk. */
    static boolean cachedDensitySlicesAvailable() {
        // The mixin makes the noise chunk class implement the accessor, so an assignability check
        // on the class shows whether it was applied.
        return NoiseChunkSliceAccessor.class.isAssignableFrom(class_6568.class);
    }

    VillageNoiseSurfaceSampler(class_3754 pGenerator, class_5539 pHeight, class_7138 pRandom) {
        // Passes no shared store, and because of that null the next constructor attaches no
        // preliminary cache either.
        this(pGenerator, pHeight, pRandom, 0L, null);
    }

    VillageNoiseSurfaceSampler(class_3754 pGenerator, class_5539 pHeight, class_7138 pRandom,
            long pSeed) {
        // Uses the shared cell store, which also switches on the shared preliminary cache.
        this(pGenerator, pHeight, pRandom, pSeed, VillageSharedSurfaceCells.shared());
    }

    VillageNoiseSurfaceSampler(class_3754 pGenerator, class_5539 pHeight, class_7138 pRandom,
            long pSeed, VillageSharedSurfaceCells pSharedCells) {
        // A preliminary cache is attached only together with a shared cell store.
        this(pGenerator, pHeight, pRandom, pSeed, pSharedCells,
                pSharedCells == null ? null : VillagePreliminarySurfaceCache.shared());
    }

    VillageNoiseSurfaceSampler(class_3754 pGenerator, class_5539 pHeight, class_7138 pRandom,
            long pSeed, VillageSharedSurfaceCells pSharedCells,
            VillagePreliminarySurfaceCache pPreliminaryCache) {
        settings = pGenerator.method_41541().comp_349();
        noiseSettings = settings.comp_474().method_42368(pHeight);
        randomState = pRandom;
        preliminarySurfaces = pPreliminaryCache == null
                ? null
                : pPreliminaryCache.scope(pGenerator, pRandom, pSeed, settings,
                        pHeight.method_31607(), pHeight.method_31600(),
                        noiseSettings.comp_173(), noiseSettings.comp_174(), noiseSettings.method_39546(),
                        noiseSettings.method_39545(),
                        Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly"));
        minimumY = pHeight.method_31607();
        fluids = fluidPicker(settings.comp_479(), settings.comp_476());
        sharedCells = pSharedCells == null
                ? null
                : pSharedCells.context(pGenerator, pRandom, pSeed,
                        settings.comp_474(), pHeight.method_31607(),
                        pHeight.method_31600(), noiseSettings.method_39546());
    }

    static class_6350.class_6565 fluidPicker(int pSeaLevel, class_2680 pDefaultFluid) {
        // Lava below y -54, otherwise the default fluid up to sea level.
        class_6350.class_6351 lava = new class_6350.class_6351(-54, class_2246.field_10164.method_9564());
        class_6350.class_6351 sea = new class_6350.class_6351(pSeaLevel, pDefaultFluid);
        // The lava layer never extends above sea level. Example: with a sea level of -60 the
        // threshold is min(-54, -60) = -60, so only y below -60 gets lava and the rest gets the
        // default fluid.
        int lavaThreshold = Math.min(-54, pSeaLevel);
        return (x, y, z) -> y < lavaThreshold ? lava : sea;
    }

    @Override
    public void sample(int pX, int pZ, Map<Long, VillageSurfaceHeightCache.SurfaceHeights> pHeights) {
        // Dense request: fills every column of the cell containing (pX, pZ).
        sample(pX, pZ, pHeights, true);
    }

    @Override
    public void sampleSparse(int pX, int pZ, Map<Long, VillageSurfaceHeightCache.SurfaceHeights> pHeights) {
        sample(pX, pZ, pHeights, true);
    }

    private void sample(int pX, int pZ, Map<Long, VillageSurfaceHeightCache.SurfaceHeights> pHeights,
            boolean pDense) {
        int width = noiseSettings.method_39546();
        // floorDiv keeps negative coordinates in the right cell. Example with width 4: pX = -3
        // gives floorDiv -1, so the cell starts at -4.
        int cellStartX = Math.floorDiv(pX, width) * width;
        int cellStartZ = Math.floorDiv(pZ, width) * width;
        // A cell already published to the shared store is copied in and counted as restored, with
        // no noise work.
        if (sharedCells != null) {
            Map<Long, VillageSurfaceHeightCache.SurfaceHeights> restored =
                    sharedCells.lookup(cellStartX, cellStartZ);
            if (restored != null) {
                pHeights.putAll(restored);
                sharedRestoredColumns += restored.size();
                return;
            }
        }
        // With a shared store, results collect in a separate map sized for one cell, so only that
        // cell is published; without a store they go straight into the caller's map.
        Map<Long, VillageSurfaceHeightCache.SurfaceHeights> sampled =
                sharedCells == null ? pHeights : new LinkedHashMap<>(Math.multiplyExact(width, width));
        // A batch covers a sixteen-block square of cells.
        int cells = Math.max(1, 16 / width);
        int span = cells * width;
        // Without the accessor, a batch is a strip one cell wide in X and a full span long in Z.
        int xSpan = cacheSlices ? span : width;
        int startX = Math.floorDiv(pX, xSpan) * xSpan;
        int startZ = Math.floorDiv(pZ, span) * span;
        // Cell indexes of the request inside its batch. Example with width 4 and span 16: pX = 21
        // gives startX 16 and requestedX (21 - 16) / 4 = 1.
        int requestedX = Math.floorDiv(pX - startX, width);
        int requestedZ = Math.floorDiv(pZ - startZ, width);
        // With no vertical extent, cellCountY in sampleCell is zero or less, so its loop never
        // runs and both heights of every column stay at minimumY; a null batch is therefore fine.
        if (noiseSettings.comp_174() <= 0) {
            sampleCell(null, cellStartX, cellStartZ, 0, sampled, pX, pZ, pDense);
            finishSample(cellStartX, cellStartZ, sampled, pHeights,
                    pDense ? width * width : 1);
            return;
        }

        long key = class_1923.method_8331(startX, startZ);
        // A square reused by later calls keeps its noise chunk and its cached corner values.
        Batch batch = batches.computeIfAbsent(key, ignored -> new Batch(new SurfaceNoise(
                cells, randomState, startX, startZ, noiseSettings, settings, fluids,
                preliminarySurfaces), startX, startZ, cells, noiseSettings));
        SurfaceNoise noise = batch.noise;
        try {
            // selectX must run before sampleCell, because selectYZ reads the currentX it sets.
            batch.selectX(requestedX, startX + requestedX * width);
            sampleCell(batch, startX + requestedX * width, startZ + requestedZ * width,
                    requestedZ, sampled, pX, pZ, pDense);
            if (pDense) {
                // Marks bit (column X offset) * span + column Z offset. Example with span 16,
                // width 4, requestedX 1 and requestedZ 2: the first bit is 4 * 16 + 8 = 72.
                for (int dx = 0; dx < width; dx++) {
                    for (int dz = 0; dz < width; dz++) {
                        batch.sampledColumns.set((requestedX * width + dx) * span
                                + (requestedZ * width) + dz);
                    }
                }
            } else {
                batch.sampledColumns.set((pX - startX) * span + (pZ - startZ));
            }
            // Cardinality reaches xSpan * span only after every column is marked: 256 with slices,
            // or 64 without them at width 4.
            if (batch.sampledColumns.cardinality() == xSpan * span) {
                // Release the noise chunk once every column of the batch is sampled.
                noise.method_40537();
                batches.remove(key);
            }
            finishSample(cellStartX, cellStartZ, sampled, pHeights,
                    pDense ? width * width : 1);
        } catch (RuntimeException exception) {
            noise.method_40537();
            batches.remove(key);
            throw exception;
        }
    }

    /**
     * With a store, the cell is published and the map the store returns is copied into the
     * caller's map, rather than the local one; a null return throws, and the counter moves only
     * after a successful publish.
     */
    private void finishSample(int pCellStartX, int pCellStartZ,
            Map<Long, VillageSurfaceHeightCache.SurfaceHeights> pSampled,
            Map<Long, VillageSurfaceHeightCache.SurfaceHeights> pHeights,
            int pEvaluatedColumns) {
        if (sharedCells == null) {
            evaluatedColumns += pEvaluatedColumns;
            return;
        }
        Map<Long, VillageSurfaceHeightCache.SurfaceHeights> published =
                sharedCells.publish(pCellStartX, pCellStartZ, pSampled);
        if (published == null) {
            throw new IllegalStateException("Noise sampler did not complete a horizontal surface cell");
        }
        pHeights.putAll(published);
        evaluatedColumns += pEvaluatedColumns;
    }

    String preliminaryProfile() {
        return preliminarySurfaces == null ? "preliminaryCache=disabled"
                : preliminarySurfaces.profile();
    }

    long evaluatedColumns() {
        return evaluatedColumns;
    }

    long sharedRestoredColumns() {
        return sharedRestoredColumns;
    }

    /**
     * pX and pZ are the cell's block start, and pCellZ is its Z index within the batch for
     * selectYZ; pRequestedX and pRequestedZ pick the single column when not dense.
     */
    private void sampleCell(Batch pBatch, int pX, int pZ, int pCellZ,
            Map<Long, VillageSurfaceHeightCache.SurfaceHeights> pHeights,
            int pRequestedX, int pRequestedZ, boolean pDense) {
        SurfaceNoise noise = pBatch == null ? null : pBatch.noise;
        int width = noiseSettings.method_39546();
        int height = noiseSettings.method_39545();
        // Example with height 384, minimum -64 and cell height 8: 48 cell rows starting at cell
        // -8, so the top block row is y = (-8 + 47) * 8 + 7 = 319.
        int cellCountY = Math.floorDiv(noiseSettings.comp_174(), height);
        int minimumCellY = Math.floorDiv(noiseSettings.comp_173(), height);
        int[] world = new int[width * width];
        int[] ocean = new int[width * width];
        boolean[] worldFound = new boolean[width * width];
        boolean[] oceanFound = new boolean[width * width];
        // A column that never matches keeps minimumY for that height.
        Arrays.fill(world, minimumY);
        Arrays.fill(ocean, minimumY);
        int startDx = pDense ? 0 : Math.floorMod(pRequestedX, width);
        int startDz = pDense ? 0 : Math.floorMod(pRequestedZ, width);
        int endDx = pDense ? width : startDx + 1;
        int endDz = pDense ? width : startDz + 1;
        int remaining = pDense ? width * width : 1;

        // Descend from the top cell and stop once every sampled column has
        // found its ocean floor.
        for (int cellY = cellCountY - 1; cellY >= 0 && remaining > 0; cellY--) {
            // pBatch is null only on the zero-height path, where this loop body never runs.
            pBatch.selectYZ(cellY, pCellZ);
            for (int dy = height - 1; dy >= 0 && remaining > 0; dy--) {
                int y = (minimumCellY + cellY) * height + dy;
                // The chunk is positioned at this row with its fraction within the cell, then at X
                // and Z in turn, before the state is read.
                noise.method_38337(y, (double) dy / height);
                for (int dx = startDx; dx < endDx; dx++) {
                    noise.method_38349(pX + dx, (double) dx / width);
                    for (int dz = startDz; dz < endDz; dz++) {
                        int index = dx * width + dz;
                        // A finished column skips its noise evaluation entirely.
                        if (oceanFound[index]) {
                            continue;
                        }
                            noise.method_38355(pZ + dz, (double) dz / width);
                            class_2680 state = noise.surfaceState();
                            // A null state is replaced by settings.comp_475() before the height
                            // tests.
                            if (state == null) {
                                state = settings.comp_475();
                            }
                        // The world surface records only the first, highest match. Both heights
                        // are stored as y + 1, so a match at y 63 gives 64.
                        if (!worldFound[index]
                                && class_2902.class_2903.field_13194.method_16402().test(state)) {
                            world[index] = y + 1;
                            worldFound[index] = true;
                        }
                        // An ocean-floor match finishes the column; oceanFound makes later rows
                        // skip it.
                        if (class_2902.class_2903.field_13195.method_16402().test(state)) {
                            ocean[index] = y + 1;
                            oceanFound[index] = true;
                            remaining--;
                        }
                    }
                }
            }
        }
        // Keys are the packed X and Z of each column; a non-dense call writes a single entry.
        for (int dx = startDx; dx < endDx; dx++) {
            for (int dz = startDz; dz < endDz; dz++) {
                int index = dx * width + dz;
                pHeights.put(class_1923.method_8331(pX + dx, pZ + dz),
                        new VillageSurfaceHeightCache.SurfaceHeights(world[index], ocean[index]));
            }
        }
    }

    /**
     * Per-square state for one noise chunk: which columns are done and which X cell is selected,
     * plus, with the accessor, the cached corner values and the interpolator slices it writes
     * directly.
     */
    private static final class Batch {
        private final SurfaceNoise noise;
        private final NoiseChunkSliceAccessor access;
        private final List<NoiseInterpolatorSliceAccessor> interpolators;
        private final CornerCache corners;
        private final BitSet sampledColumns = new BitSet();
        private final int startX;
        private final int startZ;
        private final int cellWidth;
        private final int cellHeight;
        private final int minimumCellY;
        private final int cellCountY;
        private final int cellCountXZ;
        /**
         * Starts at -1 so the first selectX always moves the chunk.
         */
        private int currentX = -1;
        /**
         * Block Y of the corner being filled; corner sets it and cornerProvider reads it.
         */
        private int cornerY;
        /**
         * One-slot output buffer, reused for each interpolator's fill.
         */
        private final double[] pointValue = new double[1];
        /**
         * For each index, the provider places the chunk at cornerY, bumps the interpolation
         * counter, records the index and returns the chunk itself as the context.
         */
        private final class_6910.class_6911 cornerProvider = new class_6910.class_6911() {
            @Override
            public class_6910.class_6912 method_40477(int pIndex) {
                access.bda$cellStartBlockY(cornerY);
                access.bda$inCellY(0);
                access.bda$interpolationCounter(access.bda$interpolationCounter() + 1L);
                access.bda$arrayIndex(pIndex);
                return noise;
            }

            @Override
            public void method_40478(double[] pValues, class_6910 pFunction) {
                // Fill every index directly through this provider.
                for (int index = 0; index < pValues.length; index++) {
                    pValues[index] = pFunction.method_40464(method_40477(index));
                }
            }
        };

        Batch(SurfaceNoise pNoise, int pStartX, int pStartZ, int pCells, class_5309 pSettings) {
            noise = pNoise;
            startX = pStartX;
            startZ = pStartZ;
            cellWidth = pSettings.method_39546();
            cellHeight = pSettings.method_39545();
            minimumCellY = Math.floorDiv(pSettings.comp_173(), cellHeight);
            cellCountY = Math.floorDiv(pSettings.comp_174(), cellHeight);
            cellCountXZ = pCells;
            // The cast to Object lets the instanceof compile, since the final SurfaceNoise class
            // implements the accessor only once the mixin is applied.
            access = (Object) pNoise instanceof NoiseChunkSliceAccessor value ? value : null;
            // Corner grid size is (cells + 1)^2 * (cellCountY + 1). Example: 4 cells and 48 rows
            // give 25 * 49 = 1225 slots; multiplyExact throws rather than wrap.
            corners = access == null ? null : new CornerCache(Math.multiplyExact(
                    Math.multiplyExact(pCells + 1, pCells + 1), cellCountY + 1));
            if (access == null) {
                // Without the accessor the batch relies on the chunk's own slice calls; selectX
                // then does nothing, so X stays at index 0.
                interpolators = List.of();
                noise.method_38336();
                noise.method_38339(0);
            } else {
                interpolators = access.bda$interpolators().stream()
                        .map(value -> (NoiseInterpolatorSliceAccessor) value).toList();
                // Mark the chunk as interpolating; selectYZ fills the slices
                // before any cell is read.
                access.bda$interpolating(true);
                // The counter restarts at zero for this chunk; selectX, selectYZ and
                // cornerProvider only ever increment it afterwards.
                access.bda$interpolationCounter(0L);
            }
        }

        /**
         * Reselecting the current X index does nothing; otherwise the chunk's X cell start moves
         * to pBlockX and both counters advance.
         */
        void selectX(int pIndex, int pBlockX) {
            if (access == null || currentX == pIndex) {
                return;
            }
            access.bda$cellStartBlockX(pBlockX);
            access.bda$inCellX(0);
            access.bda$interpolationCounter(access.bda$interpolationCounter() + 1L);
            access.bda$arrayInterpolationCounter(access.bda$arrayInterpolationCounter() + 1L);
            currentX = pIndex;
        }

        /**
         * With the accessor, writes the eight corners around cell (currentX, pY, pZ) into each
         * interpolator's left slice (side 0) and right slice (side 1). It then restores the X
         * position that corner lookups moved, and only then runs the chunk's own per-cell
         * selection.
         */
        void selectYZ(int pY, int pZ) {
            if (access == null) {
                noise.method_38362(pY, pZ);
                return;
            }
            for (int side = 0; side < 2; side++) {
                for (int dz = 0; dz < 2; dz++) {
                    for (int dy = 0; dy < 2; dy++) {
                        double[] values = corner(currentX + side, pY + dy, pZ + dz);
                        for (int index = 0; index < values.length; index++) {
                            NoiseInterpolatorSliceAccessor interpolator = interpolators.get(index);
                            double[][] slice = side == 0 ? interpolator.bda$leftSlice()
                                    : interpolator.bda$rightSlice();
                            // Slices are indexed [z][y] by cell index within the batch.
                            slice[pZ + dz][pY + dy] = values[index];
                        }
                    }
                }
            }
            access.bda$cellStartBlockX(startX + currentX * cellWidth);
            access.bda$inCellX(0);
            access.bda$interpolationCounter(access.bda$interpolationCounter() + 1L);
            access.bda$arrayInterpolationCounter(access.bda$arrayInterpolationCounter() + 1L);
            noise.method_38362(pY, pZ);
        }

        /**
         * Evaluates each interpolator at one grid corner, or returns the cached values. The key is
         * a flat index into the (cells+1) x (cells+1) x (rows+1) grid: corner (1, 3, 2) with 4
         * cells and 48 rows gives (1 * 5 + 2) * 49 + 3 = 346.
         */
        private double[] corner(int pX, int pY, int pZ) {
            int key = (pX * (cellCountXZ + 1) + pZ) * (cellCountY + 1) + pY;
            double[] cached = corners.get(key);
            if (cached != null) {
                return cached;
            }
            access.bda$cellStartBlockX(startX + pX * cellWidth);
            access.bda$inCellX(0);
            access.bda$cellStartBlockZ(startZ + pZ * cellWidth);
            access.bda$inCellZ(0);
            cornerY = (minimumCellY + pY) * cellHeight;
            // The array counter advances both before and after the fill.
            access.bda$arrayInterpolationCounter(access.bda$arrayInterpolationCounter() + 1L);
            double[] values = new double[interpolators.size()];
            for (int index = 0; index < values.length; index++) {
                // Each filler writes one value into pointValue through cornerProvider, which has
                // the chunk positioned at this corner.
                interpolators.get(index).bda$noiseFiller().method_40470(pointValue, cornerProvider);
                values[index] = pointValue[0];
            }
            access.bda$arrayInterpolationCounter(access.bda$arrayInterpolationCounter() + 1L);
            corners.put(key, values);
            return values;
        }
    }

    /** Dense array of interpolator values, indexed by corner. */
    static final class CornerCache {
        private final double[][] values;

        CornerCache(int pSize) {
            values = new double[pSize][];
        }

        /**
         * Returns null for a slot not filled yet; put rejects null, so a filled slot stays
         * non-null.
         */
        double[] get(int pIndex) {
            return values[pIndex];
        }

        void put(int pIndex, double[] pValues) {
            values[pIndex] = Objects.requireNonNull(pValues);
        }
    }

    /**
     * Noise chunk built with a zero beardifier and the given fluid picker; surface height reads go
     * through the preliminary cache when one is present.
     */
    static final class SurfaceNoise extends class_6568 {
        private final VillagePreliminarySurfaceCache.Scope preliminarySurfaces;
        SurfaceNoise(int pCells, class_7138 pRandom, int pX, int pZ, class_5309 pSettings,
                class_5284 pGeneratorSettings, class_6350.class_6565 pFluids,
                VillagePreliminarySurfaceCache.Scope pPreliminarySurfaces) {
            super(pCells, pRandom, pX, pZ, pSettings, EmptyBeardifier.INSTANCE,
                    pGeneratorSettings, pFluids, class_6748.method_39336());
            preliminarySurfaces = pPreliminarySurfaces;
        }

        @Override
        public int method_39900(int pX, int pZ) {
            // Without a scope the base calculation runs directly; with one, the base result is
            // computed only if the scope calls the supplier.
            if (preliminarySurfaces == null) {
                return super.method_39900(pX, pZ);
            }
            return preliminarySurfaces.sample(pX, pZ,
                    () -> super.method_39900(pX, pZ));
        }

        class_2680 surfaceState() {
            return method_40536();
        }

        @Override
        public class_6910.class_6912 method_40477(int pIndex) {
            // Delegates to method_40534 for every index, which is how Batch gets the context it
            // returns from cornerProvider.
            return super.method_40534(pIndex);
        }
    }

    /**
     * Returns 0 for every context and for both range values, so it adds nothing to the sampled
     * density.
     */
    private enum EmptyBeardifier implements class_6916.class_7050 {
        INSTANCE;

        @Override
        public double method_40464(class_6910.class_6912 pContext) {
            return 0.0D;
        }

        @Override
        public double comp_377() {
            return 0.0D;
        }

        @Override
        public double comp_378() {
            return 0.0D;
        }
    }
}
