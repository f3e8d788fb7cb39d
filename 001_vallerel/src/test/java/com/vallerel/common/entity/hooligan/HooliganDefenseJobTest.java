/*
 * Boots a server and spawns three Hooligans along the x axis: the struck adult at 3.5, a second
 * adult at 12.5 and a child at 8.5. One damage event from the player must make both adults target
 * the player and give the child an alert deadline later than the current world time. The struck
 * Hooligan must then turn away a player interaction without opening a menu.
 */
package com.vallerel.common.entity.hooligan;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** A struck Hooligan fights back, the adults nearby take up the fight and the children hide. */
class HooliganDefenseJobTest {

    /**
     * Looks up the entity type by id under the bda namespace, creates it, places it at the given x
     * with y 0 and z 0.5, and adds it to the world; the cast fails if the id names another type.
     */
    private static HooliganEntity spawn(class_3218 world, String id, double x) {
        class_1299<?> type = class_7923.field_41177.method_10223(class_2960.method_60655("bda", id));
        HooliganEntity hooligan = (HooliganEntity) type.method_5883(world);
        hooligan.method_5814(x, 0.0, 0.5);
        world.method_8649(hooligan);
        return hooligan;
    }

    @Test
    void aStruckHooliganAlertsTheVillageAgainstThePlayer() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        class_3222 player = FabricServerLauncher.player();
        HooliganEntity struck = spawn(world, "hooligan_adult_male", 3.5);
        HooliganEntity neighbour = spawn(world, "hooligan_adult_female", 12.5);
        HooliganEntity child = spawn(world, "hooligan_child_male", 8.5);

        struck.method_5643(player.method_48923().method_48802(player), 1.0F);

        assertSame(player, struck.method_5968());
        assertSame(player, neighbour.method_5968());
        class_2487 childSave = child.method_5647(new class_2487());
        // The child's deadline is read from its save, and the message supplier prints the whole
        // compound if the check fails.
        assertTrue(childSave.method_10537("BdaAlertUntil") > world.method_8510(), childSave::toString);
        // A hostile player gets a head shake, not the merchant menu.
        struck.method_5688(player, class_1268.field_5808);
        // Both fields must still point at the same handler, so the interaction opened no menu for
        // the player.
        assertSame(player.field_7498, player.field_7512);
        FabricServerLauncher.shutdown();
    }
}
