/*
 * Holds the grading rules and world edits for settlement terrain. The pure checks compare planned
 * heights with SurfaceHeight lookups under a cut/fill limit of 5 and a one-block step between x/z
 * neighbours. The gradeColumn overloads reshape a single world column: they find the native top
 * under removable cover, vet the clearance above and the support below, and only then write
 * blocks. A false return therefore leaves the column unchanged. restoreExposedSoil later turns
 * certain bare blocks that are open above into field_10219.
 */
package com.vallerel.common.worldgen.village;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.BiPredicate;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3341;
import net.minecraft.class_3481;
import net.minecraft.class_5281;

/** Deep-cut and buried-foundation rules for settlement pads. */
final class VillageTerrainGrading {
    /**
     * The most a column may be lowered or raised from its natural surface; the plan also uses it
     * for the width of its solver bands.
     */
    static final int MAX_CUT_OR_FILL = 5;
    /**
     * How far below groundY gradeColumn looks for the native top and for support.
     */
    static final int MAX_SUPPORT_DEPTH = 12;

    private VillageTerrainGrading() {
    }

    /**
     * Inclusive, so a difference of exactly 5 passes.
     */
    static boolean fitsGrade(int surfaceY, int groundY) {
        return Math.abs(surfaceY - groundY) <= MAX_CUT_OR_FILL;
    }

    /**
     * Interpolates the height at a bend by path length along both segments,
     * rounding halves up.
     */
    static int bendHeight(
            int startX, int startY, int startZ,
            int bendX, int bendZ,
            int endX, int endY, int endZ) {
        // Example: start (0, 60, 0), bend (3, 4), end (3, 70, 10) gives lengths 5 and 6; 60 + 10 *
        // 5 / 11 = 64.55, and adding 0.5 then flooring gives 65. If all three points share x and
        // z, startY is returned.
        double firstLength = Math.hypot(bendX - startX, bendZ - startZ);
        double lastLength = Math.hypot(endX - bendX, endZ - bendZ);
        double length = firstLength + lastLength;
        return length < 1.0e-6D
                ? startY
                : (int) Math.floor(startY + (endY - startY) * firstLength / length + 0.5D);
    }

