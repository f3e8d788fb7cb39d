/*
 * Places, turns and shrinks food held in a Gronckle's jaw relative to the jaw bone's pivot.
 */
package com.vallerel.common.client.render.entity;

import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import software.bluelib.loader.cache.model.BoneCache;

/** Gronckle-specific transform for food held in the jaw. */
final class GronckleJawFoodAttachment {
    static final float SCALE = 0.36F;

    private GronckleJawFoodAttachment() {
    }

    /** Held-food point in model units. */
    static class_243 modelPoint() {
        return new class_243(0.0, 24.0, -28.5);
    }

    static void apply(class_4587 matrices, BoneCache jaw) {
        final class_243 point = modelPoint();
        // Moves from the jaw pivot to the food point, dividing by 16 to turn model units into pose
        // units. It then rotates 45 degrees and scales, so rotation and scale act about the food
        // point.
        matrices.method_22904((point.field_1352 - jaw.getPivotX()) / 16.0,
                (point.field_1351 - jaw.getPivotY()) / 16.0,
                (point.field_1350 - jaw.getPivotZ()) / 16.0);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(45.0F));
        matrices.method_22905(SCALE, SCALE, SCALE);
    }
}
