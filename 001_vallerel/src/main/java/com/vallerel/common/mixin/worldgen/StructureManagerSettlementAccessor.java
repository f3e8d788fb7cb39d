/*
 * Generated getter for the structureCheck field of class_5138. Together with
 * StructureCheckSettlementAccessor, it reaches the class_6830 storage held by that check.
 */
package com.vallerel.common.mixin.worldgen;

import net.minecraft.class_5138;
import net.minecraft.class_6832;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the structure manager's structure check. */
@Mixin(class_5138.class)
public interface StructureManagerSettlementAccessor {
	@Accessor("structureCheck")
	class_6832 bda$settlementStructureCheck();
}
