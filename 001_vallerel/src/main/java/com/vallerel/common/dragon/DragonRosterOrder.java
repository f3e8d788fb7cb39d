/*
 * Orders dragon UUIDs for a roster: reconcile merges a saved preferred order with the dragons
 * actually present, and move repositions one dragon; both return unmodifiable lists.
 */
package com.vallerel.common.dragon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public final class DragonRosterOrder {
    private DragonRosterOrder() {
    }

    /**
     * Keeps preferred ids still available, in preferred order, then appends the rest in available
     * order; e.g. preferred [C,X,A], available [A,B,C] gives [C,A,B].
     */
    public static List<UUID> reconcile(List<UUID> preferred, List<UUID> available) {
        LinkedHashSet<UUID> remaining = new LinkedHashSet<>(available);
        ArrayList<UUID> result = new ArrayList<>(remaining.size());

        for (UUID id : preferred) {
            if (remaining.remove(id)) {
                result.add(id);
            }
        }

        result.addAll(remaining);
        return List.copyOf(result);
    }

    public static List<UUID> move(List<UUID> order, UUID dragon, int finalIndex) {
        if (!order.contains(dragon)) {
            // An absent dragon returns the given list itself, not a copy.
            return order;
        }

        ArrayList<UUID> result = new ArrayList<>(order);
        result.remove(dragon);
        // The index is clamped after removal, so moving A in [A,B,C] to 9 gives [B,C,A], and a
        // negative index puts it first.
        result.add(Math.clamp(finalIndex, 0, result.size()), dragon);
        return List.copyOf(result);
    }
}
