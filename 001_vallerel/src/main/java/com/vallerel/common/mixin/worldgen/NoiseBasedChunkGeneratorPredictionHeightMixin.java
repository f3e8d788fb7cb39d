/*
 * Lets VillagePredictionSurfaceScope override getBaseHeight. At the start of each call it receives
 * the generator and all the arguments. A non-null Integer becomes the returned height and
 * vanilla's computation is skipped.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.village.VillagePredictionSurfaceScope;

import net.minecraft.class_2902;
import net.minecraft.class_3754;
import net.minecraft.class_5539;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3754.class)
public abstract class NoiseBasedChunkGeneratorPredictionHeightMixin {
	@Inject(method = "getBaseHeight", at = @At("HEAD"), cancellable = true)
	private void bda$exactPredictionHeight(
		int x,
		int z,
		class_2902.class_2903 type,
		class_5539 height,
		class_7138 random,
		CallbackInfoReturnable<Integer> callback
	) {
		Integer result = VillagePredictionSurfaceScope.exactHeight(
			(class_3754)(Object)this, x, z, type, height, random
		);
		// Null means no override and vanilla runs; any non-null value, including 0, is returned as
		// the height.
		if (result != null) callback.setReturnValue(result);
	}
}
