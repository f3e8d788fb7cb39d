/*
 * Boots a server, spawns a dragon at the origin with a player three blocks south of it, and has
 * the player use a water bottle on the dragon twice. The first use must leave the empty item in
 * hand and write the configured suppression tick count into the dragon's saved
 * NightFuryFireSuppressionTicks tag. The second, made while that timer still runs, must leave the
 * full bottle untouched in hand.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9334;
import org.junit.jupiter.api.Test;

/** A player douses a Night Fury with a water bottle; its fire is suppressed and the bottle comes back empty. */
class NightFuryFireSuppressionJobTest {

    /**
     * Builds a new stack on each call, setting its potion contents component to the water potion
     * with an empty effect list, so each use starts from a full bottle.
     */
    private static class_1799 waterBottle() {
        class_1799 stack = new class_1799(class_1802.field_8574);
        stack.method_57379(class_9334.field_49651, new class_1844(Optional.of(class_1847.field_8991), List.of()));
        return stack;
    }

    @Test
    void waterBottleSuppressesFireForTheConfiguredTicksThenCoolsDown() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        class_3222 player = FabricServerLauncher.player();
        player.method_5808(0.5, 64.0, 3.5, 180.0F, 0.0F);

        player.method_6122(class_1268.field_5808, waterBottle());
        player.method_7287(fury, class_1268.field_5808);
        assertSame(class_1802.field_8469, player.method_6047().method_7909());
        // The timer is read back by saving the dragon into a fresh compound, not through an
        // accessor, so this check depends on the tag name NightFuryFireSuppressionTicks.
        assertEquals(DragonConfigValues.waterFireSuppressionTicks(),
                fury.method_5647(new class_2487()).method_10550("NightFuryFireSuppressionTicks"));

        // A second bottle right away meets the running timers and stays full.
        player.method_6122(class_1268.field_5808, waterBottle());
        player.method_7287(fury, class_1268.field_5808);
        assertSame(class_1802.field_8574, player.method_6047().method_7909());
        FabricServerLauncher.shutdown();
    }
}
