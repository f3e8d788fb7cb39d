/*
 * Cancels first-person hand and held-item rendering whenever NaturalTamingPresentation reports a
 * contact for the player. The level renderer hook draws a first-person taming arm separately.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.render.entity.NaturalTamingPresentation;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class NaturalTamingFirstPersonHandMixin {
    @Inject(
            method = "renderHandsWithItems",
            at = @At("HEAD"),
            cancellable = true
    )
    private void bda$useWorldContactHand(
            float partialTick,
            class_4587 poseStack,
            class_4597.class_4598 bufferSource,
            class_746 player,
            int packedLight,
            CallbackInfo callback
    ) {
        // Any non-null contact cancels the whole method, so neither hand nor held item is drawn
        // this frame.
        if (NaturalTamingPresentation.contact(player) != null) {
            callback.cancel();
        }
    }
}
