/*
 * Decides, without touching the world, whether fed food is accepted and starts love, whether a
 * dragon may run its breed goal or mate, whether two dragons stand close enough, and who owns
 * their offspring. Overloads without a breeding-enabled flag pass true. canMate adds species,
 * distinct-parent and shared-owner checks on top of canUseBreedGoal for each parent, and
 * offspringPolicy reuses the same shared-owner rule. The record constructors reject inconsistent
 * FeedOutcome and OffspringPolicy values.
 */
package com.vallerel.common.entity.dragon;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Pure rules shared by companion feeding, mating, and offspring ownership. */
public final class DragonBreedingRules {
	private DragonBreedingRules() {}

	public enum Species {
		NIGHT_FURY("night_fury"),
		GRONCKLE("gronckle"),
		DEADLY_NADDER("deadly_nadder");

		private final String serializedName;

		Species(String serializedName) {
			this.serializedName = serializedName;
		}

		public String serializedName() {
			return serializedName;
		}

		/**
		 * Returns the fallback for null input or any name parseStrict does not recognize.
		 */
		public static Species parse(String value, Species fallback) {
			return parseStrict(value).orElse(fallback);
		}

		/**
		 * Trims, lower-cases and turns spaces into underscores, then matches either the serialized
		 * name or the lower-cased constant name; for example " Deadly Nadder " becomes
		 * "deadly_nadder" and yields DEADLY_NADDER.
		 */
		public static Optional<Species> parseStrict(String value) {
			if (value == null) {
				return Optional.empty();
			}
			String key = value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
			for (Species species : values()) {
				if (species.serializedName.equals(key) || species.name().toLowerCase(Locale.ROOT).equals(key)) {
					return Optional.of(species);
				}
			}
			return Optional.empty();
		}
	}

	public static FeedOutcome ownedFeed(
			Species pSpecies, boolean pTame, boolean pOwnedByFeeder, boolean pCorrectFood, boolean pAdult, boolean pCanFallInLove
	) {
		return ownedFeed(pSpecies, pTame, pOwnedByFeeder, pCorrectFood, pAdult, pCanFallInLove, true);
	}

	public static FeedOutcome ownedFeed(
			Species pSpecies,
			boolean pTame,
			boolean pOwnedByFeeder,
			boolean pCorrectFood,
			boolean pAdult,
			boolean pCanFallInLove,
			boolean pBreedingEnabled
	) {
		// Passes the correct-food flag twice, so here any accepted food also counts as breeding
		// food.
		return ownedFeed(pSpecies, pTame, pOwnedByFeeder, pCorrectFood, pCorrectFood, pAdult, pCanFallInLove, pBreedingEnabled);
	}

	/** Combines the owned-dragon acceptance decision with the feed-driven breeding transition. */
	public static FeedOutcome ownedFeed(
			Species pSpecies,
			boolean pTame,
			boolean pOwnedByFeeder,
			boolean pCorrectFood,
			boolean pBreedingFood,
			boolean pAdult,
			boolean pCanFallInLove,
			boolean pBreedingEnabled
	) {
		// Acceptance needs a tame dragon fed by its owner with correct food; love also needs
		// breeding food, breeding enabled, an adult and the ability to fall in love. Acceptance
		// consumes exactly one item, as FeedOutcome requires; for example a tame, owned juvenile
		// given correct food yields (true, 1, false).
		boolean accepted = pTame && pOwnedByFeeder && pCorrectFood;
		boolean breeding = accepted && pBreedingFood && pBreedingEnabled && pAdult && pCanFallInLove;
		return new FeedOutcome(accepted, accepted ? 1 : 0, breeding);
	}

	/**
	 * True only when correct food is offered to a tame dragon by someone other than its owner;
	 * untamed dragons and wrong food give false.
	 */
	public static boolean shouldRejectUnownedFeed(boolean pTame, boolean pOwnedByFeeder, boolean pCorrectFood) {
		return pTame && !pOwnedByFeeder && pCorrectFood;
	}

	/** Observed dragon state evaluated by the breed goal predicate. */
	public record GoalState(
			boolean tame,
			boolean adult,
			boolean inLove,
			DragonCommand command,
			boolean orderedToSit,
			boolean hasTarget,
			boolean vehicle,
			boolean inWater,
			boolean grounded,
			boolean activeTaming
	) {
		public GoalState {
			if (command == null) {
				throw new IllegalArgumentException("Dragon command is required");
			}
		}
	}

	public static boolean canUseBreedGoal(Species pSpecies, GoalState pState) {
		return canUseBreedGoal(pSpecies, pState, true);
	}

