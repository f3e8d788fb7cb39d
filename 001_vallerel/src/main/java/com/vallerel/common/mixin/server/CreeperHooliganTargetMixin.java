/*
 * Intercepts setTarget on class_1308 at its head so that an instance of class_1548 never ends up
 * with a HooliganEntity passed through as its target.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.entity.hooligan.HooliganEntity;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1548;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class CreeperHooliganTargetMixin {
	// Creepers never target Hooligans; any such target is cleared instead.
	@Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
	private void bda$ignoreHooliganTarget(class_1309 pTarget, CallbackInfo pCallback) {
		if ((Object)this instanceof class_1548 creeper && pTarget instanceof HooliganEntity) {
			// method_5980 is called with null before cancelling, so the original setTarget body
			// never runs for a Hooligan argument. Any other receiver or target falls through
			// unchanged.
			creeper.method_5980(null);
			pCallback.cancel();
		}
	}
}
