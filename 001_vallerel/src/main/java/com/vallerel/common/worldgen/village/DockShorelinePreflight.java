/*
 * Checks whether a dock can sit on a shoreline, using columns that a callback classifies. A column
 * is land, shallow water, deeper open water or invalid, judged from sea level, surface and bottom
 * heights. A probe looks for open water at given distances in four directions from an anchor. A
 * footprint test walks up to three lanes from the landward to the seaward edge along a chosen
 * cardinal direction. The class keeps no state: callers supply every sample through CellSampler,
 * so the same checks work on any height source.
 */
package com.vallerel.common.worldgen.village;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

final class DockShorelinePreflight {
    /**
     * Probe order for findOpenWaterEndpoint is +z, -x, -z, +x; at one distance the first of these
     * with open water wins, so this order breaks ties.
     */
    private static final CardinalStep[] ENDPOINT_DIRECTIONS = {
            new CardinalStep(0, 1),
            new CardinalStep(-1, 0),
            new CardinalStep(0, -1),
            new CardinalStep(1, 0)
    };

    private DockShorelinePreflight() {
    }

    /**
     * All four directions are tried at each distance before the next one, so a near hit in any
     * direction beats a far one. Each distance is validated only when reached: with {4, -1}, a hit
     * at 4 returns without the error for -1.
     */
    static Optional<CardinalStep> findOpenWaterEndpoint(
            int anchorX,
            int anchorZ,
            int[] distances,
            CellSampler samples
    ) {
        if (distances.length == 0) {
            throw new IllegalArgumentException("At least one open-water probe distance is required");
        }
        for (int distance : distances) {
            if (distance <= 0) {
                throw new IllegalArgumentException("Open-water probe distances must be positive");
            }
            for (CardinalStep direction : ENDPOINT_DIRECTIONS) {
                Cell cell = samples.sample(
                        anchorX + direction.x() * distance,
                        anchorZ + direction.z() * distance
                );
                if (cell == Cell.OPEN_WATER) {
                    return Optional.of(direction);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Depth is surface minus the lowest bottom. With sea level 63 and surface 62, bottom 59 gives
     * depth 3 (OPEN_WATER) and bottom 61 gives depth 1 (WATER); surface 64, or depth 0, gives
     * LAND.
     */
    static Cell classifySeaLevelColumn(int seaLevel, int surfaceY, int minimumBottomY) {
        if (minimumBottomY > surfaceY) {
            return Cell.INVALID;
        }
        int waterDepth = surfaceY - minimumBottomY;
        if (surfaceY <= seaLevel && waterDepth != 0) {
            return waterDepth >= 2 ? Cell.OPEN_WATER : Cell.WATER;
        }
        return Cell.LAND;
    }

    static boolean fitsDockFootprint(
            int directionX,
            int directionZ,
            Footprint footprint,
            CellSampler samples
    ) {
        if (Math.abs(directionX) + Math.abs(directionZ) != 1) {
            throw new IllegalArgumentException("Dock direction must be cardinal");
        }
        return directionX == 0
                ? validateNorthSouthLanes(directionZ, footprint, samples)
                : validateEastWestLanes(directionX, footprint, samples);
    }

    private static boolean validateNorthSouthLanes(
            int directionZ,
            Footprint footprint,
            CellSampler samples
    ) {
        // The lane runs in the dock's direction, so for +z it goes from minZ to maxZ and for -z
        // the reverse; both bounds are inclusive.
        int landwardBoundaryZ = directionZ > 0 ? footprint.minZ() : footprint.maxZ();
        int seawardBoundaryZ = directionZ > 0 ? footprint.maxZ() : footprint.minZ();
        for (int x : edgeSamples(footprint.minX(), footprint.maxX())) {
            if (!validateLane(landwardBoundaryZ, seawardBoundaryZ, directionZ,
                    z -> samples.sample(x, z))) {
                return false;
            }
        }
        return true;
    }

    private static boolean validateEastWestLanes(
            int directionX,
            Footprint footprint,
            CellSampler samples
    ) {
        int landwardBoundaryX = directionX > 0 ? footprint.minX() : footprint.maxX();
        int seawardBoundaryX = directionX > 0 ? footprint.maxX() : footprint.minX();
        for (int z : edgeSamples(footprint.minZ(), footprint.maxZ())) {
            if (!validateLane(landwardBoundaryX, seawardBoundaryX, directionX,
                    x -> samples.sample(x, z))) {
                return false;
            }
        }
        return true;
    }

    // A lane must start on land and, once it reaches water, stay in water up to the seaward edge.
    private static boolean validateLane(
            int landwardBoundary,
            int seawardBoundary,
            int step,
            AlongSampler samples
    ) {
        boolean sawLand = false;
        boolean sawWater = false;
        // The loop ends only because step points from landward toward seaward, which callers
        // ensure by picking the boundaries from the step's sign while Footprint keeps min at most
        // max. INVALID fails anywhere, and a one-cell lane fails. Example: LAND, LAND, WATER,
        // OPEN_WATER passes; LAND, WATER, LAND fails.
        for (int along = landwardBoundary; ; along += step) {
            Cell cell = samples.sample(along);
            if (!sawWater) {
                if (cell == Cell.LAND) {
                    sawLand = true;
                } else if (cell.isWater() && sawLand) {
                    sawWater = true;
                } else {
                    return false;
                }
            } else if (!cell.isWater()) {
                return false;
            }
            if (along == seawardBoundary) {
                return sawLand && sawWater;
            }
        }
    }

    /**
     * Takes both edges and the floored midpoint; the set drops repeats, so width 1 gives one lane,
     * and minimum 4, maximum 5 gives {4, 5}.
     */
    private static Set<Integer> edgeSamples(int minimum, int maximum) {
        LinkedHashSet<Integer> samples = new LinkedHashSet<>();
        samples.add(minimum);
        samples.add(Math.floorDiv(minimum + maximum, 2));
        samples.add(maximum);
        return samples;
    }

    enum Cell {
        LAND,
        WATER,
        OPEN_WATER,
        INVALID;

        boolean isWater() {
            return this == WATER || this == OPEN_WATER;
        }
    }

    record Footprint(int minX, int minZ, int maxX, int maxZ) {
        Footprint {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("Dock footprint bounds are inverted");
            }
        }
    }

    record CardinalStep(int x, int z) {
        CardinalStep {
            if (Math.abs(x) + Math.abs(z) != 1) {
                throw new IllegalArgumentException("Shore direction must be cardinal");
            }
        }
    }

    @FunctionalInterface
    interface CellSampler {
        Cell sample(int x, int z);
    }

    @FunctionalInterface
    private interface AlongSampler {
        Cell sample(int along);
    }
}
