/*
 * Boots a server over a world that is deep ocean everywhere, lets the biome overlay choose the
 * volcano island, replays the regional starts on a grid around its canonical chunk, places the
 * pieces covering the centre and beach anchors, and checks the readiness markers and the saved
 * island state after one tick. The order is required: the biome holder is registered and tagged
 * before the overlay ticks, and remember is called before any start is generated, so the regional
 * starts see their canonical chunk.
 */
package com.vallerel.common.worldgen.volcano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.worldgen.BDAWorldgenTypes;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2370;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3754;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_5321;
import net.minecraft.class_6544;
import net.minecraft.class_6871;
import net.minecraft.class_6880;
import net.minecraft.class_6908;
import net.minecraft.class_6916;
import net.minecraft.class_7138;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/**
 * In an all-deep-ocean world the overlay takes the one start of the volcano's ring placement (data) as the island,
 * the regional starts around it generate the island where the readiness probes look, and the encounter service's server
 * tick then finds the island ready.
 */
class RedDeathVolcanoGenerationJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void oneIslandIsPlacedInTheRingAndItsGeneratedChunksMakeItReady() throws Exception {
        class_1959 deepOcean = new class_1959();
        class_5284 settings = new class_5284(new class_5309(-64, 384, 1, 2), class_2246.field_10340.method_9564(),
                class_2246.field_10382.method_9564(), class_6916.method_40481(20, 40, 1.0, -1.0), 63);
        // Every biome query returns this one holder, which is filled only after the registry
        // exists.
        class_6880<class_1959>[] holder = new class_6880[1];
        class_1966 biomes = new class_1966() {
            @Override
            public class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 noise) {
                return holder[0];
            }
        };
        class_3754 generator = new class_3754(biomes, class_6880.method_40223(settings));
        // The server is kept because the overlay tick and the saved-data lookup take it.
        MinecraftServer server = FabricServerLauncher.boot(generator);
        class_3218 world = server.method_30002();
        // The host's biome data: the deep ocean carries the deep-ocean and ocean tags.
        class_2370<class_1959> biomeRegistry = (class_2370<class_1959>) world.method_30349().method_30530(class_7924.field_41236);
        // The holder is registered first and then bound to both tags, so biome tag checks see the
        // deep ocean as ocean too.
        holder[0] = biomeRegistry.add(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656("deep_ocean")), deepOcean);
        biomeRegistry.bindTag(class_6908.field_36508, List.of(deepOcean));
        biomeRegistry.bindTag(class_6908.field_36509, List.of(deepOcean));
        long seed = world.method_8412();
        class_7138 noise = new class_7138(settings, seed);

        // The overlay finds the volcano structure, its two biomes and its ring placement in the data registries.
        RedDeathVolcanoBiomeOverlay.tick(server);
        // The context exists only once the overlay has ticked; orElseThrow fails the test
        // otherwise.
        RedDeathVolcanoBiomeOverlay.IslandContext context = RedDeathVolcanoBiomeOverlay.context(server).orElseThrow();
        class_6871 rings = (class_6871) world.method_30349().method_30530(class_7924.field_41248)
                .method_10223(BDAWorldgenTypes.RED_DEATH_VOLCANO_ID).comp_511();
        class_1923 canonical = context.startChunk();
        // The placement calculator must report exactly one start for the ring, the overlay's
        // canonical chunk.
        assertEquals(List.of(canonical), world.method_14178().method_46642().method_46707(rings));
        // The expected centre is the canonical chunk's centre block at y 65.
        class_2338 center = new class_2338(canonical.method_33940(), 65, canonical.method_33942());
        assertEquals(center, context.center());
        class_2338 beach = context.beachSpawn();

        // What the ring-placement mixins do (the stand-in host applies none): the ring's one chunk is remembered as the
        // canonical start of the regional starts around it.
        RedDeathVolcanoRegionalLayout.remember(rings, biomes, seed, canonical);
        class_3195 structure = world.method_30349().method_30530(class_7924.field_41246).method_10223(BDAWorldgenTypes.RED_DEATH_VOLCANO_ID);
        List<class_3443> pieces = new ArrayList<>();
        // Offsets from -45 to 45 in steps of 15 give 7 values per axis, so 49 starts are
        // generated.
        for (int dx = -45; dx <= 45; dx += 15) {
            for (int dz = -45; dz <= 45; dz += 15) {
                pieces.addAll(structure.method_41614(world.method_30349(), generator, biomes, noise, world.method_14183(), seed,
                        new class_1923(canonical.field_9181 + dx, canonical.field_9180 + dz), 0, world, biome -> true).method_14963());
            }
        }
        // Forty-nine pieces means each of the 49 starts produced exactly one piece.
        assertEquals(49, pieces.size());
        for (class_2338 anchor : List.of(center, beach)) {
            class_1923 chunk = new class_1923(anchor);
            // The clip box spans the anchor chunk's full height, so each placement writes only
            // into that chunk.
            class_3341 box = new class_3341(chunk.method_8326(), world.method_31607(), chunk.method_8328(),
                    chunk.method_8327(), world.method_31600() - 1, chunk.method_8329());
            class_3233 region = new class_3233(world, List.of(world.method_14178().method_21730(chunk.field_9181, chunk.field_9180)));
            for (class_3443 piece : pieces) {
                // Only pieces whose boxes contain the anchor's column, tested at the world's
                // lowest y, are placed.
                if (piece.method_14935().method_47593(anchor.method_10263(), world.method_31607(), anchor.method_10260())) {
                    piece.method_14931(region, null, generator, world.field_9229, box, chunk, anchor);
                }
            }
            // The marker is read over the full world height at the anchor and must carry the
            // current GENERATION_VERSION.
            RedDeathVolcanoPiece.GenerationReadinessMarker marker = RedDeathVolcanoPiece.inspectGenerationReadinessMarker(
                    world, anchor, world.method_31607(), world.method_31600());
            assertEquals(RedDeathVolcanoPiece.GenerationReadinessMarkerKind.VERSIONED, marker.kind());
            assertEquals(RedDeathVolcanoPiece.GENERATION_VERSION, marker.version());
        }

        // A single server tick lets the encounter service observe both probes and mark the island
        // READY.
        FabricServerLauncher.tickServer(1);
        RedDeathIslandGenerationSavedData island = RedDeathIslandGenerationSavedData.get(server);
        assertEquals(RedDeathIslandGenerationSavedData.State.READY, island.state());
        assertTrue(island.permitsEncounter(context));
        FabricServerLauncher.shutdown();
    }
}
