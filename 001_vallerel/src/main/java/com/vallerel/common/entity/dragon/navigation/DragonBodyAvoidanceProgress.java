package com.vallerel.common.entity.dragon.navigation;

final class DragonBodyAvoidanceProgress {
    static final int NO_PROGRESS_TICKS = 50;
    static final int MAX_LIFETIME_TICKS = 320;

    private boolean active;
    private long started;
    private long deadline;
    private int lastTick;
    private int stalledTicks;
    private double bestDistance;

    void begin(int tick, double distance, double speed) {
        active = true;
        started = tick;
        lastTick = tick;
        stalledTicks = 0;
        bestDistance = distance;
        deadline = completionDeadline(tick, distance, speed);
    }

    void observe(int tick, double distance, double speed) {
        if (!active || tick <= lastTick) {
            return;
        }
        int elapsed = tick - lastTick;
        lastTick = tick;
        // A 0.04 tolerance keeps jitter from counting as progress.
        if (distance < bestDistance - 0.04) {
            bestDistance = distance;
            stalledTicks = 0;
            // Progress may extend the deadline, but never past the hard lifetime limit.
            deadline = Math.max(deadline, completionDeadline(tick, distance, speed));
        } else {
            // Counted in elapsed ticks so skipped ticks still count, and capped at
            // NO_PROGRESS_TICKS so the int cannot grow without bound.
            stalledTicks =
                (int) Math.min((long) NO_PROGRESS_TICKS, (long) stalledTicks + elapsed);
        }
    }

    private long completionDeadline(int tick, double distance, double speed) {
        // Plans for half the reported speed, with a floor of 0.02, so the deadline is generous.
        // Example: distance 11 and speed 0.5 gives ceil(10/0.25)+20 = 60 ticks.
        double effectiveSpeed = Double.isFinite(speed)
            ? Math.max(0.02, speed * 0.5) : 0.02;
        double finitePathRemaining =
            Double.isFinite(distance) ? Math.max(0.0, distance - 1.0) : MAX_LIFETIME_TICKS;
        long movementLimit =
            (long) Math.min(
                MAX_LIFETIME_TICKS, Math.ceil(finitePathRemaining / effectiveSpeed) + 20.0);
        // Always allows at least 40 ticks, but never goes past 320 ticks from begin.
        return Math.min(started + MAX_LIFETIME_TICKS, tick + Math.max(40L, movementLimit));
    }

    boolean expired(int tick) {
        return !active || tick >= deadline;
    }

    boolean stalled() {
        return active && stalledTicks >= NO_PROGRESS_TICKS;
    }

    int stalledTicks() {
        return stalledTicks;
    }

    void clear() {
        active = false;
        stalledTicks = 0;
    }

    static final class RouteRejoin {
        private boolean active;
        private long routeId;
        private int routeIndex;
        private long started;

        void begin(int tick, long routeId, int routeIndex) {
            // Calling begin with a different route or a later index first drops the old rejoin.
            // Otherwise an active rejoin keeps its original start tick.
            observeRoute(routeId, routeIndex);
            if (active) {
                return;
            }
            active = true;
            this.routeId = routeId;
            this.routeIndex = routeIndex;
            started = tick;
        }

        void observeRoute(long routeId, int routeIndex) {
            // Moving to another route or past the recorded index ends the rejoin. Staying at or
            // before it keeps it active.
            if (active && (routeId != this.routeId || routeIndex > this.routeIndex)) {
                clear();
            }
        }

        boolean expired(int tick) {
            return active && tick - started >= MAX_LIFETIME_TICKS;
        }

        int ageTicks(int tick) {
            return active ? (int) Math.min(Integer.MAX_VALUE, Math.max(0L, tick - started)) : 0;
        }

        void clear() {
            active = false;
        }
    }
}
