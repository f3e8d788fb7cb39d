/*
 * Drives a real server to follow the bolas from item to projectile. Using the stack starts a
 * charge, server ticks advance it, and the charge is stored as a flag in the stack's custom data.
 * Releasing a charged stack spawns one BolasProjectile, and further ticks let it reach a cow and
 * entangle it. The server is booted once for the class and shut down after all tests.
 */
package com.vallerel.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDAEffects;
import com.vallerel.common.entity.projectile.BolasProjectile;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bolas held for 30 ticks and let go fly at a mob, hurt it and entangle it. */
class BolasJobTest {
    @BeforeAll
    static void boot() throws Exception {
        FabricServerLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricServerLauncher.shutdown();
    }

    /**
     * Reads the bda_bolas_charged flag from the stack's custom data component, falling back to an
     * empty tag when the component is absent, so a fresh stack reads as not charged.
     */
    private static boolean charged(class_1799 stack) {
        return stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461().method_10577("bda_bolas_charged");
    }

    /**
     * Lists bolas projectiles within a 128-block cube around the origin, where the player and the
     * cow are.
     */
    private static List<BolasProjectile> bolasInFlight(class_3218 level) {
        return level.method_8390(BolasProjectile.class, new class_238(-64, -64, -64, 64, 64, 64), bolas -> true);
    }

    @Test
    void chargedBolasHitAWildMobForFourAndStopIt() {
        class_3222 player = FabricServerLauncher.player();
        class_3218 level = player.method_51469();
        // The world has no floor here: thrower and target stay where they are put.
        player.method_5875(true);
        class_1799 bolas = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("bda", "hooligan_bolas")));
        player.method_6122(class_1268.field_5808, bolas);

        // Let go at 29 ticks: nothing is thrown.
        bolas.method_7913(level, player, class_1268.field_5808);
        FabricServerLauncher.tickServer(29);
        // 29 ticks is one short of the charge, so the release below throws nothing.
        assertFalse(charged(bolas));
        player.method_6075();
        assertTrue(bolasInFlight(level).isEmpty());

        // The second use starts over from no charge, and 30 ticks is enough to charge it.
        bolas.method_7913(level, player, class_1268.field_5808);
        FabricServerLauncher.tickServer(30);
        assertTrue(charged(bolas));

        class_1309 cow = class_1299.field_6085.method_5883(level);
        cow.method_5875(true);
        // The cow is 3 blocks away along z and half a block up, inside the 10-block range that the
        // bolas rules allow.
        cow.method_5814(player.method_23317(), player.method_23318() + 0.5, player.method_23321() + 3.0);
        level.method_8649(cow);
        // Health is read before the release so that the later check can subtract exactly 4.
        float health = cow.method_6032();
        // Releasing spends the charge, puts exactly one projectile in flight and costs the stack
        // one point of damage.
        player.method_6075();
        assertFalse(charged(bolas));
        assertEquals(1, bolasInFlight(level).size());
        assertEquals(1, bolas.method_7919());

        // Five ticks let the projectile reach the cow and be removed; the cow then has the
        // entrapment effect and a movement speed of 0.
        FabricServerLauncher.tickServer(5);
        assertTrue(bolasInFlight(level).isEmpty());
        assertEquals(health - 4.0F, cow.method_6032());
        assertTrue(cow.method_6059(class_7923.field_41174.method_47983(BDAEffects.ENTRAPMENT.get())));
        assertEquals(0.0, cow.method_45325(class_5134.field_23719));
    }
}
