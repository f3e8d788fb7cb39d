package com.vallerel.common.entity.dragon.navigation;

import java.util.LinkedHashSet;

import net.minecraft.class_2338;
import net.minecraft.class_243;

/// Decides when an exhausted route has stopped reaching new cells.
final class DragonExhaustedRouteProgress {
    static final int NO_EXPLORATION_TICKS = 200;
    static final int MAX_VISITED_CELLS = 1024;
    private boolean active;
    private int lastProgressTick;
    /**
     * Insertion order lets the oldest cell be evicted once the set passes 1024 entries.
     */
    private final LinkedHashSet<Long> visited = new LinkedHashSet<>();

    /// Starts an episode at the given position unless one is already active.
    void exhausted(int tick, class_243 position) {
        if (active)
            return;
        active = true;
        lastProgressTick = tick;
        visited.add(class_2338.method_49638(position).method_10063());
    }

    /// Records the cell of a finite position, counting a new cell as progress.
    void observe(int tick, class_243 position) {
        if (!active || !Double.isFinite(position.field_1352) || !Double.isFinite(position.field_1351)
                || !Double.isFinite(position.field_1350))
            return;
        // Only a cell not yet in the set counts as progress; an evicted cell revisited counts
        // again.
        if (visited.add(class_2338.method_49638(position).method_10063())) {
            if (visited.size() > MAX_VISITED_CELLS)
                visited.removeFirst();
            lastProgressTick = tick;
        }
    }

    /// Returns ticks since the last new cell, capped at the exploration interval.
    int stalledTicks(int tick) {
        // Widened to long before subtracting so a huge tick gap cannot overflow; clamped to
        // 0..200.
        return active ? (int) Math.clamp(tick - (long) lastProgressTick, 0L,
                NO_EXPLORATION_TICKS) : 0;
    }

    /// Returns whether no new cell was reached for the full exploration interval.
    boolean stalled(int tick) {
        return stalledTicks(tick) >= NO_EXPLORATION_TICKS;
    }

    /// Returns the number of cells recorded in the current episode.
    int visitedCells() {
        return visited.size();
    }

    /// Ends the episode after the route is no longer exhausted.
    void clear() {
        active = false;
        visited.clear();
    }
}
