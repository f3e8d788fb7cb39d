/*
 * Defines the Hooligan's emerald trade pool and turns entries from it into concrete trade offers.
 * select() uses a seed to draw a weighted batch of distinct definitions, then resolves food slots
 * to food buys and the shield category to one of 13 designs. createOffer() turns each definition
 * into an offer whose emerald cost is scaled by a price percent. The other methods recognize saved
 * rows in legacy forms (vanilla saddle, plain-map chart, base round shield, stale food rows) and
 * rewrite them, mostly by round-tripping through the offer codec so that untouched fields survive.
 * Every method is static, and the only shared state is the immutable constant lists.
 */
package com.vallerel.common.entity.hooligan;

import com.vallerel.common.BDAItems;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.common.item.RoundShieldVariants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_7225;
import net.minecraft.class_9279;
import net.minecraft.class_9306;
import net.minecraft.class_9334;

/** Deterministic server-side selection for the Hooligan's shared random Emerald trade pool. */
public final class HooliganTradePool {
	/**
	 * Chart offers can't come from the two-argument createOffer, because itemStack throws for this
	 * id; the caller must pass the bound map to the three-argument overload.
	 */
	public static final String RED_DEATH_CHART_ID = "red_death_chart";
	private static final String DRAGON_SADDLE_ID = "dragon_saddle";
	private static final int DRAGON_SADDLE_EMERALDS = 15;
	public static final String ROUND_SHIELD_CATEGORY_ID = "hooligan_round_shield";
	/**
	 * Both salts are XORed into the batch seed, giving the shield design and the food order their
	 * own Random streams. Those picks therefore don't depend on how many draws the weighted batch
	 * made.
	 */
	private static final long SHIELD_DESIGN_SALT = 0x35ca7d4eb09162f8L;
	private static final long FOOD_SELECTION_SALT = 0x6c3b928d104fa751L;
	/**
	 * Entries in ALL whose id starts with this prefix are food slots, which select replaces with
	 * distinct FOOD_BUYS ids. isFoodBuyDefinition matches those replaced ids, never the slot ids.
	 */
	private static final String FOOD_SLOT_PREFIX = "food_purchase_slot_";
	/** Custom-data flag that marks an item as the Red Death chart. */
	public static final String RED_DEATH_CHART_MARKER = "BdaRedDeathChartTrade";
	/**
	 * Here count is how many of the item the player pays, and stock becomes the offer's max uses.
	 * The order is only the starting order for the seeded shuffle in select.
	 */
	public static final List<FoodBuyDefinition> FOOD_BUYS = List.of(
			new FoodBuyDefinition("buy_cod", class_1802.field_8429, 3, 4),
			new FoodBuyDefinition("buy_salmon", class_1802.field_8209, 3, 4),
			new FoodBuyDefinition("buy_chicken", class_1802.field_8726, 3, 4),
			new FoodBuyDefinition("buy_beef", class_1802.field_8046, 2, 4));

	/**
	 * Weights are relative. Common and uncommon weights are multiplied by 100, and the two scarce
	 * tiers by the rare-weight percent in effectiveWeight.
	 */
	public enum Tier {
		COMMON(8),
		UNCOMMON(4),
		RARE(2),
		VERY_RARE(1);

		private final int weight;

		Tier(int pWeight) {
			this.weight = pWeight;
		}

		public int weight() {
			return this.weight;
		}
	}

	/**
	 * emeraldPrice is the authored price before percent scaling, and stock becomes the offer's max
	 * uses.
	 */
	public record OfferDefinition(String id, int emeraldPrice, Tier tier, int stock) {
	}

	/** A food the Hooligan buys: a stack of the item for one emerald. */
	public record FoodBuyDefinition(String id, class_1792 item, int count, int stock) {
	}

