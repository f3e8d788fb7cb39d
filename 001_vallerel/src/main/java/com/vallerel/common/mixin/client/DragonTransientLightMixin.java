/*
 * Hooks the end of the block emission lookup and returns the larger of the normal value and the
 * transient dragon light at the same position. The dragon light can therefore only brighten a
 * block: normal 3 with transient 12 yields 12, while normal 14 with transient 12 stays 14.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.render.entity.DragonTransientLight;

import net.minecraft.class_2680;
import net.minecraft.class_3552;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises the block emission to the client-side transient dragon light level
 * when that is brighter.
 */
@Mixin(class_3552.class)
public abstract class DragonTransientLightMixin {

    @Inject(method = "getEmission", at = @At("RETURN"), cancellable = true)
    private void bda$transientEmission(long pPosition,
                                       class_2680 pState,
                                       CallbackInfoReturnable<Integer> pResult) {
        // The lookup receives this instance and the packed position, so the transient value is
        // resolved per engine and per block.
        int transientLight = DragonTransientLight.emission(this, pPosition);
        pResult.setReturnValue(Math.max(pResult.getReturnValue(), transientLight));
    }
}
