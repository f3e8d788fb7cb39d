/*
 * Tracks one navigation attempt and reports on each tick whether to give up. tick measures
 * progress as a drop in distance to the target, while tickRoute measures it as accumulated travel
 * and counts planning ticks separately. Both feed the same stalled and elapsed counters, and reset
 * clears everything for a new attempt.
 */
package com.vallerel.common.entity.dragon;

/** Stops prolonged planning or stagnant locomotion without depending on Minecraft's pathfinder. */
public final class DragonNavigationProgress {

    /**
     * Improvement needed to clear the stall count: from a best of 10.0, a distance of 9.96 is a
     * stall and 9.95 is progress.
     */
    private static final double MINIMUM_PROGRESS = .05D;
    private final int maximumStalledTicks;
    private final int maximumTotalTicks;
    private final int maximumPlanningTicks;
    private double bestDistance = Double.POSITIVE_INFINITY;
    private int stalledTicks;
    private int elapsedTicks;
    private int planningTicks;
    private double directedProgress;
    private double bestDirectedProgress;

    public DragonNavigationProgress(final int maximumStalledTicks, final int maximumTotalTicks) {
        // The planning budget is at least 400 ticks: a total of 200 gives 400, and 600 gives 600.
        this(maximumStalledTicks, maximumTotalTicks, Math.max(400, maximumTotalTicks));
    }

    public DragonNavigationProgress(final int maximumStalledTicks, final int maximumTotalTicks,
                                    final int maximumPlanningTicks) {
        if (maximumStalledTicks <= 0 || maximumTotalTicks < maximumStalledTicks
                || maximumPlanningTicks <= 0) {
            throw new IllegalArgumentException("Progress limits must be positive and ordered");
        }
        this.maximumStalledTicks = maximumStalledTicks;
        this.maximumTotalTicks = maximumTotalTicks;
        this.maximumPlanningTicks = maximumPlanningTicks;
    }

    /** @return true once progress has stalled, the total budget is spent or the distance is invalid */
    public boolean tick(final double distanceToTarget) {
        // An invalid distance stops at once without advancing any counter.
        if (!Double.isFinite(distanceToTarget) || distanceToTarget < 0.0D) {
            return true;
        }
        // Counters stop at their limits, so repeated calls cannot overflow them.
        if (this.elapsedTicks < this.maximumTotalTicks) {
            this.elapsedTicks++;
        }
        // The initial infinite best makes the first valid distance always count as progress.
        if (distanceToTarget <= this.bestDistance - MINIMUM_PROGRESS) {
            this.bestDistance = distanceToTarget;
            this.stalledTicks = 0;
        } else if (this.stalledTicks < this.maximumStalledTicks) {
            this.stalledTicks++;
        }
        return this.stalledTicks >= this.maximumStalledTicks
                || this.elapsedTicks >= this.maximumTotalTicks;
    }

    /**
     * Measures progress by accumulated travel rather than distance to the target;
     * planning ticks are budgeted separately.
     */
    public boolean tickRoute(final double travel, final boolean planning) {
        if (!Double.isFinite(travel)) {
            return true;
        }
        if (planning) {
            // Planning ticks neither advance elapsed time nor the stall count, and this counter
            // has no cap.
            return ++this.planningTicks >= this.maximumPlanningTicks;
        }
        if (this.elapsedTicks < this.maximumTotalTicks) {
            this.elapsedTicks++;
        }
        // Negative travel lowers the running total, which must then climb past the best plus 0.05
        // before it counts again.
        this.directedProgress += travel;
        if (this.directedProgress >= this.bestDirectedProgress + MINIMUM_PROGRESS) {
            this.bestDirectedProgress = this.directedProgress;
            this.stalledTicks = 0;
        } else if (this.stalledTicks < this.maximumStalledTicks) {
            this.stalledTicks++;
        }
        return this.stalledTicks >= this.maximumStalledTicks
                || this.elapsedTicks >= this.maximumTotalTicks;
    }

    /**
     * Clears every counter and both progress baselines but keeps the limits.
     */
    public void reset() {
        this.bestDistance = Double.POSITIVE_INFINITY;
        this.stalledTicks = 0;
        this.elapsedTicks = 0;
        this.planningTicks = 0;
        this.directedProgress = 0.0D;
        this.bestDirectedProgress = 0.0D;
    }

    public int elapsedTicks() {
        return this.elapsedTicks;
    }

    public int stalledTicks() {
        return this.stalledTicks;
    }

    public int planningTicks() {
        return this.planningTicks;
    }
}
