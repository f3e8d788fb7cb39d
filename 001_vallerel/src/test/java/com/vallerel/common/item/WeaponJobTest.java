/*
 * Boots a server to check the registered battle axe: the modifiers it carries as offsets from the
 * player's base values, the durability cost of one hit run through the item's post-hit calls, and
 * what the Fabric ALLOW_ENCHANTING event answers for the axe and for a vanilla stack.
 */
package com.vallerel.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.fabricmc.fabric.api.item.v1.EnchantmentEvents;
import net.fabricmc.fabric.api.util.TriState;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9285;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A melee weapon carries its stats as attribute offsets, wears by one per hit and takes only its own enchantments. */
class WeaponJobTest {
    @BeforeAll
    static void boot() throws Exception {
        FabricServerLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricServerLauncher.shutdown();
    }

    /**
     * Asks the ALLOW_ENCHANTING listeners, through the event's invoker, whether the key may go on
     * the stack as a primary enchantment; TRUE allows it, FALSE refuses it and DEFAULT leaves the
     * decision to the game.
     */
    private static TriState enchanting(class_5321<class_1887> enchantment, class_1799 stack) {
        return EnchantmentEvents.ALLOW_ENCHANTING.invoker().allowEnchanting(new class_6880.class_6883<>(enchantment, null), stack,
                EnchantmentEvents.EnchantingContext.PRIMARY);
    }

    @Test
    void battleAxeHasItsStatsWearsOnePerHitAndTakesOnlyItsEnchantments() {
        // The axe comes from the item registry, so the test sees the stats the mod registered.
        class_1792 axe = class_7923.field_41178.method_10223(class_2960.method_60655("bda", "battle_axe"));
        class_1799 stack = new class_1799(axe);
        List<class_9285.class_9287> modifiers = axe.method_7844().comp_2393();
        // Totals 9.0 damage, 1.2 speed and 3.0 reach over the player's 1.0, 4.0 and 3.0.
        assertEquals(List.of(8.0, 1.2 - 4.0, 0.0), modifiers.stream().map(entry -> entry.comp_2396().comp_2449()).toList());

        class_3222 player = FabricServerLauncher.player();
        player.method_6122(class_1268.field_5808, stack);
        class_1309 cow = class_1299.field_6085.method_5883(player.method_51469());
        // What the game does after the player's hit lands: the axe's own cost is one, not the vanilla axe's two.
        if (axe.method_7873(stack, cow, player)) axe.method_59978(stack, cow, player);
        assertEquals(1, stack.method_7919());

        // The axe accepts field_9131 and refuses field_9115, while a vanilla stack gets DEFAULT,
        // so the listener leaves other items to the game.
        assertEquals(TriState.TRUE, enchanting(class_1893.field_9131, stack));
        assertEquals(TriState.FALSE, enchanting(class_1893.field_9115, stack));
        assertEquals(TriState.DEFAULT, enchanting(class_1893.field_9115, new class_1799(class_1802.field_8429)));
    }
}
