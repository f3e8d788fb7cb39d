/*
 * Checks the spawn rule registered for the "bda:gronckle" type, through the host's static spawn
 * check, at the fixed spot (0, 64, 0). The block under that spot is first set to one kind, which
 * is allowed, and then swapped for another, which is refused. It is then set back, so the last
 * pair of checks differs from the first only by a wild Gronckle 60 blocks east, inside the
 * 96-block radius the test name gives.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1299;
import net.minecraft.class_1317;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** The host asks the spawn restriction that the mod registered whether a wild Gronckle may spawn. */
class DragonNaturalSpawnJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void naturalGronckleSpawnNeedsRockyGroundAndNoWildDragonWithin96Blocks() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        class_1299<GronckleEntity> gronckle = (class_1299<GronckleEntity>) class_7923.field_41177.method_10223(
                class_2960.method_60655("bda", "gronckle"));
        class_2338 pos = new class_2338(0, 64, 0);
        world.method_8652(pos.method_10074(), class_2246.field_10255.method_9564(), 3);
        assertTrue(class_1317.method_20638(gronckle, world, class_3730.field_16459, pos, world.field_9229));

        world.method_8652(pos.method_10074(), class_2246.field_10219.method_9564(), 3);
        assertFalse(class_1317.method_20638(gronckle, world, class_3730.field_16459, pos, world.field_9229));

        // Restores the allowed block, so only the resident Gronckle can explain the next refusal.
        world.method_8652(pos.method_10074(), class_2246.field_10255.method_9564(), 3);
        GronckleEntity resident = gronckle.method_5883(world);
        resident.method_5814(60.5, 64.0, 0.5);
        world.method_8649(resident);
        assertFalse(class_1317.method_20638(gronckle, world, class_3730.field_16459, pos, world.field_9229));
        // Only natural spawns keep their distance.
        assertTrue(class_1317.method_20638(gronckle, world, class_3730.field_47245, pos, world.field_9229));
        FabricServerLauncher.shutdown();
    }
}
