/*
 * Cancels block placement during world generation when either vegetation guard check refuses it.
 * Both checks run at the head of setBlock, so a refused placement never reaches the original
 * method body. The caller then sees false, as if the placement failed.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.village.HooliganVillageVegetationGuard;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3233;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3233.class)
public abstract class WorldGenRegionVegetationMixin {

    /**
     * With cancellable set, setReturnValue(false) cancels the rest of setBlock. Without a refusal
     * the original method runs unchanged.
     */
    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void bda$keepNaturalVegetationOutsideSettlement(final class_2338 pPosition,
            final class_2680 pState, final int pFlags, final int pRecursionLeft,
            final CallbackInfoReturnable<Boolean> pResult) {
        // The second check needs the target type, so this is cast through Object because the mixin
        // class does not extend class_3233. The checks short-circuit, so the second runs only when
        // the first allows the placement.
        if (HooliganVillageVegetationGuard.blocksPlacement(this, pPosition, pState)
                || HooliganVillageVegetationGuard.blocksForeignTemplateWaterReplacement(
                        (class_3233) (Object) this, pPosition, pState)) {
            pResult.setReturnValue(false);
        }
    }
}
