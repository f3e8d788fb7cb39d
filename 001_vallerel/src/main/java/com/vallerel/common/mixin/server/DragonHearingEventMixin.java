/*
 * Appends a hook to the tail of gameEvent on class_3218 so that every game event this level
 * handles, with its position and context, is also passed to DragonHearingEvents.record. Because it
 * runs after the original body, the vanilla handling happens first, and what is kept is left to
 * record.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.entity.dragon.perception.DragonHearingEvents;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5712;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class DragonHearingEventMixin {
	@Inject(method = "gameEvent", at = @At("TAIL"))
	private void bda$rememberAudibleEvent(class_6880<class_5712> pEvent, class_243 pPosition,
			class_5712.class_7397 pContext, CallbackInfo pCallback) {
		DragonHearingEvents.record((class_3218)(Object)this, pEvent, pPosition, pContext);
	}
}