    /**
     * A candidate cell that overlaps an existing one must be within 1 of it and keeps the existing
     * height. The merged map then must not step more than 1 between x/z neighbours; testing only
     * +x and +z covers each pair once.
     */
    static boolean canJoinRoute(Map<Long, Integer> existingCells, Map<Long, Integer> candidateCells) {
        Map<Long, Integer> effective = new HashMap<>(existingCells);
        for (var cell : candidateCells.entrySet()) {
            Integer existing = effective.putIfAbsent(cell.getKey(), cell.getValue());
            if (existing != null && Math.abs(existing - cell.getValue()) > 1) {
                return false;
            }
        }
        for (var cell : effective.entrySet()) {
            int x = VillagePathRaster.unpackX(cell.getKey());
            int z = VillagePathRaster.unpackZ(cell.getKey());
            for (long adjacent : new long[] {
                    ((long) (x + 1) << 32) | (z & 0xffffffffL),
                    ((long) x << 32) | ((z + 1) & 0xffffffffL)
            }) {
                Integer neighbor = effective.get(adjacent);
                if (neighbor != null && Math.abs(neighbor - cell.getValue()) > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Checks the footprint and a one-column rim against the cut/fill limit. */
    static boolean fitsLotColumns(
            class_3341 box,
            int firstFreeY,
            SurfaceHeight height) {
        // The -1 and +1 on each bound add the one-column rim. Subtracting 1 from both heights
        // leaves the difference unchanged, and a missing surface fails.
        for (int x = box.method_35415() - 1; x <= box.method_35418() + 1; x++) {
            for (int z = box.method_35417() - 1; z <= box.method_35420() + 1; z++) {
                OptionalInt surface = height.at(x, z);
                if (surface.isEmpty() || !fitsGrade(surface.getAsInt() - 1, firstFreeY - 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Checks the route against the lot ground, which it must follow within one block. */
    static boolean canJoinRouteAcrossLots(
            Map<Long, Integer> existingCells,
            Map<Long, Integer> candidateCells,
            SurfaceHeight lotGround) {
        // After the plain check, each grade is snapped to the lot ground where one is known, but
        // only if it is already within 1; the snapped grades are then checked for steps again.
        // setValue is not a structural change, so it is allowed during the loop.
        if (!canJoinRoute(existingCells, candidateCells)) {
            return false;
        }
        Map<Long, Integer> finalGrades = new HashMap<>(existingCells);
        candidateCells.forEach(finalGrades::putIfAbsent);
        for (var cell : finalGrades.entrySet()) {
            OptionalInt ground = lotGround.at(
                    VillagePathRaster.unpackX(cell.getKey()),
                    VillagePathRaster.unpackZ(cell.getKey()));
            if (ground.isEmpty()) {
                continue;
            }
            if (Math.abs(ground.getAsInt() - cell.getValue()) > 1) {
                return false;
            }
            cell.setValue(ground.getAsInt());
        }
        return canJoinRoute(Map.of(), finalGrades);
    }

    static boolean gradeColumn(
            class_5281 level,
            int x,
            int groundY,
            int z,
            class_2680 surface) {
        return gradeColumn(level, x, groundY, z, surface,
                (position, state) -> VillageNaturalTerrain.canCut(level, position, state));
    }

    static boolean gradeColumn(
            class_5281 level,
            int x,
            int groundY,
            int z,
            class_2680 surface,
            BiPredicate<class_2338, class_2680> nativeCut) {
        return gradeColumn(level, x, groundY, z, surface, nativeCut, true);
    }

    /** Grades a planned road column without preserving an existing crossing. */
    static boolean gradePlannedRoad(class_5281 level, int x, int groundY, int z) {
        // With preserveCrossing false, an existing field_10194 block never short-circuits the
        // edit, and one below groundY is always buried.
        return gradeColumn(level, x, groundY, z, class_2246.field_10194.method_9564(),
                (position, state) -> VillageNaturalTerrain.canCut(level, position, state), false);
    }

    private static boolean gradeColumn(
            class_5281 level,
            int x,
            int groundY,
            int z,
            class_2680 surface,
            BiPredicate<class_2338, class_2680> nativeCut,
            boolean preserveCrossing) {
        // The column needs room for 12 blocks below groundY and for 5 plus 3 above it, within the
        // bounds the level reports.
        if (groundY - 12 <= level.method_31607() || groundY + MAX_CUT_OR_FILL + 3 >= level.method_31600()) {
            return false;
        }

        // Starts one below the method_8624 heightmap value and walks down past cover the loop
        // treats as removable. It stops at the first other block or at groundY - 12.
        int top = level.method_8624(class_2902.class_2903.field_13194, x, z) - 1;
        class_2338.class_2339 cursor = new class_2338.class_2339(x, top, z);
        for (; top > groundY - MAX_SUPPORT_DEPTH; top--) {
            cursor.method_33098(top);
            class_2680 state = level.method_8320(cursor);
            if (!(state.method_26215()
                    || HooliganVillageClearingPiece.isSettlementVegetation(state)
                    || (VillageNaturalTerrain.isNativeSurfaceDecoration(state)
                    && nativeCut.test(cursor, state)))) {
                break;
            }
        }
        // A column whose cover runs down to the floor of the search also ends here, because it is
        // then 12 below groundY.
        if (!fitsGrade(top, groundY)) {
            return false;
        }
        cursor.method_33098(top);
        class_2680 nativeSurface = level.method_8320(cursor);

        // Find an existing road block within the cut/fill range before clearing.
        int roadY = Integer.MIN_VALUE;
        // Finds the topmost field_10194 block within 5 of groundY.
        for (int y = groundY + MAX_CUT_OR_FILL; y >= groundY - MAX_CUT_OR_FILL; y--) {
            cursor.method_33098(y);
            if (level.method_8320(cursor).method_27852(class_2246.field_10194)) {
                roadY = y;
                break;
            }
        }
        boolean roadOnLot = surface.method_27852(class_2246.field_10219) && roadY != Integer.MIN_VALUE;

        // At least three blocks above groundY are always vetted and cleared.
        int clearanceTop = Math.max(top, groundY + 3);
        // Any block entity, non-empty fluid or block that is neither clearable nor cuttable fails
        // the column. No block has been written yet.
        for (int y = groundY; y <= clearanceTop; y++) {
            cursor.method_33098(y);
            class_2680 state = level.method_8320(cursor);
            if (level.method_8321(cursor) != null
                    || !state.method_26227().method_15769()
                    || !(HooliganVillagePiece.isClearableNaturalTerrain(state)
                    || nativeCut.test(cursor, state))) {
                return false;
            }
        }

        int supportY;
        for (supportY = groundY - 1; supportY >= groundY - MAX_SUPPORT_DEPTH; supportY--) {
            cursor.method_33098(supportY);
            class_2680 state = level.method_8320(cursor);
            if (level.method_8321(cursor) != null) {
                return false;
            }
            // Fluid below is accepted only as field_10382 at least 2 below groundY, under a native
            // top above groundY whose block is clearable and passes method_26206 toward
            // field_11033. That fluid level then serves as the support.
            if (!state.method_26227().method_15769()) {
                cursor.method_33098(top);
                class_2680 roof = level.method_8320(cursor);
                if (!(state.method_27852(class_2246.field_10382)
                        && top > groundY
                        && groundY - supportY >= 2
                        && HooliganVillagePiece.isClearableNaturalTerrain(roof)
                        && roof.method_26206(level, cursor, class_2350.field_11033))) {
                    return false;
                }
                break;
            }
            if (VillageNaturalTerrain.isNativeStratum(state)
                    && state.method_26206(level, cursor, class_2350.field_11036)) {
                break;
            }
            // Cuttable surface decoration does not count as support.
            if (VillageNaturalTerrain.isNativeSurfaceDecoration(state)
                    && nativeCut.test(cursor, state)) {
                continue;
            }
            if (!HooliganVillagePiece.isClearableNaturalTerrain(state)) {
                return false;
            }
            // A clearable block that is not passed over as cover counts as support and stops the
            // search.
            if (!state.method_26215() && !HooliganVillageClearingPiece.isSettlementVegetation(state)) {
                break;
            }
        }
        // The loop only runs past the floor when no support was found, leaving supportY at groundY
        // - 13.
        if (supportY < groundY - MAX_SUPPORT_DEPTH) {
            return false;
        }

        // An existing field_10194 block within 1 of groundY is kept as the crossing, and the
        // column is reported graded without any edits.
        if (preserveCrossing && surface.method_27852(class_2246.field_10194)
                && roadY != Integer.MIN_VALUE
                && Math.abs(roadY - groundY) <= 1) {
            return true;
        }
        // A road block below the new ground is buried, then the column is cleared and filled.
        if ((roadOnLot || !preserveCrossing) && roadY != Integer.MIN_VALUE && roadY < groundY) {
            cursor.method_33098(roadY);
            level.method_8652(cursor, class_2246.field_10566.method_9564(), 2);
        }
        for (int y = groundY + 1; y <= clearanceTop; y++) {
            cursor.method_33098(y);
            level.method_8652(cursor, class_2246.field_10124.method_9564(), 2);
        }
        // The gap between the support and groundY is filled with field_10566; if the support is at
        // groundY - 1, nothing is filled.
        for (int y = supportY + 1; y < groundY; y++) {
            cursor.method_33098(y);
            level.method_8652(cursor, class_2246.field_10566.method_9564(), 2);
        }
        cursor.method_33098(groundY);
        // No earlier write touches groundY itself, so this reads the column's original block at
        // that height.
        class_2680 existing = level.method_8320(cursor);
        class_2680 finalSurface = roadOnLot
                ? class_2246.field_10194.method_9564()
                : surface.method_27852(class_2246.field_10219) ? nativeLotSurface(existing, nativeSurface) : surface;
        level.method_8652(cursor, finalSurface, 2);
        return true;
    }

    /**
     * An existing field_10194 block is kept. Otherwise the first of the existing block and the
     * native top that matches the listed blocks or tags is reused, with the default field_10219
     * state as the last resort.
     */
    private static class_2680 nativeLotSurface(class_2680 existing, class_2680 nativeSurface) {
        if (existing.method_27852(class_2246.field_10194)) {
            return existing;
        }
        for (class_2680 candidate : new class_2680[] {existing, nativeSurface}) {
            if (candidate.method_27852(class_2246.field_10219)
                    || candidate.method_27852(class_2246.field_10520)
                    || candidate.method_27852(class_2246.field_10402)
                    || candidate.method_27852(class_2246.field_10253)
                    || candidate.method_27852(class_2246.field_28685)
                    || candidate.method_26164(class_3481.field_25806)
                    || candidate.method_26164(class_3481.field_15466)
                    || candidate.method_27852(class_2246.field_10255)
                    || candidate.method_27852(class_2246.field_10460)) {
                return candidate;
            }
        }
        return class_2246.field_10219.method_9564();
    }

    /** Resurfaces bare soil that has nothing above it. */
    static void restoreExposedSoil(class_5281 level, class_2338 position) {
        class_2680 ground = level.method_8320(position);
        if ((ground.method_27852(class_2246.field_10566)
                || ground.method_27852(class_2246.field_10253)
                || ground.method_27852(class_2246.field_28685)
                || ground.method_27852(class_2246.field_10520))
                && level.method_8320(position.method_10084()).method_26215()
                && level.method_8321(position) == null) {
            level.method_8652(position, class_2246.field_10219.method_9564(), 2);
        }
    }

    /**
     * Empty means there is no usable surface at (x, z). Core and lot checks reject it, while
     * shoulder, rim and lot-ground lookups skip that column.
     */
    @FunctionalInterface
    interface SurfaceHeight {
        OptionalInt at(int x, int z);
    }
}
