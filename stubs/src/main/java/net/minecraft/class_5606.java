// Stand-in for Minecraft's ModelPartBuilder (class_5606): collects cuboids with their texture offset and mirroring.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5606 {
    final List<Cuboid> cuboids = new ArrayList<>();
    private int textureX;
    private int textureY;
    private boolean mirror;

    public static class_5606 method_32108() {
        return new class_5606();
    }

    public class_5606 method_32101(int textureX, int textureY) {
        this.textureX = textureX;
        this.textureY = textureY;
        return this;
    }

    public class_5606 method_32096() {
        return method_32106(true);
    }

    public class_5606 method_32106(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public class_5606 method_32098(float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 dilation) {
        cuboids.add(new Cuboid(textureX, textureY, x, y, z, sizeX, sizeY, sizeZ, dilation, mirror));
        return this;
    }

    record Cuboid(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 dilation, boolean mirror) {
        class_630.class_628 build() {
            // Dilation is dropped here, so a cuboid spans x to x+sizeX, whereas Minecraft grows
            // each cuboid by its dilation on both sides of every axis.
            return new class_630.class_628(u, v, x, y, z, sizeX, sizeY, sizeZ, mirror);
        }
    }
}
