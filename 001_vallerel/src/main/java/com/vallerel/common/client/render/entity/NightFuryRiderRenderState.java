/*
 * A deprecated static front that forwards both rider render calls unchanged to
 * DragonRiderRenderState.
 */
package com.vallerel.common.client.render.entity;

import net.minecraft.class_1657;

@Deprecated(
   forRemoval = false
)
public final class NightFuryRiderRenderState {
   /**
    * The private constructor keeps the class from being instantiated.
    */
   private NightFuryRiderRenderState() {
   }

   public static boolean shouldSuppressVanillaRender(class_1657 pPlayer) {
      return DragonRiderRenderState.shouldSuppressVanillaRender(pPlayer);
   }

   public static void runAnimatedRiderPass(Runnable pRender) {
      DragonRiderRenderState.runAnimatedRiderPass(pRender);
   }
}
