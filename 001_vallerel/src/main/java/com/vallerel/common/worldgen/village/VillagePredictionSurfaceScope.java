/*
 * Keeps a per-thread stack of scopes that answer exact surface-height requests from a local column
 * map filled by VillageNoiseSurfaceSampler. open pushes a Scope linked to the previous one, and
 * exactHeight asks the innermost scope; null from either means no prediction was made. A scope
 * answers only requests whose generator, random, height accessor and settings are the very objects
 * it was opened with, only for two heightmap types, and only within a column budget. Scopes must
 * be closed innermost first; close restores the previous scope, may log profile counters, and
 * drops the map and sampler.
 */
package com.vallerel.common.worldgen.village;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1923;
import net.minecraft.class_2794;
import net.minecraft.class_2902;
import net.minecraft.class_3195;
import net.minecraft.class_3754;
import net.minecraft.class_5284;
import net.minecraft.class_5539;
import net.minecraft.class_7138;

public final class VillagePredictionSurfaceScope {
    /**
     * Default column budget for scopes opened from a structure context.
     */
    static final int MAX_LOCAL_COLUMNS = 8192;

    /**
     * Innermost open scope of this thread; older scopes stay reachable through each Scope's
     * previous field.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    /**
     * Counts profile log lines across all threads, so close logs at most 4096 of them.
     */
    private static final AtomicInteger PROFILE_LINES = new AtomicInteger();

    private VillagePredictionSurfaceScope() {
    }

    static Scope open(
            class_3195.class_7149 context,
            class_1923 chunk,
            boolean protectedForeign) {
        return open(
                context.comp_562(),
                context.comp_564(),
                context.comp_567(),
                context.comp_569(),
                chunk,
                protectedForeign,
                MAX_LOCAL_COLUMNS);
    }

    static Scope open(
            class_2794 generator,
            class_7138 random,
            long seed,
            class_5539 height,
            class_1923 chunk,
            boolean protectedForeign,
            int maximumColumns) {
        // The new scope records whatever was current as its previous one, so it must be closed
        // before that outer scope, normally through try-with-resources.
        Scope scope = new Scope(
                CURRENT.get(),
                generator,
                random,
                seed,
                height,
                chunk,
                protectedForeign,
                maximumColumns);
        CURRENT.set(scope);
        return scope;
    }

    /**
     * Returns null when this thread has no open scope or when the scope declines the request.
     */
    public static Integer exactHeight(
            class_3754 generator,
            int x,
            int z,
            class_2902.class_2903 type,
            class_5539 height,
            class_7138 random) {
        Scope scope = CURRENT.get();
        if (scope == null) {
            return null;
        }

        return scope.height(generator, x, z, type, height, random);
    }

    static final class Scope implements AutoCloseable {
        private final Scope previous;
        private final class_2794 generator;
        private final class_7138 random;
        private final long seed;
        private final class_5539 height;
        private final class_5284 settings;
        private final class_1923 chunk;
        /**
         * Set from protectedForeign; when false, every request returns null.
         */
        private final boolean enabled;
        private final boolean profile;
        private final int maximumColumns;
        private final int minimumY;
        private final int maximumY;
        private final Map<Long, VillageSurfaceHeightCache.SurfaceHeights> values = new HashMap<>();
        private VillageNoiseSurfaceSampler sampler;
        /**
         * True while the sampler runs, so height requests made during sampling return null instead
         * of re-entering the map and the sampler.
         */
        private boolean sampling;
        private boolean closed;
        private long requests;
        private long cacheHits;
        private long fallbacks;
        private long budgetFallbacks;
        private long sampleNanos;

        private Scope(
                Scope previous,
                class_2794 generator,
                class_7138 random,
                long seed,
                class_5539 height,
                class_1923 chunk,
                boolean enabled,
                int maximumColumns) {
            if (maximumColumns < 0) {
                throw new IllegalArgumentException("Negative prediction column budget");
            }

            this.previous = previous;
            this.generator = generator;
            this.random = random;
            this.seed = seed;
            this.height = height;
            this.chunk = chunk;
            this.enabled = enabled;
            // Settings exist only for class_3754 generators. For any other generator, height
            // always declines, because its class_3754 argument can never be that same object.
            this.settings = generator instanceof class_3754 noise
                    ? noise.method_41541().comp_349()
                    : null;
            this.maximumColumns = maximumColumns;
            this.minimumY = height.method_31607();
            this.maximumY = height.method_31600();
            // The system property turns on the counters and the log line written in close.
            this.profile = Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly");
        }

