/*
 * Decides whether an egg is warm by finding a nearby heat source whose range reaches the egg and
 * whose straight line to it is clear. isWarm scans the cube, sourceRange rates each block state,
 * and unobstructed samples the segment between source and egg. The first source that qualifies
 * ends the search.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;

public final class DragonEggWarmth {

    public static final int SEARCH_RADIUS = 4;
    public static final int SAMPLE_INTERVAL_TICKS = 20;

    private DragonEggWarmth() {
    }

    /**
     * A radius of 4 gives a 9 by 9 by 9 cube of 729 positions. No source range exceeds 4, so the
     * cube covers every source that could count.
     */
    public static boolean isWarm(class_3218 level, class_2338 eggPos) {
        for (class_2338 pos : class_2338.method_10097(
                eggPos.method_10069(-SEARCH_RADIUS, -SEARCH_RADIUS, -SEARCH_RADIUS),
                eggPos.method_10069(SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS))) {
            if (!level.method_22340(pos)) {
                continue;
            }
            class_2680 state = level.method_8320(pos);
            int range = sourceRange(state);
            // range is compared as a square, so a range 3 source counts only when method_10262 to
            // the egg is at most 9.
            if (range <= 0 || eggPos.method_10262(pos) > range * range) {
                continue;
            }
            if (unobstructed(level, eggPos, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups are tested in order and the first match wins. Because && binds tighter than ||, the
     * property check in the first two groups applies only to the third block, while the last
     * group's parentheses apply it to all three.
     */
    public static int sourceRange(class_2680 state) {
        if (state.method_27852(class_2246.field_10164) || state.method_27852(class_2246.field_10036)
                || state.method_27852(class_2246.field_17350) && state.method_11654(class_2741.field_12548)) {
            return 4;
        }
        if (state.method_27852(class_2246.field_10336) || state.method_27852(class_2246.field_10099)
                || state.method_27852(class_2246.field_16541) && !state.method_11654(class_2741.field_12508)) {
            return 3;
        }
        if (state.method_27852(class_2246.field_10092)) {
            return 2;
        }
        if ((state.method_27852(class_2246.field_10181) || state.method_27852(class_2246.field_16333)
                || state.method_27852(class_2246.field_16334)) && state.method_11654(class_2741.field_12548)) {
            return 2;
        }
        return 0;
    }

    private static boolean unobstructed(class_3218 level, class_2338 egg, class_2338 source) {
        // This takes four samples per block of the largest axis offset. For example, a source two
        // blocks away along x gives 8 segments whose samples fall in the egg cell, the middle cell
        // and the source cell, so only the middle block is tested.
        int segments = Math.max(Math.max(
                Math.abs(source.method_10263() - egg.method_10263()),
                Math.abs(source.method_10264() - egg.method_10264())),
                Math.abs(source.method_10260() - egg.method_10260())) * 4;
        class_2338 previous = egg;
        for (int i = 1; i < segments; i++) {
            double t = i / (double) segments;
            class_2338 point = class_2338.method_49637(
                    egg.method_10263() + 0.5 + (source.method_10263() - egg.method_10263()) * t,
                    egg.method_10264() + 0.5 + (source.method_10264() - egg.method_10264()) * t,
                    egg.method_10260() + 0.5 + (source.method_10260() - egg.method_10260()) * t);
            // The source's own cell and repeats of the previous cell are skipped, so the source
            // never blocks itself. A source at the egg position gives zero segments and counts as
            // clear.
            if (point.equals(source) || point.equals(previous)) {
                continue;
            }
            if (!level.method_22340(point) || level.method_8320(point).method_26234(level, point)) {
                return false;
            }
            previous = point;
        }
        return true;
    }
}
