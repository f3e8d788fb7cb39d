package com.vallerel.common.entity.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1282;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** A sword swing counts only where it meets the Red Death's mesh, and the first hit wakes it. */
class RedDeathFightJobTest {

    @Test
    void aSwingAtTheBackWakesTheBossAgainstTheStrikerAndASwingBesideItMisses() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        class_3222 player = FabricServerLauncher.player();
        RedDeathEntity boss = (RedDeathEntity) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "red_death")).method_5883(world);
        boss.method_5814(0.5, 64.0, 20.5);
        // Spawned from an egg: a sandbox boss resting on the spot.
        boss.method_5943(world, world.method_8404(boss.method_24515()), class_3730.field_16465, null);
        world.method_8649(boss);
        FabricServerLauncher.tickServer(2);
        class_1282 swing = player.method_48923().method_48802(player);
        // The player stands on the boss's back, found by a plumb line through its mesh.
        class_243 top = boss.method_19538().method_1031(0.0, 60.0, -4.0);
        // The ray drops 80 blocks from a point 60 above the boss, so it crosses the whole body and
        // stops at the first mesh point.
        class_243 back = RedDeathCombatVolume.firstHit(boss, top, top.method_1031(0.0, -80.0, 0.0), 0.0);
        // Eye height is subtracted so that the eyes end up two blocks above that point.
        double feet = back.field_1351 + 2.0 - player.method_5751();

        // Pitch -90 looks straight up, away from the mesh, so the swing misses and the boss stays
        // asleep.
        player.method_5808(back.field_1352, feet, back.field_1350, 0.0F, -90.0F);
        assertFalse(boss.method_5643(swing, 6.0F));
        assertFalse(boss.isEngaged());

        // Pitch 90 looks straight down into the back, so this swing lands.
        player.method_5808(back.field_1352, feet, back.field_1350, 0.0F, 90.0F);
        assertTrue(boss.method_5643(swing, 6.0F));
        assertTrue(boss.isEngaged());
        assertSame(player, boss.method_5968());
        // Health under 1000 shows that the hit did damage.
        assertTrue(boss.method_6032() < 1000.0F);
        FabricServerLauncher.shutdown();
    }
}
