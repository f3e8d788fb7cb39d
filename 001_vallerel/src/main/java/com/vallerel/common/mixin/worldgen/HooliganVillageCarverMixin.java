/*
 * Before carvers run for a generation step, replaces the additional mask of that step's carving
 * mask in a class_2839 chunk. The new mask comes from HooliganVillageCarvingProtection.compose,
 * given the structure manager, the chunk and the previously installed mask, so the old mask is
 * handed on rather than dropped.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.village.HooliganVillageCarvingProtection;

import net.minecraft.class_2791;
import net.minecraft.class_2839;
import net.minecraft.class_2893;
import net.minecraft.class_3233;
import net.minecraft.class_3754;
import net.minecraft.class_4543;
import net.minecraft.class_5138;
import net.minecraft.class_6643;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3754.class)
public abstract class HooliganVillageCarverMixin {
	@Inject(method = "applyCarvers", at = @At("HEAD"))
	private void bda$preserveQualifiedTerraceRoof(
		class_3233 pLevel,
		long pSeed,
		class_7138 pRandom,
		class_4543 pBiomes,
		class_5138 pStructures,
		class_2791 pChunk,
		class_2893.class_2894 pStep,
		CallbackInfo pCallback
	) {
		// Other chunk types are left with their masks unchanged.
		if (!(pChunk instanceof class_2839 protoChunk)) return;

		class_6643 carvingMask = protoChunk.method_28510(pStep);
		// Read through CarvingMaskAccessor because the field has no public getter.
		class_6643.class_6828 previous = ((CarvingMaskAccessor)carvingMask).bda$additionalMask();
		carvingMask.method_39785(
			HooliganVillageCarvingProtection.compose(pStructures, pChunk, previous)
		);
	}
}
