/*
 * Exposes the targetSelector field of class_1308 through bda$targetSelector, read by casting an
 * instance to this interface.
 */
package com.vallerel.common.mixin.server;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1308.class)
public interface MobTargetSelectorAccessor {
	@Accessor("targetSelector")
	class_1355 bda$targetSelector();
}
