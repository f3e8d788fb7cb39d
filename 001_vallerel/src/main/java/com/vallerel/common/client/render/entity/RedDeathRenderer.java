/*
 * Entity renderer for the boss. It adds the spine and mouth layers, giving each a supplier of
 * entityRenderTranslations so they read the entity frame at draw time. On normal passes it scales
 * the model by MODEL_SCALE, and it skips drawing entirely until the model reports render resources
 * for the entity. applyRotations wraps the superclass rotations so the model receives the matrix
 * from before and after them.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.client.dragon.RedDeathFlapAudio;
import com.vallerel.common.entity.boss.RedDeathEntity;

import net.minecraft.class_238;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;

import org.joml.Matrix4f;

import software.bluelib.loader.renderer.context.IRenderContext;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

public final class RedDeathRenderer extends BlueEntityRenderer<RedDeathEntity> {
    private static final float MODEL_SCALE = 11.5F;

    /**
     * This margin is added around the entity's bounds for the frustum test in method_3933, so the
     * large scaled model is tested against a much bigger box than its own bounds.
     */
    private static final double CULLING_INFLATION = 200.0;

    public RedDeathRenderer(class_5617.class_5618 pContext) {
        super(pContext, new RedDeathModel());

        addRenderLayer(new DragonSpineLayer<>(this, () -> this.entityRenderTranslations));
        addRenderLayer(new RedDeathMouthLayer(this, () -> this.entityRenderTranslations));

        this.field_4673 = 50.0F;
    }

    @Override
    public void method_3936(
            RedDeathEntity pEntity,
            float pYaw,
            float pPartialTick,
            class_4587 pPoseStack,
            class_4597 pBuffers,
            int pLight
    ) {
        // Nothing is drawn, layers included, while the model lacks render resources for this
        // entity.
        if (!((RedDeathModel) this.getBlueModel()).hasRenderResources(pEntity)) {
            return;
        }

        super.method_3936(pEntity, pYaw, pPartialTick, pPoseStack, pBuffers, pLight);
    }

    @Override
    public void preRender(IRenderContext<RedDeathEntity> pContext) {
        super.preRender(pContext);
        // Re-render passes skip both the flap-audio mark and the scaling.
        if (!pContext.isReRender()) {
            RedDeathFlapAudio.markRendered(pContext.animatable());
            pContext.poseStack().method_22905(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
        }
    }

    @Override
    protected void applyRotations(RedDeathEntity pDragon, class_4587 pStack, float pAgeInTicks, float pRotationYaw, float pPartialTick, float pScale) {
        // A copy is kept so the pre-rotation value survives even if the stack changes its matrix
        // in place during the rotations.
        Matrix4f before = new Matrix4f(pStack.method_23760().method_23761());
        super.applyRotations(pDragon, pStack, pAgeInTicks, pRotationYaw, pPartialTick, pScale);
        ((RedDeathModel) this.getBlueModel()).captureFiringFrame(before, pStack.method_23760().method_23761());
    }

    @Override
    public boolean method_3933(RedDeathEntity pEntity, class_4604 pCamera, double pCameraX, double pCameraY, double pCameraZ) {
        // Returns false as soon as method_5727 rejects the camera position. Otherwise the frustum
        // test on the inflated bounds alone decides.
        if (!pEntity.method_5727(pCameraX, pCameraY, pCameraZ)) {
            return false;
        }

        class_238 visibleBounds = pEntity.method_5830().method_1014(CULLING_INFLATION);
        return pCamera.method_23093(visibleBounds);
    }
}
