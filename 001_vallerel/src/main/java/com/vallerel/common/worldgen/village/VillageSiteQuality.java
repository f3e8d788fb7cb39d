/*
 * Scores a village site from the quality of its house lots and pen lots, and surveys lots in order
 * while tracking the best score still reachable. Each lot's quality starts at 1000 and drops with
 * relief, elevation difference and squared distance. score averages the best required house
 * qualities and weighs them against the best pen. survey claims lots one at a time through
 * preview. Before each claim it builds an upper bound that treats every lot not yet claimed as
 * flat and level at its real distance, and it gives up once that bound cannot beat the cutoff.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * Scores village sites from the relief, elevation and distance of their house and pen lots.
 */
final class VillageSiteQuality {
    private VillageSiteQuality() {}

    /**
     * Only house and pen lots take part, in list order; a preview that returns empty drops that
     * lot, so it adds nothing to either list.
     */
    static <T> OptionalInt survey(int minimumHouses, int hallRelief, List<T> lots,
            Predicate<T> isHouse, Predicate<T> isPen, ToLongFunction<T> squaredDistance,
            Function<T, Optional<Lot>> preview, int offsetDistance, int cutoff) {
        List<T> sequence = lots.stream()
                .filter(lot -> isHouse.test(lot) || isPen.test(lot))
                .toList();
        List<Lot> houses = new ArrayList<>();
        List<Lot> pens = new ArrayList<>();
        for (int index = 0; index < sequence.size(); index++) {
            List<Lot> remainingHouses = new ArrayList<>();
            List<Lot> remainingPens = new ArrayList<>();
            for (int remaining = index; remaining < sequence.size(); remaining++) {
                T lot = sequence.get(remaining);
                // Lots not yet claimed are modeled with zero relief and zero elevation difference,
                // the best quality they could have at their distance, which makes the bound
                // optimistic.
                Lot minimum = new Lot(0, 0, squaredDistance.applyAsLong(lot));
                if (isHouse.test(lot)) {
                    remainingHouses.add(minimum);
                } else {
                    remainingPens.add(minimum);
                }
            }
            int upperBound = upperBound(minimumHouses, hallRelief, houses, pens,
                    remainingHouses, remainingPens, offsetDistance);
            // MIN_VALUE means that even with every remaining lot there are too few houses to
            // score, so the site cannot qualify.
            if (upperBound == Integer.MIN_VALUE || upperBound <= cutoff) {
                return OptionalInt.empty();
            }
            OptionalInt currentScore = score(minimumHouses, hallRelief, houses, pens, offsetDistance);
            // Stop early once the lots claimed so far already reach the best score the
            // remaining lots could still give.
            if (currentScore.isPresent()
                    && (!pens.isEmpty() || remainingPens.isEmpty())
                    && currentScore.getAsInt() >= upperBound) {
                return currentScore;
            }
            // The lot at index is claimed only after the bound for the lots from index onward has
            // been checked.
            T selected = sequence.get(index);
            Optional<Lot> claimed = preview.apply(selected);
            if (claimed.isPresent()) {
                if (isHouse.test(selected)) {
                    houses.add(claimed.orElseThrow());
                } else {
                    pens.add(claimed.orElseThrow());
                }
            }
        }
        OptionalInt score = score(minimumHouses, hallRelief, houses, pens, offsetDistance);
        // A score equal to the cutoff is rejected; only scores strictly above it are returned.
        return score.isPresent() && score.getAsInt() > cutoff ? score : OptionalInt.empty();
    }

    /**
     * Scores the claimed lots together with the idealised remaining ones; while no pen has been
     * claimed it also tries scoring without pens, since previews may yet yield no pen and that
     * layout is scored by different rules.
     */
    static int upperBound(int minimumHouses, int hallRelief, List<Lot> houses, List<Lot> pens,
            List<Lot> remainingHouses, List<Lot> remainingPens, int offsetDistance) {
        List<Lot> allHouses = new ArrayList<>(houses);
        allHouses.addAll(remainingHouses);
        List<Lot> allPens = new ArrayList<>(pens);
        allPens.addAll(remainingPens);
        int bound = score(minimumHouses, hallRelief, allHouses, allPens, offsetDistance)
                .orElse(Integer.MIN_VALUE);
        if (pens.isEmpty()) {
            bound = Math.max(bound, score(minimumHouses, hallRelief, allHouses, List.of(),
                    offsetDistance).orElse(Integer.MIN_VALUE));
        }
        return bound;
    }

    static OptionalInt score(int minimumHouses, int hallRelief, List<Lot> houses, List<Lot> pens,
            int offsetDistance) {
        // Without any pen one extra house is required: minimumHouses 2 with no pens needs 3
        // houses.
        int required = minimumHouses + (pens.isEmpty() ? 1 : 0);
        if (houses.size() < required) {
            return OptionalInt.empty();
        }
        // Averages the top required house qualities with integer division. Qualities 900, 800, 700
        // and 600 with 3 required give 2400 / 3 = 800.
        int returnedHouses = houses.stream().map(Lot::quality)
                .sorted(Comparator.reverseOrder()).limit(required)
                .mapToInt(Integer::intValue).sum() / required;
        // With no pens the pen term falls back to the house average minus 120. Continuing the
        // example, that gives 680, and the score is 6400 + 1360 - hallRelief * 160 -
        // offsetDistance / 8; with hallRelief 1 and offsetDistance 16 that is 7598.
        int returnedPen = pens.stream().mapToInt(Lot::quality)
                .max().orElse(returnedHouses - 120);
        return OptionalInt.of(returnedHouses * 8
                + returnedPen * 2
                - hallRelief * 160 - offsetDistance / 8);
    }

    record Lot(int relief, int elevationDifference, long squaredDistance) {
        /**
         * Relief 2, elevation difference -3 and squared distance 1200 give 1000 - 80 - 75 - 100 =
         * 745; the distance penalty is capped at 1000 and the result never drops below 0.
         */
        int quality() {
            return (int) Math.max(0L,
                    1000L - relief * 40L
                            - Math.abs(elevationDifference) * 25L
                            - Math.min(1000L, squaredDistance / 12L));
        }
    }
}
