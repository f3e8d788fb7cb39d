package com.vallerel.common.entity.boss;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/// Chunk sets and checks for the boss's flight chunk tickets.
final class RedDeathFlightChunkTickets {
    /// A 3x3 neighbourhood plus at most one pending destination.
    static final int MAXIMUM_CHUNKS = 10;

    /// Chunk checks allowed for one crossing; a crossing that needs more is treated as not ticking.
    static final int MAXIMUM_CROSSING_QUERIES = 16;

    private RedDeathFlightChunkTickets() {
    }

    /**
     * Returns an immutable set; a destination inside the 3x3 area adds nothing, so the size is 9
     * or 10.
     */
    static Set<class_1923> around(class_1923 current, @Nullable class_1923 pendingDestination) {
        var chunks = new HashSet<class_1923>();
        for (int x = -1; x <= 1; ++x) {
            for (int z = -1; z <= 1; ++z) {
                chunks.add(new class_1923(current.field_9181 + x, current.field_9180 + z));
            }
        }
        if (pendingDestination != null) chunks.add(pendingDestination);
        return Set.copyOf(chunks);
    }

    /**
     * Queries past the 16th return false without calling the predicate, so a long crossing fails
     * as not ticking.
     */
    static boolean crossingIsTicking(class_243 start, class_243 end, RedDeathCombatRules.ChunkPredicate ticking) {
        final int[] queries = {0};
        return RedDeathCombatRules.allCrossedChunksMatch(
                start.field_1352, start.field_1350, end.field_1352, end.field_1350,
                (x, z) -> ++queries[0] <= MAXIMUM_CROSSING_QUERIES && ticking.test(x, z));
    }
}
