package com.vallerel.bda.mixin;

import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_4284;
import net.neoforged.neoforge.common.IOUtilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Waits for NeoForge's pending IO work before the dragon-egg lifecycle saved
 * data is read from disk, so the read sees the last queued save.
 */
@Mixin(class_26.class)
abstract class DragonEggSavedDataReadMixin {

    @Inject(method = "readTagFromDisk", at = @At("HEAD"))
    private void bda$awaitDragonEggPrimarySave(
            String savedDataId,
            class_4284 type,
            int targetVersion,
            CallbackInfoReturnable<class_2487> callback
    ) {
        // Only this saved-data id waits on the IO worker; every other read proceeds without
        // blocking.
        if ("bda_dragon_egg_lifecycle".equals(savedDataId)) {
            IOUtilities.waitUntilIOWorkerComplete();
        }
    }
}
