/*
 * Renders the Deadly Nadder with spine, mouth, saddle and rider layers, scales it by life stage,
 * and tilts and banks the body from the dragon's presentation state. preRender sets field_4673 and
 * applies the silhouette scale once per frame. method_23169 lowers the render offset while
 * method_5816 holds. applyRotations picks one of several rotation paths, and on every exit its
 * finally block gives the model's firingHeadAim the matrices from before and after rotation plus a
 * world origin, so head aiming uses the transform the body was drawn with. sampleSeatedCamera
 * replays applyRotations to build the seated camera frame.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonLifeStage;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bluelib.loader.renderer.context.IRenderContext;

public final class DeadlyNadderRenderer extends BDAAnimalRenderer<DeadlyNadderEntity>
        implements AnimatedDragonRiderRenderer {

    private static final double WATER_RENDER_DEPTH = 0.22D;
    private static final float WATER_SURFACE_PITCH_DEGREES = 7.0F;

    public DeadlyNadderRenderer(class_5617.class_5618 pContext) {
        super(pContext, new DeadlyNadderModel());
        // The spine, mouth and rider layers read entityRenderTranslations through a lambda, so
        // they see the field's value at render time, not at construction.
        this.addRenderLayer(new DragonSpineLayer<>(this, () -> this.entityRenderTranslations));
        this.addRenderLayer(new DragonMouthLayer<>(this, () -> this.entityRenderTranslations));
        this.addRenderLayer(new DeadlyNadderSaddleLayer(this));
        this.addRenderLayer(new DragonRiderLayer<>(this, () -> this.entityRenderTranslations));
        // Starting value only; preRender replaces it on each pass that is not a re-render with 1.2
        // times the stage's renderWidthScale.
        this.field_4673 = 1.2F;
    }

    @Override
    public DragonSeatedCamera.Frame sampleSeatedCamera(
            class_1297 pEntity,
            class_1657 pPlayer,
            float pPartialTick) {
        // Entities that are not a DeadlyNadderEntity get null. Otherwise the sampler gets a
        // callback that replays applyRotations with age field_6012 plus the partial tick and scale
        // method_55693(), so the camera follows the same body transform as the render.
        return pEntity instanceof DeadlyNadderEntity dragon
                ? DragonSeatedCamera.sample(this, dragon, pPlayer, pPartialTick,
                        (stack, yaw) -> this.applyRotations(dragon, stack,
                                dragon.field_6012 + pPartialTick, yaw,
                                pPartialTick, dragon.method_55693()))
                : null;
    }

    @Override
    public void preRender(final IRenderContext<DeadlyNadderEntity> pContext) {
        super.preRender(pContext);
        // Re-render passes stop here, so the width and the silhouette call below happen once per
        // frame and do not stack on the pose stack.
        if (pContext.isReRender()) return;
        this.field_4673 = 1.2F * pContext.animatable().getDragonLifeStage().renderWidthScale();

        // The width goes to the first and third arguments and the height to the second.
        SpeciesPresentationRules.SilhouetteScale scale =
                SpeciesPresentationRules.nadderSilhouette(pContext.animatable().getDragonLifeStage());
        pContext.poseStack().method_22905(scale.width(), scale.height(), scale.width());
    }

    @Override
    public class_243 method_23169(DeadlyNadderEntity pDragon, float pPartialTick) {
        class_243 baseOffset = super.method_23169(pDragon, pPartialTick);
        // Example: a base offset y of 0.0 becomes -0.22 while method_5816 is true; x and z are
        // left as they are.
        return pDragon.method_5816()
                ? baseOffset.method_1031(0.0D, -WATER_RENDER_DEPTH, 0.0D)
                : baseOffset;
    }

    @Override
    protected void applyRotations(
            DeadlyNadderEntity pDragon,
            class_4587 pPoseStack,
            float pAgeInTicks,
            float pRotationYaw,
            float pPartialTick,
            float pScale) {
        // Copied before any rotation so the finally block can pass both the pre-rotation and
        // post-rotation matrices.
        Matrix4f before = new Matrix4f(pPoseStack.method_23760().method_23761());
        try {
        // Profile preview gets only the base rotations, but the finally block still captures the
        // frame.
        if (pDragon.isProfilePreviewMode()) {
            super.applyRotations(pDragon, pPoseStack, pAgeInTicks, pRotationYaw, pPartialTick, pScale);
            return;
        }
        // When this returns true the body has already been posed for mounting, so the base
        // rotations, pitch and bank below are all skipped.
        if (DragonRenderAttitude.applyMountedBodyToWorld(
                pPoseStack,
                pDragon,
                pPartialTick)) {
            return;
        }
        super.applyRotations(pDragon, pPoseStack, pAgeInTicks, pRotationYaw, pPartialTick, pScale);
        // An exclusive action animation keeps only the base rotations, with no water pitch, flight
        // pitch or bank.
        if (pDragon.exclusiveActionAnimationName() != null) return;
        // Water gives a fixed 7 degree pitch about field_40714 and returns before any flight
        // handling.
        if (pDragon.method_5816()) {
            pPoseStack.method_22907(class_7833.field_40714.rotationDegrees(WATER_SURFACE_PITCH_DEGREES));
            return;
        }
        if (!pDragon.isAirbornePresentationActive()) return;

        // Hovering skips pitch but still reaches the bank. Flight pitch is converted and capped by
        // NADDER_MAX_BODY_PITCH_DEGREES.
        if (!pDragon.isHoverPresentationActive()) {
            pPoseStack.method_22907(class_7833.field_40714.rotationDegrees(
                    SpeciesPresentationRules.modelPitchFromMinecraft(
                            pDragon.getFlightPresentationPitchDegrees(pPartialTick),
                            SpeciesPresentationRules.NADDER_MAX_BODY_PITCH_DEGREES)));
        }
        // With reduced motion the pitch stays but banking is dropped.
        if (DragonConfigValues.reducedMotion()) return;

        // The turn bank comes from field_6220 and field_6283 with factor 1.35. dominantBank then
        // weighs it against the mounted bank, both under NADDER_MAX_BANK_DEGREES.
        float motionBank =
                SpeciesPresentationRules.bankFromTurn(
                        pDragon.field_6220, pDragon.field_6283, 1.35F, SpeciesPresentationRules.NADDER_MAX_BANK_DEGREES);
        float bank = SpeciesPresentationRules.dominantBank(
                pDragon.getMountedBankDegrees(pPartialTick), motionBank, SpeciesPresentationRules.NADDER_MAX_BANK_DEGREES);
        pPoseStack.method_22907(class_7833.field_40718.rotationDegrees(bank));
        } finally {
            // Runs on every return above. The per-axis scale is the stage's width, height and
            // width times pScale. The origin is the method_30950 position plus this renderer's
            // method_23169 offset, including the water drop.
            DragonLifeStage stage = pDragon.getDragonLifeStage();
            ((DeadlyNadderModel) this.getBlueModel()).firingHeadAim
                    .captureFrame(before, pPoseStack.method_23760().method_23761(),
                            new Vector3f(stage.renderWidthScale(), stage.renderHeightScale(), stage.renderWidthScale())
                                    .mul(pScale));
            ((DeadlyNadderModel) this.getBlueModel()).firingHeadAim
                    .captureOrigin(pDragon.method_30950(pPartialTick)
                            .method_1019(this.method_23169(pDragon, pPartialTick)));
        }
    }
}
