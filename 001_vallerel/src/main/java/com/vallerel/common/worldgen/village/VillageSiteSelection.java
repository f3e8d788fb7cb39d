/*
 * Enumerates 52 candidate village sites, 13 offsets with 4 facings each, and picks among them by
 * score. ranked and shortlist score every site, passing each scorer the weakest kept score as a
 * threshold once the list is full. lazyRanked returns an iterator that yields sites best-first
 * while evaluating bounded score contributions only on demand. selectCore tries the top
 * shortlisted sites in turn. selectProgressive alternates between surveying one more site and
 * attempting a full fit of the best candidate found, allowing at most MAXIMUM_FULL_HALL_FITS
 * attempts.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.PriorityQueue;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntSupplier;

/**
 * Enumerates candidate village sites by offset and facing and picks among them by score.
 */
final class VillageSiteSelection {
    /**
     * Spacing between neighbouring candidate offsets.
     */
    static final int OFFSET = 16;
    static final int MAXIMUM_FULL_HALL_FITS = 3;
    static final int CORE_SURVEYS_PER_ROUND = 1;

    private VillageSiteSelection() {}

    /**
     * With Integer.MAX_VALUE as the list size the list never fills, so every site is scored with a
     * MIN_VALUE threshold and each scored site is kept.
     */
    static List<Site> ranked(int firstQuarterTurn, Function<Site, OptionalInt> score) {
        return ranked(firstQuarterTurn, (site, cutoff) -> score.apply(site), Integer.MAX_VALUE);
    }

    static List<Site> shortlist(int firstQuarterTurn,
            java.util.function.BiFunction<Site, Integer, OptionalInt> score) {
        return ranked(firstQuarterTurn, score, MAXIMUM_FULL_HALL_FITS);
    }

    private static List<Site> ranked(int firstQuarterTurn,
            java.util.function.BiFunction<Site, Integer, OptionalInt> score, int shortlistSize) {
        List<Scored> ranked = new ArrayList<>();
        for (Site site : sites(firstQuarterTurn)) {
            // Once the list is full the threshold is the weakest kept score, so a scorer such as
            // survey can return empty for any site that could not enter the list.
            int acceptanceThreshold = ranked.size() < shortlistSize
                    ? Integer.MIN_VALUE
                    : ranked.get(ranked.size() - 1).score();
            OptionalInt scoreResult = score.apply(site, acceptanceThreshold);
            if (scoreResult.isPresent()) {
                ranked.add(new Scored(site, scoreResult.getAsInt()));
                // List.sort is stable, so a new site that ties an existing score lands after it
                // and is the one dropped when the list overflows; on ties, earlier sites in
                // enumeration order win.
                ranked.sort(Comparator.comparingInt(Scored::score).reversed());
                if (ranked.size() > shortlistSize) {
                    ranked.remove(ranked.size() - 1);
                }
            }
        }
        return ranked.stream().map(Scored::site).toList();
    }

    /**
     * Order is the center, then the four axis neighbours, the four diagonals and the four axis
     * offsets at twice the distance, with each offset tried in all four facings.
     */
    private static List<Site> sites(int firstQuarterTurn) {
        List<Site> sites = new ArrayList<>();
        for (int[] offset : new int[][] {
                {0, 0}, {OFFSET, 0}, {-OFFSET, 0}, {0, OFFSET}, {0, -OFFSET},
                {OFFSET, OFFSET}, {-OFFSET, OFFSET}, {OFFSET, -OFFSET}, {-OFFSET, -OFFSET},
                {OFFSET * 2, 0}, {-OFFSET * 2, 0}, {0, OFFSET * 2}, {0, -OFFSET * 2}
        }) {
            for (int turn = 0; turn < 4; turn++) {
                // Addition binds tighter than &, so this is (firstQuarterTurn + turn) & 3; first 3
                // and turn 2 give 5 & 3 = 1, and negative starts also map into 0..3.
                sites.add(new Site(offset[0], offset[1], firstQuarterTurn + turn & 3));
            }
        }
        return sites;
    }

