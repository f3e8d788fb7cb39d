package com.vallerel.common.entity.hooligan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.menu.hooligan.HooliganMerchantMenu;
import java.util.List;
import java.util.UUID;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_2863;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** A player uses an adult Hooligan with an empty hand, gets its merchant menu and buys a saddle through it. */
class HooliganTradeJobTest {

    /**
     * Boots its own server and shuts it down at the end, so it shares no world state with the
     * other job tests.
     */
    @Test
    void usingAnAdultHooliganOpensItsMerchantMenuWithGearAndPurchaseRowsAndSellsTheSelectedSaddle() throws Exception {
        class_3218 world = FabricServerLauncher.boot().method_30002();
        class_3222 player = FabricServerLauncher.player();
        class_1299<?> type = class_7923.field_41177.method_10223(class_2960.method_60655("bda", "hooligan_adult_male"));
        HooliganEntity hooligan = (HooliganEntity) type.method_5883(world);
        hooligan.method_5814(2.5, 0.0, 0.5);
        hooligan.method_5826(new UUID(1L, 1L)); // a Hooligan whose pick includes the dragon saddle
        world.method_8649(hooligan);

        hooligan.method_5688(player, class_1268.field_5808);

        assertInstanceOf(HooliganMerchantMenu.class, player.field_7512);
        assertSame(player, hooligan.method_8257());
        List<class_1914> offers = List.copyOf(hooligan.method_8264());
        // The last three rows buy one harvest, one material and one product for emeralds.
        List<class_1914> purchases = offers.subList(offers.size() - 3, offers.size());
        List<List<HooliganResourceTrades.Purchase>> tables = List.of(HooliganResourceTrades.HARVESTS,
                HooliganResourceTrades.MATERIALS, HooliganResourceTrades.PRODUCTS);
        // The three purchase rows come in a fixed order: harvest, material, product. Index i pairs
        // each row with its table. The Hooligan pays out emeralds, and the item it takes must come
        // from the matching table.
        for (int i = 0; i < 3; i++) {
            class_1914 row = purchases.get(i);
            assertTrue(row.method_8250().method_31574(class_1802.field_8687));
            class_2960 bought = class_7923.field_41178.method_10221(row.method_19272().method_7909());
            assertTrue(tables.get(i).stream().anyMatch(p -> p.item().equals(bought)), bought::toString);
        }
        // The other rows are the Hooligan's own pick of five to seven (the chart left out until an island map exists):
        // gear sold for emeralds, or food bought for one emerald.
        List<class_1914> picked = offers.subList(0, offers.size() - 3);
        // The lower bound is four, not five, because the chart row is dropped when no island map
        // exists. A pick of five can therefore show four.
        assertTrue(picked.size() >= 4 && picked.size() <= 7, () -> "picked " + picked.size());
        for (class_1914 row : picked) {
            // A gear row takes emeralds and gives an item from the "bda" namespace.
            boolean sellsGear = row.method_19272().method_31574(class_1802.field_8687)
                    && class_7923.field_41178.method_10221(row.method_8250().method_7909()).method_12836().equals("bda");
            assertTrue(sellsGear || HooliganTradePool.isFoodBuyOffer(row), row::toString);
        }

        // The player selects the saddle row (the client's select-trade packet), which fills the payment from the
        // inventory, then takes the result: the payment is consumed and the offer counts a use.
        class_1914 saddle = offers.stream().filter(row -> class_7923.field_41178.method_10221(row.method_8250().method_7909())
                .equals(class_2960.method_60655("bda", "dragon_saddle"))).findFirst().orElseThrow();
        // The payment check below counts down from this stack of 64.
        player.method_31548().method_7394(new class_1799(class_1802.field_8687, 64));
        // The saddle's position in the offer list is used as the trade index, so the list order
        // must match the menu's.
        player.field_13987.onSelectMerchantTrade(new class_2863(offers.indexOf(saddle)));
        // Slot 2 is the result slot. Taking from it completes the trade.
        player.field_7512.method_7593(2, 0, class_1713.field_7790, player);
        assertTrue(player.field_7512.method_34255().method_31574(saddle.method_8250().method_7909()));
        // Slot 0 holds what is left of the payment: 64 minus the saddle's emerald count.
        assertEquals(64 - saddle.method_19272().method_7947(), player.field_7512.method_7611(0).method_7677().method_7947());
        assertEquals(1, saddle.method_8249());
        FabricServerLauncher.shutdown();
    }
}
