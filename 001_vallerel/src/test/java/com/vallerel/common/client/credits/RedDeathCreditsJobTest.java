/*
 * Boots a client with its server and sends the credits payload to the first player; one client
 * tick later the credits screen must be showing. It then ticks until that screen closes itself, up
 * to 5000 ticks so a stuck roll fails instead of hanging, and requires more than 20 ticks so a
 * screen that shuts at once also fails. Finally the pause menu's settings action is called with
 * null and must open the settings screen.
 */
package com.vallerel.common.client.credits;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.client.gui.BDAClientPauseActions;
import com.vallerel.common.client.gui.BDASettingsScreen;
import com.vallerel.common.network.boss.RedDeathCreditsPayload;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The victory credits sent by the server roll on the client and close at their end; the pause menu's settings action opens the settings screen. */
class RedDeathCreditsJobTest {

    @Test
    void creditsFromTheServerRollToTheirEndAndTheSettingsOpen() throws Exception {
        class_310 client = FabricClientLauncher.boot();
        class_3222 player = FabricClientLauncher.server().method_3760().method_14571().get(0);
        BDANetwork.sendPacketToPlayer(player, new RedDeathCreditsPayload());
        FabricClientLauncher.tickClient(1);
        BDACreditsScreen credits = assertInstanceOf(BDACreditsScreen.class, client.field_1755);
        // Space and Control speed the roll up.
        credits.method_25404(GLFW.GLFW_KEY_SPACE, 0, 0);
        credits.method_25404(GLFW.GLFW_KEY_LEFT_CONTROL, 0, 0);
        int ticks = 0;
        // The loop compares against this same screen instance, so any screen change ends it.
        while (client.field_1755 == credits && ticks < 5000) {
            FabricClientLauncher.tickClient(1);
            ticks++;
        }
        assertNull(client.field_1755, "the credits closed themselves");
        assertTrue(ticks > 20, "after rolling for " + ticks + " ticks");

        // Called with a null argument, as no pause screen is involved here.
        BDAClientPauseActions.openSettings(null);
        assertInstanceOf(BDASettingsScreen.class, client.field_1755);
        FabricClientLauncher.shutdown();
    }
}