	/** Complete authored pool. */
	public static final List<OfferDefinition> ALL = List.of(
			new OfferDefinition("iron_dagger", 12, Tier.COMMON, 12),
			new OfferDefinition("iron_sword", 18, Tier.COMMON, 12),
			new OfferDefinition("hooligan_pike", 14, Tier.COMMON, 12),
			new OfferDefinition(ROUND_SHIELD_CATEGORY_ID, 14, Tier.COMMON, 12),
			new OfferDefinition("battle_axe", 22, Tier.UNCOMMON, 8),
			new OfferDefinition("mace", 18, Tier.UNCOMMON, 8),
			new OfferDefinition("war_hammer", 24, Tier.UNCOMMON, 8),
			new OfferDefinition("hooligan_bolas", 16, Tier.UNCOMMON, 8),
			new OfferDefinition("hooligan_double_axe", 26, Tier.RARE, 4),
			new OfferDefinition(DRAGON_SADDLE_ID, DRAGON_SADDLE_EMERALDS, Tier.RARE, 4),
			new OfferDefinition("hiccups_dagger", 48, Tier.VERY_RARE, 1),
			new OfferDefinition(RED_DEATH_CHART_ID, 64, Tier.VERY_RARE, 12),
			new OfferDefinition(FOOD_SLOT_PREFIX + '1', 1, Tier.UNCOMMON, 4),
			new OfferDefinition(FOOD_SLOT_PREFIX + '2', 1, Tier.UNCOMMON, 4));

	private HooliganTradePool() {
	}

	public static boolean isFoodBuyDefinition(OfferDefinition pDefinition) {
		return FOOD_BUYS.stream().anyMatch(food -> food.id().equals(pDefinition.id()));
	}

	/**
	 * Recognizes a food row by its shape rather than an id: no second cost, exactly one emerald
	 * sold, and a first cost whose item is one of the FOOD_BUYS items.
	 */
	public static boolean isFoodBuyOffer(class_1914 pOffer) {
		return pOffer.method_8247().method_7960()
				&& pOffer.method_8250().method_31574(class_1802.field_8687)
				&& pOffer.method_8250().method_7947() == 1
				&& FOOD_BUYS.stream().anyMatch(food -> pOffer.method_19272().method_31574(food.item()));
	}

	/** Replace stored food rows with the selected ones, carrying over their saved state and earned uses. */
	public static void migrateFoodOffers(class_1916 pOffers, List<OfferDefinition> pSelected,
			class_7225.class_7874 pRegistries) {
		// Old rows are captured before the removeIf below. Uses are capped at max uses, so an
		// over-used row can't carry more than its capacity.
		var legacy = pOffers.stream().filter(HooliganTradePool::isFoodBuyOffer).toList();
		int previousFoodUses = legacy.stream().mapToInt(offer -> Math.min(offer.method_8249(), offer.method_8248())).sum();
		List<class_1914> replacements = new java.util.ArrayList<>();
		pOffers.removeIf(HooliganTradePool::isFoodBuyOffer);
		var ops = pRegistries.method_57093(class_2509.field_11560);
		for (OfferDefinition selected : pSelected) {
			// Non-food selections are skipped; only FOOD_BUYS ids are rebuilt here.
			if (!isFoodBuyDefinition(selected)) continue;
			class_1914 replacement = createOffer(selected);
			var foodItem = replacement.method_19272().method_7909();
			// If several old rows share this food item, the most-used one supplies the saved
			// state.
			class_1914 existing = legacy.stream()
					.filter(offer -> offer.method_19272().method_31574(foodItem))
					.max(java.util.Comparator.comparingInt(class_1914::method_8249))
					.orElse(null);
			if (existing != null) {
				// Encoding the old row keeps all its saved fields, and only the cost and max uses
				// are rewritten. Max uses takes the smaller value, so carried uses can't exceed
				// it.
				class_2487 saved = (class_2487) class_1914.field_48849.encodeStart(ops, existing).getOrThrow();
				class_2487 repriced = (class_2487) class_1914.field_48849.encodeStart(ops, replacement).getOrThrow();
				saved.method_10566("buy", repriced.method_10580("buy").method_10707());
				saved.method_10569("maxUses", Math.min(existing.method_8248(), replacement.method_8248()));
				replacement = class_1914.field_48849.parse(ops, saved).getOrThrow();
			}
			replacements.add(replacement);
		}
		// Uses from old rows whose food wasn't reselected go to the new rows in order, each filled
		// until used up, and any remainder is dropped. For example, old cod at 4/4 and salmon at
		// 2/4 give 6; the reselected cod keeps 4, so a fresh chicken row takes the other 2.
		int usageToCarry = previousFoodUses
				- replacements.stream().mapToInt(offer -> Math.min(offer.method_8249(), offer.method_8248())).sum();
		for (class_1914 replacement : replacements) {
			while (usageToCarry > 0 && !replacement.method_8255()) {
				replacement.method_8244();
				usageToCarry--;
			}
		}
		pOffers.addAll(replacements);
	}

