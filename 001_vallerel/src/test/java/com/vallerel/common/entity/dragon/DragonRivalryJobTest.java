package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

/** A wild Night Fury that meets a wild Gronckle watches it, warns it, then takes it as its target. */
class DragonRivalryJobTest {

    @Test
    void nightFuryObservesThenWarnsThenEngagesAGronckleRival() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonJobWorld.stoneFloor(world, 24);
        FabricServerLauncher.player().method_31549().field_7477 = true;
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        // The Gronckle is 15 blocks along +Z, facing back toward the Night Fury.
        GronckleEntity gronckle = DragonJobWorld.spawn(world, "gronckle", 0.5, 15.5, 180.0F);

        // Observation lasts 20 ticks, the warning 60 more; only then does the rival become the target.
        DragonJobWorld.tick(10, fury, gronckle);
        // At 10 ticks the Night Fury is inside the 20 tick observation. At 50 it is inside the
        // warning, which runs from tick 20 to 80. At 100 it is past 80.
        assertEquals(DragonEntity.BehaviorState.OBSERVE, fury.getBehavior());
        DragonJobWorld.tick(40, fury, gronckle);
        assertEquals(DragonEntity.BehaviorState.WARNING, fury.getBehavior());
        // The Night Fury holds no target while it is still warning.
        assertNull(fury.method_5968());
        DragonJobWorld.tick(50, fury, gronckle);
        assertSame(gronckle, fury.method_5968());
        assertEquals(DragonEntity.BehaviorState.AGGRO, fury.getBehavior());
        FabricServerLauncher.shutdown();
    }
}
