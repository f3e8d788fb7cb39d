/*
 * Finds the single placed start of the volcano structure, pushes the volcano and gate biomes into
 * a biome source that implements OverlayAccess, and records one IslandContext per server. tick
 * does nothing once that server has a context. Any missing registry entry, placement or start
 * position returns early without storing anything, so a later tick retries. applyToGeneratedChunk
 * then lets the configured source override biomes chunk by chunk. The shared map is weakly keyed
 * by server and synchronized, and every read or write goes through it under its lock.
 */
package com.vallerel.common.worldgen.volcano;

import com.vallerel.common.worldgen.BDAWorldgenTypes;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2791;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3754;
import net.minecraft.class_5321;
import net.minecraft.class_5742;
import net.minecraft.class_6544;
import net.minecraft.class_6871;
import net.minecraft.class_6880;
import net.minecraft.class_7869;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** Configures the Red Death biome source and records the island context once per server. */
public final class RedDeathVolcanoBiomeOverlay {
    private static final Map<MinecraftServer, IslandContext> CONTEXTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private RedDeathVolcanoBiomeOverlay() {}

    public static void tick(final MinecraftServer server) {
        if (hasContext(server)) return;
        // field_25179 is the dimension both searched here and stored in the context.
        final class_3218 level = server.method_3847(class_1937.field_25179);
        if (level == null) return;
        final class_2378<class_3195> structures = level.method_30349().method_30530(class_7924.field_41246);
        final Optional<class_6880.class_6883<class_3195>> structure =
                structures.method_40264(BDAWorldgenTypes.RED_DEATH_VOLCANO_STRUCTURE_KEY);
        final Optional<class_6880.class_6883<class_1959>> biome = level.method_30349()
                .method_30530(class_7924.field_41236).method_40264(BDAWorldgenTypes.RED_DEATH_VOLCANO_BIOME_KEY);
        final Optional<class_6880.class_6883<class_1959>> gateBiome = level.method_30349()
                .method_30530(class_7924.field_41236).method_40264(BDAWorldgenTypes.HELHEIMS_GATE_BIOME_KEY);
        if (structure.isEmpty() || biome.isEmpty() || gateBiome.isEmpty()) return;

        final class_7869 generatorState = level.method_14178().method_46642();
        // Run before the placement and position queries below.
        generatorState.method_46712();
        final Optional<class_6871> placement = generatorState.method_46708(structure.orElseThrow())
                .stream().filter(class_6871.class::isInstance).map(class_6871.class::cast).findFirst();
        if (placement.isEmpty()) return;
        final List<class_1923> positions = generatorState.method_46707(placement.orElseThrow());
        // A null list or anything other than exactly one start aborts, leaving no context.
        if (positions == null || positions.size() != 1) return;

        final class_1923 startChunk = positions.getFirst();
        final long shapeSeed = RedDeathVolcanoStructure.shapeSeed(level.method_8412(), startChunk.field_9181,
                startChunk.field_9180);
        // Two above the generator's method_16398 value, clamped to stay below method_31600.
        final int centerY = Math.min(level.method_31600() - 1,
                level.method_14178().method_12129().method_16398() + 2);
        final class_2338 center = new class_2338(startChunk.method_33940(), centerY, startChunk.method_33942());
        final class_1966 biomeSource = level.method_14178().method_12129().method_12098();
        // The biome source is configured only for class_3754 generators whose source implements
        // OverlayAccess, but the context below is recorded either way.
        if (level.method_14178().method_12129() instanceof class_3754
                && biomeSource instanceof final OverlayAccess access) {
            access.bda$configureRedDeathVolcano(biome.orElseThrow(), gateBiome.orElseThrow(), center,
                    RedDeathVolcanoPiece.HELHEIMS_GATE_INNER_RADIUS, RedDeathVolcanoPiece.BIOME_RADIUS);
        }
        final IslandContext context = new IslandContext(class_1937.field_25179, startChunk, center,
                RedDeathVolcanoPiece.beachSpawn(center, shapeSeed, level.method_31600()));
        synchronized (CONTEXTS) {
            // putIfAbsent keeps the first context stored, even if two ticks race past the
            // hasContext check.
            CONTEXTS.putIfAbsent(server, context);
        }
    }

    /** Replaces the biomes of a generated chunk wherever the volcano overlay provides one. */
    public static void applyToGeneratedChunk(
            final class_1966 source, final class_2791 chunk, final class_6544.class_6552 sampler) {
        // Chunks the overlay reports as not intersecting are left untouched.
        if (source instanceof final OverlayAccess overlay
                && overlay.bda$redDeathVolcanoIntersectsChunk(chunk.method_12004())) {
            // The overlay lookup ignores y, so it applies to the whole column. Where it has no
            // biome, the chunk keeps its current one, read from the section chosen by y at x, y, z
            // masked to 0–3.
            chunk.method_38257((x, y, z, climate) -> overlay.bda$redDeathVolcanoBiomeAt(x, z)
                    .orElseGet(() -> chunk.method_38259(chunk.method_31602(class_5742.method_33101(y)))
                            .method_38293(x & 3, y & 3, z & 3)), sampler);
        }
    }

    /**
     * Empty until a tick for this server has stored a context.
     */
    public static Optional<IslandContext> context(final MinecraftServer server) {
        synchronized (CONTEXTS) {
            return Optional.ofNullable(CONTEXTS.get(server));
        }
    }

    private static boolean hasContext(MinecraftServer server) {
        synchronized (CONTEXTS) {
            return CONTEXTS.containsKey(server);
        }
    }

    public interface OverlayAccess {
        void bda$configureRedDeathVolcano(class_6880<class_1959> overlayBiome, class_6880<class_1959> ringBiome,
                class_2338 center, int ringInnerRadius, int ringOuterRadius);
        Optional<class_6880<class_1959>> bda$redDeathVolcanoBiomeAt(int quartX, int quartZ);
        boolean bda$redDeathVolcanoIntersectsChunk(class_1923 chunkPos);
        Set<class_6880<class_1959>> bda$redDeathVolcanoBiomes();
    }

    /**
     * Every component is required. A null throws IllegalArgumentException.
     */
    public record IslandContext(class_5321<class_1937> dimension, class_1923 startChunk, class_2338 center,
            class_2338 beachSpawn) {
        public IslandContext {
            if (dimension == null || startChunk == null || center == null || beachSpawn == null)
                throw new IllegalArgumentException("Red Death island context fields are required");
        }
    }
}
