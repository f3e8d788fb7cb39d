package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** A player offers raw cod to a wild Night Fury from the offering range; the dragon comes, eats and trusts. */
class NaturalTamingJobTest {

    @Test
    void offeredCodIsFetchedAndEatenAndBuildsTrust() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonJobWorld.stoneFloor(world, 24);
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        class_3222 player = FabricServerLauncher.player();
        // 14 blocks: inside the 12..16 band for a first offering; the player stands still.
        player.method_5808(0.5, 64.0, 14.5, 180.0F, 0.0F);
        // Standing in range for 40 ticks without an offering earns no trust.
        DragonJobWorld.tick(40, fury);
        assertEquals(0.0F, fury.getTrust());

        // The offered cod is kept so the test can check later that it has been consumed.
        class_1542 cod = player.method_7329(new class_1799(class_1802.field_8429), false, true);
        DragonJobWorld.tick(5, fury);
        // Within 5 ticks of the offering the dragon must already be feeding.
        assertEquals(DragonEntity.BehaviorState.FEEDING, fury.getBehavior());
        // 100 ticks give it time to cover the 14 blocks and eat.
        DragonJobWorld.tick(100, fury);
        assertTrue(cod.method_31481());
        assertTrue(fury.getTrust() > 0.0F);
        assertTrue(fury.getSuspicion() < 50.0F);
        FabricServerLauncher.shutdown();
    }
}
