/*
 * Moves the pose stack from the jaw pivot to a fixed jaw point, then applies two rotations, a
 * third only when nadder is false, and a uniform scale. The order matters because each call
 * composes onto the transforms before it.
 */
package com.vallerel.common.client.render.entity;

import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import software.bluelib.loader.cache.model.BoneCache;

/** Places held food at a species-specific point on the jaw. */
final class DragonJawFoodAttachment {
    private DragonJawFoodAttachment() {}

    static class_243 modelPoint(boolean nadder) {
        return nadder ? new class_243(0, 39.75, -41)
                : new class_243(0, 21, -31);
    }

    static void apply(class_4587 stack, BoneCache jaw, boolean nadder) {
        class_243 point = modelPoint(nadder);
        // Sixteen model units make one block. For example, the non-nadder point at 21 above a
        // pivot at 5 becomes one block up.
        stack.method_22904((point.field_1352 - jaw.getPivotX()) / 16,
                (point.field_1351 - jaw.getPivotY()) / 16,
                (point.field_1350 - jaw.getPivotZ()) / 16);
        stack.method_22907(class_7833.field_40716.rotationDegrees(45));
        stack.method_22907(class_7833.field_40714.rotationDegrees(nadder ? 90 : 75));
        if (!nadder) stack.method_22907(class_7833.field_40718.rotationDegrees(-20));
        float scale = nadder ? .45f : .55f;
        stack.method_22905(scale, scale, scale);
    }
}
