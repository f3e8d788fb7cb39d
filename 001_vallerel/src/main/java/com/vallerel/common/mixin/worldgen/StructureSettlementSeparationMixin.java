/*
 * After a structure's generate returns, a start for which method_16657 is true is passed to
 * VillageSettlementSeparation.resolve. Resolve also gets a class_3195.class_7149 rebuilt from
 * generate's arguments, and its result replaces the returned start. Starts failing method_16657
 * are returned untouched.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.village.VillageSettlementSeparation;

import java.util.function.Predicate;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2794;
import net.minecraft.class_3195;
import net.minecraft.class_3449;
import net.minecraft.class_3485;
import net.minecraft.class_5455;
import net.minecraft.class_5539;
import net.minecraft.class_6880;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3195.class)
public abstract class StructureSettlementSeparationMixin {
	@Inject(method = "generate", at = @At("RETURN"), cancellable = true)
	private void bda$separateSettlements(
		class_5455 pRegistries,
		class_2794 pGenerator,
		class_1966 pBiomes,
		class_7138 pRandom,
		class_3485 pTemplates,
		long pSeed,
		class_1923 pChunk,
		int pReferences,
		class_5539 pHeight,
		Predicate<class_6880<class_1959>> pValidBiome,
		CallbackInfoReturnable<class_3449> pCallback
	) {
		// Starts for which method_16657 is false skip resolve entirely.
		if (!pCallback.getReturnValue().method_16657()) return;
		// The context is built only from generate's arguments. pReferences is not part of it, so
		// resolve never sees that value.
		pCallback.setReturnValue(VillageSettlementSeparation.resolve(
			new class_3195.class_7149(
				pRegistries,
				pGenerator,
				pBiomes,
				pRandom,
				pTemplates,
				pSeed,
				pChunk,
				pHeight,
				pValidBiome
			),
			pCallback.getReturnValue()
		));
	}
}
