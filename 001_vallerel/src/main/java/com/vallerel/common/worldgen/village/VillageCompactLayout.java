/*
 * Chooses a compact settlement: one Great Hall, a fixed number of houses nearest to it, and the
 * single nearest animal pen. Pieces are generic, with caller functions giving each one's placement
 * and surface height. replaceUnrouted drops pieces without a route and selects again; needsFit
 * limits what is fitted before selection.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/** Selects a compact settlement around a single Great Hall. */
final class VillageCompactLayout {
    private VillageCompactLayout() {
    }

    /** Only one animal pen is fitted in compact mode. */
    static boolean needsFit(
        VillagePiecePlacement candidate, List<VillagePiecePlacement> fitted,
        int comfortableHouses
    ) {
        // A pen fits only while no other pen has been fitted; it is recognised by template id, not
        // by role.
        if (candidate.templateId().equals(HooliganVillageDefaults.ANIMAL_PEN
            .templateId())) {
            return fitted.stream().noneMatch(piece -> piece.templateId()
                .equals(HooliganVillageDefaults.ANIMAL_PEN.templateId()));
        }
        // Pieces other than houses and pens always fit. Houses fit while fewer than
        // comfortableHouses + 1 are fitted: with 3, up to four houses fit, leaving select one
        // spare.
        return candidate.role() != VillagePieceRole.HOUSE
            || fitted.stream().filter(piece -> piece.role()
                == VillagePieceRole.HOUSE).count() < comfortableHouses + 1;
    }

    static <T> Optional<List<T>> replaceUnrouted(
        List<T> fitted, Function<T, VillagePiecePlacement> placements,
        ToIntFunction<T> surfaces, Set<VillagePiecePlacement> unrouted,
        int comfortableHouses
    ) {
        // Nothing unrouted means no replacement; empty here does not mean failure.
        if (unrouted.isEmpty()) {
            return Optional.empty();
        }
        return select(
            fitted.stream().filter(piece -> !unrouted.contains(
                placements.apply(piece)
            )).toList(), placements, surfaces, comfortableHouses
        );
    }

    static <T> Optional<List<T>> select(
        List<T> pieces, Function<T, VillagePiecePlacement> placements,
        ToIntFunction<T> surfaces, int comfortableHouses
    ) {
        List<T> halls = pieces.stream().filter(piece -> placements.apply(
            piece
        ).role() == VillagePieceRole.GREAT_HALL).toList();
        // Zero or several halls both make the layout unusable.
        if (halls.size() != 1) {
            return Optional.empty();
        }
        T hall = halls.getFirst();
        VillagePiecePlacement hallPlacement = placements.apply(hall);
        Comparator<T> byDistance = Comparator
            .<T>comparingLong(piece -> {
                VillagePiecePlacement placement = placements.apply(piece);
                long dx = (long) placement.relativeX() - hallPlacement.relativeX();
                long dz = (long) placement.relativeZ() - hallPlacement.relativeZ();
                long dy = (long) surfaces.applyAsInt(piece)
                    - surfaces.applyAsInt(hall);
                // Squared distance with height weighted 16, so a one-block height difference costs
                // like four horizontal blocks: dx 3, dz 4, dy 1 gives 9 + 16 + 16 = 41.
                return dx * dx + dz * dz + 16L * dy * dy;
            })
            .thenComparingInt(piece -> placements.apply(piece).relativeX())
            .thenComparingInt(piece -> placements.apply(piece).relativeZ())
            .thenComparing(piece -> placements.apply(piece).templateId());
        List<T> houses = pieces.stream().filter(piece -> placements.apply(
            piece
        ).role() == VillagePieceRole.HOUSE)
            .sorted(byDistance).toList();
        Optional<T> pen = pieces.stream()
            .filter(piece -> placements.apply(piece).templateId()
                .equals(HooliganVillageDefaults.ANIMAL_PEN.templateId()))
            .min(byDistance);
        // Too few houses or no pen gives empty rather than a smaller settlement.
        if (houses.size() < comfortableHouses || pen.isEmpty()) {
            return Optional.empty();
        }
        // Result order is hall, houses nearest first, then pen.
        List<T> selected = new ArrayList<>();
        selected.add(hall);
        selected.addAll(houses.subList(0, comfortableHouses));
        selected.add(pen.orElseThrow());
        return Optional.of(List.copyOf(selected));
    }
}
