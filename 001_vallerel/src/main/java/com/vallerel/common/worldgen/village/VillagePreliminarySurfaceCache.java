/*
 * Caches preliminary surface values per 4-by-4 column cell in two tiers. The first is a
 * process-wide store holding up to MAX_CONTEXTS contexts of at most MAX_QUART_ENTRIES cells each;
 * the second is a per-Scope map of up to MAX_LOCAL_ENTRIES cells. scope builds a Key from every
 * input passed to it, and Scope.sample checks its local map, then the shared store, and only then
 * runs the supplied computation and publishes the result. All shared access goes through the
 * synchronized lookup and publish, and both tiers evict least recently used entries.
 */
package com.vallerel.common.worldgen.village;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntSupplier;

import net.minecraft.class_1923;

final class VillagePreliminarySurfaceCache {
    static final int MAX_CONTEXTS = 4;
    static final int MAX_QUART_ENTRIES = 16_384;
    static final int MAX_LOCAL_ENTRIES = 1024;

    private static final VillagePreliminarySurfaceCache SHARED =
            new VillagePreliminarySurfaceCache(MAX_CONTEXTS, MAX_QUART_ENTRIES);

    private final int maximumContexts;
    private final int maximumEntries;
    /**
     * Access order makes iteration start at the least recently used context, so removing the first
     * key evicts that context. The get in lookup also refreshes recency.
     */
    private final LinkedHashMap<Key, LinkedHashMap<Long, Integer>> contexts =
            new LinkedHashMap<>(MAX_CONTEXTS, 0.75F, true);

    VillagePreliminarySurfaceCache(int maximumContexts, int maximumEntries) {
        if (maximumContexts <= 0 || maximumEntries <= 0) {
            throw new IllegalArgumentException("Positive cache limits required");
        }
        this.maximumContexts = maximumContexts;
        this.maximumEntries = maximumEntries;
    }

    static VillagePreliminarySurfaceCache shared() {
        return SHARED;
    }

    /**
     * Each call returns a new Scope with an empty local map. Scopes with equal keys share the same
     * context in the owner.
     */
    Scope scope(
            Object generator,
            Object random,
            long seed,
            Object settings,
            int minimumY,
            int maximumY,
            int noiseMinimumY,
            int noiseHeight,
            int cellWidth,
            int cellHeight,
            boolean profile) {
        return new Scope(this, new Key(
                generator, random, seed, settings, minimumY, maximumY,
                noiseMinimumY, noiseHeight, cellWidth, cellHeight), profile);
    }

    private synchronized Integer lookup(Key context, long column) {
        Map<Long, Integer> values = contexts.get(context);
        return values == null ? null : values.get(column);
    }

    /**
     * Creates the context on its first publication, after evicting least recently used contexts
     * until there is room.
     */
    private synchronized int publish(Key context, long column, int value) {
        LinkedHashMap<Long, Integer> values = contexts.get(context);
        if (values == null) {
            while (contexts.size() >= maximumContexts) {
                contexts.remove(contexts.keySet().iterator().next());
            }
            values = new LinkedHashMap<>(128, 0.75F, true);
            contexts.put(context, values);
        }

        // A column can be published twice when two scopes miss it at once, since the computation
        // runs outside the lock. Equal values keep the first one; differing values throw.
        Integer old = values.get(column);
        if (old != null) {
            if (old != value) {
                throw new IllegalStateException("Exact preliminary surface publications disagreed");
            }
            return old;
        }

        // Keeps each context at or below maximumEntries by evicting least recently used cells
        // before inserting.
        while (values.size() >= maximumEntries) {
            values.remove(values.keySet().iterator().next());
        }
        values.put(column, value);
        return value;
    }

    synchronized int contextCountForTest() {
        return contexts.size();
    }

    synchronized int entryCountForTest(Scope scope) {
        Map<Long, Integer> values = contexts.get(scope.key);
        return values == null ? 0 : values.size();
    }

    /**
     * A Scope's local map and counters have no locking of their own; only its calls into the owner
     * are synchronized.
     */
    static final class Scope {
        private final VillagePreliminarySurfaceCache owner;
        private final Key key;
        private final boolean profile;
        private final LinkedHashMap<Long, Integer> local =
                new LinkedHashMap<>(128, 0.75F, true);
        private long requests;
        private long localHits;
        private long sharedHits;
        private long evaluations;
        private long evaluationNanos;

