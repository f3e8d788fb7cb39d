/*
 * Splits a bed count into adults and children by a clamped percentage, alternates male and female
 * archetypes within each group, and shuffles the combined list. Every draw uses a single Random
 * seeded with mix64 of the seed, so equal inputs give equal populations. ambientBirdCount is a
 * separate seeded draw, and Population checks that its counts agree with its copied list.
 */
package com.vallerel.common.entity.hooligan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Pure population composition. */
public final class HooliganPopulationRules {
	private HooliganPopulationRules() {}

	public static Population planExact(long pSeed, int pBedCount, int pAdultPercent) {
		if (pBedCount < 0) {
			throw new IllegalArgumentException("Bed count cannot be negative");
		}
		return compose(new Random(mix64(pSeed)), pBedCount, pAdultPercent);
	}

	private static Population compose(Random pRandom, int pTotal, int pAdultPercent) {
		int adultPercent = Math.clamp(pAdultPercent, 0, 100);
		// With 5 beds at 50%, 2.5 rounds to 3 adults, leaving 2 children; the percentage is
		// clamped to 0..100 before use.
		int adults = Math.clamp(
				Math.round(pTotal * adultPercent / 100.0F), 0, pTotal);
		int children = pTotal - adults;
		List<HooliganArchetype> archetypes = new ArrayList<>(pTotal);
		// The two nextBoolean draws happen before the shuffle, so the order of these calls decides
		// which gender leads each group.
		addBalanced(
				archetypes,
				adults,
				pRandom.nextBoolean(),
				HooliganArchetype.ADULT_MALE,
				HooliganArchetype.ADULT_FEMALE);
		addBalanced(
				archetypes,
				children,
				pRandom.nextBoolean(),
				HooliganArchetype.CHILD_MALE,
				HooliganArchetype.CHILD_FEMALE);
		Collections.shuffle(archetypes, pRandom);
		return new Population(pTotal, adults, children, archetypes);
	}

	/**
	 * Picks a bird count between about half the (clamped) maximum and the
	 * maximum, using its own random seeded with the given seed.
	 */
	public static int ambientBirdCount(long pSeed, int pMaximum) {
		int maximum = Math.clamp(pMaximum, 0, 24);
		if (maximum == 0) {
			return 0;
		}
		// A maximum of 5 gives a minimum of 3 and a result in 3..5; a maximum of 1 always gives 1,
		// and maxima above 24 are clamped to 24.
		int minimum = Math.max(1, (maximum + 1) / 2);
		return minimum + new Random(pSeed).nextInt((maximum - minimum) + 1);
	}

	private static void addBalanced(
			List<HooliganArchetype> pOutput,
			int pCount,
			boolean pFemaleFirst,
			HooliganArchetype pMale,
			HooliganArchetype pFemale) {
		for (int index = 0; index < pCount; index++) {
			// With pFemaleFirst true, even indices get pFemale, so a count of 3 gives female,
			// male, female; with false the pattern is reversed.
			boolean female = ((index & 1) == 0) == pFemaleFirst;
			pOutput.add(female ? pFemale : pMale);
		}
	}

	/**
	 * The seed is mixed with shifts and multiplications before it seeds Random, so planExact does
	 * not pass the raw seed to Random.
	 */
	private static long mix64(long pValue) {
		long value = pValue;
		value ^= value >>> 30;
		value *= 0xbf58476d1ce4e5b9L;
		value ^= value >>> 27;
		value *= 0x94d049bb133111ebL;
		value ^= value >>> 31;
		return value;
	}

	public record Population(
			int total,
			int adults,
			int children,
			List<HooliganArchetype> archetypes) {
		public Population {
			// The list is copied before the counts are checked, so later changes to the caller's
			// list cannot break the record's invariant.
			archetypes = List.copyOf(archetypes);
			if (total != adults + children || total != archetypes.size()) {
				throw new IllegalArgumentException("Population counts must match the archetype list");
			}
		}
	}
}
