/*
 * Hooks the head of serverAiStep on class_1308 so that mobs implementing the dragon access
 * interfaces start navigation and update awareness before the rest of the AI step runs. The two
 * checks are independent, so a mob may implement either interface, both, or neither.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;

import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class DragonAwarenessTickMixin {
	@Inject(method = "serverAiStep", at = @At("HEAD"))
	private void bda$senseBeforeDecisions(CallbackInfo pCallback) {
		// beginTick on the navigation runs first, ahead of the awareness tick, on every server AI
		// step of such a mob.
		if (this instanceof DragonNavigationAccess dragonNavigation) {
			dragonNavigation.dragonNavigation().beginTick();
		}
		// Awareness is ticked at the start of the AI step, before any goal makes its decisions.
		if (this instanceof DragonAwarenessAccess dragon) {
			// The cast through Object hands the mixin's target instance itself to the awareness
			// tick as the mob.
			dragon.dragonAwareness().tick((class_1308)(Object)this);
		}
	}
}
