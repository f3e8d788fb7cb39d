/*
 * Hooks the start of isPlacementChunk. When the placement is marked in
 * RedDeathVolcanoRegionalLayout and its ring list holds exactly one chunk, any chunk the layout
 * calls a regional start around that chunk is accepted. In every other case no value is set, so
 * vanilla's own check decides.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.volcano.RedDeathVolcanoRegionalLayout;

import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_6871;
import net.minecraft.class_7869;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Accepts the regional start chunks around the single Red Death volcano ring position as placement chunks.
 */
@Mixin(class_6871.class)
public abstract class ConcentricRingsStructurePlacementMixin {
	@Inject(method = "isPlacementChunk", at = @At("HEAD"), cancellable = true)
	private void bda$includeRedDeathVolcanoRegionalStarts(
		class_7869 pState,
		int pChunkX,
		int pChunkZ,
		CallbackInfoReturnable<Boolean> pCallback
	) {
		class_6871 placement = (class_6871)(Object)this;
		if (!RedDeathVolcanoRegionalLayout.isMarked(placement)) return;

		List<class_1923> ringPositions = pState.method_46707(placement);
		// A missing list, or one not holding exactly one chunk, falls back to the vanilla check.
		if (ringPositions == null || ringPositions.size() != 1) return;

		if (RedDeathVolcanoRegionalLayout.isRegionalStart(ringPositions.getFirst(), pChunkX, pChunkZ)) {
			// Only ever sets true, so chunks that are not regional starts, the ring chunk among
			// them, are still judged by vanilla.
			pCallback.setReturnValue(true);
		}
	}
}
