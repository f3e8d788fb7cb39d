/*
 * Gives each class_3218 a DragonGenerationSpawnData and exposes it through
 * DragonGenerationSpawnAccess. The data is fetched from the storage returned by method_17983,
 * using DragonGenerationSpawnData.FACTORY and the key bda_dragon_generation_sites.
 */
package com.vallerel.common.mixin.worldgen;

import com.vallerel.common.worldgen.DragonGenerationSpawnAccess;
import com.vallerel.common.worldgen.DragonGenerationSpawnData;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class DragonGenerationLevelMixin implements DragonGenerationSpawnAccess {
	@Unique private DragonGenerationSpawnData bda$generationSites;

	/**
	 * Runs at the end of the constructor, so the getter returns the loaded data as soon as
	 * construction has returned.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void bda$loadGenerationSitesBeforeWorkerPublication(CallbackInfo pCallback) {
		bda$generationSites = ((class_3218)(Object)this).method_17983().method_17924(
			DragonGenerationSpawnData.FACTORY,
			"bda_dragon_generation_sites"
		);
	}

	@Override public DragonGenerationSpawnData bda$dragonGenerationSpawnData() { return bda$generationSites; }
}
