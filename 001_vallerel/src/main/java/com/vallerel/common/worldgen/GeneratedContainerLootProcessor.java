/*
 * A structure processor that turns container blocks placed from a template into loot-table
 * containers. It clears any stored items and container components, then writes a LootTable chosen
 * from the template path. tableFor picks the table, and the codec stores it under "loot_table".
 */
package com.vallerel.common.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3491;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3828;
import net.minecraft.class_4538;

public final class GeneratedContainerLootProcessor extends class_3491 {
    public static final class_2960 VILLAGE = class_2960.method_60655("bda", "chests/hooligan_village");
    public static final class_2960 SHIP = class_2960.method_60655("bda", "chests/hooligan_ship");
    public static final class_2960 GENERAL = class_2960.method_60655("bda", "chests/generated_supplies");
    public static final MapCodec<GeneratedContainerLootProcessor> CODEC = class_2960.field_25139
            .fieldOf("loot_table")
            .xmap(GeneratedContainerLootProcessor::new, processor -> processor.table);

    private final class_2960 table;

    public GeneratedContainerLootProcessor(class_2960 pTable) {
        table = pTable;
    }

    public static GeneratedContainerLootProcessor forTemplate(class_2960 pTemplate) {
        return new GeneratedContainerLootProcessor(tableFor(pTemplate));
    }

    public static class_2960 tableFor(class_2960 pTemplate) {
        String path = pTemplate.method_12832();
        // The ship check runs first, so "hooligan_village/ship_dock" gets SHIP.
        // "hooligan_village/hut" gets VILLAGE, and any other path gets GENERAL; the namespace is
        // never checked.
        if (path.contains("ship") || path.contains("wreck")) return SHIP;
        return path.startsWith("hooligan_village/") ? VILLAGE : GENERAL;
    }

    public static boolean isContainer(class_2680 pState) {
        return pState.method_27852(class_2246.field_10034) ||
                pState.method_27852(class_2246.field_10380) ||
                pState.method_27852(class_2246.field_16328);
    }

    @Override
    public class_3499.class_3501 method_15110(
            class_4538 pLevel, class_2338 pOffset, class_2338 pPivot,
            class_3499.class_3501 pOriginal, class_3499.class_3501 pPlaced,
            class_3492 pSettings
    ) {
        if (!isContainer(pPlaced.comp_1342())) return pPlaced;
        // When there is no block entity tag, a new tag is built so the container still receives a
        // loot table.
        class_2487 tag = pPlaced.comp_1343() == null
                ? new class_2487()
                : pPlaced.comp_1343().method_10553();
        tag.method_10551("Items");
        if (tag.method_10545("components")) {
            class_2487 components = tag.method_10562("components");
            components.method_10551("minecraft:container");
            components.method_10551("minecraft:container_loot");
        }
        tag.method_10582("LootTable", table.toString());
        // Removing LootTableSeed means that no seed carried by the template stays with the new
        // table.
        tag.method_10551("LootTableSeed");
        // Position and block state are kept from pPlaced; only the tag differs.
        return new class_3499.class_3501(pPlaced.comp_1341(), pPlaced.comp_1342(), tag);
    }

    @Override
    protected class_3828<?> method_16772() {
        // Returns the entry under which this processor's CODEC is registered, so the two must stay
        // paired.
        return BDAWorldgenTypes.GENERATED_CONTAINER_LOOT.get();
    }
}
