package com.vallerel.common.entity.dragon.navigation;

import java.util.List;
import java.util.function.Function;

import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot.Rejection;

import net.minecraft.class_243;

final class DragonAirRouteContinuity {
    private DragonAirRouteContinuity() {
    }

    static boolean retainDetour(
        class_243 plannedDestination,
        class_243 destination,
        boolean searching,
        boolean escape,
        boolean provisional,
        int remainingPoints
    ) {
        // Keeps the current detour only when the new destination is within 16 blocks of the
        // planned one (squared distance 256) and the route still has a reason to stay: searching,
        // escaping, or a settled route with more than one point left.
        return plannedDestination.method_1025(destination) <= 256.0
            && (searching || escape || (!provisional && remainingPoints > 1));
    }

    static int visibleCorner(
        class_243 position,
        List<class_243> pendingRoute,
        int index,
        double corridorRadius,
        Function<class_243, Rejection> visibility
    ) {
        int farthest = index;
        int maximum = Math.min(pendingRoute.size() - 1, index + 12);
        // Scans from the farthest corner back toward the current index, so the first visible
        // corner found is the one farthest along the route. The look-ahead is capped at 12 points.
        for (int candidate = maximum; candidate > index; candidate--) {
            class_243 target = pendingRoute.get(candidate);
            if (target.method_1025(position) > corridorRadius * corridorRadius) {
                continue;
            }
            Rejection rejection = visibility.apply(target);
            if (rejection == null) {
                farthest = candidate;
                break;
            }
            // A budget or unloaded-terrain rejection means nearer corners cannot be judged this
            // tick either, so the scan stops and keeps the current index.
            if (rejection == Rejection.BUDGET_EXHAUSTED
                || rejection == Rejection.UNAVAILABLE_TERRAIN) {
                break;
            }
        }
        return farthest;
    }
}
