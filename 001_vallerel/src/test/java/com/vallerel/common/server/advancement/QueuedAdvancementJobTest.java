/*
 * Boots a server and credits a hatch of a freshly created bda:dragon entity to a UUID that no
 * connected player has. It checks that nothing is granted until a player with that UUID joins and
 * one tick passes. The progress helper resolves bda:academy/<id> through the given player's
 * server, so the same lookup serves the launcher's player and the joined one.
 */
package com.vallerel.common.server.advancement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1297;
import net.minecraft.class_167;
import net.minecraft.class_2535;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** A hatch credited to an offline player is granted when that player comes online. */
class QueuedAdvancementJobTest {

    private static class_167 progress(class_3222 player, String id) {
        MinecraftServer server = player.field_13995;
        return player.method_14236().method_12882(server.method_3851().method_12896(class_2960.method_60655("bda", "academy/" + id)));
    }

    @Test
    void hatchAwardsWaitForTheOfflineHatcherAndAreGrantedOnTheNextTick() throws Exception {
        MinecraftServer server = FabricServerLauncher.boot();
        class_3218 world = server.method_30002();
        // nameUUIDFromBytes gives the same UUID on every run, and the GameProfile below reuses it,
        // so the joining player is the credited hatcher.
        UUID hatcher = UUID.nameUUIDFromBytes("Hatcher".getBytes());
        // The entity is created but never added to the world; it is only passed to hatched.
        class_1297 nightFury = class_7923.field_41177.method_10223(class_2960.method_60655("bda", "dragon")).method_5883(world);

        BDAAdvancements.hatched(world, hatcher, nightFury);
        FabricServerLauncher.tickServer(1);
        // The player online gets the tab root every tick, and nothing of the hatch.
        assertTrue(progress(FabricServerLauncher.player(), "root").method_53663("done"));
        // The launcher's player is online but is not the hatcher, so the hatch must not reach it.
        assertFalse(progress(FabricServerLauncher.player(), "tiny_tooth").method_53663("done"));

        class_3222 player = new class_3222(server, world, new GameProfile(hatcher, "Hatcher"));
        // Connects the hatcher through the player list with a new connection object before the
        // next tick.
        server.method_3760().method_14570(new class_2535(false), player, new class_8792(player.method_7334()));
        FabricServerLauncher.tickServer(1);

        assertTrue(progress(player, "tiny_tooth").method_53663("done"));
        // The hatched bda:dragon sets only the night_fury key of a_full_clutch.
        assertTrue(progress(player, "a_full_clutch").method_53663("night_fury"));
        assertFalse(progress(player, "a_full_clutch").method_53663("gronckle"));
        // The pending entry is consumed once it has been granted.
        assertTrue(AdvancementSavedData.get(server).pending(hatcher).isEmpty());
        server.method_3760().method_14611(player);
        FabricServerLauncher.shutdown();
    }
}
