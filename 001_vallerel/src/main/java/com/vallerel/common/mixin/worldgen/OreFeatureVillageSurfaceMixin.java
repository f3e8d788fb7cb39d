/*
 * Runs after canPlaceOre. It turns a true result into false when
 * HooliganVillageVegetationGuard.blocksExposedOre, given the position, the target's field_29069
 * and the adjacent-state lookup, reports the spot.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.village.HooliganVillageVegetationGuard;

import java.util.function.Function;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3122;
import net.minecraft.class_3124;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Leaves vanilla ore checks intact, then rejects placements that the village guard reports as
 * exposed settlement ground.
 */
@Mixin(class_3122.class)
public abstract class OreFeatureVillageSurfaceMixin {
	@Inject(method = "canPlaceOre", at = @At("RETURN"), cancellable = true)
	private static void bda$preserveExposedSettlementGround(
		class_2680 pState,
		Function<class_2338, class_2680> pAdjacentState,
		class_5819 pRandom,
		class_3124 pConfig,
		class_3124.class_5876 pTarget,
		class_2338.class_2339 pPosition,
		CallbackInfoReturnable<Boolean> pResult
	) {
		// getReturnValueZ reads the primitive result. A false result skips the guard, so this hook
		// can only remove placements and never adds one.
		if (pResult.getReturnValueZ() &&
			HooliganVillageVegetationGuard.blocksExposedOre(pPosition, pTarget.field_29069, pAdjacentState)) {
			pResult.setReturnValue(false);
		}
	}
}