	/** Select a configured-size batch in one deterministic weighted shuffle with no duplicate IDs. */
	public static List<OfferDefinition> select(long pSeed, int pMinimumOffers, int pMaximumOffers) {
		// Uses full rare weight, allows the saddle and the dagger, and includes food slots.
		return select(pSeed, pMinimumOffers, pMaximumOffers, 100, true, true);
	}

	/** Scale only the scarce tiers; common and uncommon offers keep their weight. */
	public static List<OfferDefinition> select(long pSeed, int pMinimumOffers, int pMaximumOffers,
			int pRareWeightPercent, boolean pAllowDragonSaddle, boolean pAllowHiccupDagger) {
		return select(pSeed, pMinimumOffers, pMaximumOffers, pRareWeightPercent,
				pAllowDragonSaddle, pAllowHiccupDagger, true);
	}

	public static List<OfferDefinition> select(long pSeed, int pMinimumOffers, int pMaximumOffers,
			int pRareWeightPercent, boolean pAllowDragonSaddle, boolean pAllowHiccupDagger,
			boolean pIncludeFood) {
		// A negative percent acts as zero, which removes every rare and very-rare entry through
		// the weight filter below.
		int rareWeightPercent = Math.max(0, pRareWeightPercent);
		List<OfferDefinition> candidates = ALL.stream()
				.filter(offer -> pIncludeFood || !offer.id().startsWith(FOOD_SLOT_PREFIX))
				.filter(offer -> pAllowDragonSaddle || !offer.id().equals(DRAGON_SADDLE_ID))
				.filter(offer -> pAllowHiccupDagger || !offer.id().equals("hiccups_dagger"))
				.filter(offer -> effectiveWeight(offer, rareWeightPercent) > 0)
				.collect(Collectors.toCollection(ArrayList::new));
		// The candidate count can't fall below eight, because common and uncommon entries survive
		// every filter. Clamping keeps minimum at least 1 and maximum no lower than minimum. For
		// example, minimum 3 and maximum 20 with 12 candidates draws 3 to 12 offers.
		int minimum = Math.clamp(pMinimumOffers, 1, candidates.size());
		int maximum = Math.clamp(pMaximumOffers, minimum, candidates.size());
		Random random = new Random(pSeed);
		int count = minimum + random.nextInt(maximum - minimum + 1);
		List<OfferDefinition> selected = new ArrayList<>(count);
		while (selected.size() < count) {
			// The total is recomputed on each pass because the previous pick was removed. With all
			// 14 entries at 100 percent it is 4×800 + 6×400 + 2×200 + 2×100 = 6200.
			int totalWeight = candidates.stream().mapToInt(offer -> effectiveWeight(offer, rareWeightPercent)).sum();
			// The roll walks the list subtracting weights until it goes negative. For example,
			// roll 850 passes iron_dagger (850−800=50) and lands on iron_sword (50−800<0);
			// removing the pick prevents duplicates.
			int roll = random.nextInt(totalWeight);
			for (int index = 0; index < candidates.size(); index++) {
				OfferDefinition offer = candidates.get(index);
				roll -= effectiveWeight(offer, rareWeightPercent);
				if (roll < 0) {
					selected.add(offer);
					candidates.remove(index);
					break;
				}
			}
		}
		// The seed fixes which of the 13 round-shield designs a shield offer sells.
		int shieldVariant = 1 + new Random(pSeed ^ SHIELD_DESIGN_SALT).nextInt(13);
		// Food slots take distinct food buys in a seed-shuffled order.
		List<FoodBuyDefinition> foods = new java.util.ArrayList<>(FOOD_BUYS);
		java.util.Collections.shuffle(foods, new Random(pSeed ^ FOOD_SELECTION_SALT));
		// There are at most two food slots against four FOOD_BUYS entries, so removeFirst never
		// runs out. Food rows are set to a price of one emerald.
		return selected.stream().map(offer -> offer.id().startsWith(FOOD_SLOT_PREFIX)
				? new OfferDefinition(foods.removeFirst().id(), 1, offer.tier(), offer.stock()) : offer.id()
						.equals(ROUND_SHIELD_CATEGORY_ID)
								? new OfferDefinition("hooligan_round_shield_" + shieldVariant,
										offer.emeraldPrice(), offer.tier(), offer.stock())
								: offer)
				.toList();
	}

