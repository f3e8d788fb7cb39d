// Stand-in for Minecraft's ModelPart (class_630): cuboids, children and a pose; rendering draws nothing.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

public class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    private final List<class_628> cubes;
    private final Map<String, class_630> children;
    private class_5603 defaultTransform = class_5603.method_32090(0.0F, 0.0F, 0.0F);

    public class_630(List<class_628> cubes, Map<String, class_630> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public class_5603 method_32084() {
        return class_5603.method_32091(field_3657, field_3656, field_3655, field_3654, field_3675, field_3674);
    }

    public void method_32085(class_5603 transform) {
        field_3657 = transform.field_27702;
        field_3656 = transform.field_27703;
        field_3655 = transform.field_27704;
        field_3654 = transform.field_27705;
        field_3675 = transform.field_27706;
        field_3674 = transform.field_27707;
    }

    public class_5603 method_41921() {
        return defaultTransform;
    }

    void setDefaultTransform(class_5603 transform) {
        defaultTransform = transform;
    }

    public void method_17138(class_630 other) {
        field_3654 = other.field_3654;
        field_3675 = other.field_3675;
        field_3674 = other.field_3674;
        field_3657 = other.field_3657;
        field_3656 = other.field_3656;
        field_3655 = other.field_3655;
    }

    public void method_2851(float x, float y, float z) {
        field_3657 = x;
        field_3656 = y;
        field_3655 = z;
    }

    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }

    /**
     * Draws nothing here, whereas Minecraft renders each cuboid and then each child after applying
     * this part's pose.
     */
    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
    }

    public static final class class_628 {
        public final float field_3645;
        public final float field_3644;
        public final float field_3643;
        public final float field_3648;
        public final float field_3647;
        public final float field_3646;

        /**
         * The texture offset and mirroring are ignored here and no faces are built, whereas
         * Minecraft's cuboid makes its textured sides from them.
         */
        class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, boolean mirror) {
            field_3645 = x;
            field_3644 = y;
            field_3643 = z;
            field_3648 = x + sizeX;
            field_3647 = y + sizeY;
            field_3646 = z + sizeZ;
        }
    }
}
