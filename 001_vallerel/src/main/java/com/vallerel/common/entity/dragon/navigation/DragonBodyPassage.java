/*
 * Decides whether a mob's body box can move between two points and whether it has ground under it,
 * returning a DragonNavigationSnapshot.Rejection reason or null on success. A move is cut into
 * pieces. Each piece checks that chunks are loaded, charges the shared ProbeBudget for the cells
 * it will scan and rejects leaving the level's height range. It then tests each collision box
 * against the moving body. For grounded dragons, lower body parts can decide obstacles the body
 * already touches. Support checks sample a fixed 3x3 grid of thin columns under the body and fall
 * back to a terraced-slope test.
 */
package com.vallerel.common.entity.dragon.navigation;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonGroundCollision;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/** Owner-independent physical body passage with a deterministic analytic sweep budget. */
public final class DragonBodyPassage {
    /**
     * Inflates the body so touching faces overlap, pads the step-height limit and bounds support
     * heights near the feet.
     */
    private static final double EPSILON = 1.0e-6;

    private DragonBodyPassage() {
    }

    public static class_238 localBody(class_1308 mob) {
        // Shifting the current box by the negated position gives the body relative to the mob's
        // position, ready to be offset to any candidate point.
        return mob.method_5829().method_997(mob.method_19538().method_1021(-1.0));
    }

