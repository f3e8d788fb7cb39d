/*
 * Turns an attempt denominator and a minimum separation, both clamped first, into placement
 * spacing: the separation plus the ceiling square root of half the denominator rounded up, capped
 * at 4096.
 */
package com.vallerel.common.worldgen.village;

final class HooliganVillagePlacementGeometry {
	private static final int MAX_ATTEMPT_DENOMINATOR = 1_000_000;
	private static final int MAX_MINIMUM_SEPARATION = 256;
	private static final int MAX_SPACING = 4096;

	private HooliganVillagePlacementGeometry() {
	}

	static int spacing(int authoredAttemptDenominator, int authoredMinimumSeparation) {
		int attemptDenominator = Math.clamp(authoredAttemptDenominator, 1, MAX_ATTEMPT_DENOMINATOR);
		int minimumSeparation = Math.clamp(authoredMinimumSeparation, 1, MAX_MINIMUM_SEPARATION);
		int spacingFromCountBudget = ceilSquareRoot(Math.ceilDiv(attemptDenominator, 2));
		return Math.min(MAX_SPACING,
			minimumSeparation + Math.max(1, spacingFromCountBudget));
	}

	/**
	 * Rounds the square root up; 100 gives 10 and 101 gives 11.
	 */
	private static int ceilSquareRoot(int value) {
		int floor = (int) Math.sqrt(value);
		return floor * floor == value ? floor : floor + 1;
	}
}
