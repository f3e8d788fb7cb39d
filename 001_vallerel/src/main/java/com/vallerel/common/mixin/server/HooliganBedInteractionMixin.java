/*
 * Wakes a sleeping HooliganEntity when kickVillagerOutOfBed runs on class_2244. It searches the
 * bed head's box enlarged by method_1014(1.0) for Hooligans whose method_6113 is true and whose
 * method_18398 holds that exact position. A match gets wakeForBedUse and makes the method return
 * true without running the original. With no match, the original continues.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.entity.hooligan.HooliganEntity;

import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_238;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2244.class)
public abstract class HooliganBedInteractionMixin {
	@Inject(method = "kickVillagerOutOfBed", at = @At("HEAD"), cancellable = true)
	private void bda$wakeHooligan(class_1937 pLevel, class_2338 pBedHead,
			CallbackInfoReturnable<Boolean> pInfo) {
		// Only the first Hooligan found sleeping in this bed is woken.
		for (HooliganEntity resident : pLevel.method_8390(HooliganEntity.class,
				new class_238(pBedHead).method_1014(1.0),
				entity -> entity.method_6113() && entity.method_18398()
						.filter(pBedHead::equals).isPresent())) {
			resident.wakeForBedUse();
			pInfo.setReturnValue(true);
			return;
		}
	}
}
