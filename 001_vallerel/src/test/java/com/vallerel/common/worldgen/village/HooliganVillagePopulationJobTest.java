package com.vallerel.common.worldgen.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.animal.BDAChicken;
import com.vallerel.common.entity.animal.Crow;
import com.vallerel.common.entity.animal.Yak;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.worldgen.BDAWorldgenTypes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1297;
import net.minecraft.class_1472;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_238;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2791;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_3754;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_6544;
import net.minecraft.class_6624;
import net.minecraft.class_6880;
import net.minecraft.class_6916;
import net.minecraft.class_7138;
import net.minecraft.class_7924;
import org.junit.jupiter.api.Test;

/**
 * A generated village with one pen and one house on noise terrain, its start held by its chunk, fills once from
 * the server tick (every 100 ticks, the player near) with its livestock, crows and a resident, who sleeps in its bed at
 * night.
 */
class HooliganVillagePopulationJobTest {

    /**
     * Counts by runtime type, so subclasses count too, and a type that nothing matches counts 0.
     */
    private static <T> long count(List<class_1297> entities, Class<T> type) {
        return entities.stream().filter(type::isInstance).count();
    }

    @Test
    void theVillageFillsOncePennedAnimalsAndOneHooliganPerBedWhoSleepsThereAtNight() throws Exception {
        // Noise terrain: stone up to height 65, two blocks above the pieces' floor, so that the village cuts into it.
        class_5284 settings = new class_5284(new class_5309(-64, 384, 1, 2), class_2246.field_10340.method_9564(),
                class_2246.field_10382.method_9564(), class_6916.method_40481(56, 76, 1.0, -1.0), 63);
        // Every biome query gets a newly built biome, so nothing placed here depends on biome
        // tags.
        class_3754 generator = new class_3754(new class_1966() {
            @Override
            public class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 noise) {
                return class_6880.method_40223(new class_1959());
            }
        }, class_6880.method_40223(settings));
        class_3218 world = FabricServerLauncher.boot(generator).method_30002();
        // The village fills at nightfall (day time 13000).
        FabricServerLauncher.tickServer(12900);
        // The pieces as the village generation places them.
        HooliganVillagePiece pen = new HooliganVillagePiece(world.method_14183(), class_2960.method_60655("bda", "hooligan_village/animal_pen_true"),
                new class_2338(4, 64, 4), class_2470.field_11467, false);
        HooliganVillagePiece house = new HooliganVillagePiece(world.method_14183(), class_2960.method_60655("bda", "hooligan_village/house_1"),
                new class_2338(24, 64, 4), class_2470.field_11467, false);
        List<class_2791> chunks = new ArrayList<>();
        // Chunks x 0..1 and z -1..1, six in all: the house at x 24 lies in chunk 1 (24 >> 4), and
        // both pieces may spill into the z neighbours.
        for (int chunkX = 0; chunkX <= 1; chunkX++) {
            for (int chunkZ = -1; chunkZ <= 1; chunkZ++) chunks.add(world.method_14178().method_21730(chunkX, chunkZ));
        }
        // All six chunks share one region, so a piece can place blocks across chunk borders while
        // one chunk is generated.
        class_3233 region = new class_3233(world, chunks);
        // What the chunk generator does for each chunk: its noise terrain, then the pieces that reach into it.
        for (class_2791 chunk : chunks) generator.method_12088(null, new class_7138(settings, world.method_8412()), null, chunk);
        for (class_2791 chunk : chunks) {
            class_1923 pos = chunk.method_12004();
            // The whole chunk column from the lowest to the highest build height, so each piece
            // places only its part inside this chunk.
            class_3341 box = new class_3341(pos.method_8326(), world.method_31607(), pos.method_8328(), pos.method_8327(), world.method_31600() - 1, pos.method_8329());
            pen.method_14931(region, null, null, world.field_9229, box, pos, pen.method_14935().method_22874());
            house.method_14931(region, null, null, world.field_9229, box, pos, house.method_14935().method_22874());
        }
        // The village structure of the data, its start held by its chunk as the chunk generator leaves it.
        class_3195 structure = world.method_30349().method_30530(class_7924.field_41246).method_10223(BDAWorldgenTypes.HOOLIGAN_VILLAGE_ID);
        // Start at chunk (0, 0) with 0 references, holding the pen and the house as its pieces.
        class_3449 start = new class_3449(structure, new class_1923(0, 0), 0, new class_6624(List.of(pen, house)));
        world.method_14178().method_21730(0, 0).method_12016().put(structure, start);
        // Spans -64..96 across and 0..128 in height, enclosing both pieces and whatever spawns
        // around them.
        class_238 area = new class_238(-64, 0, -64, 96, 128, 96);

        // 12900 + 100 brings day time to 13000, so the first 100-tick pass falls on nightfall.
        FabricServerLauncher.tickServer(100);

        List<class_1297> residents = world.method_8333(null, area, entity -> true);
        // One pen holds one yak, two chickens and three sheep.
        assertEquals(1, count(residents, Yak.class));
        assertEquals(2, count(residents, BDAChicken.class));
        assertEquals(3, count(residents, class_1472.class));
        // The crow count varies, so only its range of 3 to 6 is fixed.
        assertTrue(count(residents, Crow.class) >= 3 && count(residents, Crow.class) <= 6);
        // The house has one bed, so one Hooligan moves in and takes it.
        List<HooliganEntity> hooligans = residents.stream().filter(HooliganEntity.class::isInstance).map(HooliganEntity.class::cast).toList();
        assertEquals(1, hooligans.size());
        class_2338 bed = house.markers().orElseThrow().beds().getFirst();
        // The bed is read back from the saved "BdaBed" long, so this checks what gets stored and
        // not only the live field.
        assertEquals(bed, class_2338.method_10092(hooligans.getFirst().method_5647(new class_2487()).method_10537("BdaBed")));

        FabricServerLauncher.tickServer(100);
        // A second pass 100 ticks later must add nobody: the village fills only once.
        assertEquals(residents.size(), world.method_8333(null, area, entity -> true).size());
        // At night the Hooligan goes in and sleeps in its bed.
        FabricServerLauncher.tickServer(200);
        // Day time is now 13200, deep enough into night for the Hooligan to be in bed.
        assertEquals(Optional.of(bed), hooligans.getFirst().method_18398());
        FabricServerLauncher.shutdown();
    }
}
