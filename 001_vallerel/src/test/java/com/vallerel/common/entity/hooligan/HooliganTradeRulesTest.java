/*
 * Checks the trade rules without a running server. HooliganTradePool.select draws a list of offer
 * definitions from a seed, a lowest and highest row count, a number and three flags;
 * scaledEmeraldPrice turns a base price and a percentage into emeralds; createOffer turns a
 * definition into a trade row; and HooliganResourceTrades.select picks one purchase from each of
 * its three tables. Several selections are made twice with the same arguments to show that the
 * draw depends only on them.
 */
package com.vallerel.common.entity.hooligan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.hooligan.HooliganTradePool.OfferDefinition;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import org.junit.jupiter.api.Test;

/** Which rows a Hooligan offers and at what price. */
class HooliganTradeRulesTest {
    /**
     * Ids the test counts as scarce rows; none of them may appear when select gets 0 as its fourth
     * argument.
     */
    private static final Set<String> SCARCE = Set.of("hooligan_double_axe", "dragon_saddle", "hiccups_dagger", "red_death_chart");

    /**
     * Reduces offers to a set of ids, so a set smaller than the list shows that a row was drawn
     * twice.
     */
    private static Set<String> ids(List<OfferDefinition> offers) {
        return offers.stream().map(OfferDefinition::id).collect(Collectors.toSet());
    }

    @Test
    void aPickHasFiveToSevenDistinctRowsWithConcreteFoodAndShieldDesigns() {
        // Four seeds give different draws against the same limits of five to seven rows, with the
        // fourth argument at 100 and every flag set.
        for (long seed = 0; seed < 4; seed++) {
            List<OfferDefinition> offers = HooliganTradePool.select(seed, 5, 7, 100, true, true, true);
            assertTrue(offers.size() >= 5 && offers.size() <= 7);
            assertEquals(offers.size(), ids(offers).size());
            // The same seed and arguments must return an equal list, so a Hooligan's pick can be
            // rebuilt from its seed alone.
            assertEquals(offers, HooliganTradePool.select(seed, 5, 7, 100, true, true, true));
            for (OfferDefinition offer : offers) {
                // Category placeholders, the numbered food purchase slots and the generic
                // round-shield id, must be replaced by concrete rows before select returns.
                assertFalse(offer.id().startsWith("food_purchase_slot_") || offer.id().equals(HooliganTradePool.ROUND_SHIELD_CATEGORY_ID));
                if (HooliganTradePool.isFoodBuyDefinition(offer)) assertEquals(1, offer.emeraldPrice());
                if (offer.id().startsWith("hooligan_round_shield_")) {
                    // The text after the shield prefix must parse as a number from 1 to 13; a
                    // suffix that is not a number makes parseInt throw and fails the test.
                    int design = Integer.parseInt(offer.id().substring("hooligan_round_shield_".length()));
                    assertTrue(design >= 1 && design <= 13);
                }
            }
        }
    }

    @Test
    void filtersAndClampsShapeThePool() {
        // Asking for more rows than exist takes every row once.
        assertEquals(HooliganTradePool.ALL.size(), HooliganTradePool.select(9L, 50, 100, 100, true, true, true).size());
        // Clearing the last flag takes exactly two rows out of the full pool.
        assertEquals(HooliganTradePool.ALL.size() - 2, HooliganTradePool.select(9L, 50, 100, 100, true, true, false).size());
        // With the fourth argument at 0 no id in SCARCE is drawn, even when every other row is
        // taken.
        assertTrue(ids(HooliganTradePool.select(9L, 50, 100, 0, true, true, true)).stream().noneMatch(SCARCE::contains));
        // Clearing the first two flags leaves out both the saddle and the dagger.
        Set<String> noSaddle = ids(HooliganTradePool.select(9L, 50, 100, 100, false, false, true));
        assertFalse(noSaddle.contains("dragon_saddle") || noSaddle.contains("hiccups_dagger"));
        // A requested count of 0 still gives one row.
        assertEquals(1, HooliganTradePool.select(9L, 0, 0, 100, true, true, true).size());
    }

    @Test
    void pricesScaleAndRoundButNeverFallBelowOneEmerald() {
        // 15 at 50 percent is 7.5 and comes out as 8; at 0 percent the 1-emerald floor applies; at
        // 200 percent it doubles to 30.
        assertEquals(8, HooliganTradePool.scaledEmeraldPrice(15, 50));
        assertEquals(1, HooliganTradePool.scaledEmeraldPrice(15, 0));
        assertEquals(30, HooliganTradePool.scaledEmeraldPrice(15, 200));
    }

    @Test
    void foodRowsBuyFoodForOneEmeraldAndTheChartNeedsABoundMap() {
        // The definition has price 9 and the multiplier is 500, yet the food row takes 3 of the
        // food and returns 1 emerald; its last value, 4, comes back from the offer.
        class_1914 cod = HooliganTradePool.createOffer(new OfferDefinition("buy_cod", 9, HooliganTradePool.Tier.UNCOMMON, 4), 500);
        assertTrue(HooliganTradePool.isFoodBuyOffer(cod));
        assertEquals(3, cod.method_19272().method_7947());
        assertEquals(1, cod.method_8250().method_7947());
        assertEquals(4, cod.method_8248());
        // A chart row cannot be built without a map, and the stack passed in the second call is
        // refused as well; both calls throw IllegalArgumentException.
        OfferDefinition chart = new OfferDefinition(HooliganTradePool.RED_DEATH_CHART_ID, 64, HooliganTradePool.Tier.VERY_RARE, 12);
        assertThrows(IllegalArgumentException.class, () -> HooliganTradePool.createOffer(chart));
        assertThrows(IllegalArgumentException.class, () -> HooliganTradePool.createOffer(chart, 100, new class_1799(class_1802.field_8204)));
        assertFalse(HooliganTradePool.isRedDeathChartOffer(cod));
    }

    @Test
    void resourcePurchasesTakeOneRowFromEachTable() {
        // The three picks come in the order harvest, material, product, and the same seed gives
        // the same three.
        List<HooliganResourceTrades.Purchase> picked = HooliganResourceTrades.select(5L);
        assertTrue(HooliganResourceTrades.HARVESTS.contains(picked.get(0)));
        assertTrue(HooliganResourceTrades.MATERIALS.contains(picked.get(1)));
        assertTrue(HooliganResourceTrades.PRODUCTS.contains(picked.get(2)));
        assertEquals(picked, HooliganResourceTrades.select(5L));
    }
}
