/*
 * Reserves one Red Death UUID in RedDeathEncounterSavedData, then loads two bosses into the
 * overworld, one with that UUID and one without. After twenty ticks the stray is removed, and the
 * reserved boss is still the world's entity for its UUID. It is quarantined, the state is RESERVED
 * and a boss chunk is recorded.
 */
package com.vallerel.common.server.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.boss.RedDeathEntity;
import java.util.UUID;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** One Red Death per world, held back while its island is not ready. */
class RedDeathEncounterJobTest {

    /**
     * Sets the UUID before adding the entity, so the world indexes it under that id; the height is
     * always 64.
     */
    private static RedDeathEntity load(class_3218 world, UUID id, double x, double z) {
        RedDeathEntity boss = (RedDeathEntity) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "red_death")).method_5883(world);
        boss.method_5826(id);
        boss.method_5814(x, 64.0, z);
        world.method_8649(boss);
        return boss;
    }

    @Test
    void theReservedBossIsKeptButQuarantinedAndAStrayBossIsDiscarded() throws Exception {
        MinecraftServer server = FabricServerLauncher.boot();
        class_3218 world = server.method_30002();
        RedDeathEncounterSavedData data = RedDeathEncounterSavedData.get(server);
        UUID reserved = UUID.nameUUIDFromBytes("reserved".getBytes());
        // The reservation the service makes when it first finds the island.
        assertTrue(data.reserve(reserved, class_1937.field_25179, new class_2338(-300, 66, 0), new class_2338(0, 66, 0)));

        RedDeathEntity stray = load(world, UUID.nameUUIDFromBytes("stray".getBytes()), 40.5, 0.5);
        RedDeathEntity boss = load(world, reserved, 40.5, 40.5);
        // Twenty ticks give the service time to act on both loaded bosses.
        FabricServerLauncher.tickServer(20);

        assertTrue(stray.method_31481());
        assertSame(boss, world.method_14190(reserved));
        // No island in this world is ready, so the boss waits hidden and invulnerable where it loaded.
        assertTrue(boss.isIslandReadinessQuarantined());
        assertTrue(boss.method_5655());
        assertTrue(boss.method_5767());
        // A 10-point hurt call returns false while the boss is quarantined.
        assertFalse(boss.method_5643(boss.method_48923().method_48830(), 10.0F));
        assertEquals(RedDeathEncounterSavedData.State.RESERVED, data.state());
        // The boss loaded at x 40.5, z 40.5, and 40 / 16 rounds down to 2, so the recorded chunk
        // is where it loaded rather than either reserved position.
        assertEquals(new class_1923(2, 2), data.bossChunk().orElseThrow());
        FabricServerLauncher.shutdown();
    }
}
