/*
 * Generated getter for the additionalMask field of class_6643; HooliganVillageCarverMixin reads it
 * before replacing that mask.
 */
package com.vallerel.common.mixin.worldgen;

import net.minecraft.class_6643;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_6643.class)
public interface CarvingMaskAccessor {
	@Accessor("additionalMask")
	class_6643.class_6828 bda$additionalMask();
}
