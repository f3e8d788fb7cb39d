package com.vallerel.common.entity.dragon.navigation;

import java.util.function.Predicate;

import net.minecraft.class_243;

/// Checks a bounded straight move back toward a follow target.
final class DragonFollowBodyRejoin {
    private DragonFollowBodyRejoin() {
    }

    /// Returns the point a clamped lookahead distance toward the target.
    static class_243 lookaheadEnd(class_243 position, class_243 committedDestination,
                             double speed, double bodyWidth) {
        class_243 offset = committedDestination.method_1020(position);
        // Lookahead grows with speed, e.g. speed 1 and width 2 gives 8, held within 4..12 and
        // never past the target.
        double distance = Math.min(offset.method_1033(),
                Math.clamp(speed * 6.0 + bodyWidth, 4.0, 12.0));
        return position.method_1019(offset.method_1029().method_1021(distance));
    }

    /// Accepts rejoin when the lookahead end passes both body and terrain checks.
    static boolean canRejoin(class_243 position, class_243 committedDestination,
                             double speed, double bodyWidth,
                             Predicate<class_243> bodiesClear, Predicate<class_243> terrainClear) {
        // Refuses when already at the destination (within 1e-4), where the direction cannot be
        // normalized.
        if (position.method_1025(committedDestination) < 1.0E-8)
            return false;
        class_243 lookahead = lookaheadEnd(position, committedDestination, speed, bodyWidth);
        return bodiesClear.test(lookahead) && terrainClear.test(lookahead);
    }
}