    /**
     * Returns sites in descending order of their exact scores, evaluating each site's
     * contributions only as far as needed to settle that order.
     */
    static LazyOrder lazyRanked(int firstQuarterTurn,
            Function<Site, Optional<BoundedScore>> score) {
        return new LazyOrder(sites(firstQuarterTurn), score);
    }

    /**
     * A starting score plus lazily evaluated contributions, each at most
     * {@code maximumContribution}.
     */
    record BoundedScore(int initialScore, int maximumContribution, List<IntSupplier> contributions) {
        /**
         * The contributions are copied so the list cannot change after the bound is built.
         */
        BoundedScore {
            contributions = List.copyOf(contributions);
        }
    }

    /**
     * The queue puts the highest upper bound first and breaks ties by enumeration index. A
     * candidate at the head whose contributions are all evaluated has an exact score at least as
     * high as every other bound, so it is next in exact order. Otherwise one more contribution is
     * evaluated, which can only lower its bound, and it is put back.
     */
    static final class LazyOrder implements Iterator<Site> {
        private final PriorityQueue<PendingScore> pending = new PriorityQueue<>(
                Comparator.comparingLong(PendingScore::upperBound).reversed()
                        .thenComparingInt(candidate -> candidate.order));
        private final int size;

        private LazyOrder(List<Site> sites, Function<Site, Optional<BoundedScore>> score) {
            for (int index = 0; index < sites.size(); index++) {
                Site site = sites.get(index);
                Optional<BoundedScore> bound = score.apply(site);
                if (bound.isPresent()) {
                    this.pending.add(new PendingScore(site, index, bound.orElseThrow()));
                }
            }
            // Counts only the sites that received a bound; it is fixed when the order is built and
            // does not shrink as next() is called.
            this.size = this.pending.size();
        }

        int size() {
            return this.size;
        }

        @Override
        public boolean hasNext() {
            return !this.pending.isEmpty();
        }

        @Override
        public Site next() {
            while (!this.pending.isEmpty()) {
                PendingScore candidate = this.pending.remove();
                if (candidate.complete()) {
                    return candidate.site;
                }
                candidate.advance();
                this.pending.add(candidate);
            }
            throw new NoSuchElementException();
        }
    }

    private static final class PendingScore {
        private final Site site;
        private final int order;
        private final BoundedScore score;
        private long accumulated;
        private int next;

        private PendingScore(Site site, int order, BoundedScore score) {
            this.site = site;
            this.order = order;
            this.score = score;
            this.accumulated = score.initialScore();
        }

        /**
         * Initial 100 with three contributions capped at 50, after one contribution of 20, gives
         * 120 + 2 * 50 = 220; the cast to long keeps the product from overflowing int.
         */
        private long upperBound() {
            return this.accumulated + (long) (this.score.contributions().size() - this.next)
                    * this.score.maximumContribution();
        }

        private boolean complete() {
            return this.next == this.score.contributions().size();
        }

        private void advance() {
            int delta = this.score.contributions().get(this.next++).getAsInt();
            // A contribution above the cap would make earlier bounds too low and the order wrong,
            // so it is treated as an error.
            if (delta > this.score.maximumContribution()) {
                throw new IllegalStateException("A village score probe exceeded its exact upper bound");
            }
            this.accumulated += delta;
        }
    }

    /**
     * Tries at most the first MAXIMUM_FULL_HALL_FITS sites in shortlist order and returns the
     * first that selects.
     */
    static <T> Optional<T> selectCore(List<Site> shortlist, Function<Site, Optional<T>> select) {
        for (int index = 0; index < Math.min(shortlist.size(), MAXIMUM_FULL_HALL_FITS); index++) {
            Optional<T> core = select.apply(shortlist.get(index));
            if (core.isPresent()) {
                return core;
            }
        }
        return Optional.empty();
    }

