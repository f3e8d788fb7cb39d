/*
 * Boots a server over a hand-built coast and checks that the chunk the village placement picks
 * grows one complete hooligan village, and that the marine starts around it build the harbour and
 * fleet that village reserved. The biome source and the density function both read the shared
 * shore array on every call, so the coast exists only once shore is set, after the placement's
 * chunk is known. Starts are made through startIn: first for the village chunk and two distant
 * chunks, then for each satellite chunk the placement accepts. Finally one house is placed chunk
 * by chunk into the live world, and its bed is checked.
 */
package com.vallerel.common.worldgen.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.worldgen.BDAWorldgenTypes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2370;
import net.minecraft.class_2742;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_3754;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_5321;
import net.minecraft.class_6544;
import net.minecraft.class_6880;
import net.minecraft.class_6910;
import net.minecraft.class_7138;
import net.minecraft.class_7869;
import net.minecraft.class_7924;
import org.junit.jupiter.api.Test;

/**
 * On a coast (land at height 72 down a beach to the sea, the sea floor at 40 further out; 512 blocks of coast)
 * the village structure set (data) starts a village in the chunk its placement picks. The village takes the site facing
 * the open sea, assembles the great hall, eight houses and a pen and reserves its harbour; the marine starts around it
 * then emit the harbour, the catapult tower, the statue pair and the ships. A house placed in the world gets its bed.
 */
class HooliganVillageSiteJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void thePlacedChunkGrowsACompleteVillageWhoseMarineStartsBuildItsHarbourAndFleet() throws Exception {
        // shore[0] is the block x where land ends (land lies west of it), and shore[1] is the z
        // centre of the 512-block stretch; both stay zero until the placement's chunk is known.
        int[] shore = new int[2];
        // The array lets the anonymous biome source see holders that are registered only after the
        // server boots; until then it returns null.
        class_6880<class_1959>[] biome = new class_6880[2];
        class_1966 biomes = new class_1966() {
            @Override
            public class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 noise) {
                // The biome coordinates are multiplied by 4 before they are compared with the
                // block-unit shore values: plains west of the shore within 256 blocks of its z
                // centre, and ocean everywhere else, including beyond the ends of the stretch.
                return x * 4 < shore[0] && Math.abs(z * 4 - shore[1]) < 256 ? biome[0] : biome[1];
            }
        };
        class_6910 coast = new class_6910() {
            @Override
            public double method_40464(class_6910.class_6912 pos) {
                // out is how far a column lies outside the land rectangle, the larger of its
                // distance east of the shore and its distance past the 256-block half-width; it is
                // negative inside, e.g. 100 blocks west on the centre line gives max(-100, -256) =
                // -100.
                int out = Math.max(pos.comp_371() - shore[0], Math.abs(pos.comp_373() - shore[1]) - 256);
                // Below -32 the land is flat at 72; from -32 to -2 the beach falls linearly from
                // 62 + 10 = 72 to 62; past that the floor drops one block per block, from 61 at -1
                // to a floor of 40 from out = 20.
                double height = out < -32 ? 72 : out <= -2 ? 62 - (out + 2) / 3.0 : Math.max(40, 60 - out);
                // Density is positive below the surface height and negative above it, ramped over
                // 8 blocks and clamped, e.g. surface 72 at y 68 gives (72 - 68) / 8 = 0.5.
                return Math.clamp((height - pos.comp_372()) / 8.0, -1.0, 1.0);
            }

            @Override
            public double comp_377() {
                // The reported minimum and maximum equal the clamp bounds used in the density
                // above.
                return -1.0;
            }

            @Override
            public double comp_378() {
                return 1.0;
            }
        };
        // The settings give a world starting at y -64 and spanning 384 blocks, with the coast as
        // density and a sea level of 63.
        class_5284 settings = new class_5284(new class_5309(-64, 384, 1, 2), class_2246.field_10340.method_9564(),
                class_2246.field_10382.method_9564(), coast, 63);
        class_3754 generator = new class_3754(biomes, class_6880.method_40223(settings));
        // The world returned here is the one every later lookup, start and placement reads from
        // and writes to.
        class_3218 world = FabricServerLauncher.boot(generator).method_30002();
        // The host's biomes; the mod's biome tags take them in.
        class_2370<class_1959> registry = (class_2370<class_1959>) world.method_30349().method_30530(class_7924.field_41236);
        biome[0] = registry.add(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656("plains")), new class_1959());
        biome[1] = registry.add(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656("ocean")), new class_1959());
        // Seed and noise config are built once and shared by every start made below.
        long seed = world.method_8412();
        class_7138 noise = new class_7138(settings, seed);
        // The structure and its placement are read from the data registries; the cast fails with
        // ClassCastException if the structure set names another placement type.
        class_3195 structure = world.method_30349().method_30530(class_7924.field_41246).method_10223(BDAWorldgenTypes.HOOLIGAN_VILLAGE_ID);
        HooliganVillagePlacement placement = (HooliganVillagePlacement) world.method_30349().method_30530(class_7924.field_41248)
                .method_10223(BDAResource.resource("hooligan_villages")).comp_511();
        // This placement calculator is what the placement's own acceptance check takes.
        class_7869 placements = world.method_14178().method_46642();
        // What the chunk generator does for a chunk its structure set places: the structure start, in the structure's biomes.
        Function<class_1923, class_3449> startIn = chunk -> structure.method_41614(world.method_30349(), generator, biomes, noise,
                world.method_14183(), seed, chunk, 0, world, structure.method_41607()::method_40241);

        // The chunk the placement picks for region 0, 0 of this seed; the assertion confirms the
        // placement's own check accepts it.
        class_1923 chunk = placement.method_40169(seed, 0, 0);
        assertTrue(placement.method_41639(placements, chunk.field_9181, chunk.field_9180));
        // The shore goes 64 blocks east of the chunk's centre and is centred on it in z, so the
        // site has land under it and open sea to one side, matching the shore direction asserted
        // below.
        shore[0] = chunk.method_33940() + 64;
        shore[1] = chunk.method_33942();
        // startIn reads shore at call time through the biome and density objects, so this start
        // sees the coast set just above.
        class_3449 village = startIn.apply(chunk);
        List<HooliganVillagePiece> pieces = village.method_14963().stream()
                .filter(HooliganVillagePiece.class::isInstance).map(HooliganVillagePiece.class::cast).toList();
        assertEquals(1, pieces.stream().filter(HooliganVillagePiece::isGreatHall).count());
        // Nine residences are the great hall plus eight houses, since the great hall also counts
        // as a residence.
        assertEquals(9, pieces.stream().filter(HooliganVillagePiece::isResidence).count());
        assertEquals(1, pieces.stream().filter(HooliganVillagePiece::isAnimalPen).count());
        // orElseThrow fails the test when the village start's pieces carry no harbour reservation.
        VillageHarborReservation.Reservation harbour = VillageHarborReservation.find(village.method_14963()).orElseThrow();
        assertEquals(class_2350.field_11034, harbour.shore());
        // Inland (no open water within 120 blocks) and offshore (no dry land) the placed chunks start nothing.
        assertFalse(startIn.apply(placement.method_40169(seed, -26, 0)).method_16657());
        assertFalse(startIn.apply(placement.method_40169(seed, 26, 0)).method_16657());

        // Only satellites the placement accepts are started, and every piece they produce is cast,
        // so any non-coastal piece throws ClassCastException.
        List<HooliganVillageCoastalPiece> marine = new ArrayList<>();
        for (class_1923 satellite : HooliganMarineStructure.satelliteChunks(chunk)) {
            if (placement.method_41639(placements, satellite.field_9181, satellite.field_9180)) {
                startIn.apply(satellite).method_14963().forEach(piece -> marine.add((HooliganVillageCoastalPiece) piece));
            }
        }
        // Every marine piece must name this village's chunk as its parent.
        assertTrue(marine.stream().allMatch(piece -> piece.parentVillageChunk().equals(Optional.of(chunk))));
        List<HooliganVillageCoastalPiece> harbours = marine.stream().filter(HooliganVillageCoastalPiece::isHarbor).toList();
        assertEquals(1, harbours.size());
        // The marine harbour piece occupies exactly the box the village reserved.
        assertEquals(harbour.harbor().method_14935(), harbours.getFirst().method_14935());
        assertEquals(1, marine.stream().filter(HooliganVillageCoastalPiece::isCatapultTower).count());
        assertEquals(2, marine.stream().filter(HooliganVillageCoastalPiece::isStatue).count());
        // Seven pieces are the harbour, the tower and the two statues, leaving three for the
        // ships.
        assertEquals(7, marine.size());

        // The great hall is excluded because it also reports isResidence.
        HooliganVillagePiece house = pieces.stream().filter(piece -> piece.isResidence() && !piece.isGreatHall()).findFirst().orElseThrow();
        class_3341 bounds = house.method_14935();
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. a box from x 37 to 60
        // spans chunks 2 to 3.
        for (int chunkX = bounds.method_35415() >> 4; chunkX <= bounds.method_35418() >> 4; chunkX++) {
            for (int chunkZ = bounds.method_35417() >> 4; chunkZ <= bounds.method_35420() >> 4; chunkZ++) {
                class_1923 at = new class_1923(chunkX, chunkZ);
                // Each call gets a region over just that chunk and a clip box of that chunk's full
                // column height, so the house is written one chunk at a time.
                house.method_14931(new class_3233(world, List.of(world.method_14178().method_21730(chunkX, chunkZ))), null, generator,
                        world.field_9229, new class_3341(at.method_8326(), world.method_31607(), at.method_8328(), at.method_8327(),
                                world.method_31600() - 1, at.method_8329()), at, bounds.method_22874());
            }
        }
        // The first bed position recorded in the house's markers is the one checked in the world.
        class_2338 bed = house.markers().orElseThrow().beds().getFirst();
        assertTrue(world.method_8320(bed).method_26204() instanceof class_2244);
        assertEquals(class_2742.field_12560, world.method_8320(bed).method_11654(class_2244.field_9967));
        FabricServerLauncher.shutdown();
    }
}
