package com.vallerel.common.mixin.client;

import com.vallerel.common.entity.boss.RedDeathCombatVolume;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs the renderer's pick with its partial tick made available to the boss combat volume,
 * so the boss is picked at the same frame that is rendered.
 */
@Mixin(class_757.class)
public abstract class RedDeathPickFrameMixin {

	@WrapMethod(method = "pick(Lnet/minecraft/world/entity/Entity;DDF)Lnet/minecraft/world/phys/HitResult;")
	private class_239 bda$sampleRenderedBossFrame(
			class_1297 entity,
			double blockReach,
			double entityReach,
			float partialTick,
			Operation<class_239> original) {
		// The partial tick is set only for the duration of the original pick call, so volume
		// lookups made during that pick use the rendered frame.
		return RedDeathCombatVolume.withPickPartialTick(
				partialTick,
				() -> original.call(entity, blockReach, entityReach, partialTick));
	}
}
