/*
 * Boots a dedicated server, spawns a Night Fury over a floor, and tames and saddles it through the
 * rider's interactions. It then feeds takeoff and flight intent payloads into the server's play
 * networking as if the rider had sent them, ticking the dragon after each. Flight must start only
 * after the takeoff payload. Forty ticks must lift the dragon above y 70, and intents with a
 * positive yaw rate must turn it by more than 15 degrees. Nose-down intents must then bring it to
 * rest at y 64 with the rider still on.
 */
package com.vallerel.common.server.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonJobWorld;
import com.vallerel.common.network.dragon.MountedFlightIntentPayload;
import com.vallerel.common.network.dragon.MountedTakeoffPayload;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** The rider's takeoff and flight input reach the server; the saddled Night Fury lifts off, climbs, turns and lands. */
class MountedFlightJobTest {

    @Test
    void theRiderTakesOffClimbsTurnsAndLands() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonJobWorld.stoneFloor(world, 40);
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        class_3222 rider = FabricServerLauncher.player();
        rider.method_5808(0.5, 64.0, 4.5, 180.0F, 0.0F);
        DragonJobWorld.tameWithStaff(rider, fury);
        rider.method_6122(class_1268.field_5808, new class_1799(DragonJobWorld.item("dragon_saddle")));
        // The two uses with the saddle in hand must together leave the dragon as the rider's
        // vehicle.
        rider.method_7287(fury, class_1268.field_5808);
        rider.method_7287(fury, class_1268.field_5808);
        assertSame(fury, rider.method_5854());
        DragonJobWorld.tick(10, fury);
        // Ten ticks on the ground without a takeoff payload do not start flight.
        assertFalse(fury.isMountedFlightActive());

        // Each payload goes through the play C2S registry's transfer before receive, the same path
        // the intent helper uses.
        ServerPlayNetworking.receive(rider, PayloadTypeRegistry.playC2S().transfer(new MountedTakeoffPayload(true), rider));
        DragonJobWorld.tick(1, fury);
        assertTrue(fury.isMountedFlightActive());
        DragonJobWorld.tick(40, fury);
        assertTrue(fury.method_23318() > 70.0, () -> "altitude " + fury.method_23318());
        assertSame(fury, rider.method_5854());

        // The rider's flight intents, sent each tick: full throttle with the look swung right turns the heading, then
        // the nose goes down until the dragon lands on the floor.
        float heading = fury.method_36454();
        for (int tick = 1; tick <= 20; tick++) intent(rider, tick, 0.0F, 1.0F, 1.0F);
        // The heading must grow by more than 15 degrees over the 20 intents, so a yaw rate of 1
        // turns toward larger yaw values.
        assertTrue(fury.method_36454() > heading + 15.0F, () -> "heading " + heading + " -> " + fury.method_36454());
        // Sends up to 99 nose-down intents at throttle 0.3 and stops as soon as flight ends, so
        // the assertions below see the landed state.
        for (int tick = 21; tick < 120 && fury.isMountedFlightActive(); tick++) intent(rider, tick, -0.5F, 0.0F, 0.3F);
        assertFalse(fury.isMountedFlightActive());
        assertTrue(fury.method_24828());
        // Within 1e-6 of y 64, the dragon rests on the floor rather than hovering just above it.
        assertEquals(64.0, fury.method_23318(), 1.0E-6);
        assertSame(fury, rider.method_5854());
        FabricServerLauncher.shutdown();
    }

    /**
     * Builds one intent from the sequence, the world's time from method_8510, the pitch rate, yaw
     * rate and throttle, and fixed values for the other fields. It delivers the intent, then ticks
     * the ridden dragon once. The cast assumes the rider is still mounted on a DragonEntity.
     */
    private static void intent(class_3222 rider, long sequence, float pitchRate, float yawRate, float throttle) {
        ServerPlayNetworking.receive(rider, PayloadTypeRegistry.playC2S().transfer(new MountedFlightIntentPayload(sequence,
                rider.method_37908().method_8510(), pitchRate, yawRate, 0.0F, throttle, 0.0F, 0.0F, 0.0F, false, false, true,
                0.0F, 0.0F, 1.0F), rider));
        DragonJobWorld.tick(1, (DragonEntity) rider.method_5854());
    }
}
