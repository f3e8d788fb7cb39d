/*
 * Chooses where a spawn goes. From candidates the caller already treats as safe, it keeps those
 * standing within one block of their ground level and within 12 blocks horizontally of the
 * authored target, then rechecks the survivors with a runtime test. Among what is left, the exact
 * target wins first, then the nearest candidate, then the lowest packed position. The result is
 * empty when no candidate survives.
 */
package com.vallerel.common.worldgen.village;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.class_2338;

/**
 * Picks the safe spawn candidate closest to the preferred position, within a limited
 * horizontal relocation distance.
 */
final class HooliganVillageSpawnSafety {
    static final int MAXIMUM_RELOCATION_BLOCKS = 12;

    private HooliganVillageSpawnSafety() {
    }

    static <T> Optional<T> select(
            class_2338 authoredTarget,
            List<T> safeCandidates,
            Function<T, class_2338> standingPosition,
            ToIntFunction<T> groundLevel,
            Predicate<T> stillSafeAtRuntime
    ) {
        // A squared limit of 144 is compared against the squared horizontal distance, so height
        // plays no part in this limit.
        long maximumDistanceSquared = (long) MAXIMUM_RELOCATION_BLOCKS * MAXIMUM_RELOCATION_BLOCKS;
        // Candidates must stand within one block of their ground level.
        return safeCandidates.stream()
                .filter(candidate -> {
                    class_2338 pos = standingPosition.apply(candidate);
                    int level = groundLevel.applyAsInt(candidate);
                    // The y of the standing position is checked against the ground level; for
                    // example, y 65 over ground 64 passes, while 66 fails.
                    return Math.abs(pos.method_10264() - level) <= 1
                            && horizontalDistanceSquared(pos, authoredTarget) <= maximumDistanceSquared;
                })
                .filter(stillSafeAtRuntime)
                .sorted(Comparator
                        // Prefer the exact authored position whenever it is safe.
                        .comparing((T candidate) -> !standingPosition.apply(candidate).equals(authoredTarget))
                        .thenComparingLong(candidate -> horizontalDistanceSquared(
                                standingPosition.apply(candidate), authoredTarget))
                        // Deterministic tie-breaking by packed position.
                        .thenComparingLong(candidate -> standingPosition.apply(candidate).method_10063()))
                .findFirst();
    }

    /**
     * Long arithmetic avoids overflow for coordinates that lie far apart.
     */
    private static long horizontalDistanceSquared(class_2338 pos, class_2338 target) {
        long dx = (long) pos.method_10263() - target.method_10263();
        long dz = (long) pos.method_10260() - target.method_10260();
        return dx * dx + dz * dz;
    }
}