	public static class_1914 createOffer(OfferDefinition pDefinition) {
		return createOffer(pDefinition, 100);
	}

	/** Create the authored row with a percentage-scaled emerald cost. */
	public static class_1914 createOffer(OfferDefinition pDefinition, int pPricePercent) {
		// Food rows ignore pPricePercent: the player pays count of the food item and gets one
		// emerald, with stock as max uses.
		for (FoodBuyDefinition food : FOOD_BUYS) {
			if (food.id().equals(pDefinition.id())) {
				return new class_1914(
						new class_9306(food.item(), food.count()),
						new class_1799(class_1802.field_8687),
						food.stock(),
						0,
						0.0F);
			}
		}
		return createOfferWithResult(pDefinition, pPricePercent, itemStack(pDefinition.id()));
	}

	/** Sell a copy of the bound Helheim's Gate chart. */
	public static class_1914 createOffer(OfferDefinition pDefinition, int pPricePercent, class_1799 pIslandMap) {
		// Rejects any definition other than the chart, and any map lacking the map id component or
		// the marker.
		if (!RED_DEATH_CHART_ID.equals(pDefinition.id()) || !isRedDeathChartPresentation(pIslandMap)) {
			throw new IllegalArgumentException("An island-map offer requires a bound Helheim's Gate map");
		}
		return createOfferWithResult(pDefinition, pPricePercent, pIslandMap.method_7972());
	}

	private static class_1914 createOfferWithResult(OfferDefinition pDefinition, int pPricePercent,
			class_1799 pResult) {
		int emeraldPrice = scaledEmeraldPrice(pDefinition.emeraldPrice(), pPricePercent);
		return new class_1914(
				new class_9306(class_1802.field_8687, emeraldPrice),
				pResult,
				pDefinition.stock(),
				0,
				0.0F);
	}

	/** A filled map with a map id that carries the chart marker. */
	public static boolean isRedDeathChartPresentation(class_1799 pStack) {
		return pStack != null
				&& pStack.method_31574(class_1802.field_8204)
				&& pStack.method_57826(class_9334.field_49646)
				&& hasChartMarker(pStack);
	}

	/** Older chart rows sold a plain map carrying the chart marker. */
	public static boolean isLegacyRedDeathChartPresentation(class_1799 pStack) {
		return pStack != null
				&& pStack.method_31574(class_1802.field_8407) && hasChartMarker(pStack);
	}

