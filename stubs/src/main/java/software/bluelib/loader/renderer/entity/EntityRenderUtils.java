// Stand-in for BlueLib's EntityRenderUtils: interpolated body and head angles, limb swing and movement of a living entity.
package software.bluelib.loader.renderer.entity;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class EntityRenderUtils {
    private EntityRenderUtils() {}

    public static float getLerpBodyRot(class_1309 entity, float partialTick) {
        return class_3532.method_17821(partialTick, entity.field_6220, entity.field_6283);
    }

    public static float getLerpHeadRot(class_1309 entity, float partialTick) {
        return class_3532.method_17821(partialTick, entity.field_6259, entity.field_6241);
    }

    /** {body yaw, body yaw minus head yaw}; a rider's body turns with its living vehicle. */
    public static float[] adjustSittingRotations(boolean riding, class_1309 entity, float headYaw, float bodyYaw, float partialTick) {
        if (riding && entity.method_5854() instanceof class_1309 vehicle) bodyYaw = getLerpBodyRot(vehicle, partialTick);
        return new float[] {bodyYaw, class_3532.method_15393(bodyYaw - headYaw)};
    }

    /** {limb swing, limb swing amount}, from horizontal speed; none while riding. */
    public static float[] computeLimbSwing(class_1309 entity, boolean riding, float partialTick) {
        if (riding) return new float[] {0.0F, 0.0F};
        class_243 velocity = entity.method_18798();
        float amount = Math.min(1.0F, (float) Math.sqrt(velocity.method_37268()) * 4.0F);
        return new float[] {(entity.field_6012 + partialTick) * amount, amount};
    }

    public static boolean isEntityMoving(class_1309 entity, float threshold, float limbSwingAmount) {
        return Math.abs(limbSwingAmount) > threshold;
    }
}
