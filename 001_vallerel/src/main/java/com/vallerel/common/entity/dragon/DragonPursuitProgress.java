package com.vallerel.common.entity.dragon;

/** Progress detector for autonomous pursuit without penalizing terrain plans. */
public final class DragonPursuitProgress {
    private final int maximumStalledTicks;

    private double cumulativeProgress;
    private double bestProgress;
    private int stalledTicks;
    private int planningTicks;

    public DragonPursuitProgress(int maximumStalledTicks) {
        if (maximumStalledTicks <= 0) {
            throw new IllegalArgumentException("Stall limit must be positive");
        }
        this.maximumStalledTicks = maximumStalledTicks;
    }

    /** Returns true once the dragon has failed to make progress for too long. */
    public boolean tick(double progressTowardTarget) {
        if (!Double.isFinite(progressTowardTarget)) {
            return true;
        }
        cumulativeProgress += progressTowardTarget;
        // A gain must beat the best total by at least 0.05 to count, so jitter and retreats do not
        // reset the stall count.
        if (cumulativeProgress >= bestProgress + 0.05) {
            bestProgress = cumulativeProgress;
            stalledTicks = 0;
        } else if (stalledTicks < maximumStalledTicks) {
            stalledTicks++;
        }
        return stalledTicks >= maximumStalledTicks;
    }

    /**
     * While planning, counts planning ticks against a fixed limit; otherwise tracks progress as in
     * {@link #tick(double)}.
     */
    public boolean tickRoute(double progressTowardTarget, boolean planning) {
        if (planning) {
            planningTicks++;
            // Planning ticks are never reset by progress, only by reset(), so a route that keeps
            // replanning gives up after 400 planning ticks in total.
            return planningTicks >= 400;
        }
        return tick(progressTowardTarget);
    }

    public void reset() {
        cumulativeProgress = 0.0;
        bestProgress = 0.0;
        stalledTicks = 0;
        planningTicks = 0;
    }
}
