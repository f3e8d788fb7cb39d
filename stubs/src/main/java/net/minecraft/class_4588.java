// Stand-in for Minecraft's VertexConsumer (class_4588): the members this mod calls; vertices go nowhere.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    /**
     * Each call returns this and stores nothing, so every vertex is dropped; Minecraft's consumers
     * write vertices into a buffer.
     */
    class_4588 NONE = new class_4588() {};

    default class_4588 method_22912(float x, float y, float z) {
        return this;
    }

    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        return method_22912(x, y, z);
    }

    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
        return method_22918(entry.method_23761(), x, y, z);
    }

    default class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    default class_4588 method_22915(float red, float green, float blue, float alpha) {
        return method_1336((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    default class_4588 method_39415(int argb) {
        return method_1336(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default class_4588 method_22913(float u, float v) {
        return this;
    }

    default class_4588 method_22922(int overlay) {
        return this;
    }

    default class_4588 method_60803(int light) {
        return this;
    }

    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
        return this;
    }
}
