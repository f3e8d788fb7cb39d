// Stand-in for Minecraft's PlayerEntityRenderer (class_1007): holds a humanoid player model; drawing does nothing.
package net.minecraft;

public class class_1007 extends class_897<class_742> {
    private final class_591<class_742> model;

    /**
     * Takes no slim-arm flag, unlike Minecraft's, so the arms are always four wide; the model
     * built below also has no legs, pants, ears or cloak.
     */
    public class_1007(class_5617.class_5618 context) {
        super(context);
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        class_5605 none = new class_5605(0.0F);
        class_5605 layer = new class_5605(0.25F);
        root.method_32117("head", class_5606.method_32108().method_32098(-4, -8, -4, 8, 8, 8, none), class_5603.method_32090(0, 0, 0));
        root.method_32117("hat", class_5606.method_32108().method_32098(-4, -8, -4, 8, 8, 8, new class_5605(0.5F)), class_5603.method_32090(0, 0, 0));
        root.method_32117("body", class_5606.method_32108().method_32098(-4, 0, -2, 8, 12, 4, none), class_5603.method_32090(0, 0, 0));
        root.method_32117("jacket", class_5606.method_32108().method_32098(-4, 0, -2, 8, 12, 4, layer), class_5603.method_32090(0, 0, 0));
        root.method_32117("right_arm", class_5606.method_32108().method_32098(-3, -2, -2, 4, 12, 4, none), class_5603.method_32090(-5, 2, 0));
        root.method_32117("right_sleeve", class_5606.method_32108().method_32098(-3, -2, -2, 4, 12, 4, layer), class_5603.method_32090(-5, 2, 0));
        root.method_32117("left_arm", class_5606.method_32108().method_32098(-1, -2, -2, 4, 12, 4, none), class_5603.method_32090(5, 2, 0));
        root.method_32117("left_sleeve", class_5606.method_32108().method_32098(-1, -2, -2, 4, 12, 4, layer), class_5603.method_32090(5, 2, 0));
        this.model = new class_591<>(class_5607.method_32110(data, 64, 64).method_32109());
    }

    public class_591<class_742> method_4038() {
        return model;
    }

    @Override
    public class_2960 method_3931(class_742 player) {
        return player.method_52814().comp_1626();
    }
}
