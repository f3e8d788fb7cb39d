/*
 * After doCreateBiomes has filled a chunk's biomes, passes the generator's biome source, the chunk
 * and pRandom.method_42371() to RedDeathVolcanoBiomeOverlay.applyToGeneratedChunk. Because it runs
 * at RETURN, whatever the overlay writes comes after vanilla's fill and is not overwritten by it.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.volcano.RedDeathVolcanoBiomeOverlay;

import net.minecraft.class_2791;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_6748;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3754.class)
public abstract class NoiseBasedChunkGeneratorVolcanoBiomeMixin {
	@Inject(method = "doCreateBiomes", at = @At("RETURN"))
	private void bda$finishIslandBiomes(
		class_6748 pBlender,
		class_7138 pRandom,
		class_5138 pStructures,
		class_2791 pChunk,
		CallbackInfo pCallback
	) {
		class_3754 generator = (class_3754)(Object)this;
		RedDeathVolcanoBiomeOverlay.applyToGeneratedChunk(
			generator.method_12098(), pChunk, pRandom.method_42371()
		);
	}
}
