package com.vallerel.bda.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.IOUtilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Waits for NeoForge's pending IO work before the dragon-egg lifecycle saved
 * data is read from disk, so the read sees the last queued save.
 */
@Mixin(DimensionDataStorage.class)
abstract class DragonEggSavedDataReadMixin {

    @Inject(method = "readTagFromDisk", at = @At("HEAD"))
    private void bda$awaitDragonEggPrimarySave(
            String savedDataId,
            DataFixTypes type,
            int targetVersion,
            CallbackInfoReturnable<CompoundTag> callback
    ) {
        // Only this saved-data id waits on the IO worker; every other read proceeds without
        // blocking.
        if ("bda_dragon_egg_lifecycle".equals(savedDataId)) {
            IOUtilities.waitUntilIOWorkerComplete();
        }
    }
}
