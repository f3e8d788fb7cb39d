package com.vallerel.common.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonBreedingRules;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonIncubationRules;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** Job 30: place a dragon egg, keep it warm and hatch it. */
class DragonEggHatchJobTest {

    static void use(class_3218 world, class_3222 player, String itemId, class_2338 target) {
        class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60655("bda", itemId));
        class_1799 stack = new class_1799(item);
        player.method_6122(class_1268.field_5808, stack);
        item.method_7884(new class_1838(world, player, class_1268.field_5808, stack,
                new class_3965(class_243.method_24953(target), class_2350.field_11036, target, false)));
    }

    @Test
    void aWarmEggHatchesIntoATinyToothOwnedByItsPlacer() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        class_3222 player = FabricServerLauncher.player();
        // A survival player: the egg is bound to its source, which is saved to the player's data file first.
        for (int x = 0; x <= 8; x++)
            for (int z = 0; z <= 8; z++) world.method_8652(new class_2338(x, -1, z), class_2246.field_10340.method_9564(), 3);
        class_2338 eggPos = new class_2338(4, 0, 4);
        use(world, player, "night_fury_egg", eggPos.method_10074());
        DragonEggBlockEntity egg = (DragonEggBlockEntity) world.method_8321(eggPos);
        assertEquals(DragonBreedingRules.Species.NIGHT_FURY, egg.snapshot().species());
        assertEquals(player.method_5667(), egg.snapshot().owner());
        assertTrue(player.method_6047().method_7960());
        FabricServerLauncher.tickServer(40);
        // Cold: no incubation progress.
        assertEquals(0, egg.snapshot().incubationTicks());
        world.method_8652(new class_2338(6, 0, 4), class_2246.field_10164.method_9564(), 3);
        FabricServerLauncher.tickServer(DragonIncubationRules.INCUBATION_TICKS / 2);
        assertEquals(DragonIncubationRules.State.INCUBATING, egg.incubationState());
        assertEquals(50, egg.incubationPercent());
        FabricServerLauncher.tickServer(DragonIncubationRules.INCUBATION_TICKS / 2 + 200);
        List<DragonEntity> hatched = world.method_8390(DragonEntity.class, new class_238(eggPos).method_1014(3), e -> true);
        assertEquals(1, hatched.size());
        DragonEntity baby = hatched.get(0);
        assertEquals(DragonLifeStage.TINY_TOOTH, baby.getDragonLifeStage());
        assertEquals(player.method_5667(), baby.method_6139());
        assertTrue(baby.method_6181());
        FabricServerLauncher.shutdown();
    }
}
