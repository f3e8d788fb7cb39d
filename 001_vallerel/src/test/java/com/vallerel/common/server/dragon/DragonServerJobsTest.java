/*
 * Boots the client launcher with its integrated server once and runs end-to-end checks of dragons
 * as one shared player. The checks cover a charged mounted shot, the recall roster and call flow,
 * profile records after an unload and after a death, and egg placement custody. boot also lays a
 * one-block floor at y -1 so that dragons spawned at y 0 stand on it. clearWorld runs after each
 * test and removes every entity that is not a player, so dragons and drops from one test do not
 * reach the next. Time moves only through FabricClientLauncher.tickClient, which steps both sides
 * together.
 */
package com.vallerel.common.server.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.block.entity.DragonEggBlockEntity;
import com.vallerel.common.client.dragon.DragonProfileClientRequests;
import com.vallerel.common.client.dragon.DragonRecallClientState;
import com.vallerel.common.client.dragon.DragonRosterClientState;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.common.network.dragon.DragonRecallStatusPayload.Status;
import com.vallerel.common.network.dragon.DragonRosterSnapshotPayload;
import com.vallerel.common.network.dragon.MountedPlasmaChargePayload;
import com.vallerel.common.entity.projectile.NightFuryPlasmaProjectile;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mounted attacks, roster and recall, profile persistence and egg custody, on the Fabric client launcher. */
class DragonServerJobsTest {
    /**
     * Set once in boot and never reassigned, so every test acts on the same server, world and
     * player and must leave them usable.
     */
    private static MinecraftServer server;
    private static class_3218 world;
    private static class_3222 player;

    @BeforeAll
    static void boot() throws Exception {
        FabricClientLauncher.boot();
        server = FabricClientLauncher.server();
        world = server.method_30002();
        // get(0) assumes the launcher has already joined at least one player; boot throws if the
        // list is empty.
        player = server.method_3760().method_14571().get(0);
        // The floor covers x and z from -48 to 48, 97 blocks each way. Dragons placed farther out,
        // such as the one at x 300.5, are past its edge.
        for (int x = -48; x <= 48; x++)
            for (int z = -48; z <= 48; z++) world.method_8652(new class_2338(x, -1, z), class_2246.field_10340.method_9564(), 3);
    }

    @AfterAll
    static void stop() throws Exception {
        FabricClientLauncher.shutdown();
    }

    @AfterEach
    void clearWorld() {
        // The shared player is reset before the sweep, and the sweep's filter spares it.
        player.method_5848();
        // The box reaches 400 blocks out each way, wide enough to take in the far dragon at x
        // 300.5 and anything spawned near it.
        for (class_1297 e : world.method_8333(null, new class_238(-400, -70, -400, 400, 400, 400), e -> !(e instanceof class_1657))) e.method_31472();
        // One tick lets the removals be processed before the next test begins.
        FabricClientLauncher.tickClient(1);
    }

    private static DragonEntity ownedNightFury(double x, double z) {
        return ownedNightFury(x, z, dragon -> { });
    }

