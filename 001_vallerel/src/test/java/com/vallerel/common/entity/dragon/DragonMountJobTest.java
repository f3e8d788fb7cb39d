package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The owner saddles a grown Night Fury or Gronckle with the dragon saddle, climbs on with an empty hand and rides it on the ground. */
class DragonMountJobTest {

    @ParameterizedTest
    @ValueSource(strings = {"dragon", "gronckle"})
    void ownerSaddlesRidesAndSteersTheDragon(String species) throws Exception {
        // Each run boots its own server and shuts it down at the end, so the two species start
        // from fresh worlds.
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonJobWorld.stoneFloor(world, 8);
        class_1308 dragon = DragonJobWorld.spawn(world, species, 0.5, 0.5, 0.0F);
        class_3222 owner = FabricServerLauncher.player();
        // The owner stands 4 blocks along +Z from the dragon, at yaw 180, facing back toward it.
        owner.method_5808(0.5, 64.0, 4.5, 180.0F, 0.0F);
        DragonJobWorld.tameWithStaff(owner, dragon);

        owner.method_6122(class_1268.field_5808, new class_1799(DragonJobWorld.item("dragon_saddle")));
        // The first use with the saddle saddles the dragon and consumes the saddle. The empty hand
        // checked next is what makes the second use mount rather than saddle.
        owner.method_7287(dragon, class_1268.field_5808);
        assertTrue(((DragonProfileHost) dragon).isSaddled());
        assertTrue(owner.method_6047().method_7960());

        owner.method_7287(dragon, class_1268.field_5808);
        assertSame(dragon, owner.method_5854());
        assertSame(owner, dragon.method_5642());

        // The rider looks along +X and holds forward: the dragon turns to the rider's look and walks that way.
        owner.method_36456(-90.0F);
        owner.field_6250 = 1.0F;
        DragonJobWorld.tick(40, dragon);
        // A tolerance of 1 degree on the turn. x > 2 means the dragon moved more than 1.5 blocks
        // along +X from 0.5 within 40 ticks.
        assertEquals(-90.0F, dragon.method_36454(), 1.0F);
        assertTrue(dragon.method_23317() > 2.0, () -> "x " + dragon.method_23317());
        FabricServerLauncher.shutdown();
    }

    @Test
    void nightFuryRiderCameraSitsAtTheBodyAnchorAboveAndAheadOfTheSeat() {
        DragonRiderAttachmentRules.AttachmentProfile profile = DragonRiderAttachmentRules.NIGHT_FURY;
        // Seat: locator_seat at (0, 28, 7) model units is (0, 1.75, -0.4375) blocks in body space.
        assertEquals(-0.4375, profile.seatZ(), 1.0E-9);
        // The camera is the body-relative first-person anchor (0, 2.3, -0.2).
        assertEquals(2.3, profile.cameraY(), 1.0E-9);
        assertEquals(-0.2, profile.cameraZ(), 1.0E-9);
    }
}
