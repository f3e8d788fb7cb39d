package com.vallerel.common.worldgen.village;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Owns the discretionary, equal-width recovery of a second junction for a
 * front door that cannot use the preferred nearest connection. Its budget
 * prevents recovery from becoming an unbounded search.
 */
final class VillageStreetRecovery {
	// Total number of alternatives one site budget may try.
	static final int MAXIMUM_SITE_ATTEMPTS = 4;
	// One owner may try at most two alternative junctions.
	static final int MAXIMUM_OWNER_ATTEMPTS = 2;

	private VillageStreetRecovery() { }

	/**
	 * Returns the best verified connection for {@code owner}: either the already
	 * selected route or a previously fitted equal-width alternative.
	 */
	static VillagePathConnection preferred(Budget budget, VillagePiecePlacement owner, Set<Long> connectedNodes,
			List<VillagePiecePlacement> selected, VillagePathConnection primary) {
		// The fitted route is keyed by the owner's front door, so a route recorded by fit for this
		// door is found here and reused.
		VillagePathConnection fitted = budget.fittedRoutes.get(pack(owner.frontDoorX(), owner.frontDoorZ()));
		// A fitted alternative is used only if it still has the primary's width, still ends on a
		// connected node and still clears every selected footprint; otherwise the primary stands.
		return fitted != null && fitted.width() == primary.width()
				&& connectedNodes.contains(pack(fitted.endX(), fitted.endZ()))
				&& VillageLayoutPlanner.avoidsSolidFootprints(fitted, owner, selected) ? fitted : primary;
	}

	/**
	 * Charges each alternative against the site budget and its owner's limit.
	 * Recovery stops at the first alternative the budget refuses, even when later
	 * alternatives are still eligible.
	 */
	static <T> Optional<T> fit(Budget budget, List<VillagePathConnection> alternatives,
			Function<VillagePathConnection, Optional<T>> fit) {
		for (VillagePathConnection alternative : alternatives) {
			long owner = pack(alternative.startX(), alternative.startZ());
			// A refused charge ends the whole loop, so alternatives after it are never tried even
			// if their own owner still has attempts left.
			if (!budget.take(owner)) {
				break;
			}
			Optional<T> result = fit.apply(alternative);
			if (result.isPresent()) {
				// A route is recorded only after the fit succeeds, so failed attempts use up
				// budget but leave no fitted route.
				budget.fittedRoutes.put(owner, alternative);
				return result;
			}
		}
		return Optional.empty();
	}

	private static long pack(int x, int z) {
		// The z value is masked to its low 32 bits so a negative z does not sign-extend over x;
		// for example x=1, z=-1 packs to 0x1_ffff_ffff.
		return ((long) x) << 32 | z & 0xffff_ffffL;
	}

	/**
	 * Recovery attempts left for one site, and the routes fitted so far.
	 * {@link #disabled()} returns a budget with no attempts.
	 */
	static final class Budget {
		/**
		 * With the default budget, four attempts could be spread over two owners at two each, or
		 * over four owners at one each.
		 */
		private int remaining = MAXIMUM_SITE_ATTEMPTS;
		private final Map<Long, Integer> ownerAttempts = new HashMap<>();
		private final Map<Long, VillagePathConnection> fittedRoutes = new HashMap<>();

		private Budget(int remaining) { this.remaining = remaining; }
		Budget() { }
		static Budget disabled() { return new Budget(0); }
		boolean available() { return remaining > 0; }
		/**
		 * For a disabled budget this is four even though no attempt was made, since its remaining
		 * count starts at zero.
		 */
		int used() { return MAXIMUM_SITE_ATTEMPTS - remaining; }

		private boolean take(long owner) {
			int attempts = ownerAttempts.getOrDefault(owner, 0);
			// An owner stops at exactly two attempts; the check tests for equality because the
			// count only grows by one per accepted charge.
			if (remaining == 0 || attempts == MAXIMUM_OWNER_ATTEMPTS) {
				return false;
			}
			remaining--;
			ownerAttempts.put(owner, attempts + 1);
			return true;
		}
	}
}
