/*
 * Covers three dragon egg scenarios, each on a server it boots and shuts down itself. A survival
 * player places an egg item and the server is ticked, first cold and then warm, until the egg
 * hatches. A ledger file that cannot be read is written before the ledger is first fetched, so the
 * ledger starts quarantined. The test then checks that reservation writes are refused and a world
 * save leaves that file as it was. The same damaged ledger makes an owner claim fail.
 */
package com.vallerel.common.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDABlocks;
import com.vallerel.common.entity.dragon.DragonBreedingRules;
import com.vallerel.common.entity.dragon.DragonEggData;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonIncubationRules;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.server.dragon.DragonEggLifecycleLedger;
import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.vallerel.common.server.dragon.OpaqueDragonEggCustody;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** Place a dragon egg, keep it warm and hatch it. */
class DragonEggHatchJobTest {

    /**
     * Puts the item in the main hand and calls the item's use-on-block with a hit at the centre of
     * target; the test aims at the block below eggPos and expects the egg at eggPos.
     */
    static void use(class_3218 world, class_3222 player, String itemId, class_2338 target) {
        class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60655("bda", itemId));
        class_1799 stack = new class_1799(item);
        player.method_6122(class_1268.field_5808, stack);
        item.method_7884(new class_1838(world, player, class_1268.field_5808, stack,
                new class_3965(class_243.method_24953(target), class_2350.field_11036, target, false)));
    }

    @Test
    void aWarmEggHatchesIntoATinyToothOwnedByItsPlacer() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        class_3222 player = FabricServerLauncher.player();
        // A survival player: the egg is bound to its source, which is saved to the player's data file first.
        for (int x = 0; x <= 8; x++)
            for (int z = 0; z <= 8; z++) world.method_8652(new class_2338(x, -1, z), class_2246.field_10340.method_9564(), 3);
        // The 9 by 9 floor at y -1, x and z from 0 to 8, lies under both the egg at (4, 0, 4) and
        // the block placed at (6, 0, 4).
        class_2338 eggPos = new class_2338(4, 0, 4);
        use(world, player, "night_fury_egg", eggPos.method_10074());
        DragonEggBlockEntity egg = (DragonEggBlockEntity) world.method_8321(eggPos);
        assertEquals(DragonBreedingRules.Species.NIGHT_FURY, egg.snapshot().species());
        assertEquals(player.method_5667(), egg.snapshot().owner());
        // An empty main hand shows that placing used up the egg stack.
        assertTrue(player.method_6047().method_7960());
        // Forty ticks with nothing nearby: the cold egg must stay at zero incubation ticks.
        FabricServerLauncher.tickServer(40);
        // Cold: no incubation progress.
        assertEquals(0, egg.snapshot().incubationTicks());
        // This block, two blocks east of the egg, is what makes it warm; after half of
        // INCUBATION_TICKS the egg reads 50 percent.
        world.method_8652(new class_2338(6, 0, 4), class_2246.field_10164.method_9564(), 3);
        FabricServerLauncher.tickServer(DragonIncubationRules.INCUBATION_TICKS / 2);
        assertEquals(DragonIncubationRules.State.INCUBATING, egg.incubationState());
        assertEquals(50, egg.incubationPercent());
        // The second half plus 200 ticks of slack; the search box is the egg's block grown by 3 in
        // every direction, and exactly one dragon must be inside it.
        FabricServerLauncher.tickServer(DragonIncubationRules.INCUBATION_TICKS / 2 + 200);
        List<DragonEntity> hatched = world.method_8390(DragonEntity.class, new class_238(eggPos).method_1014(3), e -> true);
        assertEquals(1, hatched.size());
        DragonEntity baby = hatched.get(0);
        assertEquals(DragonLifeStage.TINY_TOOTH, baby.getDragonLifeStage());
        // The hatchling carries the placer's UUID, taken from the owner that was stored in the egg
        // snapshot.
        assertEquals(player.method_5667(), baby.method_6139());
        assertTrue(baby.method_6181());
        FabricServerLauncher.shutdown();
    }

    /**
     * The ledger lives under data/ in the world save root, where the damaged copy is written and
     * later read back.
     */
    private static Path ledgerFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("data/bda_dragon_egg_lifecycle.dat");
    }

    /** Writes a ledger file that cannot be read, so the ledger starts quarantined. */
    private static class_2487 damageLedgerFile(MinecraftServer server) throws Exception {
        Path primary = ledgerFile(server);
        class_2487 damaged = new class_2487();
        // A schema version with Entries holding a string; wrapped under "data" below, this is the
        // file the ledger fails to read.
        damaged.method_10569("SchemaVersion", 4);
        damaged.method_10582("Entries", "damaged");
        class_2487 root = new class_2487();
        root.method_10566("data", damaged);
        Files.createDirectories(primary.getParent());
        class_2507.method_30614(root, primary);
        // The damaged compound is returned so the test can later compare the file's contents
        // against it.
        return damaged;
    }

    // A quarantined ledger keeps its unreadable file when flushes are refused.
    @Test
    void aQuarantinedLedgerKeepsItsUnreadableFile() throws Exception {
        MinecraftServer server = FabricServerLauncher.boot();
        class_3218 world = server.method_30002();
        class_2487 damaged = damageLedgerFile(server);
        // The ledger is fetched only after the file exists, so it loads that file and is not
        // operational.
        assertFalse(DragonEggLifecycleLedger.get(server).isOperational());
        class_2338 pos = new class_2338(4, 0, 4);
        // Both kinds of reservation write, the plain one and the opaque custody one, report
        // failure instead of writing to a quarantined ledger.
        assertFalse(DragonEggPersistenceCoordinator.persistReservationWal(world,
                DragonEggData.unowned(DragonBreedingRules.Species.NIGHT_FURY, 1L), pos, false));
        assertFalse(DragonEggPersistenceCoordinator.persistOpaqueReservationWal(world, OpaqueDragonEggCustody.create(
                new class_2487(), DragonBreedingRules.Species.NIGHT_FURY, new UUID(1L, 1L)), pos));
        // Forces a save of the world's persistent data; the file read back afterwards must still
        // hold the damaged compound unchanged.
        world.method_17983().method_125();
        assertEquals(damaged, class_2507.method_30613(ledgerFile(server), class_2505.method_53898()).method_10562("data"));
        FabricServerLauncher.shutdown();
    }

    // While the ledger refuses every claim, a player's use leaves the egg unowned.
    @Test
    void aClaimTheLedgerRefusesLeavesTheEggUnowned() throws Exception {
        MinecraftServer server = FabricServerLauncher.boot();
        class_3218 world = server.method_30002();
        damageLedgerFile(server);
        class_2338 eggPos = new class_2338(4, 0, 4);
        // The egg block is set directly rather than placed through the item, so it starts with no
        // owner.
        world.method_8652(eggPos, BDABlocks.NIGHT_FURY_EGG.get().method_9564(), 3);
        DragonEggBlockEntity egg = (DragonEggBlockEntity) world.method_8321(eggPos);
        // The claim is refused by the quarantined ledger, so the owner stays null and incubation
        // is paused.
        egg.claimOwnerIfMissing(FabricServerLauncher.player().method_5667());
        assertNull(egg.snapshot().owner());
        assertEquals(DragonIncubationRules.State.PAUSED, egg.incubationState());
        FabricServerLauncher.shutdown();
    }
}
