/*
 * After the humanoid model's animation setup finishes, hands the model, the entity and a frame
 * fraction to NaturalTamingPresentation.poseArm. Because this runs at TAIL, it can override the
 * arm pose vanilla just set.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.render.entity.NaturalTamingPresentation;

import net.minecraft.class_1309;
import net.minecraft.class_572;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
public abstract class NaturalTamingArmMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void bda$holdOutTamingHand(
            class_1309 entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callback
    ) {
        // Subtracting the entity's field_6012 counter from ageInTicks leaves the frame fraction,
        // clamped to [0, 1]; for example, 120.25 minus 120 gives 0.25.
        float animationTime = Math.clamp(ageInTicks - entity.field_6012, 0F, 1F);
        NaturalTamingPresentation.poseArm((class_572<?>) (Object) this, entity, animationTime);
    }
}
