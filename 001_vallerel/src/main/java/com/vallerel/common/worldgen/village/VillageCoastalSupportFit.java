/*
 * Finds the y at which a coastal support column can end on solid bed below the water. It scans
 * down from the planned bottom until the block beneath is acceptable bed. The scan fails when
 * HooliganVillageCoastalPlacement.supportFits no longer holds or an intervening block cannot be
 * replaced. The falls-aware overload accepts a falling block as bed only when a run of them rests
 * on dry solid bed, and lets the column pass through falling blocks.
 */
package com.vallerel.common.worldgen.village;

import java.util.OptionalInt;
import java.util.function.IntPredicate;

/** Finds where a coastal support column can end on solid bed. */
final class VillageCoastalSupportFit {
    private VillageCoastalSupportFit() {
    }

    static OptionalInt bottom(
        int plannedBottom, int waterTop, int minimumSupportY,
        IntPredicate drySolidBed, IntPredicate replaceable,
        IntPredicate falls
    ) {
        // Falling blocks count as replaceable, so the scan may continue through them when they do
        // not form a stable bed.
        return bottom(
            plannedBottom, waterTop, minimumSupportY,
            y -> stableBed(y, minimumSupportY, drySolidBed, falls),
            y -> replaceable.test(y) || falls.test(y)
        );
    }

    /** A support must land on contiguous solid bed, not a suspended layer. */
    static boolean stableBed(
        int y, int minimumSupportY, IntPredicate drySolidBed,
        IntPredicate falls
    ) {
        // Below minimumSupportY, or where the block is not dry solid bed, there is no bed.
        if (y < minimumSupportY || !drySolidBed.test(y)) {
            return false;
        }
        int bed = y;
        // Each falling block must sit on dry solid bed above the minimum. With minimum 60, falling
        // blocks at 63 and 62 and a solid one at 61 make y 63 stable; reaching 60 while still
        // falling fails.
        while (falls.test(bed)) {
            if (bed <= minimumSupportY || !drySolidBed.test(bed - 1)) {
                return false;
            }
            bed--;
        }
        return true;
    }

    /** Empty when no dry bed is reached above the minimum support height. */
    static OptionalInt bottom(
        int plannedBottom, int waterTop, int minimumSupportY,
        IntPredicate drySolidBed, IntPredicate replaceable
    ) {
        // A planned bottom that already fails supportFits, or lies below the minimum, gives empty.
        if (!HooliganVillageCoastalPlacement.supportFits(
            plannedBottom, waterTop
        ) || plannedBottom < minimumSupportY) {
            return OptionalInt.empty();
        }
        // The result is the y whose block beneath is bed; with planned bottom 70 and bed at 67, y
        // 68 is returned.
        for (int y = plannedBottom; y > minimumSupportY; y--) {
            int bedY = y - 1;
            if (drySolidBed.test(bedY)) {
                return OptionalInt.of(y);
            }
            if (!HooliganVillageCoastalPlacement.supportFits(
                bedY, waterTop
            ) || !replaceable.test(bedY)) {
                return OptionalInt.empty();
            }
        }
        return OptionalInt.empty();
    }
}
