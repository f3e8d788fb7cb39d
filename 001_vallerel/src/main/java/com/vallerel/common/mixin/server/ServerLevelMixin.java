/*
 * Wraps each level save so that a flushed, non-skipped save is bracketed by the dragon egg
 * coordinator's save proof. The proof begins before the real save; only when that save returns
 * normally are the persisted entity ids collected and handed on, and the proof is ended in every
 * case, including on an exception.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3218;
import net.minecraft.class_3536;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_3218.class)
public abstract class ServerLevelMixin {

    @WrapMethod(method = "save")
    private void bda$wrapFlushedSave(
            class_3536 pProgressListener, boolean pFlush, boolean pSkipSave,
            Operation<Void> pOriginal
    ) {
        class_3218 level = (class_3218) (Object) this;
        // Other saves run with no coordinator calls at all.
        boolean proofSave = pFlush && !pSkipSave;
        if (proofSave) {
            DragonEggPersistenceCoordinator.beginParentSaveProof(level);
        }
        try {
            pOriginal.call(pProgressListener, pFlush, pSkipSave);
            if (proofSave) {
                // The save went through; hand the persisted entity ids to the egg coordinator.
                Set<UUID> persistedEntityIds =
                        DragonEggPersistenceCoordinator.completeParentSaveProof(level);
                DragonEggPersistenceCoordinator.afterSuccessfulLevelSave(level,
                        persistedEntityIds);
            }
        } finally {
            if (proofSave) {
                DragonEggPersistenceCoordinator.endParentSaveProof(level);
            }
        }
    }
}
