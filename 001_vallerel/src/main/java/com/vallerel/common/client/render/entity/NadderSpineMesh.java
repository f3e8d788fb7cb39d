package com.vallerel.common.client.render.entity;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/**
 * The one quad a Deadly Nadder spine is drawn with: a square in the pose's XY plane whose texture
 * runs diagonally, tip towards (-1, -1), the direction the callers turn onto the spine's motion.
 */
public final class NadderSpineMesh {
    /**
     * The square spans 0.6 units on each side of the pose's XY plane.
     */
    private static final float HALF_SIZE = 0.3F;

    private NadderSpineMesh() {
    }

    public static void square(class_4588 consumer, class_4587.class_4665 pose, int light, float opacity) {
        // Opacity is clamped before scaling, so 0.5 becomes 128, since Math.round rounds 127.5 up.
        int alpha = Math.round(Math.clamp(opacity, 0.0F, 1.0F) * 255.0F);
        // Corners run counter-clockwise as seen from +z. Reordering them flips the winding and
        // moves the diagonal the texture runs along.
        vertex(consumer, pose, -HALF_SIZE, -HALF_SIZE, 0.0F, 1.0F, light, alpha);
        vertex(consumer, pose, HALF_SIZE, -HALF_SIZE, 1.0F, 1.0F, light, alpha);
        vertex(consumer, pose, HALF_SIZE, HALF_SIZE, 1.0F, 0.0F, light, alpha);
        vertex(consumer, pose, -HALF_SIZE, HALF_SIZE, 0.0F, 0.0F, light, alpha);
    }

    private static void vertex(class_4588 consumer, class_4587.class_4665 pose, float x, float y,
                               float u, float v, int light, int alpha) {
        // The colour is white, so only the alpha changes how the texture shows.
        consumer.method_56824(pose, x, y, 0.0F)
                .method_1336(255, 255, 255, alpha)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(pose, 0.0F, 0.0F, 1.0F);
    }
}
