package com.vallerel.common.mixin.worldgen;

import net.minecraft.class_6830;
import net.minecraft.class_6832;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the storage access of the structure check. */
@Mixin(class_6832.class)
public interface StructureCheckSettlementAccessor {
	/**
	 * Gives access to where the structure check reads stored structure data.
	 */
	@Accessor("storageAccess")
	class_6830 bda$settlementStorage();
}
