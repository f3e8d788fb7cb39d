/*
 * Lets the mounted dragon controls claim the primary attack button. While reservesPrimaryAttack
 * holds for this client, starting an attack returns false and held repeat attacks are skipped.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.dragon.MountedDragonClientControls;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class MountedPrimaryAttackMixin {
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void bda$reserveMountedPrimaryAttack(CallbackInfoReturnable<Boolean> callback) {
        // Setting false cancels vanilla startAttack and reports that no attack started.
        if (MountedDragonClientControls.reservesPrimaryAttack((class_310) (Object) this)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void bda$reserveMountedPrimaryAttackContinuation(boolean repeatedClick, CallbackInfo callback) {
        // Only repeated clicks are cancelled; a non-repeated continuation still runs vanilla code
        // even while the attack is reserved.
        if (repeatedClick && MountedDragonClientControls.reservesPrimaryAttack((class_310) (Object) this)) {
            callback.cancel();
        }
    }
}
