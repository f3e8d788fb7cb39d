package com.vallerel.common.mixin.client;

import com.vallerel.common.client.render.entity.RedDeathHitboxDebug;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.boss.RedDeathHitboxEntity;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the debug hitbox of the Red Death boss with its actual combat surface and
 * hides the debug hitboxes of its internal hitbox entities.
 */
@Mixin(class_898.class)
public abstract class RedDeathHitboxDebugMixin {

	/**
	 * Cancelling stops the vanilla box. The boss gets its combat surface drawn instead, and its
	 * hitbox parts draw nothing, so only one outline shows.
	 */
	@Inject(method = "renderHitbox", at = @At("HEAD"), cancellable = true)
	private static void bda$drawActualCombatSurface(
			class_4587 stack,
			class_4588 consumer,
			class_1297 entity,
			float partialTick,
			float red,
			float green,
			float blue,
			CallbackInfo callback) {
		if (entity instanceof RedDeathEntity boss) {
			RedDeathHitboxDebug.render(boss, stack, consumer, partialTick);
			callback.cancel();
		} else if (entity instanceof RedDeathHitboxEntity) {
			callback.cancel();
		}
	}
}
