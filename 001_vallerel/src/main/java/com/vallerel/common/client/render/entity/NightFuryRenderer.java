/*
 * Renders the dragon model through the shared Blue entity renderer, adding spine, mouth and rider
 * layers that all read this renderer's entity render translations. On each frame the pose is
 * scaled by the dragon's life stage. Body rotation then passes through a chain of attitude
 * overrides before the base rotation and the water, flight-pitch and bank adjustments. The
 * resulting transform is handed to the model's head aim, and the same rotation code is replayed to
 * sample the seated rider camera.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.NightFuryFlightRules;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bluelib.loader.renderer.context.IRenderContext;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

public final class NightFuryRenderer extends BlueEntityRenderer<DragonEntity> implements AnimatedDragonRiderRenderer {
   private static final double WATER_RENDER_DEPTH = 0.28;
   private static final float WATER_SURFACE_PITCH_DEGREES = 9.0F;
   /**
    * This is the same model passed to super, kept with its own type so resource checks and head
    * aim can reach it.
    */
   private final NightFuryModel dragonModel;

   public NightFuryRenderer(class_5617.class_5618 pContext) {
      this(pContext, new NightFuryModel());
   }

   private NightFuryRenderer(class_5617.class_5618 pContext, NightFuryModel pModel) {
      super(pContext, pModel);
      this.dragonModel = pModel;
      this.addRenderLayer(new DragonSpineLayer<>(this, () -> this.entityRenderTranslations));
      this.addRenderLayer(new DragonMouthLayer<>(this, () -> this.entityRenderTranslations));
      this.addRenderLayer(new DragonRiderLayer<>(this, () -> this.entityRenderTranslations));
      // This is the adult shadow radius, and preRender rescales it for each life stage.
      this.field_4673 = 1.25F;
   }

   public void method_3936(
      DragonEntity pEntity, float pYaw, float pPartialTick, class_4587 pPoseStack, class_4597 pBuffers, int pLight
   ) {
      // Without model resources the whole draw is skipped, including every layer.
      if (this.dragonModel.hasRenderResources()) {
         super.method_3936(pEntity, pYaw, pPartialTick, pPoseStack, pBuffers, pLight);
      }
   }

   public DragonSeatedCamera.Frame sampleSeatedCamera(class_1297 pEntity, class_1657 pPlayer, float pPartialTick) {
      // Returns null when the entity is not a DragonEntity or the resources are missing. Otherwise
      // the callback replays applyRotations with age set to tick count plus partial tick, so the
      // camera follows the same body attitude the model is drawn with.
      return pEntity instanceof DragonEntity dragon && this.dragonModel.hasRenderResources()
         ? DragonSeatedCamera.sample(this, dragon, pPlayer, pPartialTick, (stack, yaw) -> {
            this.applyRotations(dragon, stack, (float)dragon.field_6012 + pPartialTick, yaw.floatValue(), pPartialTick, dragon.method_55693());
         })
         : null;
   }

   public void preRender(IRenderContext<DragonEntity> pContext) {
      super.preRender(pContext);
      // This is skipped on re-render passes so the stage scale is not applied twice to the same
      // pose. A stage with width scale 0.5 gives a shadow radius of 0.625 and scales x and z by
      // 0.5.
      if (!pContext.isReRender()) {
         DragonLifeStage stage = ((DragonEntity)pContext.animatable()).getDragonLifeStage();
         this.field_4673 = 1.25F * stage.renderWidthScale();
         pContext.poseStack().method_22905(stage.renderWidthScale(), stage.renderHeightScale(), stage.renderWidthScale());
      }
   }

   public class_243 method_23169(DragonEntity pDragon, float pPartialTick) {
      class_243 baseOffset = super.method_23169(pDragon, pPartialTick);
      // When method_5816 is true, the render offset is lowered by 0.28, the same value as
      // WATER_RENDER_DEPTH.
      return pDragon.method_5816() ? baseOffset.method_1031(0.0, -0.28, 0.0) : baseOffset;
   }

   protected void applyRotations(
      DragonEntity pDragon, class_4587 pPoseStack, float pAgeInTicks, float pRotationYaw, float pPartialTick, float pScale
   ) {
      // The matrix is copied before any rotation, so the finally block can hand both the before
      // and the after transform to the head aim.
      Matrix4f before = new Matrix4f(pPoseStack.method_23760().method_23761());
      try {
         // Overrides are tried in order, and the first that applies ends the method. Preview mode,
         // mounted body attitude and autonomous combat roll therefore each skip the base rotation
         // (preview applies it itself) and every adjustment below.
         if (pDragon.isProfilePreviewMode()) {
            super.applyRotations(pDragon, pPoseStack, pAgeInTicks, pRotationYaw, pPartialTick, pScale);
            return;
         }

         if (DragonRenderAttitude.applyMountedBodyToWorld(pPoseStack, pDragon, pPartialTick)) {
            return;
         }

         if (DragonRenderAttitude.applyAutonomousCombatRoll(pPoseStack, pDragon, pPartialTick)) {
            return;
         }

         super.applyRotations(pDragon, pPoseStack, pAgeInTicks, pRotationYaw, pPartialTick, pScale);
         // While an exclusive action animation runs, only the base rotation is applied.
         if (pDragon.exclusiveActionAnimationName() != null) {
            return;
         }

         if (pDragon.method_5816()) {
            // The 9 degrees here equals WATER_SURFACE_PITCH_DEGREES.
            pPoseStack.method_22907(class_7833.field_40714.rotationDegrees(9.0F));
         } else if (pDragon.method_6581()) {
            // Hovering suppresses both the flight pitch and the bank.
            if (!pDragon.isHoverPresentationActive()) {
               float flightPitch = pDragon.getFlightPresentationPitchDegrees(pPartialTick);
               pPoseStack.method_22907(class_7833.field_40714.rotationDegrees(NightFuryFlightRules.modelPitchDegrees(flightPitch)));
            }

            if (pDragon.isAutonomousBankPresentationActive() && !DragonConfigValues.reducedMotion() && !pDragon.isHoverPresentationActive()) {
               // The bank comes from the turn between field_6220 and field_6283, and is also
               // skipped under reduced motion.
               float bank = SpeciesPresentationRules.bankFromTurn(pDragon.field_6220, pDragon.field_6283, 1.6F, 18.0F);
               pPoseStack.method_22907(class_7833.field_40718.rotationDegrees(bank));
            }
         }
      } finally {
         // The head aim needs the pose transform applied by this call, whichever branch returned.
         DragonLifeStage stage = pDragon.getDragonLifeStage();
         ((NightFuryModel)this.getBlueModel())
            .firingHeadAim
            .captureFrame(
               before,
               pPoseStack.method_23760().method_23761(),
               new Vector3f(stage.renderWidthScale() * pScale, stage.renderHeightScale() * pScale, stage.renderWidthScale() * pScale)
            );
      }
   }
}
