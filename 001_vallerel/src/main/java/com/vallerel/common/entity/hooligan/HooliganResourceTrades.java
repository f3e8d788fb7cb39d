/*
 * Defines three fixed pools of buy offers and picks one entry from each pool with a seed.
 * addMissing appends picked offers that a class_1916 lacks, and repriceSavedPurchases rewrites the
 * price halves of existing offers to match these pools or HooliganTradePool.FOOD_BUYS. A Purchase
 * holds an item id, the count asked for that item, the number of class_1802.field_8687 given, and
 * the stock; create turns it into a class_1914.
 */
package com.vallerel.common.entity.hooligan;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Stream;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_9306;

public final class HooliganResourceTrades {
	public static final List<Purchase> HARVESTS = List.of(
			purchase("minecraft:wheat", 8, 1, 8),
			purchase("minecraft:carrot", 10, 1, 8),
			purchase("minecraft:potato", 10, 1, 8),
			purchase("minecraft:beetroot", 8, 1, 8),
			purchase("minecraft:sweet_berries", 10, 1, 8),
			purchase("minecraft:sugar_cane", 8, 1, 8));

	public static final List<Purchase> MATERIALS = List.of(
			purchase("minecraft:raw_iron", 2, 1, 8),
			purchase("minecraft:iron_ingot", 2, 1, 8),
			purchase("minecraft:copper_ingot", 4, 1, 8),
			purchase("minecraft:coal", 6, 1, 8),
			purchase("minecraft:leather", 3, 1, 8),
			purchase("minecraft:rabbit_hide", 5, 1, 8),
			purchase("minecraft:white_wool", 6, 1, 8),
			purchase("minecraft:string", 8, 1, 8));

	/**
	 * Ids in the bda namespace must be registered, or resolveItem throws the first time one of
	 * these entries is used.
	 */
	public static final List<Purchase> PRODUCTS = List.of(
			purchase("minecraft:bow", 1, 2, 4),
			purchase("minecraft:shield", 1, 2, 4),
			purchase("minecraft:iron_sword", 1, 3, 4),
			purchase("minecraft:iron_axe", 1, 3, 4),
			purchase("minecraft:leather_boots", 1, 2, 4),
			purchase("minecraft:bread", 4, 1, 4),
			purchase("bda:iron_dagger", 1, 3, 4),
			purchase("bda:hooligan_pike", 1, 4, 4));

	private HooliganResourceTrades() {}

	public static List<Purchase> select(long pSeed) {
		// The seed is XORed with a fixed constant before seeding, and the three nextInt calls run
		// in list order, so the result holds exactly one entry from each pool in HARVESTS,
		// MATERIALS, PRODUCTS order.
		Random random = new Random(pSeed ^ 0x40a7c82de369152bL);
		return List.of(
				HARVESTS.get(random.nextInt(HARVESTS.size())),
				MATERIALS.get(random.nextInt(MATERIALS.size())),
				PRODUCTS.get(random.nextInt(PRODUCTS.size())));
	}

	public static void addMissing(class_1916 pOffers, long pSeed) {
		for (Purchase purchase : select(pSeed)) {
			// Resolution happens before the duplicate check, so an unregistered id throws before
			// anything is added for that purchase.
			class_1792 item = resolveItem(purchase);
			// An offer counts as present when its method_8247 is empty, its first cost matches the
			// item and its result is field_8687; count and price are ignored, so a differently
			// priced offer still prevents a duplicate.
			boolean present = pOffers.stream().anyMatch(offer -> offer.method_8247().method_7960()
					&& offer.method_19272().method_31574(item) && offer.method_8250().method_31574(class_1802.field_8687));
			if (!present) {
				pOffers.add(create(purchase));
			}
		}
	}

	public static class_1914 create(Purchase pPurchase) {
		return new class_1914(
				new class_9306(resolveItem(pPurchase), pPurchase.count()),
				new class_1799(class_1802.field_8687, pPurchase.emeralds()),
				pPurchase.stock(),
				0,
				0.0F);
	}

	/**
	 * Replaces the saved buy and sell halves of single-cost emerald offers whose
	 * prices differ from the current purchase definitions, keeping the rest of
	 * each saved offer.
	 */
	public static void repriceSavedPurchases(class_1916 pOffers, class_7225.class_7874 pRegistries) {
		class_6903<class_2520> ops = pRegistries.method_57093(class_2509.field_11560);
		List<Purchase> resources = Stream.of(HARVESTS, MATERIALS, PRODUCTS)
				.flatMap(Collection::stream).toList();
		// Only offers with an empty method_8247 and a field_8687 result are considered; they are
		// matched by registry id against the combined pools, and the first match wins.
		for (int index = 0; index < pOffers.size(); index++) {
			class_1914 offer = pOffers.get(index);
			if (!offer.method_8247().method_7960() || !offer.method_8250().method_31574(class_1802.field_8687)) {
				continue;
			}
			class_2960 item = class_7923.field_41178.method_10221(offer.method_19272().method_7909());
			Purchase replacement = resources.stream()
					.filter(candidate -> candidate.item().equals(item))
					.findFirst()
					.orElse(null);
			if (replacement == null) {
				// Items missing from the pools fall back to a food definition matched by item,
				// which supplies the count and stock.
				Optional<HooliganTradePool.FoodBuyDefinition> food = HooliganTradePool.FOOD_BUYS.stream()
						.filter(value -> offer.method_19272().method_31574(value.item()))
						.findFirst();
				if (food.isEmpty()) {
					continue;
				}
				// Food buys always pay a single emerald.
				replacement = new Purchase(item, food.get().count(), 1, food.get().stock());
			}
			// Offers already at the expected count and field_8687 amount are skipped, so a second
			// run over the same offers changes nothing.
			if (offer.method_57556().comp_2425() == replacement.count()
					&& offer.method_8250().method_7947() == replacement.emeralds()) {
				continue;
			}

			// Both offers are encoded with field_48849 through the registry-aware ops, and only
			// the buy and sell keys of the repriced encoding are put into the saved one, so its
			// other keys remain when it is parsed back. Any encode or parse failure throws from
			// getOrThrow.
			class_2487 saved = (class_2487) class_1914.field_48849.encodeStart(ops, offer).getOrThrow();
			class_2487 repriced = (class_2487) class_1914.field_48849.encodeStart(ops, create(replacement)).getOrThrow();
			saved.method_10566("buy", repriced.method_10580("buy").method_10707());
			saved.method_10566("sell", repriced.method_10580("sell").method_10707());
			class_1914 updated = class_1914.field_48849.parse(ops, saved).getOrThrow();
			pOffers.set(index, updated);
		}
	}

	private static class_1792 resolveItem(Purchase pPurchase) {
		class_1792 item = class_7923.field_41178.method_10223(pPurchase.item());
		// A lookup that returns class_1802.field_8162 is treated as a missing item.
		if (item == class_1802.field_8162) {
			throw new IllegalStateException(
					"Missing Hooligan purchase item " + pPurchase.item());
		}
		return item;
	}

	private static Purchase purchase(
			String pItem, int pCount, int pEmeralds, int pStock) {
		return new Purchase(class_2960.method_60654(pItem), pCount, pEmeralds, pStock);
	}

	public record Purchase(class_2960 item, int count, int emeralds, int stock) {}
}
