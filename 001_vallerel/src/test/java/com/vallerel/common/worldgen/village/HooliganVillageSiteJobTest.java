package com.vallerel.common.worldgen.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2370;
import net.minecraft.class_2470;
import net.minecraft.class_2742;
import net.minecraft.class_2791;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_3341;
import net.minecraft.class_3754;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_5321;
import net.minecraft.class_6544;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_6910;
import net.minecraft.class_7138;
import net.minecraft.class_7924;
import org.junit.jupiter.api.Test;

/**
 * Job 40: on a coast (plains at height 72 west of x = 1000, sea with its floor at 40 east of it) the village structure
 * takes a site on the dry grassy shore facing the open water, and its house piece is placed with its bed. The full
 * assembly stops here: the data carries no dock or ship templates, which every harbour needs.
 */
class HooliganVillageSiteJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void aShoreChunkGivesAVillageSiteFacingTheSeaAndInlandOrOffshoreChunksDoNot() throws Exception {
        class_6880<class_1959>[] biome = new class_6880[2];
        class_1966 biomes = new class_1966() {
            @Override
            public class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 noise) {
                return x < 250 ? biome[0] : biome[1];
            }
        };
        class_6910 coast = new class_6910() {
            @Override
            public double method_40464(class_6910.class_6912 pos) {
                return Math.clamp(((pos.comp_371() < 1000 ? 72 : 40) - pos.comp_372()) / 8.0, -1.0, 1.0);
            }

            @Override
            public double comp_377() {
                return -1.0;
            }

            @Override
            public double comp_378() {
                return 1.0;
            }
        };
        class_5284 settings = new class_5284(new class_5309(-64, 384, 1, 2), class_2246.field_10340.method_9564(),
                class_2246.field_10382.method_9564(), coast, 63);
        class_3754 generator = new class_3754(biomes, class_6880.method_40223(settings));
        class_3218 world = FabricServerLauncher.boot(generator).method_30002();
        // The host's biomes; the mod's biome tags take them in.
        class_2370<class_1959> registry = (class_2370<class_1959>) world.method_30349().method_30530(class_7924.field_41236);
        biome[0] = registry.add(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656("plains")), new class_1959());
        biome[1] = registry.add(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656("ocean")), new class_1959());
        HooliganVillageStructure structure = new HooliganVillageStructure(new class_3195.class_7302(class_6885.method_40246()));
        class_7138 noise = new class_7138(settings, world.method_8412());

        Optional<class_2338> site = Optional.empty();
        for (int chunkX : new int[] {40, 58, 70}) {
            class_3195.class_7149 context = new class_3195.class_7149(world.method_30349(), generator, biomes, noise,
                    world.method_14183(), world.method_8412(), new class_1923(chunkX, 0), world, b -> true);
            VillageSurfaceHeightCache heights = VillageSurfaceHeightCache.forContext(context);
            Optional<class_2338> found = structure.findGenerationPoint(context, heights).map(point -> point.position());
            if (chunkX == 58) {
                assertEquals(OptionalInt.of(72), VillageTerrainSuitability.suitableCenterHeight(context, heights, 936, 8));
                assertEquals(Optional.of(class_2350.field_11034), HooliganVillageStructure.findOpenWaterDirection(context, heights, 936, 8));
                site = found;
            } else {
                // Inland the sea is beyond 120 blocks; offshore there is no dry land.
                assertTrue(found.isEmpty(), () -> chunkX + ": " + found);
            }
        }
        assertEquals(Optional.of(new class_2338(936, 72, 8)), site);

        HooliganVillagePiece house = new HooliganVillagePiece(world.method_14183(), class_2960.method_60655("bda", "hooligan_village/house_1"),
                site.orElseThrow(), class_2470.field_11467, false);
        class_2791 chunk = world.method_14178().method_21730(58, 0);
        house.method_14931(new class_3233(world, List.of(chunk)), null, generator, world.field_9229,
                new class_3341(928, world.method_31607(), 0, 943, world.method_31600() - 1, 15), new class_1923(58, 0), site.orElseThrow());
        class_2338 bed = house.markers().orElseThrow().beds().getFirst();
        assertTrue(world.method_8320(bed).method_26204() instanceof class_2244);
        assertEquals(class_2742.field_12560, world.method_8320(bed).method_11654(class_2244.field_9967));
        FabricServerLauncher.shutdown();
    }
}
