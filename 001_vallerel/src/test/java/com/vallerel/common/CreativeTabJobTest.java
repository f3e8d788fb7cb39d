/*
 * Boots a Fabric client with a server once for the class and checks tab contents and Hooligan
 * spawn egg use. The first test builds the expected order of the mod's tab from the content
 * definitions and compares the vanilla spawn egg tab's modify event output with a fixed list. It
 * then uses a child egg carrying a stored id and checks what spawned and how many eggs were used.
 * The second test checks that a child id or a malformed id leaves an adult egg choosing an adult
 * type.
 */
package com.vallerel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.item.HooliganSpawnEggSelection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5455;
import net.minecraft.class_7699;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The creative tabs list the mod's items, and a Hooligan spawn egg spawns the Hooligan it names. */
class CreativeTabJobTest {
    @BeforeAll
    static void boot() throws Exception {
        FabricClientLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricClientLauncher.shutdown();
    }

    /**
     * Maps stacks to the path of their item registry id, with no namespace, so lists compare as
     * plain names.
     */
    private static List<String> ids(List<class_1799> stacks) {
        return stacks.stream().map(stack -> class_7923.field_41178.method_10221(stack.method_7909()).method_12832()).toList();
    }

    @Test
    void tabsListTheItemsWithTheDragonEggsTogetherAndAStoredIdPicksTheHooligan() {
        // BDAItems order (dragon egg blocks before the spawn eggs), less the generic shield, the dragon spawn eggs together.
        List<String> expected = new ArrayList<>(BDAContentDefinitions.ITEM_IDS);
        expected.remove("hooligan_round_shield");
        // The dragon egg ids are taken out and put back as one block right after hatch_stick;
        // indexOf runs after the removal, so it finds hatch_stick's place in the shortened list.
        expected.removeAll(BDAContentDefinitions.DRAGON_EGG_IDS);
        expected.addAll(expected.indexOf("hatch_stick") + 1, BDAContentDefinitions.DRAGON_EGG_IDS);
        // Removing and then inserting at red_death_spawn_egg's index leaves gronckle directly
        // ahead of it, wherever it stood before.
        expected.remove("gronckle_spawn_egg");
        expected.add(expected.indexOf("red_death_spawn_egg"), "gronckle_spawn_egg");
        class_1761 tab = class_7923.field_44687.method_10223(class_2960.method_60655("bda", "bda_items"));
        assertEquals(expected, ids(tab.method_47313()));

        // A fresh entries collector is filled by invoking the tab's modify event directly, so only
        // what the listeners add appears, in the order they add it.
        FabricItemGroupEntries spawnEggs = new FabricItemGroupEntries(new class_1761.class_8128(new class_7699(), false, class_5455.create()));
        ItemGroupEvents.modifyEntriesEvent(BDACreativeContents.VANILLA_SPAWN_EGGS_TAB).invoker().modifyEntries(spawnEggs);
        assertEquals(List.of("night_fury_spawn_egg", "deadly_nadder_spawn_egg", "gronckle_spawn_egg", "red_death_spawn_egg",
                "hooligan_adult_spawn_egg", "hooligan_child_spawn_egg", "chicken_spawn_egg", "sheep_spawn_egg", "yak_spawn_egg",
                "seagull_spawn_egg", "songbird_spawn_egg", "crow_spawn_egg"), ids(spawnEggs.getStacks()));

        // Takes the first player on the server list, so the boot must have joined at least one
        // player.
        class_3222 player = FabricClientLauncher.server().method_3760().method_14571().get(0);
        class_3218 level = player.method_51469();
        class_1799 egg = new class_1799(BDAItems.HOOLIGAN_CHILD_SPAWN_EGG.get(), 2);
        class_2487 data = new class_2487();
        // The stored id names the female child type, which the test expects the egg to spawn.
        data.method_10582("id", "bda:hooligan_child_female");
        egg.method_57379(class_9334.field_49609, class_9279.method_57456(data));
        // The stack goes into the same hand the use context below names, so the use consumes from
        // this stack.
        player.method_6122(class_1268.field_5808, egg);
        class_2338 floor = new class_2338(4, 0, 4);
        // Uses the egg against floor block (4, 0, 4), with a hit result built from that block.
        egg.method_7981(new class_1838(level, player, class_1268.field_5808, egg,
                new class_3965(class_243.method_24953(floor), class_2350.field_11036, floor, false)));

        // Collects every entity except the player inside a one-block box taken from the floor's
        // neighbour; exactly one means a single spawn.
        List<class_1297> spawned = level.method_8390(class_1297.class, new class_238(floor.method_10084()), entity -> entity != player);
        assertEquals(1, spawned.size());
        assertSame(BDAEntities.HOOLIGAN_CHILD_FEMALE.get(), spawned.get(0).method_5864());
        // The stack started at 2, so a count of 1 shows that exactly one egg was used.
        assertEquals(1, egg.method_7947());
    }

    @Test
    void aStoredIdOfAnotherAgeOrAMalformedIdLeavesTheChoiceToTheEggsOwnAge() {
        // Built with false; the assertions below expect it to yield only the two adult types.
        HooliganSpawnEggSelection adults = new HooliganSpawnEggSelection(false);
        Set<Object> adultTypes = Set.of(BDAEntities.HOOLIGAN_ADULT_MALE.get(), BDAEntities.HOOLIGAN_ADULT_FEMALE.get());
        // One id names a child type and the other is not a valid id; both must fall back to an
        // adult type.
        for (String id : new String[] {"bda:hooligan_child_male", "Not An Id"}) {
            class_1799 egg = new class_1799(BDAItems.HOOLIGAN_ADULT_SPAWN_EGG.get());
            class_2487 data = new class_2487();
            data.method_10582("id", id);
            egg.method_57379(class_9334.field_49609, class_9279.method_57456(data));
            assertTrue(adultTypes.contains(adults.getType(egg)));
        }
        // The adult selection must not include a child type in its own set either.
        assertFalse(adults.contains(BDAEntities.HOOLIGAN_CHILD_MALE.get()));
    }
}
