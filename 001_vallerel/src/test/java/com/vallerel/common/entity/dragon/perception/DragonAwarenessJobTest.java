/*
 * Two server-backed tests of a dragon's perception and navigation on a stone floor. The first puts
 * a player 20 blocks in front of a dragon and ticks once, so the awareness scan records the player
 * as a SEEN actor. It then moves the player the same distance behind and ticks ten more times, so
 * a later scan loses sight while memory keeps the first position. The second claims a ground route
 * for roaming, lets it lapse without refresh, and checks that beginTick clears it only once, so
 * movement speed set later survives.
 */
package com.vallerel.common.entity.dragon.perception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonJobWorld;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import java.util.Optional;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** A wild dragon's senses see a player in its field of view and remember where it was. */
class DragonAwarenessJobTest {

    @Test
    void nightFurySeesAPlayerAheadAndRemembersItsPlaceOnceItIsBehind() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonJobWorld.stoneFloor(world, 24);
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        class_3222 player = FabricServerLauncher.player();
        player.method_31549().field_7477 = true;
        player.method_5808(0.5, 64.0, 20.5, 180.0F, 0.0F);
        DragonAwareness awareness = fury.dragonAwareness();

        // A single tick is enough for the freshly spawned dragon to scan, and the first remembered
        // actor must be this player with its entity id and kind.
        DragonJobWorld.tick(1, fury);
        DragonMemory.Actor seen = awareness.memory().actors().getFirst();
        assertEquals(player.method_5667(), seen.id());
        assertEquals("minecraft:player", seen.kind());
        assertEquals(DragonMemory.Sense.SEEN, seen.sense());
        assertTrue(awareness.visible(player, world.method_8510()));

        // Directly behind lies outside the Night Fury's 220 degree view; the next scan comes 6 ticks later.
        player.method_33574(new class_243(0.5, 64.0, -19.5));
        // Ten ticks cover the six-tick gap to the next scan with room to spare, so at least one
        // scan runs with the player behind the dragon.
        DragonJobWorld.tick(10, fury);
        assertFalse(awareness.visible(player, world.method_8510()));
        // The known position is the one recorded at the sighting, z 20.5, not the player's current
        // z of -19.5, so memory outlives visibility.
        assertEquals(Optional.of(new class_243(0.5, 64.0, 20.5)), awareness.knownPosition(player, world.method_8510()));
        FabricServerLauncher.shutdown();
    }

    @Test
    void aLapsedNavigationRequestIsClearedOnceAndLaterMovementIsLeftAlone() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonJobWorld.stoneFloor(world, 24);
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        DragonAutonomousNavigation navigation = ((DragonNavigationAccess) fury).dragonNavigation();

        navigation.claim(DragonNavigationSnapshot.Owner.ROAM, DragonNavigationSnapshot.Mode.GROUND,
                DragonNavigationSnapshot.Phase.GROUND_ROUTE);
        // No controller refreshes the request for five ticks, so it lapses and is cleared.
        fury.field_6012 += 5;
        navigation.beginTick();
        // Movement set after that is not cleared again on the next tick.
        fury.method_6125(0.3F);
        fury.field_6012++;
        navigation.beginTick();
        // Reading back 0.3 shows that the second beginTick, one tick after the lapse was handled,
        // did not reset the speed.
        assertEquals(0.3F, fury.method_6029());
        FabricServerLauncher.shutdown();
    }
}
