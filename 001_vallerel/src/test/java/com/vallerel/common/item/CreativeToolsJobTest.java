/*
 * Uses a booted server to check two items that act only for a creative player. Each test clears
 * the creative flag in the player's abilities, uses the item and expects no effect, then sets the
 * flag, uses the item again and expects the effect. The player and level are fetched once in boot
 * and shared by both tests, so each test sets the flag it relies on.
 */
package com.vallerel.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.block.entity.DragonEggBlockEntity;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonIncubationRules;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The creative Tame Staff tames a dragon, the Hatch Stick hurries an egg (its hatching when warm is another test's). */
class CreativeToolsJobTest {
    /**
     * Shared by both tests; the creative flag is left as the last test set it, so each test sets
     * it before each use.
     */
    private static class_3222 player;
    private static class_3218 level;

    @BeforeAll
    static void boot() throws Exception {
        FabricServerLauncher.boot();
        player = FabricServerLauncher.player();
        level = player.method_51469();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricServerLauncher.shutdown();
    }

    /**
     * Puts a new stack of the named bda item in the main hand and returns it, so the test can call
     * the item's methods on it directly.
     */
    private static class_1799 hold(String item) {
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("bda", item)));
        player.method_6122(class_1268.field_5808, stack);
        return stack;
    }

    @Test
    void tameStaffTamesOnlyForACreativePlayer() {
        DragonEntity dragon = (DragonEntity) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "dragon")).method_5883(level);
        dragon.method_5814(2.0, 0.0, 2.0);
        level.method_8649(dragon);
        hold("tame_staff");
        // field_7477 is the creative flag; with it cleared, the staff must leave the dragon
        // untamed.
        player.method_31549().field_7477 = false;
        player.method_7287(dragon, class_1268.field_5808);
        assertFalse(dragon.method_6181());

        player.method_31549().field_7477 = true;
        player.method_7287(dragon, class_1268.field_5808);
        // With the flag set, the same interaction tames the dragon and makes the player its owner.
        assertTrue(dragon.method_6181());
        assertEquals(player.method_5667(), dragon.method_6139());
    }

    @Test
    void hatchStickBringsACreativePlayersEggNearlyToTermAndAColdEggStaysPaused() {
        class_2338 pos = new class_2338(6, 0, 6);
        // Flag 3 makes the block change notify neighbours and clients; the cast assumes this egg
        // block creates a DragonEggBlockEntity.
        level.method_8652(pos, class_7923.field_41175.method_10223(class_2960.method_60655("bda", "night_fury_egg")).method_9564(), 3);
        DragonEggBlockEntity egg = (DragonEggBlockEntity) level.method_8321(pos);
        class_1799 stick = hold("hatch_stick");
        // A use aimed at the top face of the egg, hitting the centre of the block.
        class_1838 use = new class_1838(level, player, class_1268.field_5808, stick,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));

        player.method_31549().field_7477 = false;
        stick.method_7981(use);
        // A non-creative use leaves incubation at 0.
        assertEquals(0, egg.snapshot().incubationTicks());

        player.method_31549().field_7477 = true;
        stick.method_7981(use);
        // A creative use sets incubation to 71280 ticks and records the player as owner.
        assertEquals(71280, egg.snapshot().incubationTicks());
        assertEquals(player.method_5667(), egg.snapshot().owner());
        // No heat source near: the stick reports the egg cold and it waits.
        assertEquals(DragonIncubationRules.State.PAUSED, egg.incubationState());
        // Forty server ticks pass while the egg is paused, and the count must not change.
        FabricServerLauncher.tickServer(40);
        assertEquals(71280, egg.snapshot().incubationTicks());
    }
}
