/*
 * Before stored structure starts are unpacked, hands the tag to
 * HooliganVillageStructureMigration.migrate. The hook never cancels and the tag is not replaced,
 * so vanilla unpacking reads whatever migrate changed in the tag itself.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.village.HooliganVillageStructureMigration;

import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2852;
import net.minecraft.class_3195;
import net.minecraft.class_3449;
import net.minecraft.class_6625;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2852.class)
public abstract class HooliganVillageStructureMigrationMixin {
	/**
	 * Static because unpackStructureStart is a static method.
	 */
	@Inject(method = "unpackStructureStart", at = @At("HEAD"))
	private static void bda$keepOffshoreVillageIdentity(
		class_6625 pContext,
		class_2487 pTag,
		long pSeed,
		CallbackInfoReturnable<Map<class_3195, class_3449>> pCallback
	) {
		HooliganVillageStructureMigration.migrate(pTag);
	}
}
