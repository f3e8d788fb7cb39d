/*
 * Turns per-tick flight state into flap sound events. A change of route (idle, forward or
 * climbing) resets the count and reports STOP only when leaving a flying route. START fires when
 * elapsed route time first passes the clip's cue, then once per clip length after that.
 */
package com.vallerel.common.entity.boss;

public final class RedDeathFlapClock {
    public enum Event {NONE, START, STOP}

    private int route;
    private long ticks;
    private long lastCycle = -1L;

    public Event tick(boolean pActive, boolean pClimbing) {
        int next = !pActive ? 0 : pClimbing ? 2 : 1;
        if (next != route) {
            boolean stop = route != 0;
            route = next;
            ticks = 0L;
            lastCycle = -1L;
            return stop ? Event.STOP : Event.NONE;
        }
        if (next == 0) return Event.NONE;

        // Fires once each time the clip, counted from the start of the route, loops past the cue.
        double cue = pClimbing ? RedDeathFlapTiming.FLY_UP_CUE_SECONDS
                : RedDeathFlapTiming.FLY_CUE_SECONDS;
        double elapsed = ++ticks / 20.0D;
        if (elapsed < cue) return Event.NONE;
        // With the forward cue at 0.8187 s, START fires at tick 17 (0.85 s) and again at tick 71
        // (3.55 s).
        long cycle = (long) Math.floor((elapsed - cue) / RedDeathFlapTiming.CLIP_SECONDS);
        if (cycle == lastCycle) return Event.NONE;
        lastCycle = cycle;
        return Event.START;
    }
}