	private static boolean hasChartMarker(class_1799 pStack) {
		// Missing custom data reads as the empty default, and an absent marker key reads as false,
		// so unmarked stacks fail the check without an exception.
		return pStack.method_57825(class_9334.field_49628, class_9279.field_49302)
				.method_57461().method_10577(RED_DEATH_CHART_MARKER);
	}

	/** Recognize a current or legacy Red Death chart offer. */
	public static boolean isRedDeathChartOffer(class_1914 pOffer) {
		// The current form checks for a filled map and the marker but not the map id component.
		// Marked rows without an id still match, and the migration below can rebind them.
		return pOffer != null
				&& (isLegacyRedDeathChartPresentation(pOffer.method_8250())
						|| pOffer.method_8250().method_31574(class_1802.field_8204)
								&& hasChartMarker(pOffer.method_8250()));
	}

	/** Swap the sold item for the bound map, keeping the rest of the saved row. */
	public static class_1914 migrateLegacyRedDeathChartOffer(class_1914 pLegacyOffer, class_1799 pIslandMap,
			class_7225.class_7874 pRegistries) {
		if (!isRedDeathChartOffer(pLegacyOffer) || !isRedDeathChartPresentation(pIslandMap)) {
			throw new IllegalArgumentException("An island-map migration requires a marked offer and bound map");
		}
		var ops = pRegistries.method_57093(class_2509.field_11560);
		// Only the sell entry of the encoded row is replaced; costs, uses and the other saved
		// fields pass through.
		class_2487 saved = (class_2487) class_1914.field_48849.encodeStart(ops, pLegacyOffer).getOrThrow();
		saved.method_10566("sell", pIslandMap.method_57358(pRegistries));
		return class_1914.field_48849.parse(ops, saved).getOrThrow();
	}

	/** Older dragon-saddle rows sold a vanilla saddle. */
	static boolean isLegacyVanillaSaddleOffer(class_1914 pOffer) {
		return pOffer != null && pOffer.method_8250().method_31574(class_1802.field_8175);
	}

	/** Rebuild the row with the transmuted saddle, keeping its costs, uses and price state. */
	static class_1914 migrateLegacyDragonSaddleOffer(class_1914 pLegacyOffer) {
		if (!isLegacyVanillaSaddleOffer(pLegacyOffer)) {
			throw new IllegalArgumentException("Not a legacy Hooligan dragon-saddle offer");
		}
		class_1914 migrated = new class_1914(
				pLegacyOffer.method_57556(),
				pLegacyOffer.method_57557(),
				DragonSaddleItem.transmuteLegacy(pLegacyOffer.method_8250()),
				pLegacyOffer.method_8249(),
				pLegacyOffer.method_8248(),
				pLegacyOffer.method_19279(),
				pLegacyOffer.method_19278(),
				pLegacyOffer.method_21725());
		migrated.method_19273(pLegacyOffer.method_19277());
		return migrated;
	}

	/** Lower saved dragon-saddle emerald prices that exceed the current scaled price. */
	public static void repriceSavedDragonSaddles(class_1916 pOffers, int pPricePercent,
			class_7225.class_7874 pRegistries) {
		// For example, at 50 percent the target is round(7.5)=8: a saved 15-emerald saddle drops
		// to 8, while a saved 6 stays. Prices are only lowered, never raised.
		int targetPrice = scaledEmeraldPrice(DRAGON_SADDLE_EMERALDS, pPricePercent);
		var ops = pRegistries.method_57093(class_2509.field_11560);
		for (int index = 0; index < pOffers.size(); index++) {
			class_1914 offer = pOffers.get(index);
			// Only saddle rows whose displayed first cost is emeralds are touched.
			if (DragonSaddleItem.isDragonSaddle(offer.method_8250())
					&& offer.method_19272().method_31574(class_1802.field_8687)
					&& offer.method_57556().comp_2425() > targetPrice) {
				class_2487 saved = (class_2487) class_1914.field_48849.encodeStart(ops, offer).getOrThrow();
				saved.method_10562("buy").method_10569("count", targetPrice);
				pOffers.set(index, class_1914.field_48849.parse(ops, saved).getOrThrow());
			}
		}
	}