    static <T> Optional<T> selectProgressive(List<Site> coarseOrder,
            java.util.function.BiFunction<Site, Integer, OptionalInt> score,
            Function<Site, Optional<T>> select) {
        return selectProgressive(coarseOrder.iterator(), score, select);
    }

    /**
     * Each round surveys up to CORE_SURVEYS_PER_ROUND more sites, keeps the best
     * MAXIMUM_FULL_HALL_FITS - completeFits candidates, then pops the best and runs the full
     * select on it. Every attempt counts toward the limit whether or not it succeeds. The loop
     * ends on success, after the limit, or once the iterator, the deferred sites and the
     * candidates are all empty.
     */
    static <T> Optional<T> selectProgressive(Iterator<Site> coarseOrder,
            java.util.function.BiFunction<Site, Integer, OptionalInt> score,
            Function<Site, Optional<T>> select) {
        List<Scored> candidates = new ArrayList<>();
        ArrayDeque<Site> deferredOrientations = new ArrayDeque<>();
        Site blockedCenter = null;
        int completeFits = 0;
        while (completeFits < MAXIMUM_FULL_HALL_FITS
                && (coarseOrder.hasNext() || !deferredOrientations.isEmpty() || !candidates.isEmpty())) {
            int cutoff = Integer.MIN_VALUE;
            // A cutoff is set only once the candidates fill every remaining attempt slot, so the
            // scorer can skip sites that could not displace the weakest one.
            if (candidates.size() >= MAXIMUM_FULL_HALL_FITS - completeFits) {
                cutoff = candidates.get(candidates.size() - 1).score();
            }
            for (int index = 0; index < CORE_SURVEYS_PER_ROUND
                    && (coarseOrder.hasNext() || !deferredOrientations.isEmpty()); index++) {
                // Deferral applies only to the site picked right after the first failed fit, when
                // completeFits is 1; after that, deferred orientations are drained first.
                Site site = nextRetrySite(coarseOrder, deferredOrientations,
                        completeFits == 1 ? blockedCenter : null);
                OptionalInt result = score.apply(site, cutoff);
                if (result.isPresent()) {
                    candidates.add(new Scored(site, result.getAsInt()));
                    candidates.sort(Comparator.comparingInt(Scored::score).reversed());
                    int maximumCandidates = MAXIMUM_FULL_HALL_FITS - completeFits;
                    if (candidates.size() > maximumCandidates) {
                        candidates.remove(candidates.size() - 1);
                    }
                }
            }
            // A round that finds no candidate simply surveys again; the loop condition ends it
            // once the iterator and deferred sites are empty.
            if (candidates.isEmpty()) {
                continue;
            }
            Site site = candidates.remove(0).site();
            completeFits++;
            Optional<T> result = select.apply(site);
            if (result.isPresent()) {
                return result;
            }
            // Only the first failed site becomes the blocked center.
            if (blockedCenter == null) {
                blockedCenter = site;
            }
        }
        return Optional.empty();
    }

    /**
     * Takes the next site, deferring orientations that share the blocked center until no
     * other site is left.
     */
    private static Site nextRetrySite(Iterator<Site> coarseOrder, ArrayDeque<Site> deferredOrientations,
            Site blockedCenter) {
        // With no blocked center, sites deferred earlier are served before any new site from the
        // iterator.
        if (blockedCenter == null && !deferredOrientations.isEmpty()) {
            return deferredOrientations.removeFirst();
        }
        while (coarseOrder.hasNext()) {
            Site site = coarseOrder.next();
            if (blockedCenter == null || site.offsetX() != blockedCenter.offsetX()
                    || site.offsetZ() != blockedCenter.offsetZ()) {
                return site;
            }
            deferredOrientations.addLast(site);
        }
        // Reached only when the iterator is empty, so the deferred queue is the last source; the
        // caller's loop guard keeps this from running with both empty.
        return deferredOrientations.removeFirst();
    }

    record Site(int offsetX, int offsetZ, int quarterTurns) {}

    private record Scored(Site site, int score) {}
}
