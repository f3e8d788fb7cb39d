/*
 * Wraps each renderLevel call in a dragon-rider world render pass, opened at its head and closed
 * at its return. After the pass closes, the first-person taming arm is drawn with the frame's
 * camera and frustum matrix, so the arm is drawn outside the pass.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.render.entity.DragonRiderRenderState;
import com.vallerel.common.client.render.entity.NaturalTamingPresentation;

import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class LevelRendererMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void bda$beginDragonRiderWorldRenderPass(
            class_9779 deltaTracker,
            boolean renderOutline,
            class_4184 camera,
            class_757 gameRenderer,
            class_765 lightTexture,
            Matrix4f frustumMatrix,
            Matrix4f projectionMatrix,
            CallbackInfo callback
    ) {
        // Opening at HEAD makes the pass cover the whole renderLevel body, including all entity
        // rendering.
        DragonRiderRenderState.beginWorldRenderPass();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void bda$endDragonRiderWorldRenderPass(
            class_9779 deltaTracker,
            boolean renderOutline,
            class_4184 camera,
            class_757 gameRenderer,
            class_765 lightTexture,
            Matrix4f frustumMatrix,
            Matrix4f projectionMatrix,
            CallbackInfo callback
    ) {
        DragonRiderRenderState.endWorldRenderPass();
        // The arm is drawn only after endWorldRenderPass, using the partial tick read from the
        // delta tracker with false as its argument.
        NaturalTamingPresentation.renderFirstPersonArm(
                camera,
                deltaTracker.method_60637(false),
                frustumMatrix
        );
    }
}
