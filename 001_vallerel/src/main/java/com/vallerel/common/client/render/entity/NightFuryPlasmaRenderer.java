/*
 * Draws the plasma projectile as camera-facing textured quads: while travelling, a pulsing
 * four-layer orb, and once the projectile reports it is detonating, four impact sprites that grow
 * and fade. The main render call moves the pose to the visual position from DragonBreathVisuals,
 * turns it toward the camera and picks one of the two passes. Each pass builds its quads through
 * drawBillboard, which writes four vertices through vertex. Sizes are multiplied by the
 * projectile's travel or impact scale. Animation is driven by tick age plus the partial tick, or
 * by detonation progress.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.projectile.DragonBreathVisuals;
import com.vallerel.common.entity.projectile.NightFuryPlasmaProjectile;
import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_897;

public final class NightFuryPlasmaRenderer extends class_897<NightFuryPlasmaProjectile> {
   private static final class_2960 CORE_TEXTURE = BDAResource.resource("textures/particle/nightfury/plasma/sphere128.png");
   private static final class_2960 AURA_TEXTURE = BDAResource.resource("textures/particle/nightfury/plasma/projectile_aura.png");
   private static final class_2960 GLOW_TEXTURE = BDAResource.resource("textures/particle/nightfury/plasma/glow.png");
   private static final class_2960 SMOKE_TEXTURE = BDAResource.resource("textures/particle/nightfury/plasma/smoke.png");
   private static final class_2960 IMPACT_SPHERE_TEXTURE = BDAResource.resource("textures/particle/nightfury/plasma/sphere.png");
   private static final class_2960 IMPACT_RING_TEXTURE = BDAResource.resource("textures/particle/nightfury/plasma/ring64.png");
   private static final class_2960 IMPACT_RING_GLOW_TEXTURE = BDAResource.resource("textures/particle/nightfury/plasma/ring64_glow.png");
   private static final class_2960 DAMAGE_CROSS_TEXTURE = BDAResource.resource("textures/particle/nightfury/plasma/damage_cross.png");
   /**
    * Each texture gets its own render type, built once with the same factory and a false flag, so
    * each layer is requested from the buffer source by its own constant.
    */
   private static final class_1921 CORE_RENDER_TYPE = class_1921.method_42599(CORE_TEXTURE, false);
   private static final class_1921 AURA_RENDER_TYPE = class_1921.method_42599(AURA_TEXTURE, false);
   private static final class_1921 GLOW_RENDER_TYPE = class_1921.method_42599(GLOW_TEXTURE, false);
   private static final class_1921 SMOKE_RENDER_TYPE = class_1921.method_42599(SMOKE_TEXTURE, false);
   private static final class_1921 IMPACT_SPHERE_RENDER_TYPE = class_1921.method_42599(IMPACT_SPHERE_TEXTURE, false);
   private static final class_1921 IMPACT_RING_RENDER_TYPE = class_1921.method_42599(IMPACT_RING_TEXTURE, false);
   private static final class_1921 IMPACT_RING_GLOW_RENDER_TYPE = class_1921.method_42599(IMPACT_RING_GLOW_TEXTURE, false);
   private static final class_1921 DAMAGE_CROSS_RENDER_TYPE = class_1921.method_42599(DAMAGE_CROSS_TEXTURE, false);

   public NightFuryPlasmaRenderer(class_5617.class_5618 context) {
      super(context);
      // The shadow radius is zero, so the projectile casts no shadow, unlike the dragon renderer,
      // which starts at 1.25.
      this.field_4673 = 0.0F;
   }

   /**
    * Block light is 15 at every position, whatever the projectile's surroundings.
    */
   protected int method_24087(NightFuryPlasmaProjectile projectile, class_2338 pos) {
      return 15;
   }

   public void method_3936(
      NightFuryPlasmaProjectile projectile, float entityYaw, float partialTick, class_4587 poseStack, class_4597 buffer, int packedLight
   ) {
      // The pose is pushed here and popped before the superclass call, so the offset and the
      // camera turn apply only to the plasma quads.
      poseStack.method_22903();
      // The offset is the visual position minus the interpolated entity position. For example, a
      // visual point 0.5 above the entity gives (0, 0.5, 0), so the quads land where
      // DragonBreathVisuals places the breath rather than at the entity origin.
      class_243 offset = DragonBreathVisuals.position(projectile, partialTick).method_1020(projectile.method_30950(partialTick));
      poseStack.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
      // Turning by the camera orientation makes every quad, which is drawn flat in its local XY
      // plane, face the viewer.
      poseStack.method_22907(this.field_4676.method_24197());
      if (projectile.isDetonating()) {
         renderDetonation(projectile, partialTick, poseStack, buffer);
      } else {
         renderTravel(projectile, partialTick, poseStack, buffer);
      }

      poseStack.method_22909();
      super.method_3936(projectile, entityYaw, partialTick, poseStack, buffer, packedLight);
   }

   private static void renderTravel(NightFuryPlasmaProjectile projectile, float partialTick, class_4587 poseStack, class_4597 buffer) {
      // The age in ticks includes the partial tick, so the pulse and the frame choice move
      // smoothly between ticks.
      float age = projectile.field_6012 + partialTick;
      // The pulse swings between 0.92 and 1.08 of the base size, and all four layers share this
      // factor.
      float pulse = 1.0F + 0.08F * (float)Math.sin(age * 0.9F);
      float effectScale = projectile.travelEffectScale();
      // Both strips advance one frame every 1/0.6 ticks, and floorMod keeps the index
      // non-negative. At age 10, (int)6 gives aura frame 1 (u from 0.2 to 0.4) and smoke frame 6
      // (u from 6/7 to 1).
      int auraFrame = Math.floorMod((int)(age * 0.6F), 5);
      float auraU0 = auraFrame / 5.0F;
      float auraU1 = (auraFrame + 1) / 5.0F;
      int smokeFrame = Math.floorMod((int)(age * 0.6F), 7);
      float smokeU0 = smokeFrame / 7.0F;
      float smokeU1 = (smokeFrame + 1) / 7.0F;
      // Layer sizes shrink from the glow at 1.75 through the smoke and the aura to the core at
      // 0.82, each with its own colour and alpha. The glow and the core use the full texture
      // width.
      drawBillboard(poseStack, buffer.getBuffer(GLOW_RENDER_TYPE), 1.75F * pulse * effectScale, 243, 43, 189, 150, 0.0F, 1.0F);
      drawBillboard(poseStack, buffer.getBuffer(SMOKE_RENDER_TYPE), 1.55F * pulse * effectScale, 173, 72, 241, 115, smokeU0, smokeU1);
      drawBillboard(poseStack, buffer.getBuffer(AURA_RENDER_TYPE), 1.35F * pulse * effectScale, 173, 72, 241, 225, auraU0, auraU1);
      drawBillboard(poseStack, buffer.getBuffer(CORE_RENDER_TYPE), 0.82F * pulse * effectScale, 180, 101, 241, 255, 0.0F, 1.0F);
   }

   private static void renderDetonation(NightFuryPlasmaProjectile projectile, float partialTick, class_4587 poseStack, class_4597 buffer) {
      // For progress from 0 to 1, fade falls from 1 to 0, and flashFade squares it so the cross
      // and the sphere dim sooner. At progress 0.5 the ring glow alpha is 103 (from 205 times
      // 0.5), while the sphere drops to 64.
      float progress = projectile.getDetonationProgress(partialTick);
      float fade = 1.0F - progress;
      float flashFade = fade * fade;
      float effectScale = projectile.impactEffectScale();
      // Each sprite grows linearly with progress from its base size. The outer ring glow grows
      // fastest, from 2.1 to 8.9 at progress 1, before the impact scale is applied.
      drawBillboard(
         poseStack, buffer.getBuffer(IMPACT_RING_GLOW_RENDER_TYPE), (2.1F + progress * 6.8F) * effectScale, 255, 92, 226, alpha(205.0F * fade), 0.0F, 1.0F
      );
      drawBillboard(
         poseStack, buffer.getBuffer(IMPACT_RING_RENDER_TYPE), (1.75F + progress * 5.7F) * effectScale, 196, 112, 255, alpha(240.0F * fade), 0.0F, 1.0F
      );
      drawBillboard(
         poseStack, buffer.getBuffer(DAMAGE_CROSS_RENDER_TYPE), (1.45F + progress * 2.4F) * effectScale, 255, 162, 238, alpha(230.0F * flashFade), 0.0F, 1.0F
      );
      drawBillboard(
         poseStack, buffer.getBuffer(IMPACT_SPHERE_RENDER_TYPE), (1.25F + progress * 3.6F) * effectScale, 226, 119, 255, alpha(255.0F * flashFade), 0.0F, 1.0F
      );
   }

   /**
    * Rounds the value and clamps it to 0..255, so a negative fade gives alpha 0 instead of an
    * out-of-range channel value.
    */
   private static int alpha(float value) {
      return class_3532.method_15340(Math.round(value), 0, 255);
   }

   private static void drawBillboard(class_4587 poseStack, class_4588 consumer, float size, int red, int green, int blue, int alpha, float u0, float u1) {
      // Builds one quad centred on the pose origin, with corners in the order bottom-left,
      // bottom-right, top-right, top-left. v is 1 at the bottom and 0 at the top so the texture
      // stands upright, and u0..u1 selects one slice of a horizontal frame strip. A size of 2 puts
      // the corners at ±1.
      float halfSize = size * 0.5F;
      class_4587.class_4665 pose = poseStack.method_23760();
      vertex(consumer, pose, -halfSize, -halfSize, u0, 1.0F, red, green, blue, alpha);
      vertex(consumer, pose, halfSize, -halfSize, u1, 1.0F, red, green, blue, alpha);
      vertex(consumer, pose, halfSize, halfSize, u1, 0.0F, red, green, blue, alpha);
      vertex(consumer, pose, -halfSize, halfSize, u0, 0.0F, red, green, blue, alpha);
   }

   private static void vertex(class_4588 consumer, class_4587.class_4665 pose, float x, float y, float u, float v, int red, int green, int blue, int alpha) {
      // Each vertex gets the given colour and uv, the overlay constant, a fixed packed light value
      // and an upward normal (0, 1, 0).
      consumer.method_56824(pose, x, y, 0.0F)
         .method_1336(red, green, blue, alpha)
         .method_22913(u, v)
         .method_22922(class_4608.field_21444)
         .method_60803(15728880)
         .method_60831(pose, 0.0F, 1.0F, 0.0F);
   }

   /**
    * The core texture is reported in every state, while the passes bind their own textures through
    * their render types.
    */
   public class_2960 method_3931(NightFuryPlasmaProjectile projectile) {
      return CORE_TEXTURE;
   }
}
