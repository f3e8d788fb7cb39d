// Stand-in for Minecraft's PlayerEntityModel (class_591): the humanoid model plus its outer layers.
package net.minecraft;

public class class_591<T extends class_1309> extends class_572<T> {
    public final class_630 field_3484;
    public final class_630 field_3486;
    public final class_630 field_3483;

    public class_591(class_630 root) {
        super(root);
        field_3484 = root.method_32086("left_sleeve");
        field_3486 = root.method_32086("right_sleeve");
        field_3483 = root.method_32086("jacket");
    }

    @Override
    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        super.method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        // The sleeves and jacket copy their base parts here, whereas Minecraft also copies the leg
        // poses onto the pants.
        field_3484.method_17138(field_27433);
        field_3486.method_17138(field_3401);
        field_3483.method_17138(field_3391);
    }
}