    public static boolean loaded(class_1308 mob, class_238 body) {
        // A level that is not a class_3218 counts as unloaded.
        if (!(mob.method_37908() instanceof class_3218 level)) {
            return false;
        }
        // Chunk indexes are floor(coordinate) >> 4 over the box widened by one block, so x from
        // 30.5 to 33.2 checks chunk columns 1 and 2; any null chunk fails.
        for (int chunkX = class_3532.method_15357(body.field_1323 - 1.0) >> 4; chunkX <= class_3532.method_15357(body.field_1320 + 1.0) >> 4; chunkX++) {
            for (int chunkZ = class_3532.method_15357(body.field_1321 - 1.0) >> 4; chunkZ <= class_3532.method_15357(body.field_1324 + 1.0) >> 4; chunkZ++) {
                if (level.method_14178().method_21730(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The move is split into pieces no longer than four blocks. Each piece builds a swept AABB and
     * uses the exact moving-box slab intersection against every AABB in the block collision list.
     * More than 64 pieces exhausts the budget.
     */
    public static @Nullable DragonNavigationSnapshot.Rejection sweep(class_1308 mob, class_238 localBody, class_243 from, class_243 to, ProbeBudget budget) {
        // A 10-block move makes 3 pieces, a zero-length move still makes one, and anything beyond
        // 256 blocks needs 65 and is refused before any budget is spent.
        int samples = Math.max(1, (int) Math.ceil(from.method_1022(to) / 4.0));
        if (samples > 64) {
            return DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;
        }
        class_243 previous = from;
        for (int sample = 1; sample <= samples; sample++) {
            // Each piece starts where the previous one ended, so the pieces cover the move without
            // gaps; the first rejection wins.
            class_243 current = from.method_35590(to, sample / (double) samples);
            DragonNavigationSnapshot.Rejection rejection = sweepSegment(mob, localBody, previous, current, budget);
            if (rejection != null) {
                return rejection;
            }
            previous = current;
        }
        return null;
    }

    private static @Nullable DragonNavigationSnapshot.Rejection sweepSegment(
            class_1308 mob,
            class_238 localBody,
            class_243 from,
            class_243 to,
            ProbeBudget budget
    ) {
        return sweepSegment(mob, localBody, from, to, budget, false);
    }

    static @Nullable DragonNavigationSnapshot.Rejection stepUp(
            class_1308 mob,
            class_238 localBody,
            class_243 from,
            class_243 to,
            ProbeBudget budget
    ) {
        // A step must be a pure rise: x and z exactly equal, y higher by no more than the mob's
        // method_49476 value plus EPSILON.
        if (to.field_1351 <= from.field_1351 || to.field_1351 - from.field_1351 > mob.method_49476() + EPSILON
                || to.field_1352 != from.field_1352 || to.field_1350 != from.field_1350) {
            return DragonNavigationSnapshot.Rejection.UNSUPPORTED;
        }
        return sweepSegment(mob, localBody, from, to, budget, true);
    }

    private static @Nullable DragonNavigationSnapshot.Rejection sweepSegment(
            class_1308 mob,
            class_238 localBody,
            class_243 from,
            class_243 to,
            ProbeBudget budget,
            boolean groundStep
    ) {
        class_238 body = localBody.method_1011(EPSILON);
        class_238 swept = body.method_997(from).method_991(body.method_997(to));
        if (!loaded(mob, swept)) {
            return DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN;
        }
        // Cost is the floored span plus three on each axis multiplied: x 10.2 to 12.7, y 64.0 to
        // 66.5 and z 5.0 to 5.9 cost 5 * 5 * 3 = 75 cells, charged before the collision query.
        long cells = (long) (class_3532.method_15357(swept.field_1320) - class_3532.method_15357(swept.field_1323) + 3)
                * (class_3532.method_15357(swept.field_1325) - class_3532.method_15357(swept.field_1322) + 3)
                * (class_3532.method_15357(swept.field_1324) - class_3532.method_15357(swept.field_1321) + 3);
        if (!budget.consume(cells)) {
            return DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;
        }
        class_238 fromBody = body.method_997(from);
        class_238 toBody = body.method_997(to);
        // Only ending below the method_31607 limit without rising, or above the method_31600 limit
        // without descending, is rejected, so an out-of-range body may still move back.
        if ((toBody.field_1322 < mob.method_37908().method_31607() && toBody.field_1322 <= fromBody.field_1322)
                || (toBody.field_1325 > mob.method_37908().method_31600() && toBody.field_1325 >= fromBody.field_1325)) {
            return DragonNavigationSnapshot.Rejection.BLOCKED_BODY;
        }
        List<class_238> groundBody = null;
        // Lower parts are built only when DragonGroundCollision applies, sized from method_55693
        // times the life stage's render scales.
        if (DragonGroundCollision.applies(mob)) {
            DragonEntity dragon = (DragonEntity) mob;
            groundBody = DragonGroundCollision.lowerBody(
                    body,
                    dragon.field_6283,
                    dragon.method_55693() * dragon.getDragonLifeStage().renderWidthScale(),
                    dragon.method_55693() * dragon.getDragonLifeStage().renderHeightScale());
        }
        for (class_265 shape : mob.method_37908().method_20812(mob, swept)) {
            // Keep the actual shape representation available; never use the shape bounds as the obstacle.
            for (class_238 obstacle : shape.method_1090()) {
                // Steps use the step rule, other moves the grounded-sweep rule; the first hit of
                // any box is BLOCKED_BODY.
                if (groundStep
                        ? intersectsGroundStep(body, groundBody, from, to, obstacle)
                        : intersectsGroundSweptBody(body, groundBody, from, to, obstacle)) {
                    return DragonNavigationSnapshot.Rejection.BLOCKED_BODY;
                }
            }
        }
        return null;
    }

    /**
     * A whole-body hit blocks unless lower parts exist, the body already overlaps the obstacle at
     * the start and the obstacle top is no higher than the body bottom at the target height plus
     * 1.0e-6; then only a lower-part hit blocks, letting a step rise onto a ledge the body already
     * touches.
     */
    static boolean intersectsGroundStep(
            class_238 body,
            @Nullable List<class_238> occupied,
            class_243 from,
            class_243 to,
            class_238 obstacle
    ) {
        if (!intersectsSweptBody(body, from, to, obstacle)) {
            return false;
        }
        if (occupied == null || !body.method_997(from).method_994(obstacle)
                || obstacle.field_1325 > body.field_1322 + to.field_1351 + 1.0e-6) {
            return true;
        }
        return occupied.stream().anyMatch(part -> intersectsSweptBody(part, from, to, obstacle));
    }

    /**
     * Grounded body sweep. When the move does not rise and the body already touches the obstacle at
     * the start, only the lower body parts decide whether the obstacle blocks the move.
     */
    public static boolean intersectsGroundSweptBody(
            class_238 pBody,
            @Nullable List<class_238> pLowerBody,
            class_243 pFrom,
            class_243 pTo,
            class_238 pObstacle
    ) {
        if (!intersectsSweptBody(pBody, pFrom, pTo, pObstacle)) {
            return false;
        }
        if (pTo.field_1351 > pFrom.field_1351 || pLowerBody == null || !pBody.method_997(pFrom).method_994(pObstacle)) {
            return true;
        }
        // An empty lower-part list returns false, so the touched obstacle is ignored.
        for (class_238 part : pLowerBody) {
            if (intersectsSweptBody(part, pFrom, pTo, pObstacle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The obstacle is grown by the body's extents, so the body becomes a point moving from pFrom
     * to pTo, and each axis gives the fraction of the move spent inside its slab. On x, body
     * -0.5..0.5 and obstacle 2..3 give slab 1.5..3.5; moving 0 to 4 gives 0.375..0.875. All three
     * windows must share an open span within 0..1.
     */
    public static boolean intersectsSweptBody(class_238 pBody, class_243 pFrom, class_243 pTo, class_238 pObstacle) {
        double[] origin = {pFrom.field_1352, pFrom.field_1351, pFrom.field_1350};
        double[] delta = {pTo.field_1352 - pFrom.field_1352, pTo.field_1351 - pFrom.field_1351, pTo.field_1350 - pFrom.field_1350};
        double[] lower = {pObstacle.field_1323 - pBody.field_1320, pObstacle.field_1322 - pBody.field_1325, pObstacle.field_1321 - pBody.field_1324};
        double[] upper = {pObstacle.field_1320 - pBody.field_1323, pObstacle.field_1325 - pBody.field_1322, pObstacle.field_1324 - pBody.field_1321};
        double enter = 0.0;
        double leave = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            // An axis with almost no motion cannot be divided by; the point must lie strictly
            // inside the slab, so touching faces never count.
            if (Math.abs(delta[axis]) < 1.0e-12) {
                if (origin[axis] <= lower[axis] || origin[axis] >= upper[axis]) {
                    return false;
                }
                continue;
            }
            double first = (lower[axis] - origin[axis]) / delta[axis];
            double last = (upper[axis] - origin[axis]) / delta[axis];
            if (first > last) {
                double swap = first;
                first = last;
                last = swap;
            }
            enter = Math.max(enter, first);
            leave = Math.min(leave, last);
            if (enter >= leave) {
                return false;
            }
        }
        return enter < 1.0 && leave > 0.0;
    }

    /**
     * Terraced sampling runs only when ordinary support says UNSUPPORTED, and its charge comes on
     * top of the ordinary 27 cells.
     */
    static @Nullable DragonNavigationSnapshot.Rejection groundSupport(
            class_1308 mob,
            class_238 localBody,
            class_243 feet,
            double maximumDrop,
            ProbeBudget budget
    ) {
        DragonNavigationSnapshot.Rejection ordinary = support(
                mob, localBody, feet, maximumDrop, budget);
        if (ordinary != DragonNavigationSnapshot.Rejection.UNSUPPORTED) {
            return ordinary;
        }
        // Sample the support under the whole ground body with a fixed 3x3 grid and tolerate at most
        // the adjacent-column drop of a continuous slope the gait can traverse.
        class_238 body = localBody.method_997(feet);
        // A body 4.5 wide gives spacing 1.5 and reach 2; with maximumDrop 3 and a method_49476
        // value of 1 the search goes 7 blocks down, tolerance is min(3, 2.05) = 2.05 and the
        // charge is 9 * (7 + 2) = 81 cells.
        double horizontalSpan = Math.max(body.method_17939(), body.method_17941());
        double sampleSpacing = horizontalSpan / 3.0;
        double sampleReach = Math.ceil(sampleSpacing);
        double terraceDrop = maximumDrop + 2.0 * sampleReach;
        double tolerance = Math.min(maximumDrop, sampleReach * mob.method_49476() + 0.05);
        class_238 search = new class_238(
                body.field_1323, body.field_1322 - terraceDrop - 0.01, body.field_1321,
                body.field_1320, body.field_1322 + 0.01, body.field_1324);
        if (!loaded(mob, search)) {
            return DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN;
        }
        if (!budget.consume(9L * ((long) Math.ceil(terraceDrop) + 2L))) {
            return DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;
        }
        double[] drop = new double[9];
        for (int xCell = 0; xCell < 3; xCell++) {
            for (int zCell = 0; zCell < 3; zCell++) {
                double probeX = class_3532.method_16436((xCell + 0.5) / 3.0, body.field_1323, body.field_1320);
                double probeZ = class_3532.method_16436((zCell + 0.5) / 3.0, body.field_1321, body.field_1324);
                class_238 probe = new class_238(
                        probeX - 0.01, search.field_1322, probeZ - 0.01,
                        probeX + 0.01, search.field_1325, probeZ + 0.01);
                double support = Double.NEGATIVE_INFINITY;
                for (class_265 shape
                        : mob.method_37908().method_20812(mob, probe)) {
                    for (class_238 box : shape.method_1090()) {
                        // Support is the highest box top not above the feet by more than EPSILON;
                        // with none it stays negative infinity, making the drop positive infinity.
                        if (box.method_994(probe) && box.field_1325 <= body.field_1322 + EPSILON) {
                            support = Math.max(support, box.field_1325);
                        }
                    }
                }
                // Index is x cell times three plus z cell, so index 4 is the centre column.
                drop[xCell * 3 + zCell] = body.field_1322 - support;
                if (Double.isFinite(support)) {
                    // Reject fluid at the feet or just above the found support surface.
                    if (!mob.method_37908().method_8316(class_2338.method_49637(probeX, body.field_1322, probeZ))
                            .method_15769()
                            || !mob.method_37908().method_8316(class_2338.method_49637(
                                    probeX, support + EPSILON, probeZ)).method_15769()) {
                        return DragonNavigationSnapshot.Rejection.FLUID;
                    }
                }
            }
        }
        return supportsTerracedSlope(drop, maximumDrop, tolerance) ? null
                : DragonNavigationSnapshot.Rejection.UNSUPPORTED;
    }

    /**
     * The centre drop must be finite and at most maximumDrop, no column may be missing or above
     * the feet, and each column differs from its x and z neighbours by at most tolerance. With
     * tolerance 2.05, drops 0, 1, 2 along a row pass but 0 beside 2.5 fails; outer columns may
     * exceed maximumDrop.
     */
    static boolean supportsTerracedSlope(double[] drops, double maximumDrop, double tolerance) {
        if (drops.length != 9 || !Double.isFinite(drops[4]) || drops[4] > maximumDrop) {
            return false;
        }
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                double drop = drops[x * 3 + z];
                if (!Double.isFinite(drop) || drop < -EPSILON) {
                    return false;
                }
                if (x > 0 && Math.abs(drop - drops[(x - 1) * 3 + z]) > tolerance) {
                    return false;
                }
                if (z > 0 && Math.abs(drop - drops[x * 3 + z - 1]) > tolerance) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Requires nine nonfluid exact-column support samples and fixed-grid collision scans. */
    public static @Nullable DragonNavigationSnapshot.Rejection support(
            class_1308 mob,
            class_238 localBody,
            class_243 feet,
            double maximumDrop,
            ProbeBudget budget
    ) {
        class_238 body = localBody.method_997(feet);
        class_238 search = new class_238(
                body.field_1323, body.field_1322 - maximumDrop - 0.01, body.field_1321,
                body.field_1320, body.field_1322 + 0.01, body.field_1324);
        if (!loaded(mob, search)) {
            return DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN;
        }
        // The charge is a flat 27 cells whatever the body size or maximumDrop.
        if (!budget.consume(27)) {
            return DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;
        }
        for (int xCell = 0; xCell < 3; xCell++) {
            for (int zCell = 0; zCell < 3; zCell++) {
                double probeX = class_3532.method_16436((xCell + 0.5) / 3.0, body.field_1323, body.field_1320);
                double probeZ = class_3532.method_16436((zCell + 0.5) / 3.0, body.field_1321, body.field_1324);
                class_238 probe = new class_238(
                        probeX - 0.01, search.field_1322, probeZ - 0.01,
                        probeX + 0.01, search.field_1325, probeZ + 0.01);
                // Any collision shape in the column counts as support, regardless of its height;
                // the first empty column returns UNSUPPORTED.
                if (!mob.method_37908().method_20812(mob, probe).iterator().hasNext()) {
                    return DragonNavigationSnapshot.Rejection.UNSUPPORTED;
                }
                class_2338 pos = class_2338.method_49637(probeX, body.field_1322, probeZ);
                if (!mob.method_37908().method_8316(pos).method_15769()) {
                    return DragonNavigationSnapshot.Rejection.FLUID;
                }
            }
        }
        return null;
    }

    /**
     * Each accepted consume lowers remaining and raises consumed and probes; a negative charge or
     * one above remaining is refused and changes nothing.
     */
    public static final class ProbeBudget {
        private long remaining;
        private long consumed;
        private long probes;

        public ProbeBudget(long pMaximumCells) {
            this.remaining = pMaximumCells;
        }

        public boolean consume(long pCells) {
            if (pCells < 0 || pCells > remaining) {
                return false;
            }
            remaining -= pCells;
            consumed += pCells;
            probes++;
            return true;
        }

        public long consumed() {
            return consumed;
        }

        public long probes() {
            return probes;
        }

        public long remaining() {
            return remaining;
        }
    }
}
