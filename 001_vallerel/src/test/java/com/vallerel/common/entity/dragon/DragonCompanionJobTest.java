/*
 * Boots a server, lays a stone floor, spawns a dragon with a player beside it and tames it with
 * the staff, which must leave it on FOLLOW. The player is then moved away and the dragon is ticked
 * until it settles. The final checks compare its position across 20 more ticks, its distance to
 * the owner against the follow-start threshold and its height.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** A tamed Night Fury on FOLLOW walks after its owner when the owner goes 50 blocks away. */
class DragonCompanionJobTest {

    @Test
    void followingDragonWalksBackToItsOwner() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonJobWorld.stoneFloor(world, 60);
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        class_3222 owner = FabricServerLauncher.player();
        // The owner stands at y 64, four blocks along Z from the spawn coordinates, so taming
        // happens close by.
        owner.method_5808(0.5, 64.0, 4.5, 180.0F, 0.0F);
        DragonJobWorld.tameWithStaff(owner, fury);
        assertEquals(DragonCommand.FOLLOW, fury.getCommand());
        DragonJobWorld.tick(20, fury);

        // Moving the owner 40 blocks along X and 26 along Z, about 47.7 blocks, puts it far beyond
        // the 15-block start distance.
        owner.method_33574(new class_243(40.5, 64.0, 30.5));
        DragonJobWorld.tick(300, fury);
        // It has stopped inside the radius from which following would start again.
        class_243 settled = fury.method_19538();
        DragonJobWorld.tick(20, fury);
        // Exact equality, so even a tiny drift over the 20 extra ticks fails the test.
        assertEquals(settled, fury.method_19538());
        assertTrue(fury.method_5739(owner) <= DragonFollowRules.FOLLOW_START_DISTANCE, () -> "distance " + fury.method_5739(owner));
        // The dragon must end on the owner's level of y 64, within 1e-6.
        assertEquals(64.0, fury.method_23318(), 1.0E-6);
        FabricServerLauncher.shutdown();
    }
}
