/*
 * Keeps complete cells of exact surface height readings, shared by every caller through one
 * instance and grouped under a generation context. Callers get a Context handle from context(...)
 * and use it to look up a cell by its start corner, or to publish a full map of readings for that
 * cell. publish first builds an unmodifiable copy outside the lock, and only when every column of
 * the cell is present. It then stores the copy under the monitor, or returns the copy already
 * stored. The context map and each context's cell map are access-ordered, so removing the first
 * key evicts the least recently used entry.
 */
package com.vallerel.common.worldgen.village;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1923;

/**
 * Shares complete cells of exact surface readings per generation context, evicting the least
 * recently used contexts and cells once their limits are reached.
 */
final class VillageSharedSurfaceCells {
    static final int MAX_CONTEXTS = 4;
    /**
     * Column budget for each context; ContextCells turns it into a cell count by dividing by the
     * cell width squared, so width 4 allows 131072 / 16 = 8192 cells.
     */
    static final int MAX_COLUMNS_PER_CONTEXT = 131_072;

    private static final VillageSharedSurfaceCells INSTANCE =
            new VillageSharedSurfaceCells(MAX_CONTEXTS, MAX_COLUMNS_PER_CONTEXT);

    private final int maximumContexts;
    private final int maximumColumnsPerContext;
    /**
     * Access order is on, so get and put move an entry to the end and the iterator's first key is
     * always the least recently used context.
     */
    private final LinkedHashMap<ContextKey, ContextCells> contexts =
            new LinkedHashMap<>(16, 0.75F, true);

    private VillageSharedSurfaceCells(int maximumContexts, int maximumColumnsPerContext) {
        if (maximumContexts <= 0 || maximumColumnsPerContext <= 0) {
            throw new IllegalArgumentException("Shared surface limits must be positive");
        }
        this.maximumContexts = maximumContexts;
        this.maximumColumnsPerContext = maximumColumnsPerContext;
    }

    static VillageSharedSurfaceCells shared() {
        return INSTANCE;
    }

    /**
     * Builds a separate instance with its own limits, which shares nothing with the one returned
     * by shared().
     */
    static VillageSharedSurfaceCells boundedForTest(int maximumContexts, int maximumColumnsPerContext) {
        return new VillageSharedSurfaceCells(maximumContexts, maximumColumnsPerContext);
    }

    /**
     * The cell width is part of the key, so the same generator objects with a different width form
     * a separate context; a null generator, random state or noise settings fails in ContextKey
     * with a NullPointerException.
     */
    Context context(Object generator, Object randomState, long seed, Object noiseSettings,
            int minimumY, int maximumY, int cellWidth) {
        if (cellWidth <= 0) {
            throw new IllegalArgumentException("Noise cell width must be positive");
        }
        return new Context(this, new ContextKey(generator, randomState, seed, noiseSettings,
                minimumY, maximumY, cellWidth), cellWidth);
    }

    /**
     * Synchronized even though it only reads, because get on an access-ordered map reorders it;
     * returns null when either the context or the cell has not been published.
     */
    private synchronized Map<Long, VillageSurfaceHeightCache.SurfaceHeights> lookup(ContextKey context,
            int startX, int startZ) {
        ContextCells cells = this.contexts.get(context);
        return cells == null ? null : cells.cells.get(class_1923.method_8331(startX, startZ));
    }

    /**
     * Copying and the completeness check run without the lock; only publishComplete holds it, and
     * a cell missing any column returns null without touching the cache.
     */
    private Map<Long, VillageSurfaceHeightCache.SurfaceHeights> publish(ContextKey context, int cellWidth,
            int startX, int startZ,
            Map<Long, VillageSurfaceHeightCache.SurfaceHeights> values) {
        Map<Long, VillageSurfaceHeightCache.SurfaceHeights> immutable =
                completeImmutableCell(cellWidth, startX, startZ, values);
        if (immutable == null) {
            return null;
        }
        return publishComplete(context, cellWidth, startX, startZ, immutable);
    }

    /**
     * Returns the map callers should use: the stored map when the cell is already present, so that
     * racing publishers end up sharing one instance, or else the new map.
     */
    private synchronized Map<Long, VillageSurfaceHeightCache.SurfaceHeights> publishComplete(
            ContextKey context, int cellWidth, int startX, int startZ,
            Map<Long, VillageSurfaceHeightCache.SurfaceHeights> values) {
        ContextCells cells = this.contexts.get(context);
        if (cells == null) {
            // Evicts least recently used contexts until one slot is free for the new context.
            while (this.contexts.size() >= this.maximumContexts) {
                this.contexts.remove(this.contexts.keySet().iterator().next());
            }
            cells = new ContextCells(cellWidth, this.maximumColumnsPerContext);
            this.contexts.put(context, cells);
        }
        if (cells.cellWidth != cellWidth) {
            throw new IllegalStateException("One surface context cannot use multiple horizontal cell widths");
        }
        long cellKey = class_1923.method_8331(startX, startZ);
        Map<Long, VillageSurfaceHeightCache.SurfaceHeights> current = cells.cells.get(cellKey);
        if (current != null) {
            // Two publications of the same cell must carry equal readings; a mismatch is treated
            // as an error rather than silently keeping either one.
            if (!current.equals(values)) {
                throw new IllegalStateException("Concurrent exact surface publications disagreed");
            }
            return current;
        }
        // A budget smaller than one cell gives zero cells, for example width 400 needs 160000
        // columns against 131072; without this return the eviction loop below would call next() on
        // an empty iterator.
        if (cells.maximumCells == 0) {
            return values;
        }
        // Drops least recently used cells until there is room for one more.
        while (cells.cells.size() >= cells.maximumCells) {
            cells.cells.remove(cells.cells.keySet().iterator().next());
        }
        cells.cells.put(cellKey, values);
        return values;
    }

