/*
 * Intercepts ring-position generation at its start, but only for the structure set matching
 * RED_DEATH_VOLCANO_STRUCTURE_SET_KEY. For that set it skips the vanilla computation and asks
 * RedDeathVolcanoRingSelector for one chunk. It then records the placement and chunk in
 * RedDeathVolcanoRegionalLayout and returns an already completed result. Every other set falls
 * through untouched.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoRegionalLayout;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoRingSelector;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1923;
import net.minecraft.class_1966;
import net.minecraft.class_6871;
import net.minecraft.class_6880;
import net.minecraft.class_7059;
import net.minecraft.class_7869;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the ring positions of the Red Death volcano structure set with the single selected chunk.
 */
@Mixin(class_7869.class)
public abstract class ChunkGeneratorStructureStateMixin {
	/**
	 * The biome source, passed to both the selector and the regional layout.
	 */
	@Shadow
	@Final
	private class_1966 field_40901;

	@Inject(method = "generateRingPositions", at = @At("HEAD"), cancellable = true)
	private void bda$resolveRedDeathVolcanoRing(
		class_6880<class_7059> pStructureSet,
		class_6871 pPlacement,
		CallbackInfoReturnable<CompletableFuture<List<class_1923>>> pCallback
	) {
		if (!pStructureSet.method_40225(BDAWorldgenTypes.RED_DEATH_VOLCANO_STRUCTURE_SET_KEY)) return;

		class_7869 state = (class_7869)(Object)this;
		class_1923 selected = RedDeathVolcanoRingSelector.select(
			field_40901, state.method_46713().method_42371(), state.method_46714()
		);
		// Registered before the result is published, because the isPlacementChunk hook acts only
		// on placements RedDeathVolcanoRegionalLayout reports as marked.
		RedDeathVolcanoRegionalLayout.remember(pPlacement, field_40901, state.method_46714(), selected);
		// A one-element list, so this set's ring positions always have exactly the size 1 that
		// ConcentricRingsStructurePlacementMixin requires.
		pCallback.setReturnValue(CompletableFuture.completedFuture(List.of(selected)));
	}
}
