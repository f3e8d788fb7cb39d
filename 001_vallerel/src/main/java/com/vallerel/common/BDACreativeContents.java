/*
 * Fills creative tab outputs from the mod's item entries. populate walks
 * BDAItems.INSTANCE.entries() in order. It drops class_1802.field_8162, any item failing
 * method_45382 against parameters.comp_1251(), and the base round shield, then emits the four
 * dragon spawn eggs as one group at the spot of the first one it reaches. populateSpawnEggs emits
 * those dragon eggs first, then the rest of BDAItems.SPAWN_EGGS.
 */
package com.vallerel.common;

import java.util.List;

import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Creative tab contents for the Dragon Academy items.
 */
public final class BDACreativeContents {

    /**
     * The vanilla spawn eggs creative tab.
     */
    public static final class_5321<class_1761> VANILLA_SPAWN_EGGS_TAB =
        class_5321.method_29179(class_7924.field_44688, class_2960.method_60656("spawn_eggs"));

    /**
     * Only static helpers, so no instances are created.
     */
    private BDACreativeContents() {}

    /**
     * Adds every enabled Dragon Academy item except the base round shield, with the dragon spawn eggs grouped together.
     */
    public static void populate(class_1761.class_8128 parameters, class_1761.class_7704 output) {
        // The order of this list decides the order within the dragon group.
        var dragonEggs = dragonSpawnEggs();
        // Makes sure the group is written only once, however many dragon eggs appear among the
        // entries.
        var emittedDragons = false;
        for (var entry : BDAItems.INSTANCE.entries()) {
            var item = entry.get();
            // A dragon egg that fails the check is skipped here before the group logic runs, so
            // the group is then emitted at the next passing dragon egg instead.
            if (item == class_1802.field_8162 || !item.method_45382(parameters.comp_1251()) || item == BDAItems.HOOLIGAN_ROUND_SHIELD.get()) {
                continue;
            }
            if (dragonEggs.contains(item)) {
                if (!emittedDragons) {
                    // Each egg is checked again because the group is written as a whole, not per
                    // entry.
                    dragonEggs.stream()
                        .filter(egg -> egg.method_45382(parameters.comp_1251()))
                        .forEach(output::method_45421);
                    emittedDragons = true;
                }
                // Later dragon eggs are skipped, having already gone out with the group.
                continue;
            }
            output.method_45421(item);
        }
    }

    /**
     * Adds all enabled Dragon Academy spawn eggs, with the dragon spawn eggs first.
     */
    public static void populateSpawnEggs(class_1761.class_8128 parameters, class_1761.class_7704 output) {
        // The dragon eggs are emitted first, each filtered by the same check.
        var dragonEggs = dragonSpawnEggs();
        dragonEggs.stream()
            .filter(egg -> egg.method_45382(parameters.comp_1251()))
            .forEach(output::method_45421);
        for (var entry : BDAItems.SPAWN_EGGS) {
            var item = entry.get();
            // Skipping these avoids writing any dragon egg twice.
            if (dragonEggs.contains(item)) {
                continue;
            }
            if (item.method_45382(parameters.comp_1251())) {
                output.method_45421(item);
            }
        }
    }

    /**
     * Calls get() on each entry every time, so it only works once the items can resolve.
     */
    private static List<class_1792> dragonSpawnEggs() {
        return List.of(
            BDAItems.NIGHT_FURY_SPAWN_EGG.get(),
            BDAItems.DEADLY_NADDER_SPAWN_EGG.get(),
            BDAItems.GRONCKLE_SPAWN_EGG.get(),
            BDAItems.RED_DEATH_SPAWN_EGG.get()
        );
    }

}
