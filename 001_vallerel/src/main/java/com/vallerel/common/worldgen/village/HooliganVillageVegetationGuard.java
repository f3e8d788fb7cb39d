/*
 * Decides whether world-generation writes near this mod's village and marine settlements must be
 * refused, using predicates that are live only while a placement callback runs. duringFeature and
 * duringForeignTemplate build those predicates from the structure pieces referenced by the chunk
 * of each queried position, then install them in one of two per-thread slots for the length of the
 * callback. Each public blocks check reads a slot, compares the stored owner with the level it is
 * handed by identity, and answers false when no protection is active. Every slot is saved before
 * and restored after each call, so nested calls stack and unwind in order.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_3031;
import net.minecraft.class_3233;
import net.minecraft.class_3449;
import net.minecraft.class_3481;
import net.minecraft.class_3612;
import net.minecraft.class_5281;
import net.minecraft.class_5425;

public final class HooliganVillageVegetationGuard {
    /**
     * Half-width of the column square scanned by blocksTree: 8 gives a 17 by 17 square, 289
     * positions at the origin's own height.
     */
    static final int TREE_FEATURE_REACH = 8;
    /**
     * Protection read by blocksPlacement, blocksExposedOre, blocksTree, blocksLake and the block
     * blob checks; only withProtection writes it.
     */
    private static final ThreadLocal<Protection> ACTIVE = new ThreadLocal<>();
    /**
     * Kept apart from ACTIVE, so a foreign-template call neither replaces nor hides the feature
     * protection; only blocksForeignTemplateWaterReplacement reads it.
     */
    private static final ThreadLocal<Protection> FOREIGN_TEMPLATE_WATER =
        new ThreadLocal<>();

    private HooliganVillageVegetationGuard() {
    }

    /**
     * For a class_3233 this builds a fresh per-chunk cache and returns only its coastal predicate;
     * any other level gets a predicate that always answers false.
     */
    static Predicate<class_2338> coastalProtection(class_5281 level) {
        return level instanceof class_3233 region
            ? settlementProtection(region).coastal()
            : ignored -> false;
    }

    /**
     * Only a class_3233 gets settlement predicates; other levels run the placement unprotected.
     * Either way the placement's own result is returned.
     */
    public static boolean duringFeature(
        class_5281 level, BooleanSupplier placement
    ) {
        if (!(level instanceof class_3233 region)) {
            return placement.getAsBoolean();
        }
        Protection protection = settlementProtection(region);
        return withProtection(
            region, protection.area(), protection.gradedSurface(),
            protection.coastal(), placement
        );
    }

    /**
     * Template protection merges area and graded surface into one area predicate, because the
     * template slot keeps no graded-surface test of its own.
     */
    public static boolean duringForeignTemplate(
        class_5425 level, BooleanSupplier placement
    ) {
        if (!(level instanceof class_3233 region)) {
            return placement.getAsBoolean();
        }
        Protection protection = settlementProtection(region);
        return withForeignTemplateProtection(
            region,
            pos -> protection.area().test(pos)
                || protection.gradedSurface().test(pos),
            protection.coastal(), placement
        );
    }

    /**
     * Overload with no coastal protection, for callers that supply their own area predicate.
     */
    static boolean withForeignTemplateProtection(
        Object owner, Predicate<class_2338> area, BooleanSupplier placement
    ) {
        return withForeignTemplateProtection(
            owner, area, ignored -> false, placement
        );
    }

    private static boolean withForeignTemplateProtection(
        Object owner, Predicate<class_2338> area,
        Predicate<class_2338> coastal, BooleanSupplier placement
    ) {
        // The earlier value is saved so that an outer call's protection is back in force once this
        // callback returns or throws.
        Protection previous = FOREIGN_TEMPLATE_WATER.get();
        FOREIGN_TEMPLATE_WATER.set(new Protection(
            owner, area, ignored -> false, coastal
        ));
        try {
            return placement.getAsBoolean();
        } finally {
            // The entry is removed rather than set to null, so the thread keeps nothing once the
            // outermost call has finished.
            if (previous == null) {
                FOREIGN_TEMPLATE_WATER.remove();
            } else {
                FOREIGN_TEMPLATE_WATER.set(previous);
            }
        }
    }

    /**
     * Coastal positions refuse every state. Inside the area, a state other than
     * class_2246.field_10382 is refused only where the fluid already there matches
     * class_3612.field_15910; placing class_2246.field_10382 itself is never refused by the area
     * test.
     */
    public static boolean blocksForeignTemplateWaterReplacement(
        class_5281 level, class_2338 position, class_2680 state
    ) {
        Protection protection = FOREIGN_TEMPLATE_WATER.get();
        if (protection != null && protection.owner() == level
            && protection.coastal().test(position)) {
            return true;
        }
        // No protection, another owner, class_2246.field_10382 itself, or a position outside the
        // merged area all let the write through.
        if (protection == null || protection.owner() != level
            || state.method_27852(class_2246.field_10382)
            || !protection.area().test(position)) {
            return false;
        }
        return level.method_8316(position).method_15772()
            .method_15780(class_3612.field_15910);
    }

    /**
     * The three predicates share byChunk, so each chunk's references are read at most once per
     * Protection, keyed by the packed chunk long. For example, a lake check testing many positions
     * in one chunk runs protectionAt for it only once.
     */
    private static Protection settlementProtection(class_3233 region) {
        Map<Long, SettlementProtection> byChunk = new HashMap<>();
        Function<class_2338, SettlementProtection> at = pos -> byChunk.computeIfAbsent(
            class_1923.method_37232(pos), chunk -> protectionAt(
                region, new class_1923(chunk)
            )
        );
        // Area covers clearing pieces, path decorations and the bounding boxes of decorative
        // props; graded surface comes from terrain pieces, coastal from coastal pieces.
        return new Protection(
            region,
            pos -> at.apply(pos).clearings().stream()
                .anyMatch(piece -> piece.preventsVegetationFeatureAt(pos))
                || at.apply(pos).decorations().stream()
                    .anyMatch(piece -> piece.protectsDecorationAt(pos))
                || at.apply(pos).props().stream()
                    .anyMatch(piece -> piece.method_14935()
                        .method_14662(pos)),
            pos -> at.apply(pos).terrain().stream()
                .anyMatch(piece -> piece.protectsSurfaceAt(pos)),
            pos -> at.apply(pos).coastal().stream()
                .anyMatch(piece -> piece.protectsAt(pos))
        );
    }

    /**
     * Overloads fill any predicate not given with one that always answers false.
     */
    static boolean withProtection(
        Object owner, Predicate<class_2338> protectedArea,
        BooleanSupplier placement
    ) {
        return withProtection(
            owner, protectedArea, ignored -> false, placement
        );
    }

    static boolean withProtection(
        Object owner, Predicate<class_2338> protectedArea,
        Predicate<class_2338> gradedSurface, BooleanSupplier placement
    ) {
        return withProtection(
            owner, protectedArea, gradedSurface, ignored -> false, placement
        );
    }

    static boolean withProtection(
        Object owner, Predicate<class_2338> protectedArea,
        Predicate<class_2338> gradedSurface,
        Predicate<class_2338> protectedCoast, BooleanSupplier placement
    ) {
        // Saved for restoration in finally, as in withForeignTemplateProtection.
        Protection previous = ACTIVE.get();
        ACTIVE.set(
            new Protection(
                owner, protectedArea, gradedSurface, protectedCoast
            )
        );
        try {
            return placement.getAsBoolean();
        } finally {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /**
     * Order matters: the coastal test refuses every state, even one passing method_26215, while
     * every later test lets such states through.
     */
    public static boolean blocksPlacement(
        Object level, class_2338 pos, class_2680 state
    ) {
        Protection protection = ACTIVE.get();
        if (protection == null || protection.owner() != level) {
            return false;
        }
        if (protection.coastal().test(pos)) {
            return true;
        }
        if (state.method_26215()) {
            return false;
        }
        // Loose deposits are refused on graded surface even outside the settlement area.
        if (isLooseDeposit(state)
            && protection.gradedSurface().test(pos)) {
            return true;
        }
        // Native surface decoration is refused in the area, on graded surface, or where
        // pos.method_10074() lies on graded surface.
        if (VillageNaturalTerrain.isNativeSurfaceDecoration(state) && (
            protection.area().test(pos)
                || protection.gradedSurface().test(pos)
                || protection.gradedSurface().test(pos.method_10074())
        )) {
            return true;
        }
        // Settlement vegetation and the five listed states are refused only inside the area, not
        // on graded surface alone.
        return (
            HooliganVillageClearingPiece.isSettlementVegetation(state)
                || state.method_27852(class_2246.field_20421)
                || state.method_27852(class_2246.field_10566)
                || state.method_27852(class_2246.field_10253)
                || state.method_27852(class_2246.field_28685)
                || state.method_27852(class_2246.field_10520)
        ) && protection.area().test(pos);
    }

    /**
     * Unlike the other checks, no owner is compared: any active protection applies. Inside the
     * area, a loose deposit is refused only where the existing state at pos.method_10084() passes
     * method_26215; on graded surface it is refused wherever it lands.
     */
    public static boolean blocksExposedOre(
        class_2338 pos, class_2680 state,
        Function<class_2338, class_2680> existingState
    ) {
        Protection protection = ACTIVE.get();
        if (protection == null) {
            return false;
        }
        if (protection.coastal().test(pos)) {
            return true;
        }
        if (!isLooseDeposit(state)) {
            return false;
        }
        if (protection.gradedSurface().test(pos)) {
            return true;
        }
        return protection.area().test(pos)
            && existingState.apply(pos.method_10084()).method_26215();
    }

    /**
     * Eight block types treated as loose deposits by blocksPlacement and blocksExposedOre.
     */
    private static boolean isLooseDeposit(class_2680 state) {
        return state.method_27852(class_2246.field_10566)
            || state.method_27852(class_2246.field_10253)
            || state.method_27852(class_2246.field_28685)
            || state.method_27852(class_2246.field_10520)
            || state.method_27852(class_2246.field_10102)
            || state.method_27852(class_2246.field_10534)
            || state.method_27852(class_2246.field_10255)
            || state.method_27852(class_2246.field_10460);
    }

    /**
     * A tree is refused if any column within TREE_FEATURE_REACH on x or z lies in the area at the
     * origin's height. From (100, 64, 100) the scan covers x and z 92 to 108 at y 64, and the
     * first hit ends it.
     */
    public static boolean blocksTree(Object level, class_2338 pos) {
        Protection protection = ACTIVE.get();
        if (protection == null || protection.owner() != level) {
            return false;
        }
        for (int dx = -TREE_FEATURE_REACH; dx <= TREE_FEATURE_REACH; dx++) {
            for (
                int dz = -TREE_FEATURE_REACH;
                dz <= TREE_FEATURE_REACH;
                dz++
            ) {
                if (protection.area().test(pos.method_10069(dx, 0, dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The box runs from origin.method_10087(4) to origin plus (15, 3, 15); only graded surface and
     * coast are tested, not the wider area.
     */
    public static boolean blocksLake(
        Object level, class_2338 origin
    ) {
        Protection protection = ACTIVE.get();
        if (protection == null || protection.owner() != level) {
            return false;
        }
        for (class_2338 pos : class_2338.method_10097(
            origin.method_10087(4),
            origin.method_10069(15, 3, 15)
        )) {
            if (protection.gradedSurface().test(pos)
                || protection.coastal().test(pos)) {
                return true;
            }
        }
        return false;
    }

    public static boolean blocksBlockBlob(
        class_5281 level, class_2338 origin
    ) {
        Protection protection = ACTIVE.get();
        if (protection == null || protection.owner() != level) {
            return false;
        }
        // Walk down until the block below is dirt or base stone.
        class_2338 ground = origin;
        // The walk stops three blocks above the level's minimum height; reaching that floor means
        // no ground was found, and the blob is let through.
        while (ground.method_10264() > level.method_31607() + 3) {
            class_2680 below = level.method_8320(ground.method_10074());
            if (!below.method_26215()
                && (class_3031.method_23396(below)
                    || below.method_26164(class_3481.field_25806)
                )
            ) {
                break;
            }
            ground = ground.method_10074();
        }
        // The height test is repeated because the loop can end either on ground or on the floor.
        return ground.method_10264() > level.method_31607() + 3
            && blocksBlockBlobAtGround(level, ground);
    }

    /**
     * Tests 125 positions, from ground minus 3 to ground plus 1 on each axis, against graded
     * surface and area.
     */
    static boolean blocksBlockBlobAtGround(
        Object level, class_2338 ground
    ) {
        Protection protection = ACTIVE.get();
        if (protection == null || protection.owner() != level) {
            return false;
        }
        for (class_2338 pos : class_2338.method_10097(
            ground.method_10069(-3, -3, -3), ground.method_10069(1, 1, 1)
        )) {
            if (protection.gradedSurface().test(pos)
                || protection.area().test(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the chunk's structure references at class_2806.field_12798 and each referenced start
     * chunk at class_2806.field_16423, passing false to both method_8402 calls. Starts that fail
     * method_16657, lie outside the region or belong to other structure types add nothing.
     */
    private static SettlementProtection protectionAt(
        class_3233 region, class_1923 chunk
    ) {
        // Chunks the region does not contain count as unprotected rather than failing.
        if (!region.method_8393(chunk.field_9181, chunk.field_9180)) {
            return SettlementProtection.EMPTY;
        }
        var access = region.method_8402(
            chunk.field_9181, chunk.field_9180, class_2806.field_12798, false
        );
        if (access == null) {
            return SettlementProtection.EMPTY;
        }
        List<HooliganVillageClearingPiece> clearings =
            new ArrayList<>();
        List<HooliganVillageTerrainPiece> terrain = new ArrayList<>();
        List<HooliganVillageCoastalPiece> coastal = new ArrayList<>();
        List<HooliganVillagePathPiece> decorations = new ArrayList<>();
        List<HooliganVillagePiece> props = new ArrayList<>();
        access.method_12179().forEach((structure, references) -> {
            if (!(
                structure instanceof HooliganVillageStructure
                    || structure instanceof HooliganMarineStructure
            )) {
                return;
            }
            for (long reference : references) {
                class_1923 startChunk = new class_1923(reference);
                if (!region.method_8393(startChunk.field_9181, startChunk.field_9180)) {
                    continue;
                }
                var startAccess = region.method_8402(
                    startChunk.field_9181, startChunk.field_9180,
                    class_2806.field_16423, false
                );
                if (startAccess == null) {
                    continue;
                }
                class_3449 start =
                    startAccess.method_12181(structure);
                if (start == null || !start.method_16657()) {
                    continue;
                }
                // A piece is added once for each list type it is an instance of, and props keep
                // only pieces for which isDecorativeProp holds.
                start.method_14963().stream().filter(
                    HooliganVillageClearingPiece.class::isInstance
                ).map(HooliganVillageClearingPiece.class::cast)
                    .forEach(clearings::add);
                start.method_14963().stream().filter(
                    HooliganVillageTerrainPiece.class::isInstance
                ).map(HooliganVillageTerrainPiece.class::cast)
                    .forEach(terrain::add);
                start.method_14963().stream().filter(
                    HooliganVillagePathPiece.class::isInstance
                ).map(HooliganVillagePathPiece.class::cast)
                    .forEach(decorations::add);
                start.method_14963().stream().filter(
                    HooliganVillagePiece.class::isInstance
                ).map(HooliganVillagePiece.class::cast)
                    .filter(HooliganVillagePiece::isDecorativeProp)
                    .forEach(props::add);
                start.method_14963().stream().filter(
                    HooliganVillageCoastalPiece.class::isInstance
                ).map(HooliganVillageCoastalPiece.class::cast)
                    .forEach(coastal::add);
            }
        });
        // The lists are copied into immutable lists, so the cached entry cannot change after it is
        // built.
        return new SettlementProtection(
            List.copyOf(clearings),
            List.copyOf(terrain),
            List.copyOf(coastal),
            List.copyOf(decorations),
            List.copyOf(props)
        );
    }

    /**
     * Owner plus three position predicates; blocks checks compare owner by identity with the level
     * they are handed.
     */
    private record Protection(
        Object owner,
        Predicate<class_2338> area,
        Predicate<class_2338> gradedSurface,
        Predicate<class_2338> coastal
    ) {
    }

    private record SettlementProtection(
        List<HooliganVillageClearingPiece> clearings,
        List<HooliganVillageTerrainPiece> terrain,
        List<HooliganVillageCoastalPiece> coastal,
        List<HooliganVillagePathPiece> decorations,
        List<HooliganVillagePiece> props
    ) {
        /**
         * Shared result for chunks that cannot be read; every list is empty, so all predicates
         * built on it answer false.
         */
        private static final SettlementProtection EMPTY =
            new SettlementProtection(
                List.of(), List.of(), List.of(), List.of(), List.of()
            );
    }
}
