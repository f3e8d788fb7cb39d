/*
 * Checks the fixed layout of the item id list that registration walks. It also checks how a
 * built-in pack's activation maps onto Fabric's activation types and the accepted range of round
 * shield designs.
 */
package com.vallerel.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallerel.common.BDAContentDefinitions;
import com.vallerel.common.BDAImplementation.PackActivation;
import com.vallerel.common.BDAItems;
import com.vallerel.common.item.BDAWeaponDefinitions;
import java.util.HashSet;
import java.util.List;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import org.junit.jupiter.api.Test;

/** The id lists the registration walks, and how a built-in pack's activation maps onto Fabric's. */
class ContentDefinitionRulesTest {
    @Test
    void itemIdsListWeaponsShieldsToolsAndEggsOnceEachAndTheWreckAnchorHasNoItem() {
        List<String> ids = BDAContentDefinitions.ITEM_IDS;
        // A set of the ids is only as large as the list when no id repeats.
        assertEquals(ids.size(), new HashSet<>(ids).size());
        assertEquals(BDAWeaponDefinitions.ALL.stream().map(BDAWeaponDefinitions.WeaponDefinition::id).toList(), ids.subList(0, 8));
        // Slots 8 to 21 hold the base shield followed by designs 1 to 13, fourteen ids in all.
        assertEquals(List.of("hooligan_round_shield", "hooligan_round_shield_1"), ids.subList(8, 10));
        assertEquals("hooligan_round_shield_13", ids.get(21));
        assertEquals(List.of("hooligan_bolas", "dragon_saddle", "tame_staff", "hatch_stick"), ids.subList(22, 26));
        // Slots 26 to 37 are the twelve spawn eggs and 38 to 40 the three dragon eggs, giving 41
        // ids, the count the load test expects.
        assertEquals(BDAContentDefinitions.SPAWN_EGG_IDS, ids.subList(26, 38));
        assertEquals(BDAContentDefinitions.DRAGON_EGG_IDS, ids.subList(38, 41));
        assertFalse(ids.contains(BDAContentDefinitions.RED_DEATH_WRECK_ANCHOR_ID));
        // The list is unmodifiable, so nothing added at runtime can shift these slots.
        assertThrows(UnsupportedOperationException.class, () -> ids.add("extra"));
    }

    @Test
    void aDisabledPackIsOfferedButOffAndAShieldDesignOutsideOneToThirteenIsRefused() {
        // A disabled pack maps to NORMAL, which Fabric lists but leaves off until the player turns
        // it on.
        assertEquals(ResourcePackActivationType.NORMAL, FabricToCommon.packActivation(PackActivation.DISABLED));
        assertEquals(ResourcePackActivationType.DEFAULT_ENABLED, FabricToCommon.packActivation(PackActivation.ENABLED));
        assertEquals(ResourcePackActivationType.ALWAYS_ENABLED, FabricToCommon.packActivation(PackActivation.ALWAYS_ENABLED));
        // Designs run from 1 to 13, so 0 and 14 are the first values refused on each side.
        assertThrows(IllegalArgumentException.class, () -> BDAItems.roundShield(0));
        assertThrows(IllegalArgumentException.class, () -> BDAItems.roundShield(14));
    }
}
