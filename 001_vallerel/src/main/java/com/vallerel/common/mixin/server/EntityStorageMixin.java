/*
 * Reports every entity chunk write to the dragon egg persistence coordinator. The constructor hook
 * stores the level that owns this storage. The write wrapper then runs the original region write
 * and passes that level, the serialized tag and the write's future to the coordinator. It returns
 * the same future. The level must be set at construction before any write goes through the
 * wrapper.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_5565;
import net.minecraft.class_9172;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_5565.class)
public abstract class EntityStorageMixin {
    /**
     * Set once when construction ends and read on every wrapped write; it is null until the
     * constructor hook has run.
     */
    @Unique private class_3218 bda$level;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bda$rememberLevel(class_9172 pStorage, class_3218 pLevel, Executor pMainThreadExecutor,
            CallbackInfo pCallback) {
        bda$level = pLevel;
    }

    @WrapOperation(method = "storeEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/storage/SimpleRegionStorage;write(Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/nbt/CompoundTag;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Void> bda$recordSerializedEntities(class_9172 pStorage, class_1923 pChunkPos,
            @Nullable class_2487 pSerializedChunk, Operation<CompletableFuture<Void>> pOriginal) {
        // The original write runs first, so the coordinator gets the real future. The caller gets
        // that same future back, and a null tag is passed through as it came.
        CompletableFuture<Void> write = pOriginal.call(pStorage, pChunkPos, pSerializedChunk);
        // Each entity chunk that a level save serializes is handed, with its write, to the egg
        // coordinator; outside a proof save it records nothing.
        DragonEggPersistenceCoordinator.recordParentSaveProof(bda$level, pSerializedChunk, write);
        return write;
    }
}
