/*
 * Finds where a dragon's feet should rest in a block column. feetAt reads the heightmap top at (x,
 * z) and passes it to aboveCollidableSnow. That method moves up one block when the spot holds snow
 * with a non-empty collision shape. surfaceY turns a feet position into the exact top of the
 * collision box of the block beneath it.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2902;

public final class DragonLandingSurface {
    private DragonLandingSurface() {
    }

    public static class_2338 feetAt(class_1937 pLevel, int pX, int pZ) {
        class_2338 heightmapFeet = new class_2338(
                pX,
                pLevel.method_8624(class_2902.class_2903.field_13203, pX, pZ),
                pZ
        );
        return aboveCollidableSnow(pLevel, heightmapFeet);
    }

    public static class_2338 aboveCollidableSnow(class_1937 pLevel, class_2338 pFeet) {
        class_2680 state = pLevel.method_8320(pFeet);
        return state.method_27852(class_2246.field_10477)
                && !state.method_26220(pLevel, pFeet).method_1110()
                ? pFeet.method_10084()
                : pFeet;
    }

    public static double surfaceY(class_1937 pLevel, class_2338 pFeet) {
        class_2338 support = pFeet.method_10074();
        class_265 shape = pLevel.method_8320(support).method_26220(pLevel, support);
        // NaN marks a support block with no collision shape. A support at y=64 whose box tops out
        // at 0.5 gives 64.5.
        return shape.method_1110()
                ? Double.NaN
                : support.method_10264() + shape.method_1107().field_1325;
    }
}
