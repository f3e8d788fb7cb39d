package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class H21VillageProbeTest {
    @Test
    @SuppressWarnings("unchecked")
    void probe() throws Exception {
        System.setProperty("bda.hooliganVillageCensus.diagnoseAssembly", "true");
        class_1959 plains = new class_1959(), ocean = new class_1959();
        class_6880<class_1959>[] holders = new class_6880[2];
        class_1966 biomes = new class_1966() {
            public class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 n) { return x < 250 ? holders[0] : holders[1]; }
        };
        class_6910 coast = new class_6910() {
            public double method_40464(class_6912 p) { double h = p.comp_371() < 1000 ? 72 : 40; return Math.clamp((h - p.comp_372()) / 8.0, -1.0, 1.0); }
            public double comp_377() { return -1; }
            public double comp_378() { return 1; }
        };
        class_5284 settings = new class_5284(new class_5309(-64, 384, 1, 2), class_2246.field_10340.method_9564(), class_2246.field_10382.method_9564(), coast, 63);
        class_3754 generator = new class_3754(biomes, class_6880.method_40223(settings));
        MinecraftServer server = FabricServerLauncher.boot(generator);
        class_3218 world = server.method_30002();
        class_2370<class_1959> reg = (class_2370<class_1959>) world.method_30349().method_30530(class_7924.field_41236);
        holders[0] = reg.add(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656("plains")), plains);
        holders[1] = reg.add(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656("ocean")), ocean);
        reg.bindTag(VillageCoastalBiomePolicy.LAND, List.of(plains));
        reg.bindTag(VillageCoastalBiomePolicy.OPEN_OCEAN, List.of(ocean));
        for (String id : new String[] {"great_hall", "house_1", "house_2", "house_4", "animal_pen_true"}) {
            var tpl = world.method_14183().method_15094(class_2960.method_60655("bda", "hooligan_village/" + id));
            System.out.println("PROBE tpl " + id + " " + tpl.map(tt -> tt.method_15160() + " beds " + VillageTemplateMetadata.inspect(tt).bedMarkers().size() + " anchor " + VillageTemplateMetadata.inspect(tt).nativeRoadAnchor()));
        }
        HooliganVillageStructure structure = new HooliganVillageStructure(new class_3195.class_7302(class_6885.method_40246()));
        class_7138 noise = new class_7138(settings, 1L);
        for (int cx : new int[] {56, 57, 58, 59}) {
            long t = System.nanoTime();
            class_3449 start = structure.method_41614(world.method_30349(), generator, biomes, noise, world.method_14183(), 1L, new class_1923(cx, 0), 0, world, b -> true);
            System.out.println("PROBE chunk " + cx + " took " + (System.nanoTime() - t) / 1e6 + "ms valid " + start.method_16657() + " pieces " + start.method_14963().size());
        }
        FabricServerLauncher.shutdown();
    }
}
