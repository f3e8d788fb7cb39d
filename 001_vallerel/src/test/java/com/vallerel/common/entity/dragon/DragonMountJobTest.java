package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** Job 23: the owner saddles a grown Night Fury with the dragon saddle, then climbs on with an empty hand. */
class DragonMountJobTest {

    @Test
    void ownerSaddlesThenRidesTheDragon() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonJobWorld.stoneFloor(world, 8);
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        class_3222 owner = FabricServerLauncher.player();
        owner.method_5808(0.5, 64.0, 4.5, 180.0F, 0.0F);
        DragonJobWorld.tameWithStaff(owner, fury);

        owner.method_6122(class_1268.field_5808, new class_1799(DragonJobWorld.item("dragon_saddle")));
        owner.method_7287(fury, class_1268.field_5808);
        assertTrue(fury.isSaddled());
        assertTrue(owner.method_6047().method_7960());

        owner.method_7287(fury, class_1268.field_5808);
        assertSame(fury, owner.method_5854());
        assertSame(owner, fury.method_5642());
        FabricServerLauncher.shutdown();
    }
}
