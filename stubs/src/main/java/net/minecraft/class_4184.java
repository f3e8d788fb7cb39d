// Stand-in for Minecraft's Camera (class_4184): a position and rotation set up from the focused entity.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private final Quaternionf field_21518 = new Quaternionf();
    private final Vector3f field_18714 = new Vector3f();
    private final Vector3f field_18715 = new Vector3f();
    private final Vector3f field_18716 = new Vector3f();
    private class_243 pos = new class_243(0.0D, 0.0D, 0.0D);
    private class_1297 focusedEntity;

    public class_4184() {
        method_19325(0.0F, 0.0F);
    }

    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.focusedEntity = focusedEntity;
        // Rotation is not interpolated by tickDelta, and the third-person and inverse flags are
        // ignored, unlike the game.
        method_19325(focusedEntity.method_36454(), focusedEntity.method_36455());
        method_19322(focusedEntity.method_5836(tickDelta));
    }

    protected void method_19322(class_243 pos) {
        this.pos = pos;
    }

    protected void method_19325(float yaw, float pitch) {
        field_21518.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180.0F), -pitch * ((float) Math.PI / 180.0F), 0.0F);
        field_18714.set(0.0F, 0.0F, -1.0F).rotate(field_21518);
        field_18715.set(0.0F, 1.0F, 0.0F).rotate(field_21518);
        field_18716.set(1.0F, 0.0F, 0.0F).rotate(field_21518);
    }

    public class_243 method_19326() {
        return pos;
    }

    public class_2338 method_19328() {
        return class_2338.method_49638(pos);
    }

    public class_1297 method_19331() {
        return focusedEntity;
    }

    public class_5636 method_19334() {
        // Fixed value; the game derives it from what surrounds the camera.
        return class_5636.field_27888;
    }

    public Quaternionf method_23767() {
        return field_21518;
    }
}