    /** A Broad Wing Night Fury tamed by the player; setup runs before the dragon enters the world. */
    private static DragonEntity ownedNightFury(double x, double z, java.util.function.Consumer<DragonEntity> setup) {
        // Looks up the entity type registered as bda:dragon and builds it in the shared world; the
        // cast assumes that type creates a DragonEntity.
        DragonEntity dragon = (DragonEntity) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "dragon")).method_5883(world);
        // Placed at y 0 with zero rotation, on top of the floor laid in boot.
        dragon.method_5808(x, 0, z, 0, 0);
        // These two calls bind the dragon to the shared player; callingSomeoneElsesDragonFails
        // replaces that owner in its setup.
        dragon.method_6170(player);
        dragon.method_6173(true, true);
        dragon.setDragonLifeStage(DragonLifeStage.BROAD_WING);
        // Setup runs before the world add, so a saddle or owner change is already in place on the
        // dragon's first tick.
        setup.accept(dragon);
        world.method_8649(dragon);
        return dragon;
    }

    // Mounted attacks.
    @Test
    void aChargedPlasmaShotLeavesAlongTheRidersAim() {
        // The dragon is saddled before it spawns, and the mount call must succeed for the test to
        // go on.
        DragonEntity dragon = ownedNightFury(0.5, 0.5, mount -> mount.setSaddled(true));
        assertTrue(player.method_5804(dragon));
        // Yaw -90 with pitch 0 aims the rider level along +X, so the shot's heading can be checked
        // against the X axis.
        player.method_36456(-90.0F);
        player.method_36457(0.0F);
        // Start and release both go through the client-to-server channel with the same argument
        // 0L. Thirty ticks of held charge must leave the server-side charge counter above zero.
        BDANetwork.sendToServer(MountedPlasmaChargePayload.start(0L));
        FabricClientLauncher.tickClient(30);
        assertTrue(dragon.getMountedRangedChargeTicks() > 0, "charging");
        BDANetwork.sendToServer(MountedPlasmaChargePayload.release(0L));
        List<NightFuryPlasmaProjectile> shots = List.of();
        // Polls for up to 40 ticks, because the projectile may appear a tick or more after
        // release. The loop stops on the first tick that finds any shot, so assertEquals(1, ...)
        // catches two shots spawned on that tick.
        for (int tick = 0; tick < 40 && shots.isEmpty(); tick++) {
            FabricClientLauncher.tickClient(1);
            shots = world.method_8390(NightFuryPlasmaProjectile.class, new class_238(-100, -10, -100, 100, 50, 100), e -> true);
        }
        assertEquals(1, shots.size());
        // The normalized velocity is a unit heading. An x part above 0.95 means the shot is within
        // about 18 degrees of +X, since acos(0.95) is about 18.2.
        class_243 heading = shots.get(0).method_18798().method_1029();
        // Yaw -90 looks along +X.
        assertTrue(heading.field_1352 > 0.95, "heading " + heading);
        // The dragon, not the rider, must be what method_24921 returns for the shot.
        assertEquals(dragon, shots.get(0).method_24921());
    }

    // DragonRecallServerService: roster, request, approach, arrival, clearing.
    @Test
    void aCalledDragonIsListedFliesToItsOwnerAndLands() {
        // x 40.5 lies inside the floor and under the 256-block distance at which staging starts,
        // so this recall has to fly the whole way.
        DragonEntity dragon = ownedNightFury(40.5, 0.5);
        dragon.method_5665(class_2561.method_43470("Toothless"));
        UUID id = dragon.method_5667();
        // One tick lets the new dragon register before the roster refresh; the second tick
        // delivers the refreshed snapshot to the client state.
        FabricClientLauncher.tickClient(1);
        DragonRosterClientState.requestRefresh();
        FabricClientLauncher.tickClient(1);
        DragonRosterSnapshotPayload.Entry entry = DragonRosterClientState.entries().stream()
                .filter(e -> e.dragonId().equals(id)).findFirst().orElseThrow();
        assertEquals("Toothless", entry.dragonNameText());
        // A non-negative entity id marks the entry as a loaded dragon, as the assertion message
        // states.
        assertTrue(entry.entityId() >= 0, "listed as loaded");

        // The client sets SEARCHING at once, before any tick passes. Two ticks later the server's
        // answer has turned it into COMING.
        DragonProfileClientRequests.callDragon(id);
        assertEquals(Status.SEARCHING, DragonRecallClientState.status(id).orElseThrow());
        FabricClientLauncher.tickClient(2);
        assertEquals(Status.COMING, DragonRecallClientState.status(id).orElseThrow());
        assertTrue(DragonRecallServerService.isApproachingOwner(dragon, player));
        assertTrue(DragonRecallServerService.suppressesLocationUpdate(server, id));

        // Runs at most 400 ticks and stops as soon as the recall ends, so a recall that never
        // finishes fails the next assertion instead of hanging.
        for (int tick = 0; tick < 400 && DragonRecallServerService.isRecalling(dragon); tick++) FabricClientLauncher.tickClient(1);
        assertFalse(DragonRecallServerService.isRecalling(dragon), "the recall ended");
        assertTrue(dragon.method_24828(), "landed");
        // Distance is compared squared: a value under 36 means within 6 blocks of the owner.
        assertTrue(dragon.method_5858(player) < 6.0 * 6.0, "beside its owner: " + dragon.method_19538());
        // Once the recall has ended, the saved profile's last known location must match the
        // dragon's current block position.
        var location = DragonProfilesSavedData.get(server).findDragon(id, player.method_5667()).orElseThrow().lastKnownLocation().orElseThrow();
        assertEquals(dragon.method_24515(), location.position());
        // The client holds ARRIVED as COMING until it sees the dragon in its world.
        assertEquals(Status.ARRIVED, DragonRecallClientState.status(id).orElseThrow());

        // A recall still running is dropped when its owner disconnects.
        dragon.method_5808(40.5, 0, 0.5, 0, 0);
        FabricClientLauncher.tickClient(25);
        // This call goes straight to the server service rather than through the client request
        // used above.
        DragonProfileServerService.callDragon(player, id);
        FabricClientLauncher.tickClient(2);
        assertTrue(DragonRecallServerService.isApproachingOwner(dragon, player));
        // Invokes the disconnect event's handlers directly with the player's connection. They must
        // clear both the running recall and its suppression of location updates.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        assertFalse(DragonRecallServerService.isRecalling(dragon));
        assertFalse(DragonRecallServerService.suppressesLocationUpdate(server, id));
    }

    // DragonRecallServerService: a dragon 256 blocks away or more is placed on the staging ring around its owner, then comes.
    @Test
    void aFarDragonIsPlacedOnTheStagingRingThenComes() {
        // Placed 300 blocks along +X, past the floor and past the 256-block distance that triggers
        // placement on the staging ring.
        DragonEntity dragon = ownedNightFury(300.5, 0.5);
        FabricClientLauncher.tickClient(1);
        // The simulation distance is 6 only while the call is made and handled over three ticks,
        // then set back to 10. The 36-block result below shows that the placement used the value
        // in force at the time of the call.
        server.method_3760().setSimulationDistance(6);
        DragonProfileClientRequests.callDragon(dragon.method_5667());
        FabricClientLauncher.tickClient(3);
        server.method_3760().setSimulationDistance(10);
        // Only the horizontal offset counts; height is left out of the distance, and a 1.5-block
        // tolerance allows for exact placement.
        double dx = dragon.method_23317() - player.method_23317();
        double dz = dragon.method_23321() - player.method_23321();
        // View distance 10 and the server's simulation distance 6 give a ring of 36 blocks.
        assertEquals(36.0, Math.sqrt(dx * dx + dz * dz), 1.5);
        assertEquals(Status.COMING, DragonRecallClientState.status(dragon.method_5667()).orElseThrow());
        assertTrue(DragonRecallServerService.isApproachingOwner(dragon, player));
    }

    // A call for a dragon the player does not own fails.
    @Test
    void callingSomeoneElsesDragonFails() {
        // Setup gives the dragon a fixed unrelated owner UUID before it spawns, so the shared
        // player does not own it.
        DragonEntity stranger = ownedNightFury(-30.5, 30.5, dragon -> dragon.method_6174(new UUID(1L, 2L)));
        FabricClientLauncher.tickClient(1);
        DragonProfileClientRequests.callDragon(stranger.method_5667());
        FabricClientLauncher.tickClient(2);
        // The server answers FAILED, and no recall is started for the dragon.
        assertEquals(Status.FAILED, DragonRecallClientState.status(stranger.method_5667()).orElseThrow());
        assertFalse(DragonRecallServerService.isRecalling(stranger));
    }

    // Profile persistence.
    @Test
    void anUnloadedDragonIsRememberedAndADeadOneDropsItsSaddle() {
        DragonEntity dragon = ownedNightFury(-20.5, -20.5);
        dragon.method_5665(class_2561.method_43470("Stormfly"));
        FabricClientLauncher.tickClient(2);
        // The dragon is moved and then removed; the profile must hold the moved position, not the
        // spawn position.
        dragon.method_5808(-25.5, 0, -22.5, 0, 0);
        dragon.method_5650(class_1297.class_5529.field_27002);
        FabricClientLauncher.tickClient(1);
        var profile = DragonProfilesSavedData.get(server).findDragon(dragon.method_5667(), player.method_5667()).orElseThrow();
        assertEquals("Stormfly", profile.lastKnownDragon().orElseThrow().dragonName());
        // A block position floors each coordinate: -25.5 becomes -26, -22.5 becomes -23, and y
        // stays 0.
        assertEquals(new class_2338(-26, 0, -23), profile.lastKnownLocation().orElseThrow().position());

        DragonEntity saddled = ownedNightFury(20.5, -20.5, mount -> mount.setSaddled(true));
        FabricClientLauncher.tickClient(2);
        // Ten thousand damage from a source built on the world's registries kills the dragon
        // within this call.
        saddled.method_5643(new net.minecraft.class_8109(world.method_30349()).method_48830(), 10_000.0F);
        // The death is already settled in the saved profiles when the damage call returns, without
        // any tick.
        assertTrue(DragonProfilesSavedData.get(server).isDeathSettled(saddled.method_5667()));
        // Drops are searched in the dragon's bounding box grown by 2 blocks each way.
        List<class_1542> drops = world.method_8390(class_1542.class, saddled.method_5829().method_1014(2.0), e -> true);
        assertTrue(drops.stream().anyMatch(item -> DragonSaddleItem.isDragonSaddle(item.method_6983())), "saddle dropped: " + drops);
        // Once its saddle has dropped, the dead dragon no longer reports being saddled.
        assertFalse(saddled.isSaddled());
    }

    /**
     * Puts the stack in the main hand and calls the item's use-on-block method directly with a hit
     * on the top face of target. No client packet or tick is involved.
     */
    private static void use(String itemId, class_1799 stack, class_2338 target) {
        class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60655("bda", itemId));
        player.method_6122(class_1268.field_5808, stack);
        item.method_7884(new class_1838(world, player, class_1268.field_5808, stack,
                new class_3965(class_243.method_24953(target), class_2350.field_11036, target, false)));
    }

    // Egg custody.
    @Test
    void aCopyOfAPlacedEggCannotBePlacedAgain() {
        // A player ability flag is switched on for this test only and switched off again before it
        // ends.
        player.method_31549().field_7477 = true;
        class_1792 eggItem = class_7923.field_41178.method_10223(class_2960.method_60655("bda", "gronckle_egg"));
        class_2338 first = new class_2338(10, 0, 30);
        // The click targets the block below first, so the egg is placed into first itself, where
        // its block entity is read next.
        use("gronckle_egg", new class_1799(eggItem), first.method_10074());
        DragonEggBlockEntity egg = (DragonEggBlockEntity) world.method_8321(first);
        UUID eggId = egg.snapshot().eggId();
        // Placing the egg reserves its identity in the ledger at the placed position.
        var reserved = DragonEggLifecycleLedger.get(server).identitySnapshot(eggId).orElseThrow();
        assertEquals(DragonEggLifecycleLedger.LifetimeState.RESERVED, reserved.state());
        assertEquals(first, reserved.position());

        // A stack carrying the same egg, as a broken block would drop it.
        class_1799 copy = new class_1799(eggItem);
        // Writes the placed egg's item payload into the stack's data component, so the copy
        // carries the same egg id.
        copy.method_57379(class_9334.field_49611, class_9279.method_57456(egg.itemPayload()));
        class_2338 second = new class_2338(14, 0, 30);
        use("gronckle_egg", copy, second.method_10074());
        // The copy is refused: the second spot stays empty, and the ledger still points at the
        // first position.
        assertTrue(world.method_8320(second).method_26215(), "no second egg");
        assertEquals(first, DragonEggLifecycleLedger.get(server).identitySnapshot(eggId).orElseThrow().position());
        player.method_31549().field_7477 = false;
        // Removes the placed egg block so that later tests start without it.
        world.method_8652(first, class_2246.field_10124.method_9564(), 3);
    }
}
