package com.vallerel.common.client.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDAConstants;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonJobWorld;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.neoforged.fml.loading.NeoForgeLauncher;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/**
 * On NeoForge: the rider of a dragon spawned on the server rides the client's copy of it; the third-person camera
 * pulls back by the species' camera scale, and the mounted HUD reads that copy.
 */
class MountedCameraDistanceJobTest {

    /**
     * The event starts at 4.0, the on-foot distance; what the listeners leave is the result.
     */
    private static float detachedDistance(class_310 client) {
        class_4184 camera = client.field_1773.method_19418();
        camera.method_19321(client.field_1687, client.field_1724, true, false, 0.5F);
        return NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(camera, 4.0F)).getDistance();
    }

    /** The rider mounts the dragon on the server; after a tick, the client's copy of the dragon carries the client's player. */
    private static class_1297 rideOnTheServer(class_3222 rider, class_1297 dragon, class_310 client) {
        assertTrue(rider.method_5804(dragon));
        // One tick carries the ride over to the client.
        NeoForgeLauncher.tick(1);
        class_1297 copy = client.field_1724.method_5854();
        // The client's entity is a separate object that shares the server dragon's UUID.
        assertNotSame(dragon, copy);
        assertEquals(dragon.method_5667(), copy.method_5667());
        return copy;
    }

    @Test
    void riderCameraDistanceFollowsTheConfigAndTheSpeciesAndTheHudReadsTheClientCopy() throws Exception {
        NeoForgeLauncher.boot(true);
        class_310 client = class_310.method_1551();
        class_3222 rider = NeoForgeLauncher.player();
        // Read before riding; every expected distance below is derived from this value.
        float configured = BDAConstants.config.thirdPersonCameraDistance;
        // On foot, the listener leaves the vanilla 4.0 unchanged.
        assertEquals(4.0F, detachedDistance(client), "on foot: vanilla distance");

        DragonEntity nightFury = DragonJobWorld.spawn(rider.method_51469(), "dragon", 2.5, 2.5, 0.0F);
        nightFury.setDragonLifeStage(DragonLifeStage.BROAD_WING);
        DragonJobWorld.tameWithStaff(rider, nightFury);
        nightFury.setSaddled(true);
        DragonEntity copy = assertInstanceOf(DragonEntity.class, rideOnTheServer(rider, nightFury, client));
        // The Night Fury takes the configured distance unscaled.
        assertEquals(configured, detachedDistance(client), 1.0E-6F);
        assertSame(copy, MountedDragonHost.controlledMount(client.field_1724));
        // The client copy must carry the server's stamina maximum, and it must be positive.
        assertEquals(nightFury.getMountedFlightMaximumStamina(), copy.getMountedFlightMaximumStamina());
        assertTrue(copy.getMountedFlightMaximumStamina() > 0);
        // Only the frame's HUD pass: its entity pass would draw the rider through a mixin accessor of the player model,
        // which the stand-in host does not apply.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new class_332(client, client.method_22940().method_23000()), ignoreFreeze -> 0.5F));
        // The rider dismounts before the next ride.
        rider.method_5848();

        GronckleEntity gronckle = DragonJobWorld.spawn(rider.method_51469(), "gronckle", 2.5, 2.5, 0.0F);
        DragonJobWorld.tameWithStaff(rider, gronckle);
        gronckle.setSaddled(true);
        assertInstanceOf(GronckleEntity.class, rideOnTheServer(rider, gronckle, client));
        // The Gronckle's camera scale is 0.82 of the configured distance.
        assertEquals(configured * 0.82F, detachedDistance(client), 1.0E-6F);
        // This only tells the species apart from the on-foot case if the scaled distance differs
        // from the vanilla 4.0.
        assertTrue(configured * 0.82F > 4.0F);
        NeoForgeLauncher.shutdown();
    }
}
