// Stand-in for Minecraft's ItemRenderer (class_918): drawing items does nothing.
package net.minecraft;

public class class_918 {
    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices, class_4597 vertexConsumers, class_1937 world, int seed) {
    }

    /**
     * Ignores glint, unlike ItemRenderer, which layers a glint buffer over the base one.
     */
    public static class_4588 method_29711(class_4597 vertexConsumers, class_1921 layer, boolean solid, boolean glint) {
        return vertexConsumers.getBuffer(layer);
    }
}
