/*
 * Emits flat-shaded geometry into a vertex consumer under a given pose: an axis-aligned box, and a
 * small four-sided spike with a capped base. Both shapes are built from quad, which writes four
 * corners with a fixed UV layout and one shared normal, and vertex, which writes a single corner
 * through one chained call on the consumer.
 */
package com.vallerel.common.client.render.entity;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

final class DragonPresentationMesh {
    private DragonPresentationMesh() {
    }

    static void cuboid(class_4588 consumer, class_4587.class_4665 pose,
                       float x0, float y0, float z0, float x1, float y1, float z1, int color, int light) {
        // One quad per face, each carrying a unit normal along its outward axis: −Z, +Z, −X, +X,
        // +Y, then −Y.
        quad(consumer, pose, color, light, 0f, 0f, -1f, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(consumer, pose, color, light, 0f, 0f, 1f, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
        quad(consumer, pose, color, light, -1f, 0f, 0f, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
        quad(consumer, pose, color, light, 1f, 0f, 0f, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        quad(consumer, pose, color, light, 0f, 1f, 0f, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(consumer, pose, color, light, 0f, -1f, 0f, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
    }

    static void spine(class_4588 consumer, class_4587.class_4665 pose, int light) {
        float radius = 0.09f;
        for (int side = 0; side < 4; side++) {
            // Each side spans a quarter turn of the base: side 0 runs from (0.09, 0) to (0, 0.09)
            // at z −0.35.
            double a0 = side * Math.PI * 0.5;
            double a1 = a0 + Math.PI * 0.5;
            float x0 = (float) Math.cos(a0) * radius;
            float y0 = (float) Math.sin(a0) * radius;
            float x1 = (float) Math.cos(a1) * radius;
            float y1 = (float) Math.sin(a1) * radius;
            // The last two corners both sit at the apex (0, 0, 0.65), so each quad renders as a
            // triangle; its normal points midway between the two base corners and is tilted by 0.1
            // along z.
            quad(consumer, pose, 0xFFE2E7CA, light,
                    (float) Math.cos(a0 + Math.PI * 0.25), (float) Math.sin(a0 + Math.PI * 0.25), 0.1f,
                    x0, y0, -0.35f, x1, y1, -0.35f, 0f, 0f, 0.65f, 0f, 0f, 0.65f);
        }
        // Caps the base with the same four corner points the sides use, with the normal facing −Z.
        quad(consumer, pose, 0xFFB9C0A5, light, 0f, 0f, -1f,
                0f, radius, -0.35f, radius, 0f, -0.35f, 0f, -radius, -0.35f, -radius, 0f, -0.35f);
    }

    private static void quad(class_4588 consumer, class_4587.class_4665 pose, int color, int light,
                             float normalX, float normalY, float normalZ,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        // UVs run (0,1), (0,0), (1,0), (1,1) around the four corners.
        vertex(consumer, pose, x0, y0, z0, 0f, 1f, color, light, normalX, normalY, normalZ);
        vertex(consumer, pose, x1, y1, z1, 0f, 0f, color, light, normalX, normalY, normalZ);
        vertex(consumer, pose, x2, y2, z2, 1f, 0f, color, light, normalX, normalY, normalZ);
        vertex(consumer, pose, x3, y3, z3, 1f, 1f, color, light, normalX, normalY, normalZ);
    }

    private static void vertex(class_4588 consumer, class_4587.class_4665 pose,
                               float x, float y, float z, float u, float v, int color, int light,
                               float nx, float ny, float nz) {
        consumer.method_56824(pose, x, y, z).method_39415(color).method_22913(u, v)
                .method_22922(class_4608.field_21444).method_60803(light).method_60831(pose, nx, ny, nz);
    }
}
