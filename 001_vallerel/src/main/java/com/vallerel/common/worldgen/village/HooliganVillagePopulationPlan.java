/*
 * Picks the first anchor offset, out of a fixed list of 28 around a village start, that lies at
 * least 18 blocks from every anchor already selected and also passes the caller's availability
 * test. The order in which anchors are tried depends only on the seed: the list is rotated by a
 * mixed hash of the seed and reversed when a second hash is odd, so a given seed always tries the
 * anchors in the same order.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Chooses group anchors around a village start, in an order that is rotated and optionally
 * reversed per seed, keeping groups a minimum distance apart.
 */
final class HooliganVillagePopulationPlan {
    /**
     * Compared as a squared distance of 324, so an anchor closer than 18 blocks to any selected
     * anchor is rejected.
     */
    private static final int MINIMUM_GROUP_SEPARATION = 18;
    private static final List<Anchor> BASE_ANCHORS = List.of(
            // Candidate offsets in widening rings around the start; rotated per structure in orderedAnchors.
            new Anchor(0, -34), new Anchor(34, 0), new Anchor(0, 34), new Anchor(-34, 0),
            new Anchor(24, -43), new Anchor(43, -24), new Anchor(43, 24), new Anchor(24, 43),
            new Anchor(-24, 43), new Anchor(-43, 24), new Anchor(-43, -24), new Anchor(-24, -43),
            new Anchor(0, -62), new Anchor(62, 0), new Anchor(0, 62), new Anchor(-62, 0),
            new Anchor(40, -62), new Anchor(62, -40), new Anchor(62, 40), new Anchor(40, 62),
            new Anchor(-40, 62), new Anchor(-62, 40), new Anchor(-62, -40), new Anchor(-40, -62),
            new Anchor(0, -82), new Anchor(82, 0), new Anchor(0, 82), new Anchor(-82, 0)
    );

    private HooliganVillagePopulationPlan() {
    }

    static Optional<Anchor> firstAvailable(
            long structureSeed,
            List<Anchor> selected,
            Predicate<Anchor> available
    ) {
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(available, "available");
        // The separation check runs before the caller's predicate, so available is tested only on
        // candidates that are far enough away; the method returns empty when no candidate passes
        // both tests.
        for (Anchor candidate : orderedAnchors(structureSeed)) {
            if (farEnoughFrom(candidate, selected) && available.test(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    static List<Anchor> orderedAnchors(long structureSeed) {
        List<Anchor> ordered = new ArrayList<>(BASE_ANCHORS);
        // floorMod keeps the shift in the range 0..27 even when mix32 is negative; for example, a
        // mix of -3 gives 25.
        int rotation = Math.floorMod(mix32(structureSeed), ordered.size());
        Collections.rotate(ordered, rotation);
        // A second, differently mixed input decides the reversal, independently of the rotation.
        if ((mix32(structureSeed ^ 0x9E3779B97F4A7C15L) & 1) != 0) {
            Collections.reverse(ordered);
        }
        return List.copyOf(ordered);
    }

    private static boolean farEnoughFrom(Anchor candidate, List<Anchor> selected) {
        // Long arithmetic keeps the squared distances from overflowing; with an empty selection,
        // allMatch accepts every candidate.
        long minimumDistanceSquared = (long) MINIMUM_GROUP_SEPARATION * MINIMUM_GROUP_SEPARATION;
        return selected.stream().allMatch(other -> {
            long dx = (long) candidate.x() - other.x();
            long dz = (long) candidate.z() - other.z();
            return dx * dx + dz * dz >= minimumDistanceSquared;
        });
    }

    /**
     * Scrambles the 64-bit seed with xor-shifts and multiplications, then keeps the low 32 bits.
     */
    private static int mix32(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return (int) (value ^ (value >>> 31));
    }

    /**
     * Offset from the village start in blocks, along x and z.
     */
    record Anchor(int x, int z) {
    }
}