        private Integer height(
                class_3754 actualGenerator,
                int x,
                int z,
                class_2902.class_2903 type,
                class_5539 actualHeight,
                class_7138 actualRandom) {
            if (profile) {
                requests++;
            }

            // Objects are compared by identity and the generator's class is matched exactly. A
            // subclass, a different random or height accessor, or a changed vertical range all
            // decline, and only field_13194 and field_13195 are served.
            if (!enabled
                    || sampling
                    || actualGenerator != generator
                    || actualRandom != random
                    || actualHeight != height
                    || actualGenerator.getClass() != class_3754.class
                    || actualGenerator.method_41541().comp_349() != settings
                    || actualHeight.method_31607() != minimumY
                    || actualHeight.method_31600() != maximumY
                    || (type != class_2902.class_2903.field_13194
                            && type != class_2902.class_2903.field_13195)) {
                if (profile) {
                    fallbacks++;
                }
                return null;
            }

            long key = class_1923.method_8331(x, z);
            VillageSurfaceHeightCache.SurfaceHeights result = values.get(key);
            if (result == null) {
                int width = settings.comp_474().method_39546();
                // Refuses to sample when the stored count plus width squared would exceed the
                // budget. With budget 8192 and width 4, 8180 stored columns give 8196 and decline,
                // while 8176 give exactly 8192 and still sample.
                if (values.size() + (long) width * width > maximumColumns) {
                    if (profile) {
                        fallbacks++;
                        budgetFallbacks++;
                    }
                    return null;
                }
                // Created on the first miss and reused until close drops it.
                if (sampler == null) {
                    sampler = new VillageNoiseSurfaceSampler(actualGenerator, height, random, seed);
                }
                sampling = true;
                long started = profile ? System.nanoTime() : 0L;
                // The finally clears the guard even if sampling throws, so one failure does not
                // make the scope decline all later requests.
                try {
                    sampler.sample(x, z, values);
                } finally {
                    sampling = false;
                    if (profile) {
                        sampleNanos += System.nanoTime() - started;
                    }
                }
                // The sampler must store the requested column itself; a missing key is treated as
                // a broken sampler.
                result = values.get(key);
                if (result == null) {
                    throw new IllegalStateException("Exact prediction sampler omitted its requested column");
                }
            } else if (profile) {
                cacheHits++;
            }

            // field_13194 reads the world-surface height of the cached pair, and field_13195 reads
            // the ocean-floor height.
            return type == class_2902.class_2903.field_13194
                    ? result.worldSurface()
                    : result.oceanFloor();
        }

        int columnCountForTest() {
            return values.size();
        }

        @Override
        public void close() {
            // Closing twice is harmless, because the second call returns before the order check.
            if (closed) {
                return;
            }
            // Only the innermost scope may close, which keeps the thread-local stack consistent.
            if (CURRENT.get() != this) {
                throw new IllegalStateException("Prediction surface scopes closed out of order");
            }
            closed = true;
            // Removing the entry, rather than storing null, clears the thread-local once the
            // outermost scope closes.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
            // The finally releases the map and the sampler even if logging throws.
            try {
                if (profile && enabled && PROFILE_LINES.getAndIncrement() < 4096) {
                    LogUtils.getLogger().info(
                            "Protected foreign surface profile at {} requests={} localHits={} fallbacks={} budgetFallbacks={} localColumns={} newlyEvaluatedColumns={} sharedRestoredColumns={} sampleMillis={} {}",
                            chunk,
                            requests,
                            cacheHits,
                            fallbacks,
                            budgetFallbacks,
                            values.size(),
                            sampler == null ? 0L : sampler.evaluatedColumns(),
                            sampler == null ? 0L : sampler.sharedRestoredColumns(),
                            sampleNanos / 1_000_000L,
                            sampler == null ? "preliminaryCache=unused" : sampler.preliminaryProfile());
                }
            } finally {
                values.clear();
                sampler = null;
            }
        }
    }
}
