/*
 * Checks dragon breeding and growing up end to end on one Fabric server shared by every test in
 * the class. boot starts it once and keeps its world and player in static fields, and stop shuts
 * it down after the last test. Each test spawns its dragons through ownedNightFury. Dragons are
 * never removed from the shared world, so the two tests use opposite corners of the floor.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.block.entity.DragonEggBlockEntity;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Breeding and growing up, on the Fabric server launcher. */
class DragonLifeJobsTest {
    /**
     * Set once in boot and used by both tests; it is never replaced.
     */
    private static class_3218 world;
    private static class_3222 player;

    @BeforeAll
    static void boot() throws Exception {
        world = FabricServerLauncher.boot().method_30002();
        player = FabricServerLauncher.player();
        // Lays stone at y = -1 for x and z from -24 to 24, a 49 by 49 floor. Dragons spawned at y
        // = 0 stand on it, and it covers both tests' spawn points and the egg search box.
        for (int x = -24; x <= 24; x++)
            for (int z = -24; z <= 24; z++) world.method_8652(new class_2338(x, -1, z), class_2246.field_10340.method_9564(), 3);
    }

    @AfterAll
    static void stop() throws Exception {
        FabricServerLauncher.shutdown();
    }

    /**
     * Builds the dragon from the registered "bda:dragon" type, so its species comes from that type
     * and not from this helper's name. Owner, both flags and the life stage are set before the
     * dragon is added to the world.
     */
    private static DragonEntity ownedNightFury(double x, double z, DragonLifeStage stage) {
        DragonEntity dragon = (DragonEntity) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "dragon")).method_5883(world);
        dragon.method_5808(x, 0, z, 0, 0);
        dragon.method_6170(player);
        dragon.method_6173(true, true);
        dragon.setDragonLifeStage(stage);
        world.method_8649(dragon);
        return dragon;
    }

    @Test
    void feedingTwoOwnedBroadWingsLaysAnOwnedEggBetweenThem() {
        DragonEntity first = ownedNightFury(-10.5, -10.5, DragonLifeStage.BROAD_WING);
        DragonEntity second = ownedNightFury(-6.5, -10.5, DragonLifeStage.BROAD_WING);
        for (DragonEntity parent : new DragonEntity[] {first, second}) {
            // A fresh stack of four goes into the main hand before each feeding, so the second
            // parent never depends on what the first feeding left behind.
            player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8209, 4));
            parent.method_5688(player, class_1268.field_5808);
            assertTrue(parent.method_6479(), "in love after breeding food");
        }
        DragonEggBlockEntity egg = null;
        // Allows up to 400 ticks and scans for the egg after each one. The box runs from x -14 to
        // -3, y -1 to 3 and z -14 to -7, reaching 3.5 blocks past the parents at x -10.5 and -6.5,
        // z -10.5. Each loop also tests egg == null, so the scan stops at the first egg.
        for (int tick = 0; tick < 400 && egg == null; tick++) {
            FabricServerLauncher.tickServer(1);
            for (int x = -14; x <= -3 && egg == null; x++)
                for (int y = -1; y <= 3 && egg == null; y++)
                    for (int z = -14; z <= -7 && egg == null; z++)
                        if (world.method_8321(new class_2338(x, y, z)) instanceof DragonEggBlockEntity found) egg = found;
        }
        assertNotNull(egg, "an egg block between the parents");
        assertEquals(DragonBreedingRules.Species.NIGHT_FURY, egg.snapshot().species());
        assertEquals(player.method_5667(), egg.snapshot().owner());
        // Compared as sets because either parent may be stored first.
        assertEquals(java.util.Set.of(first.method_5667(), second.method_5667()),
                java.util.Set.of(egg.snapshot().firstParent(), egg.snapshot().secondParent()));
        assertFalse(first.method_6479());
    }

    @Test
    void aTinyToothGrowsIntoAShortWingThenABroadWing() {
        DragonEntity dragon = ownedNightFury(10.5, 10.5, DragonLifeStage.TINY_TOOTH);
        float tinyHealth = dragon.method_6063();
        float tinyWidth = dragon.method_17681();
        assertFalse(DragonLifeStageRules.canRideOrSaddle(dragon.getDragonLifeStage()));
        // Puts the stage two ticks short of its duration, so five server ticks carry it across the
        // boundary without waiting out the whole stage.
        dragon.setDragonLifeStageTicks(DragonLifeStage.TINY_TOOTH.durationTicks() - 2);
        FabricServerLauncher.tickServer(5);
        assertEquals(DragonLifeStage.SHORT_WING, dragon.getDragonLifeStage());
        assertTrue(dragon.method_6063() > tinyHealth, "more health");
        assertTrue(dragon.method_17681() > tinyWidth, "wider hitbox");
        dragon.setDragonLifeStageTicks(DragonLifeStage.SHORT_WING.durationTicks() - 2);
        FabricServerLauncher.tickServer(5);
        assertEquals(DragonLifeStage.BROAD_WING, dragon.getDragonLifeStage());
        assertTrue(DragonLifeStageRules.canRideOrSaddle(dragon.getDragonLifeStage()));
    }
}
