// Stand-in for Minecraft's BipedEntityModel (class_572): the humanoid parts, posed from head angles.
package net.minecraft;

public class class_572<T extends class_1309> {
    public final class_630 field_3398;
    public final class_630 field_3394;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;

    public class_572(class_630 root) {
        field_3398 = root.method_32086("head");
        field_3394 = root.method_32086("hat");
        field_3391 = root.method_32086("body");
        field_3401 = root.method_32086("right_arm");
        field_27433 = root.method_32086("left_arm");
    }

    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        // Only the head and hat are posed here and the limb and animation arguments are ignored,
        // whereas Minecraft also poses the arms, legs and body.
        field_3398.field_3675 = headYaw * ((float) Math.PI / 180.0F);
        field_3398.field_3654 = headPitch * ((float) Math.PI / 180.0F);
        field_3394.method_17138(field_3398);
    }
}
