/*
 * Renders the Gronckle with its animated model plus spine, mouth, saddle and rider layers, sizing
 * and rotating the body by life stage and motion. preRender rescales field_4673 and the pose
 * stack, and method_23169 lowers the model when method_5816 is true. applyRotations chooses
 * between the base rotation, the mounted world attitude, a fixed water pitch, or a flight pitch
 * and bank. Every path hands the before and after matrices to the model's firingHeadAim, and
 * sampleSeatedCamera reuses applyRotations for the rider's camera.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonLandingContact;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.GronckleEntity;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bluelib.loader.renderer.context.IRenderContext;

public final class GronckleRenderer extends BDAAnimalRenderer<GronckleEntity>
        implements AnimatedDragonRiderRenderer {

    /**
     * Downward render offset and fixed pitch applied while method_5816 is true.
     */
    private static final double WATER_RENDER_DEPTH = 0.34;
    private static final float WATER_SURFACE_PITCH_DEGREES = 5F;

    public GronckleRenderer(class_5617.class_5618 pContext) {
        super(pContext, new GronckleModel());
        // Each layer receives a supplier, so it reads entityRenderTranslations when it renders
        // rather than the value at construction.
        addRenderLayer(new DragonSpineLayer<>(this, () -> this.entityRenderTranslations));
        addRenderLayer(new DragonMouthLayer<>(this, () -> this.entityRenderTranslations));
        addRenderLayer(new GronckleSaddleLayer(this));
        addRenderLayer(new DragonRiderLayer<>(this, () -> this.entityRenderTranslations));
        // Base value 1.15, which preRender multiplies by the life-stage width scale on each
        // primary pass.
        this.field_4673 = 1.15F;
    }

    @Override
    public DragonSeatedCamera.Frame sampleSeatedCamera(class_1297 entity, class_1657 player, float partialTick) {
        // Returns null for any entity that isn't a GronckleEntity; otherwise the camera sample
        // applies this renderer's own rotations at the yaw it supplies.
        if (!(entity instanceof GronckleEntity dragon)) return null;
        return DragonSeatedCamera.sample(this, dragon, player, partialTick,
                (stack, yaw) -> applyRotations(dragon, stack, dragon.field_6012 + partialTick,
                        yaw.floatValue(), partialTick, dragon.method_55693()));
    }

    @Override
    public void preRender(IRenderContext<GronckleEntity> context) {
        super.preRender(context);
        // Re-renders skip the scaling below, so a re-render that reuses this pose stack is not
        // scaled a second time.
        if (context.isReRender()) return;
        float lifeScale = ((GronckleEntity) context.animatable()).getDragonLifeStage().renderWidthScale();
        // For example, a width scale of 0.5 gives 0.575.
        this.field_4673 = 1.15F * lifeScale;
        SpeciesPresentationRules.SilhouetteScale silhouette
                = SpeciesPresentationRules.gronckleSilhouette(((GronckleEntity) context.animatable()).getDragonLifeStage());
        // Width scales x and z, and height scales y.
        context.poseStack().method_22905(silhouette.width(), silhouette.height(), silhouette.width());
    }

    @Override
    public class_243 method_23169(GronckleEntity pDragon,
                                              float pPartialTick) {
        class_243 baseOffset = super.method_23169(pDragon, pPartialTick);
        if (!pDragon.method_5816()) return baseOffset;
        return baseOffset.method_1031(
                0.0, -WATER_RENDER_DEPTH, 0.0);
    }

    @Override
    protected void applyRotations(GronckleEntity pDragon,
                                  class_4587 pPoseStack,
                                  float pAgeInTicks,
                                  float pRotationYaw,
                                  float pPartialTick,
                                  float pScale) {
        // Copied before any rotation so the finally block can give firingHeadAim both the starting
        // and final matrices, whichever path returns early.
        Matrix4f before = new Matrix4f(pPoseStack.method_23760().method_23761());
        try {
            if (pDragon.isProfilePreviewMode()) {
                super.applyRotations(pDragon, pPoseStack, pAgeInTicks,
                        pRotationYaw, pPartialTick, pScale);
                return;
            }
            // When the mounted attitude is applied to the world, it replaces every other rotation
            // here.
            if (DragonRenderAttitude.applyMountedBodyToWorld(
                    pPoseStack, pDragon, pPartialTick)) return;
            super.applyRotations(pDragon, pPoseStack, pAgeInTicks,
                    pRotationYaw, pPartialTick, pScale);
            if (pDragon.method_5816()) {
                pPoseStack.method_22907(class_7833.field_40714.rotationDegrees(
                        WATER_SURFACE_PITCH_DEGREES));
                return;
            }
            if (!pDragon.method_6581()) return;

            class_243 motion = pDragon.method_18798();
            float pitch = SpeciesPresentationRules.modelPitchFromMotion(Math.sqrt(motion.method_37268()),
                    motion.field_1351, SpeciesPresentationRules.GRONCKLE_MAX_BODY_PITCH_DEGREES);
            // While descending with method_5782 false, landingPitch adjusts the pitch from the
            // presentation clearance.
            if (!pDragon.method_5782() && motion.field_1351 < 0)
                pitch = DragonLandingContact.landingPitch(
                        pitch, DragonLandingContact.presentationClearance(pDragon));
            pPoseStack.method_22907(class_7833.field_40714.rotationDegrees(pitch));

            // Reduced motion keeps the pitch but drops the bank.
            if (DragonConfigValues.reducedMotion()) return;
            float bank = SpeciesPresentationRules.bankFromTurn(
                    pDragon.field_6220, pDragon.field_6283, 0.62F, SpeciesPresentationRules.GRONCKLE_MAX_BANK_DEGREES);
            pPoseStack.method_22907(class_7833.field_40718.rotationDegrees(bank));
        } finally {
            // The scale vector uses the life-stage width for x and z and height for y, each
            // multiplied by pScale.
            DragonLifeStage stage = pDragon.getDragonLifeStage();
            ((GronckleModel) this.getBlueModel()).firingHeadAim.captureFrame(
                    before, pPoseStack.method_23760().method_23761(),
                    new Vector3f(stage.renderWidthScale() * pScale,
                            stage.renderHeightScale() * pScale,
                            stage.renderWidthScale() * pScale));
        }
    }
}