    /**
     * Returns an unmodifiable copy of the cell's readings, or null unless every column of the
     * cell is present.
     */
    private static Map<Long, VillageSurfaceHeightCache.SurfaceHeights> completeImmutableCell(
            int cellWidth, int startX, int startZ, Map<Long, VillageSurfaceHeightCache.SurfaceHeights> values) {
        // multiplyExact throws on overflow instead of wrapping; the size check rejects maps that
        // have too few or too many entries before each expected position is looked up.
        int positions = Math.multiplyExact(cellWidth, cellWidth);
        if (values.size() != positions) {
            return null;
        }
        Map<Long, VillageSurfaceHeightCache.SurfaceHeights> result = new LinkedHashMap<>(positions);
        // Every column from the start corner must be present. Width 2 at (10, 20) needs (10,20),
        // (10,21), (11,20) and (11,21), or the method returns null.
        for (int dx = 0; dx < cellWidth; dx++) {
            for (int dz = 0; dz < cellWidth; dz++) {
                long position = class_1923.method_8331(startX + dx, startZ + dz);
                VillageSurfaceHeightCache.SurfaceHeights heights = values.get(position);
                if (heights == null) {
                    return null;
                }
                result.put(position, heights);
            }
        }
        // The wrapper sits over a freshly built map, so later changes to the caller's map do not
        // reach the cached cell.
        return Collections.unmodifiableMap(result);
    }

    synchronized int contextCountForTest() {
        return this.contexts.size();
    }

    synchronized int cellCountForTest(Context context) {
        ContextCells cells = this.contexts.get(context.key);
        return cells == null ? 0 : cells.cells.size();
    }

    /**
     * Handle that binds the owning cache, the context key and the width, so callers cannot publish
     * a cell under a different width.
     */
    static final class Context {
        private final VillageSharedSurfaceCells owner;
        private final ContextKey key;
        private final int cellWidth;

        private Context(VillageSharedSurfaceCells owner, ContextKey key, int cellWidth) {
            this.owner = owner;
            this.key = key;
            this.cellWidth = cellWidth;
        }

        Map<Long, VillageSurfaceHeightCache.SurfaceHeights> lookup(int startX, int startZ) {
            return this.owner.lookup(this.key, startX, startZ);
        }

        Map<Long, VillageSurfaceHeightCache.SurfaceHeights> publish(int startX, int startZ,
                Map<Long, VillageSurfaceHeightCache.SurfaceHeights> values) {
            return this.owner.publish(this.key, this.cellWidth, startX, startZ, values);
        }
    }

    /**
     * Per-context cell store, also access-ordered so that the first key is the least recently used
     * cell.
     */
    private static final class ContextCells {
        private final int cellWidth;
        private final int maximumCells;
        private final LinkedHashMap<Long, Map<Long, VillageSurfaceHeightCache.SurfaceHeights>> cells =
                new LinkedHashMap<>(16, 0.75F, true);

        private ContextCells(int cellWidth, int maximumColumns) {
            this.cellWidth = cellWidth;
            // Integer division rounds down, so leftover columns that do not fill a whole cell go
            // unused.
            this.maximumCells = maximumColumns / Math.multiplyExact(cellWidth, cellWidth);
        }
    }

    /**
     * Context identity compares generator, random state and noise settings by reference, so equal
     * but distinct objects give different contexts.
     */
    private static final class ContextKey {
        private final Object generator;
        private final Object randomState;
        private final long seed;
        private final Object noiseSettings;
        private final int minimumY;
        private final int maximumY;
        private final int cellWidth;

        private ContextKey(Object generator, Object randomState, long seed, Object noiseSettings,
                int minimumY, int maximumY, int cellWidth) {
            this.generator = Objects.requireNonNull(generator);
            this.randomState = Objects.requireNonNull(randomState);
            this.seed = seed;
            this.noiseSettings = Objects.requireNonNull(noiseSettings);
            this.minimumY = minimumY;
            this.maximumY = maximumY;
            this.cellWidth = cellWidth;
        }

        @Override
        public boolean equals(Object value) {
            if (this == value) {
                return true;
            }
            if (!(value instanceof ContextKey other)) {
                return false;
            }
            return this.generator == other.generator
                    && this.randomState == other.randomState
                    && this.seed == other.seed
                    && this.noiseSettings == other.noiseSettings
                    && this.minimumY == other.minimumY
                    && this.maximumY == other.maximumY
                    && this.cellWidth == other.cellWidth;
        }

        @Override
        public int hashCode() {
            // Uses identity hashes, which matches the reference comparisons in equals.
            int result = System.identityHashCode(this.generator);
            result = 31 * result + System.identityHashCode(this.randomState);
            result = 31 * result + Long.hashCode(this.seed);
            result = 31 * result + System.identityHashCode(this.noiseSettings);
            result = 31 * result + this.minimumY;
            result = 31 * result + this.maximumY;
            return 31 * result + this.cellWidth;
        }
    }
}