	public static boolean canUseBreedGoal(Species pSpecies, GoalState pState, boolean pBreedingEnabled) {
		// Sitting blocks the goal whether it comes from the SIT command or the separate
		// orderedToSit flag.
		return pBreedingEnabled && pState.tame()
			&& pState.adult() && pState.inLove()
			&& pState.command() != DragonCommand.SIT && !pState.orderedToSit()
			&& !pState.hasTarget() && !pState.vehicle() && !pState.inWater() && pState.grounded()
			&& !pState.activeTaming();
	}

	/** Horizontal gap of at most one block and a feet height difference of at most 1.25 blocks. */
	public static boolean withinMatingReach(double pGapX, double pGapZ, double pFeetHeightDifference) {
		// Gaps are expected as non-negative magnitudes, and any NaN or infinite input fails. The
		// horizontal test is Euclidean: gaps 0.6 and 0.8 give 0.36 + 0.64 = 1.0 and pass, while
		// 0.8 and 0.8 give 1.28 and fail; the height bound includes 1.25.
		return Double.isFinite(pGapX) && Double.isFinite(pGapZ) && Double.isFinite(pFeetHeightDifference)
			&& pGapX >= 0 && pGapZ >= 0
			&& pGapX * pGapX + pGapZ * pGapZ <= 1.0
			&& Math.abs(pFeetHeightDifference) <= 1.25;
	}

	public static boolean canMate(
			Species pFirstSpecies, GoalState pFirst, Species pSecondSpecies, GoalState pSecond,
			boolean pDistinctParents, UUID pFirstOwner, UUID pSecondOwner
	) {
		return canMate(pFirstSpecies, pFirst, pSecondSpecies, pSecond, pDistinctParents, pFirstOwner, pSecondOwner, true);
	}

	public static boolean canMate(
			Species pFirstSpecies, GoalState pFirst, Species pSecondSpecies, GoalState pSecond,
			boolean pDistinctParents, UUID pFirstOwner, UUID pSecondOwner, boolean pBreedingEnabled
	) {
		// A null first owner or differing owners fail the shared-owner test, so two unowned
		// dragons never mate.
		return pBreedingEnabled && pDistinctParents && pFirstSpecies == pSecondSpecies
			&& canUseBreedGoal(pFirstSpecies, pFirst, pBreedingEnabled) && canUseBreedGoal(pSecondSpecies, pSecond, pBreedingEnabled)
			&& sharedOwner(pFirstOwner, pSecondOwner) != null;
	}

	public record OffspringPolicy(UUID owner, boolean tame, DragonCommand command) {
		public OffspringPolicy {
			if (owner == null || !tame || command == null) {
				throw new IllegalArgumentException("Owned offspring require an owner, tame state, and command");
			}
		}
	}

	@Nullable
	public static OffspringPolicy offspringPolicy(
			Species pFirstSpecies, boolean pFirstTame, @Nullable UUID pFirstOwner,
			Species pSecondSpecies, boolean pSecondTame, @Nullable UUID pSecondOwner
	) {
		return offspringPolicy(pFirstSpecies, pFirstTame, pFirstOwner, pSecondSpecies, pSecondTame, pSecondOwner, true);
	}

	@Nullable
	public static OffspringPolicy offspringPolicy(
			Species pFirstSpecies, boolean pFirstTame, @Nullable UUID pFirstOwner,
			Species pSecondSpecies, boolean pSecondTame, @Nullable UUID pSecondOwner,
			boolean pBreedingEnabled
	) {
		// Returns null when breeding is disabled, the species differ or either parent is untamed,
		// before owners are compared.
		if (!pBreedingEnabled || pFirstSpecies != pSecondSpecies || !pFirstTame || !pSecondTame) {
			return null;
		}
		UUID shared = sharedOwner(pFirstOwner, pSecondOwner);
		return shared == null ? null : new OffspringPolicy(shared, true, DragonCommand.FOLLOW);
	}

	@Nullable
	private static UUID sharedOwner(@Nullable UUID pFirstOwner, @Nullable UUID pSecondOwner) {
		// Yields the first owner only when it is non-null and equal to the second; two null owners
		// give null.
		return pFirstOwner != null && pFirstOwner.equals(pSecondOwner) ? pFirstOwner : null;
	}

	public record FeedOutcome(boolean accepted, int itemsConsumed, boolean entersLove) {
		public FeedOutcome {
			if (itemsConsumed < 0 || itemsConsumed > 1) {
				throw new IllegalArgumentException("A dragon feed may consume zero or one item");
			}
			// Acceptance must coincide with consuming one item, and love requires acceptance; for
			// example (false, 0, true) and (true, 0, false) both throw.
			if (accepted != (itemsConsumed == 1) || entersLove && !accepted) {
				throw new IllegalArgumentException("Inconsistent dragon-feeding outcome");
			}
		}
	}
}
