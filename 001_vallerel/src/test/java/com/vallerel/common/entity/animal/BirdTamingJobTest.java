/*
 * Boots a server, spawns a bda:crow beside the player, fills the player's main hand with 64 wheat
 * seeds and interacts until the crow's first checked state turns true. It then checks the player
 * against the crow and the stack left in hand, and checks that a second state flips only after one
 * more interaction with an empty hand.
 */
package com.vallerel.common.entity.animal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** Feeding a crow tames it one time in three; its owner then makes it sit with an empty hand. */
class BirdTamingJobTest {

    @Test
    void aFedCrowIsTamedByTheFeederAndSitsOnCommand() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        class_3222 player = FabricServerLauncher.player();
        // Wheat seeds, in the host's parrot-food tag (the crow's breeding item).
        class_1792 seeds = class_7923.field_41178.method_10223(class_2960.method_60656("wheat_seeds"));
        // The registry entry is cast to Crow, so an entry that builds another entity type fails
        // here with a ClassCastException.
        Crow crow = (Crow) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "crow")).method_5883(world);
        crow.method_5814(2.5, 0.0, 0.5);
        world.method_8649(crow);
        player.method_6122(class_1268.field_5808, new class_1799(seeds, 64));

        int fed = 0;
        // The 64 cap ends the loop once the stack is used up, so a crow that never changes state
        // fails the first assertion instead of looping forever.
        while (!crow.method_6181() && fed < 64) {
            crow.method_5688(player, class_1268.field_5808);
            fed++;
        }

        assertTrue(crow.method_6181());
        assertTrue(crow.method_6171(player));
        // Each try must use exactly one seed: after 3 tries, 61 of the 64 remain.
        assertEquals(64 - fed, player.method_5998(class_1268.field_5808).method_7947());
        assertFalse(crow.method_24345());
        player.method_6122(class_1268.field_5808, class_1799.field_8037);
        crow.method_5688(player, class_1268.field_5808);
        assertTrue(crow.method_24345());
        FabricServerLauncher.shutdown();
    }
}
