/*
 * Builds second attempts for house plots that could not be fitted. `nearby` yields four copies of
 * a failed placement shifted along each axis. `find` runs only when the fitted plan holds exactly
 * the required number of houses (one fewer with an animal pen). It walks failed houses nearest the
 * commons first, swaps each for the smallest strictly smaller house template, and hands the pair
 * to a caller-supplied fit function, returning its first success.
 */
package com.vallerel.common.worldgen.village;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Retries failed house plots, either at nearby offsets or with a smaller house template.
 */
final class VillageHouseFallback {
    /**
     * Counts only replacements actually handed to the fit function, not plots skipped earlier.
     */
    static final int MAXIMUM_PLOT_ATTEMPTS = 4;

    private VillageHouseFallback() { }

    /**
     * Order is −X, +X, −Z, +Z, each eight blocks away; template, rotation, height and footprint
     * are kept unchanged.
     */
    static List<VillagePiecePlacement> nearby(VillagePiecePlacement failed) {
        return List.of(
                new int[] {-8, 0},
                new int[] {8, 0},
                new int[] {0, -8},
                new int[] {0, 8}
        ).stream().map(offset -> new VillagePiecePlacement(
                failed.templateId(),
                failed.role(),
                failed.collisionRole(),
                failed.relativeX() + offset[0],
                failed.relativeY(),
                failed.relativeZ() + offset[1],
                failed.quarterTurns(),
                failed.footprintWidth(),
                failed.footprintDepth(),
                failed.nativeDoorOffsetX(),
                failed.nativeDoorOffsetZ()
        )).toList();
    }

    static <T> Optional<T> find(
            List<VillagePiecePlacement> fittedPlan,
            List<VillagePiecePlacement> attemptedPlan,
            List<VillagePieceDefinition> manifest,
            int minimumHouses,
            int commonsX,
            int commonsZ,
            Function<Replacement, Optional<T>> fit
    ) {
        long fittedHouses = fittedPlan.stream()
                .filter(piece -> piece.role() == VillagePieceRole.HOUSE)
                .count();
        // A fitted animal pen counts towards the required number of houses.
        boolean hasAnimalPen = fittedPlan.stream().anyMatch(piece ->
                piece.templateId().equals(HooliganVillageDefaults.ANIMAL_PEN.templateId()));
        // With `minimumHouses` 5 and a fitted pen, exactly 4 fitted houses are needed; any other
        // count returns empty without trying replacements.
        if (fittedHouses != minimumHouses - (hasAnimalPen ? 1 : 0)) {
            return Optional.empty();
        }

        // Ascending footprint area, ties by template id, so `smallerAt` tries the smallest valid
        // house first.
        List<VillagePieceDefinition> smallerHouses = manifest.stream()
                .filter(piece -> piece.role() == VillagePieceRole.HOUSE && piece.isValid())
                .sorted(Comparator.comparingLong(
                        (VillagePieceDefinition piece) -> (long) piece.footprintWidth() * piece.footprintDepth())
                        .thenComparing(VillagePieceDefinition::templateId))
                .toList();
        // Holds the packed origins of fitted pieces; `add` returning false below skips plots
        // already filled and repeat plots sharing an origin.
        Set<Long> occupied = new HashSet<>();
        for (VillagePiecePlacement piece : fittedPlan) {
            occupied.add(column(piece));
        }

        // Squared distance to the commons ranks plots nearest first; ties fall back to X, Z and
        // template id so the order is stable.
        List<VillagePiecePlacement> failedHouses = attemptedPlan.stream()
                .filter(piece -> piece.role() == VillagePieceRole.HOUSE)
                .sorted(Comparator.comparingLong((VillagePiecePlacement piece) -> distance(
                        piece.relativeX(), piece.relativeZ(), commonsX, commonsZ))
                        .thenComparingInt(VillagePiecePlacement::relativeX)
                        .thenComparingInt(VillagePiecePlacement::relativeZ)
                        .thenComparing(VillagePiecePlacement::templateId))
                .toList();

        int attempted = 0;
        for (VillagePiecePlacement failed : failedHouses) {
            if (!occupied.add(column(failed))) {
                continue;
            }
            Optional<VillagePiecePlacement> smaller = smallerAt(failed, smallerHouses, commonsX, commonsZ);
            if (smaller.isEmpty()) {
                continue;
            }
            Optional<T> fitted = fit.apply(new Replacement(failed, smaller.orElseThrow()));
            if (fitted.isPresent()) {
                return fitted;
            }
            // After four replacements the fit function rejects, the search gives up and returns
            // empty.
            if (++attempted == MAXIMUM_PLOT_ATTEMPTS) {
                break;
            }
        }
        return Optional.empty();
    }

    /**
     * Returns a placement at the failed plot's origin using the first definition, in the caller's
     * order, whose area is strictly below the failed plot's rotated area and whose template
     * differs. Empty when no definition has a turn that fits.
     */
    private static Optional<VillagePiecePlacement> smallerAt(
            VillagePiecePlacement failed,
            List<VillagePieceDefinition> smallerDefinitions,
            int commonsX,
            int commonsZ
    ) {
        long failedFootprint = (long) failed.rotatedWidth() * failed.rotatedDepth();
        for (VillagePieceDefinition definition : smallerDefinitions) {
            if (definition.templateId().equals(failed.templateId())
                    || (long) definition.footprintWidth() * definition.footprintDepth() >= failedFootprint) {
                continue;
            }
            VillagePiecePlacement best = null;
            long bestDistance = Long.MAX_VALUE;
            for (int turn = 0; turn < 4; turn++) {
                VillagePiecePlacement candidate = new VillagePiecePlacement(
                        definition.templateId(),
                        definition.role(),
                        definition.collisionRole(),
                        failed.relativeX(),
                        failed.relativeY(),
                        failed.relativeZ(),
                        turn,
                        definition.footprintWidth(),
                        definition.footprintDepth(),
                        definition.nativeDoorOffsetX(),
                        definition.nativeDoorOffsetZ()
                );
                // Rotated bounds differ per turn, so the candidate must fit inside the failed
                // plot's rotated bounds rather than only having a smaller area.
                if (candidate.rotatedWidth() > failed.rotatedWidth()
                        || candidate.rotatedDepth() > failed.rotatedDepth()) {
                    continue;
                }
                long distance = distance(candidate.frontDoorX(), candidate.frontDoorZ(), commonsX, commonsZ);
                // Strict `<` keeps the lowest turn when two turns put the front door equally close
                // to the commons.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            // A definition with no fitting turn is passed over for the next, larger one.
            if (best != null) {
                return Optional.of(best);
            }
        }
        return Optional.empty();
    }

    /**
     * Same bit layout as `VillageLotGrading.columnKey`, applied to the placement's relative
     * origin.
     */
    private static long column(VillagePiecePlacement piece) {
        return ((long) piece.relativeX() << 32) | (piece.relativeZ() & 0xFFFFFFFFL);
    }

    /**
     * Squared distance, widened to long before subtracting, so large coordinates cannot overflow.
     */
    private static long distance(int x, int z, int otherX, int otherZ) {
        long dx = (long) x - otherX;
        long dz = (long) z - otherZ;
        return dx * dx + dz * dz;
    }

    /**
     * Pairs the failed placement with the smaller one proposed at the same origin, for the fit
     * function to try.
     */
    record Replacement(
            VillagePiecePlacement original,
            VillagePiecePlacement smaller
    ) {
    }
}
