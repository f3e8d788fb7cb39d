/*
 * Validates a tiny horizontal shuffle, returning a rejection reason or null. After the reach and
 * level checks it runs the ordinary body sweep. It then checks a region under both positions in
 * order: chunk loading, budget, fluid and a shared supporting box.
 */
package com.vallerel.common.entity.dragon.navigation;

import net.minecraft.class_1308;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Authorizes a short level move of a body that stays resting on the same block surface: the move is
 * body-swept, the region just below must be dry, and one collision box top must support both the
 * start and the end footprint.
 */
final class DragonContactDeparture {
    static final double STEP = 0.12;
    static final double REACH = 0.24;
    private static final double EPSILON = 1.0e-6;

    private DragonContactDeparture() {
    }

    static @Nullable DragonNavigationSnapshot.Rejection check(
            class_1308 mob,
            class_243 from,
            class_243 to,
            DragonBodyPassage.ProbeBudget budget
    ) {
        class_243 delta = to.method_1020(from);
        // A move beyond REACH, or with a vertical part larger than EPSILON, is reported as
        // BLOCKED_BODY.
        if (!withinReach(delta) || Math.abs(delta.field_1351) > EPSILON) {
            return DragonNavigationSnapshot.Rejection.BLOCKED_BODY;
        }
        class_238 local = DragonBodyPassage.localBody(mob);
        DragonNavigationSnapshot.Rejection body = DragonBodyPassage.sweep(mob, local, from, to, budget);
        if (body != null) {
            return body;
        }
        class_238 start = local.method_997(from);
        class_238 end = local.method_997(to);
        // Joining both bodies and reaching 0.08 below their bottom puts the supporting surface
        // inside the region.
        class_238 region = start.method_991(end).method_1012(0.0, -0.08, 0.0);
        if (!DragonBodyPassage.loaded(mob, region)) {
            return DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN;
        }
        if (!reserveNativeContactScans(region, budget)) {
            return DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;
        }
        if (mob.method_37908().method_22345(region)) {
            return DragonNavigationSnapshot.Rejection.FLUID;
        }
        return retainsContact(start, end, mob.method_37908().method_20812(mob, region))
                ? null : DragonNavigationSnapshot.Rejection.UNSUPPORTED;
    }

    static boolean withinReach(class_243 delta) {
        // Squared reach of REACH plus EPSILON.
        return Double.isFinite(delta.method_1027()) && delta.method_1027() <= 0.057600480000999994;
    }

    static boolean reserveNativeContactScans(
            class_238 region,
            DragonBodyPassage.ProbeBudget budget
    ) {
        // Cost is the floored span plus three per axis, doubled because the region is queried
        // twice, for fluid and for collisions; x and z within one block and y from 63.92 to 66.5
        // cost 3 * 6 * 3 * 2 = 108.
        long cells = (long) (class_3532.method_15357(region.field_1320) - class_3532.method_15357(region.field_1323) + 3)
                * (class_3532.method_15357(region.field_1325) - class_3532.method_15357(region.field_1322) + 3)
                * (class_3532.method_15357(region.field_1324) - class_3532.method_15357(region.field_1321) + 3);
        return budget.consume(cells * 2);
    }

    static boolean retainsContact(class_238 from, class_238 to, Iterable<class_265> shapes) {
        // Both bodies need the same bottom; a box counts only if its top lies at that bottom and
        // it overlaps each footprint in x and z by more than EPSILON, so edge contact does not
        // hold the body.
        if (Math.abs(from.field_1322 - to.field_1322) > EPSILON) {
            return false;
        }
        for (class_265 shape : shapes) {
            for (class_238 part : shape.method_1090()) {
                if (Math.abs(part.field_1325 - from.field_1322) <= EPSILON
                        && overlaps(from, part)
                        && overlaps(to, part)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean overlaps(class_238 body, class_238 part) {
        // Strictly positive overlap is required on x and z only; height is checked by the caller.
        return Math.min(body.field_1320, part.field_1320) - Math.max(body.field_1323, part.field_1323) > EPSILON
                && Math.min(body.field_1324, part.field_1324) - Math.max(body.field_1321, part.field_1321) > EPSILON;
    }
}
