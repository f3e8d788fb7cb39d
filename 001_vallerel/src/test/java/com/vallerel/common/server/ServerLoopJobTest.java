/*
 * Boots and shuts down the server launcher twice in a row. Each pass checks that
 * BDAConstants.implementation holds the running server only between boot and shutdown, and that
 * the bda:academy/root entry is done only after the first tick.
 */
package com.vallerel.common.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDAConstants;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** Each server start sets the services up, each tick runs them, each stop lets go of the server. */
class ServerLoopJobTest {
    /**
     * Looks up bda:academy/root through the player's own server, then reads the "done" key for
     * that entry.
     */
    private static boolean rootDone(class_3222 player) {
        class_8779 root = player.field_13995.method_3851().method_12896(class_2960.method_60655("bda", "academy/root"));
        return player.method_14236().method_12882(root).method_53663("done");
    }

    @Test
    void eachWorldIsServedFromStartToStopAndAReopenedWorldAgain() throws Exception {
        // The second pass catches state left over from a shutdown that would stop a reopened world
        // from being served.
        for (int world = 0; world < 2; world++) {
            MinecraftServer server = FabricServerLauncher.boot();
            assertSame(server, BDAConstants.implementation.getServer());
            // Still not done right after boot, which shows the marking happens on a tick rather
            // than at server start.
            assertFalse(rootDone(FabricServerLauncher.player()));
            FabricServerLauncher.tickServer(1);
            assertTrue(rootDone(FabricServerLauncher.player()));
            FabricServerLauncher.shutdown();
            assertNull(BDAConstants.implementation.getServer());
        }
    }
}