	/** Map a legacy round shield offer onto one of the 13 designs. */
	public static class_1914 migrateLegacyRoundShieldOffer(class_1914 pLegacyOffer,
			class_7225.class_7874 pRegistries) {
		// Rows that don't sell the base round shield come back unchanged, so this can run over
		// every saved offer.
		if (!pLegacyOffer.method_8250().method_31574((class_1792) BDAItems.HOOLIGAN_ROUND_SHIELD.get())) return pLegacyOffer;
		var ops = pRegistries.method_57093(class_2509.field_11560);
		class_2487 saved = (class_2487) class_1914.field_48849.encodeStart(ops, pLegacyOffer).getOrThrow();
		saved.method_10566("sell", RoundShieldVariants.migrate(pLegacyOffer.method_8250()).method_57358(pRegistries));
		return class_1914.field_48849.parse(ops, saved).getOrThrow();
	}

	static int scaledEmeraldPrice(int pAuthoredPrice, int pPricePercent) {
		// Rounds to nearest and floors at one emerald. For example, 15 at 130 percent is 19.5 →
		// 20, and 1 at 10 percent is 0.1 → 0 → 1.
		return Math.max(1, Math.round(pAuthoredPrice * pPricePercent / 100.0F));
	}

	/** Percent has no effect on common/uncommon offers; zero or below removes the rare tiers. */
	private static int effectiveWeight(OfferDefinition pOffer, int pRareWeightPercent) {
		// For example, at 50 percent: common 800, uncommon 400, rare 2×50=100, very rare 50.
		if (pOffer.tier() != Tier.RARE && pOffer.tier() != Tier.VERY_RARE) {
			return pOffer.tier().weight() * 100;
		}
		if (pRareWeightPercent <= 0) return 0;
		return pOffer.tier().weight() * pRareWeightPercent;
	}

	private static class_1799 itemStack(String pId) {
		// Numbered design ids from select are checked first; the bare category id falls through to
		// design 1 in the switch.
		for (int variant = 1; variant <= 13; variant++) {
			if (pId.equals("hooligan_round_shield_" + variant)) {
				return new class_1799(BDAItems.roundShield(variant));
			}
		}
		return switch (pId) {
			case "iron_dagger" -> new class_1799(BDAItems.IRON_DAGGER.get());
			case "iron_sword" -> new class_1799(BDAItems.IRON_SWORD.get());
			case "battle_axe" -> new class_1799(BDAItems.BATTLE_AXE.get());
			case "hooligan_double_axe" -> new class_1799(BDAItems.HOOLIGAN_DOUBLE_AXE.get());
			case "mace" -> new class_1799(BDAItems.MACE.get());
			case "war_hammer" -> new class_1799(BDAItems.WAR_HAMMER.get());
			case "hooligan_pike" -> new class_1799(BDAItems.HOOLIGAN_PIKE.get());
			case "hooligan_round_shield" -> new class_1799(BDAItems.roundShield(1));
			case "hooligan_bolas" -> new class_1799(BDAItems.HOOLIGAN_BOLAS.get());
			case DRAGON_SADDLE_ID -> DragonSaddleItem.defaultInstance();
			case "hiccups_dagger" -> new class_1799(BDAItems.HICCUPS_DAGGER.get());
			// The chart needs a bound map, so its offer must come from the overload that takes
			// one.
			case RED_DEATH_CHART_ID -> throw new IllegalArgumentException(
					"Resolve the island map before creating its offer");
			default -> throw new IllegalArgumentException("Unknown Hooligan trade id: " + pId);
		};
	}
}
