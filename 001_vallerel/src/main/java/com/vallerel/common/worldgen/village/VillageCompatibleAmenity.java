/*
 * Checks a proposed support against ground that has already qualified, stored as column keys
 * mapped to heights. containsPad needs the box plus a one-block rim to be qualified. matchesGround
 * needs every proposed column to keep its qualified height.
 */
package com.vallerel.common.worldgen.village;

import java.util.Map;

import net.minecraft.class_3341;

/**
 * Checks proposed support against separately qualified ground.
 */
final class VillageCompatibleAmenity {
    private VillageCompatibleAmenity() {
    }

    static boolean containsPad(
        Map<Long, Integer> qualified, class_3341 bounds
    ) {
        // The one-block rim means a box spanning 0 to 2 on x and z needs all 25 columns from -1 to
        // 3.
        for (int x = bounds.method_35415() - 1; x <= bounds.method_35418() + 1; x++) {
            for (int z = bounds.method_35417() - 1; z <= bounds.method_35420() + 1; z++) {
                if (!qualified.containsKey(
                    VillageLotGrading.columnKey(x, z)
                )) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean matchesGround(
        Map<Long, Integer> qualified, Map<Long, Integer> proposed
    ) {
        // An empty proposal never matches, and a column missing from qualified fails because the
        // height is compared with null.
        return !proposed.isEmpty() && proposed.entrySet().stream()
            .allMatch(entry -> entry.getValue().equals(
                qualified.get(entry.getKey())
            ));
    }
}
