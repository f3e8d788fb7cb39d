// Stand-in for Minecraft's EntityRenderer (class_897): the members this mod calls; drawing does nothing.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected final class_898 field_4676;
    protected float field_4673;

    protected class_897(class_5617.class_5618 context) {
        this.field_4676 = context.dispatcher;
    }

    /**
     * Always true in this stub; Minecraft's version tests the entity's bounding box against the
     * frustum.
     */
    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        return true;
    }

    public class_243 method_23169(T entity, float tickDelta) {
        return new class_243(0.0D, 0.0D, 0.0D);
    }

    protected int method_24087(T entity, class_2338 pos) {
        return 0;
    }

    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
    }

    public abstract class_2960 method_3931(T entity);
}
