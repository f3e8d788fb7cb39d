/*
 * Reads a noise interpolator's slice0 and slice1 arrays and its noise filler. The nested target
 * class is named by string.
 */
package com.vallerel.common.mixin.worldgen;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$NoiseInterpolator")
public interface NoiseInterpolatorSliceAccessor {
	@Accessor("slice0") double[][] bda$leftSlice();
	@Accessor("slice1") double[][] bda$rightSlice();
	@Accessor("noiseFiller") class_6910 bda$noiseFiller();
}
