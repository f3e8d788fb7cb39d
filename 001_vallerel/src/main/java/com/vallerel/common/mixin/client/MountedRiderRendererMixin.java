/*
 * Overrides the player renderer's rotation setup for the one player named by the current mounted
 * rider pose plan. That player is turned only by the vehicle's body yaw, and the vanilla setup is
 * cancelled. When no plan exists, or it names another player, vanilla rotations run unchanged.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.render.entity.DragonMountedRiderPose;
import com.vallerel.common.client.render.entity.DragonRiderRenderState;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class MountedRiderRendererMixin {
    @Inject(
            method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void bda$useMountedRiderFrame(
            class_742 avatar,
            class_4587 poseStack,
            float bob,
            float avatarBodyYaw,
            float partialTick,
            float scale,
            CallbackInfo callback
    ) {
        DragonMountedRiderPose.Plan pose = DragonRiderRenderState.mountedRiderPose();
        // Identity comparison, so only the plan's exact player instance is affected.
        if (pose != null && pose.player() == avatar) {
            // Applies one rotation of 180 minus the vehicle body yaw about the field_40716 axis.
            // For example, a yaw of 90 gives 90 degrees. Cancelling then skips every other vanilla
            // rotation step.
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - pose.vehicleBodyYaw()));
            callback.cancel();
        }
    }
}