        private Scope(VillagePreliminarySurfaceCache owner, Key key, boolean profile) {
            this.owner = owner;
            this.key = key;
            this.profile = profile;
        }

        int sample(int x, int z, IntSupplier exactMiss) {
            // Floor division snaps to the cell corner even for negatives: x 7 gives 4 and x -1
            // gives -4, so x values 4 to 7 all share one cell.
            long column = class_1923.method_8331(
                    Math.floorDiv(x, 4) * 4,
                    Math.floorDiv(z, 4) * 4);
            if (profile) {
                requests++;
            }
            Integer value = local.get(column);
            if (value != null) {
                if (profile) {
                    localHits++;
                }
                return value;
            }

            // A shared hit skips evaluation. On a miss, exactMiss runs without holding the owner's
            // lock.
            value = owner.lookup(key, column);
            if (value == null) {
                long started = profile ? System.nanoTime() : 0L;
                int computed = exactMiss.getAsInt();
                if (profile) {
                    evaluations++;
                    evaluationNanos += System.nanoTime() - started;
                }
                // Uses the value that publish returns, which is the stored one if another scope
                // published first.
                value = owner.publish(key, column, computed);
            } else if (profile) {
                sharedHits++;
            }

            // The local map is capped at MAX_LOCAL_ENTRIES, with least recently used eviction.
            while (local.size() >= MAX_LOCAL_ENTRIES) {
                local.remove(local.keySet().iterator().next());
            }
            local.put(column, value);
            return value;
        }

        long localHitsForTest() {
            return localHits;
        }

        /**
         * Counters only move when profile is set, so without it every figure reads zero.
         */
        String profile() {
            return "preliminaryCounterScope=sampler_lifetime preliminaryRequests="
                    + requests + " preliminaryLocalHits=" + localHits
                    + " preliminarySharedHits=" + sharedHits
                    + " preliminaryEvaluations=" + evaluations
                    + " preliminaryMillis=" + evaluationNanos / 1_000_000L;
        }
    }

    /**
     * Context identity: the object fields match by reference, while the seed, the vertical values
     * and the cell sizes match by value.
     */
    private static final class Key {
        private final Object generator;
        private final Object random;
        private final Object settings;
        private final long seed;
        private final int minimumY;
        private final int maximumY;
        private final int noiseMinimumY;
        private final int noiseHeight;
        private final int cellWidth;
        private final int cellHeight;

        Key(
                Object generator,
                Object random,
                long seed,
                Object settings,
                int minimumY,
                int maximumY,
                int noiseMinimumY,
                int noiseHeight,
                int cellWidth,
                int cellHeight) {
            // Each object part must be non-null; the seed and sizes are primitives.
            this.generator = Objects.requireNonNull(generator);
            this.random = Objects.requireNonNull(random);
            this.settings = Objects.requireNonNull(settings);
            this.seed = seed;
            this.minimumY = minimumY;
            this.maximumY = maximumY;
            this.noiseMinimumY = noiseMinimumY;
            this.noiseHeight = noiseHeight;
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key key)) {
                return false;
            }

            return generator == key.generator
                    && random == key.random
                    && settings == key.settings
                    && seed == key.seed
                    && minimumY == key.minimumY
                    && maximumY == key.maximumY
                    && noiseMinimumY == key.noiseMinimumY
                    && noiseHeight == key.noiseHeight
                    && cellWidth == key.cellWidth
                    && cellHeight == key.cellHeight;
        }

        @Override
        public int hashCode() {
            // Identity hashes agree with the reference comparison in equals, so two distinct
            // generator objects always form separate contexts.
            int result = System.identityHashCode(generator);
            result = 31 * result + System.identityHashCode(random);
            result = 31 * result + System.identityHashCode(settings);
            result = 31 * result + Long.hashCode(seed);
            result = 31 * result + minimumY;
            result = 31 * result + maximumY;
            result = 31 * result + noiseMinimumY;
            result = 31 * result + noiseHeight;
            result = 31 * result + cellWidth;
            return 31 * result + cellHeight;
        }
    }
}
