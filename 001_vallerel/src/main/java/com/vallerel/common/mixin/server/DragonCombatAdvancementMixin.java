/*
 * Injects at the tail of die on class_1309, so each death is passed with its damage source to
 * DragonCombatAdvancements.killed after the original body has finished.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.server.advancement.DragonCombatAdvancements;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class DragonCombatAdvancementMixin {
	@Inject(method = "die", at = @At("TAIL"))
	private void bda$creditHostileDragonKill(class_1282 pSource, CallbackInfo pCallback) {
		// No filter is applied here, so the call happens for every class_1309 death, not only
		// dragon deaths.
		DragonCombatAdvancements.killed((class_1309)(Object)this, pSource);
	}
}
