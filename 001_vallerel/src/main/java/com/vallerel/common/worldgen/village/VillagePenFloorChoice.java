/*
 * Picks a legal pen floor height, keeping the original if the bank fits there or if no nearby
 * height fits.
 */
package com.vallerel.common.worldgen.village;

import java.util.function.IntPredicate;

final class VillagePenFloorChoice {
    private VillagePenFloorChoice() {}
    static int choose(int original,int minimum,int maximum,IntPredicate bankFits){if(original<minimum||original>maximum)throw new IllegalArgumentException("Original pen floor must be legal");
        if(minimum==maximum)return original;
        if(bankFits.test(original))return original;
        // At most two heights are tested, in the order -1, +1, -2, +2, and out-of-range ones are
        // skipped. Example: original 5 in range 5..9 tests 6 and then 7.
        int attempts=0;for(int delta=1,pair=0;pair<2&&attempts<2;pair++,delta++){for(int candidate:new int[]{original-delta,original+delta}){if(candidate<minimum||candidate>maximum)continue;attempts++;if(bankFits.test(candidate))return candidate; if(attempts==2)break;}}
        return original;
    }
}
