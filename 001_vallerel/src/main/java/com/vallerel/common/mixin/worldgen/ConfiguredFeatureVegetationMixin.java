/*
 * Vetoes configured-feature placement at its start when HooliganVillageVegetationGuard objects.
 * Features of class_2944 or class_4625 are checked with blocksTree, class_3085 with blocksLake and
 * class_2950 with blocksBlockBlob, each at the placement position. A veto makes place return false
 * before the feature runs.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.village.HooliganVillageVegetationGuard;

import net.minecraft.class_2338;
import net.minecraft.class_2794;
import net.minecraft.class_2944;
import net.minecraft.class_2950;
import net.minecraft.class_2975;
import net.minecraft.class_3031;
import net.minecraft.class_3085;
import net.minecraft.class_4625;
import net.minecraft.class_5281;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2975.class)
public abstract class ConfiguredFeatureVegetationMixin {
	@Inject(method = "place", at = @At("HEAD"), cancellable = true)
	private void bda$keepWholeTreesOutsideSettlement(
		class_5281 pLevel, class_2794 pGenerator, class_5819 pRandom, class_2338 pPosition,
		CallbackInfoReturnable<Boolean> pResult
	) {
		// comp_332 gives the feature behind this configured feature, and its class selects which
		// guard applies.
		class_3031<?> feature = ((class_2975<?, ?>)(Object)this).comp_332();
		if (
			(feature instanceof class_2944 || feature instanceof class_4625) &&
			HooliganVillageVegetationGuard.blocksTree(pLevel, pPosition)
		) {
			// Setting a value cancels place, but this method keeps running. The later checks can
			// only set the same false value again.
			pResult.setReturnValue(false);
		}

		if (feature instanceof class_3085 && HooliganVillageVegetationGuard.blocksLake(pLevel, pPosition)) {
			pResult.setReturnValue(false);
		}

		if (feature instanceof class_2950 && HooliganVillageVegetationGuard.blocksBlockBlob(pLevel, pPosition)) {
			pResult.setReturnValue(false);
		}
	}
}
