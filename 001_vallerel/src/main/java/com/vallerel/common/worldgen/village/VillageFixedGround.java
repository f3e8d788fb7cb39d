/*
 * Works out how far candidate ground can be shifted up or down to meet already occupied ground,
 * and finds height conflicts between the two. `alignedOffset` narrows an allowed offset range
 * column by column: it starts from the caller's limits and intersects the constraints from
 * overlapping columns, orthogonal neighbours and, optionally, columns two steps away.
 * `findConflict` is also used as its precondition, so candidate ground with an internal step over
 * one block never gets an offset.
 */
package com.vallerel.common.worldgen.village;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;

/**
 * Finds a vertical offset that lets candidate ground join occupied ground without steps of more
 * than one block, and reports the first height conflict between two ground maps.
 */
final class VillageFixedGround {
    private VillageFixedGround() { }

    /**
     * Same as the five-argument form with no native surface, so the two-step check is skipped.
     */
    static OptionalInt alignedOffset(
            Map<Long, Integer> occupiedGround,
            Map<Long, Integer> candidateGround,
            int minimumDelta,
            int maximumDelta
    ) {
        return alignedOffset(occupiedGround, candidateGround, minimumDelta, maximumDelta, null);
    }

    static OptionalInt alignedOffset(
            Map<Long, Integer> occupiedGround,
            Map<Long, Integer> candidateGround,
            int minimumDelta,
            int maximumDelta,
            VillageTerrainGrading.SurfaceHeight nativeSurface
    ) {
        // With an empty occupied map, only steps of more than one block between orthogonal
        // neighbours inside the candidate itself can be reported.
        if (findConflict(Map.of(), candidateGround).isPresent()) {
            return OptionalInt.empty();
        }
        int minimumAllowed = minimumDelta;
        int maximumAllowed = maximumDelta;
        for (Map.Entry<Long, Integer> cell : candidateGround.entrySet()) {
            int x = VillagePathRaster.unpackX(cell.getKey());
            int z = VillagePathRaster.unpackZ(cell.getKey());
            Integer occupied = occupiedGround.get(cell.getKey());
            if (occupied != null) {
                // A column present in both maps pins the offset to one exact value: occupied 65
                // over candidate 63 allows only offset 2.
                minimumAllowed = Math.max(minimumAllowed, occupied - cell.getValue());
                maximumAllowed = Math.min(maximumAllowed, occupied - cell.getValue());
            }
            for (long neighbour : new long[] {
                    pack(x - 1, z),
                    pack(x + 1, z),
                    pack(x, z - 1),
                    pack(x, z + 1)
            }) {
                Integer occupiedNeighbour = occupiedGround.get(neighbour);
                if (occupiedNeighbour == null) {
                    continue;
                }
                // Each occupied orthogonal neighbour lets the shifted column differ from it by at
                // most one block: neighbour 66 beside candidate 64 allows offsets 1 to 3.
                minimumAllowed = Math.max(minimumAllowed, occupiedNeighbour - cell.getValue() - 1);
                maximumAllowed = Math.min(maximumAllowed, occupiedNeighbour - cell.getValue() + 1);
            }
            if (nativeSurface != null) {
                for (int[] direction : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                    int retainedX = x + direction[0];
                    int retainedZ = z + direction[1];
                    int descendedX = x + direction[0] * 2;
                    int descendedZ = z + direction[1] * 2;
                    long descendedColumn = pack(descendedX, descendedZ);
                    Integer descendedBase = occupiedGround.get(descendedColumn);
                    // The two-step limit applies only when the column two steps away is occupied
                    // and the column between them is claimed by neither map.
                    if (descendedBase == null
                            || occupiedGround.containsKey(pack(retainedX, retainedZ))
                            || candidateGround.containsKey(pack(retainedX, retainedZ))) {
                        continue;
                    }
                    OptionalInt nativeDescended = nativeSurface.at(descendedX, descendedZ);
                    OptionalInt nativeAdjacent = nativeSurface.at(retainedX, retainedZ);
                    // The constraint is also skipped when either native height is unknown, when
                    // the far column still sits at its native height, or when it is within one
                    // block of the native height of the column between.
                    if (nativeDescended.isEmpty()
                            || nativeAdjacent.isEmpty()
                            || descendedBase == nativeDescended.getAsInt()
                            || Math.abs(descendedBase - nativeAdjacent.getAsInt()) <= 1) {
                        continue;
                    }

                    // A regraded column two steps away, across an unclaimed column whose natural
                    // height differs from it by more than one block, limits the offset to two blocks.
                    minimumAllowed = Math.max(
                            minimumAllowed,
                            descendedBase - cell.getValue() - 2
                    );
                    maximumAllowed = Math.min(
                            maximumAllowed,
                            descendedBase - cell.getValue() + 2
                    );
                }
            }
            // Returns as soon as the range is empty, so later columns are not examined.
            if (minimumAllowed > maximumAllowed) {
                return OptionalInt.empty();
            }
        }
        // Needed when `candidateGround` is empty: the loop never runs, and the caller's own limits
        // may already be inverted.
        if (minimumAllowed > maximumAllowed) {
            return OptionalInt.empty();
        }
        // Prefers no shift; otherwise uses the allowed value nearest zero. A range of 2 to 5 gives
        // 2, and −3 to 4 gives 0. `Math.clamp` would throw if the minimum exceeded the maximum,
        // which the check above rules out.
        return OptionalInt.of(Math.clamp(0, minimumAllowed, maximumAllowed));
    }

    /**
     * Candidate columns are checked in ascending packed-key order via the TreeMap, so the same
     * input always reports the same first conflict. Overlap mismatches are all checked before any
     * step between neighbours is.
     */
    static Optional<Conflict> findConflict(
            Map<Long, Integer> occupiedGround,
            Map<Long, Integer> candidateGround
    ) {
        Map<Long, Integer> ordered = new TreeMap<>(candidateGround);
        for (Map.Entry<Long, Integer> cell : ordered.entrySet()) {
            Integer occupied = occupiedGround.get(cell.getKey());
            if (occupied != null && !occupied.equals(cell.getValue())) {
                // For an overlap, both column fields hold the same key.
                return Optional.of(new Conflict(
                        cell.getKey(),
                        cell.getKey(),
                        cell.getValue(),
                        occupied
                ));
            }
        }
        for (Map.Entry<Long, Integer> cell : ordered.entrySet()) {
            int x = VillagePathRaster.unpackX(cell.getKey());
            int z = VillagePathRaster.unpackZ(cell.getKey());
            long[] directions = {
                    pack(x - 1, z),
                    pack(x + 1, z),
                    pack(x, z - 1),
                    pack(x, z + 1)
            };
            for (long direction : directions) {
                // A neighbour's height comes from the candidate map when present, falling back to
                // the occupied map, so candidate heights take precedence where both exist.
                Integer adjacent = candidateGround.getOrDefault(direction, occupiedGround.get(direction));
                if (adjacent != null && Math.abs(adjacent - cell.getValue())
                        > 1) {
                    return Optional.of(new Conflict(
                            cell.getKey(),
                            direction,
                            cell.getValue(),
                            adjacent
                    ));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * X goes in the high 32 bits; Z is masked to its low 32 bits so a negative Z does not fill the
     * high word with sign bits.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * `column` and `height` describe the candidate cell; `otherColumn` and `otherHeight` the
     * occupied or neighbouring cell it clashes with.
     */
    record Conflict(long column, long otherColumn, int height, int otherHeight) {
    }
}
