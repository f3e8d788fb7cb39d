/*
 * Classifies a log as part of a natural tree by flood-filling the logs connected to it. log walks
 * outward through the full 3x3x3 box around each log. It notes whether any log rests on a root
 * block, whether natural leaves sit nearby, and whether any neighbour falls in one of four groups
 * that mark built work. The group is natural only when it is rooted, leafy, free of those blocks
 * and within the size and distance caps. The verdict is written to the caller's cache for every
 * visited position, so a later query for any log of the same group returns at once.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3481;

/**
 * Proves that a log belongs to a bounded, rooted, natural canopy.
 */
final class VillageNaturalTree {
    /**
     * Group size limit: the search gives up as unnatural once a 513th distinct position is added.
     */
    private static final int MAX_LOGS = 512;
    /**
     * Limit on X and Z distance from the starting log; the vertical limit is a separate literal 48
     * in log.
     */
    private static final int MAX_RADIUS = 16;

    private VillageNaturalTree() {}

    static boolean naturalLeaves(class_2680 pState) {
        // Leaves count as natural only when the state lacks the boolean property or has it false;
        // a state with it set to true is excluded.
        return pState.method_26164(class_3481.field_15503)
                && (!pState.method_28498(class_2741.field_12514)
                        || !pState.method_11654(class_2741.field_12514));
    }

    static boolean log(class_2338 pPosition, Function<class_2338, class_2680> pBlocks,
            Map<class_2338, Boolean> pCache) {
        // A position visited by an earlier search returns that search's verdict without walking
        // again; the caller owns the cache and decides how long it lives.
        Boolean cached = pCache.get(pPosition);
        if (cached != null) {
            return cached;
        }

        Set<class_2338> logs = new HashSet<>();
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        queue.add(pPosition.method_10062());
        boolean rooted = false;
        boolean leafy = false;
        boolean authored = false;
        boolean bounded = true;

        while (!queue.isEmpty()) {
                class_2338 position = queue.removeFirst();
                // The set add doubles as the visited check, so a position queued twice is expanded
                // once.
                if (!logs.add(position)) {
                        continue;
                }
                // Checked after the add, so the position that breaks a cap is itself in logs and
                // gets the false verdict. Example: a connected log 17 blocks east of the start
                // ends the search, even in a group of only a few logs.
                if (logs.size() > MAX_LOGS
                                || Math.abs(position.method_10263() - pPosition.method_10263()) > MAX_RADIUS
                                || Math.abs(position.method_10260() - pPosition.method_10260()) > MAX_RADIUS
                                || Math.abs(position.method_10264() - pPosition.method_10264()) > 48) {
                        // An oversized group is marked unnatural as a whole.
                        bounded = false;
                        break;
                }
                class_2680 below = pBlocks.apply(position.method_10074());
                // Rooted needs just one log in the group resting directly on a matching block.
                rooted |= below.method_26164(class_3481.field_29822) || below.method_27852(class_2246.field_28681);

                // Scan every block in the surrounding 3x3x3 box; the traversal
                // stays capped and its result is cached.
                for (class_2338 adjacent : class_2338.method_10097(
                                position.method_10069(-1, -1, -1),
                                position.method_10069(1, 1, 1))) {
                        class_2680 state = pBlocks.apply(adjacent);
                        // Only states in the log group are followed; the box includes diagonals,
                        // so logs touching at an edge or a corner join the same group.
                        if (state.method_26164(class_3481.field_39030) && !logs.contains(adjacent)) {
                                queue.add(adjacent.method_10062());
                        }
                        // Leaves and the four authored groups are tested on every box neighbour,
                        // so one matching block anywhere around the group settles the flag.
                        leafy |= naturalLeaves(state);
                        authored |= state.method_26164(class_3481.field_15471)
                                        || state.method_26164(class_3481.field_15502)
                                        || state.method_26164(class_3481.field_15468)
                                        || state.method_26164(class_3481.field_17619);
                }
        }

        // All four conditions must hold; after a cap break, rooted and leafy are only partial, but
        // the false bounded flag decides the result anyway.
        boolean natural = rooted && leafy && !authored && bounded;
        // Every visited position gets the same verdict, including positions reached only before a
        // break.
        for (class_2338 log : logs) {
            pCache.put(log, natural);
        }
        return natural;
    }
}
