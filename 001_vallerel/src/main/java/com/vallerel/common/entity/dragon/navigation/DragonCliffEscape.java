/*
 * Builds a one- or two-waypoint recovery route, using the supplied sweep for every check, when a
 * one-block horizontal step toward the goal is blocked by the body. A straight rise is tried
 * first, then a sidestep or backstep followed by a four-block rise. An empty list means no route.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.class_243;

/** Picks a short climb or sidestep route when the body is blocked on the way to the goal. */
final class DragonCliffEscape {
    private DragonCliffEscape() {
    }

    static List<class_243> selectRoute(
            class_243 start,
            class_243 goal,
            BiFunction<class_243, class_243, DragonNavigationSnapshot.Rejection> sweep) {
        class_243 toward = goal.method_1020(start).method_18805(1.0, 0.0, 1.0);
        // Goals less than one block away horizontally, or a start that already fails the sweep,
        // get no route.
        if (toward.method_1027() < 1.0 || sweep.apply(start, start) != null) {
            return List.of();
        }
        class_243 horizontal = toward.method_1029();
        if (sweep.apply(start, start.method_1019(horizontal))
                != DragonNavigationSnapshot.Rejection.BLOCKED_BODY) {
            // Only a body-blocked forward step needs a recovery route.
            return List.of();
        }

        // Try rising straight up, highest first.
        for (double extra : new double[]{4.0, 2.0, 1.0}) {
            class_243 target = start.method_1031(0.0, extra, 0.0);
            DragonNavigationSnapshot.Rejection rejection = sweep.apply(start, target);
            if (rejection == null) {
                return List.of(target);
            }
            // Any rejection other than BLOCKED_BODY ends the search instead of trying a lower
            // rise.
            if (rejection != DragonNavigationSnapshot.Rejection.BLOCKED_BODY) {
                return List.of();
            }
        }

        // Otherwise step sideways or back, then rise from there.
        class_243 side = new class_243(-horizontal.field_1350, 0.0, horizontal.field_1352);
        for (double lateral : new double[]{3.0, 6.0}) {
            for (class_243 direction : List.of(side, side.method_1021(-1.0), horizontal.method_1021(-1.0))) {
                class_243 outside = start.method_1019(direction.method_1021(lateral));
                DragonNavigationSnapshot.Rejection rejection = sweep.apply(start, outside);
                // Budget or terrain failures abort the whole search, while other rejections only
                // skip that direction.
                if (rejection == DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED
                        || rejection == DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN) {
                    return List.of();
                }
                if (rejection != null) {
                    continue;
                }
                class_243 elevated = outside.method_1031(0.0, 4.0, 0.0);
                rejection = sweep.apply(outside, elevated);
                if (rejection == null) {
                    return List.of(outside, elevated);
                }
                if (rejection == DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED
                        || rejection == DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN) {
                    return List.of();
                }
            }
        }
        return List.of();
    }
}
