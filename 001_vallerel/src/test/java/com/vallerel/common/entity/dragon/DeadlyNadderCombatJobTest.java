/*
 * Lays a stone floor, spawns a Deadly Nadder at the origin and places a player 14 blocks away
 * along +Z, then strikes the Nadder with a source built from that player. It ticks until spike
 * projectiles exist, then checks the Nadder's target and the direction the spines travel. After 20
 * more ticks it checks the player's health against its maximum.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.projectile.DeadlyNadderSpikeProjectile;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** A wild Deadly Nadder struck by a player fights back with its tail spines. */
class DeadlyNadderCombatJobTest {

    @Test
    void struckNadderTargetsThePlayerAndLaunchesSpinesThatHurtIt() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonJobWorld.stoneFloor(world, 24);
        DeadlyNadderEntity nadder = DragonJobWorld.spawn(world, "deadly_nadder", 0.5, 0.5, 0.0F);
        class_3222 player = FabricServerLauncher.player();
        player.method_5808(0.5, 64.0, 14.5, 180.0F, 0.0F);
        DragonJobWorld.tick(5, nadder);

        assertTrue(nadder.method_5643(player.method_48923().method_48802(player), 2.0F));
        List<DeadlyNadderSpikeProjectile> spines = List.of();
        // Polls one tick at a time for up to 20 ticks and stops at the first tick where any spike
        // projectile lies in the 64 by 128 by 64 box around the origin.
        for (int tick = 0; tick < 20 && spines.isEmpty(); tick++) {
            DragonJobWorld.tick(1, nadder);
            spines = world.method_8390(DeadlyNadderSpikeProjectile.class, new class_238(-32, 0, -32, 32, 128, 32), spine -> true);
        }
        assertSame(player, nadder.method_5968());
        assertFalse(spines.isEmpty());
        // The player stands along +Z from the Nadder.
        assertTrue(spines.getFirst().method_18798().field_1350 > 0.0);
        // Twenty more ticks give the spines time to cover the 14 blocks to the player before
        // health is compared.
        DragonJobWorld.tick(20, nadder);
        assertTrue(player.method_6032() < player.method_6063());
        FabricServerLauncher.shutdown();
    }
}
