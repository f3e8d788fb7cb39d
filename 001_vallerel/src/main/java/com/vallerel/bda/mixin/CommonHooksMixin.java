/*
 * Wraps NeoForge's onPlaceItemIntoWorld in a dragon-egg placement boundary that is opened before
 * the call and always closed after it. If the call throws, the coordinator's abort decides whether
 * this code undoes the captured snapshots itself before rethrowing. Each snapshot restore inside
 * the hook is also redirected: server-level snapshots consult the coordinator first and fall back
 * to a plain restore only when no branch claims the position.
 */
package com.vallerel.bda.mixin;

import com.vallerel.common.block.entity.DragonEggBlockEntity;
import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1269;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Brackets NeoForge's item placement hook with the dragon-egg placement
 * boundary, and routes the hook's snapshot rollback through the dragon-egg
 * persistence coordinator so pending egg placements are not simply restored.
 */
@Mixin(value = CommonHooks.class, remap = false)
abstract class CommonHooksMixin {

    @WrapMethod(method = "onPlaceItemIntoWorld")
    private static class_1269 bda$wrapDragonEggPlacementBoundary(
            class_1838 context,
            Operation<class_1269> original
    ) {
        DragonEggPersistenceCoordinator.beginPlacementBoundary();
        try {
            return original.call(context);
        } catch (RuntimeException | Error throwable) {
            // This stays false if abort itself throws. In that case the snapshots are cleared
            // without being restored, and the cleanup failure is attached as a suppressed
            // exception.
            boolean mutationOwned = false;
            try {
                mutationOwned = DragonEggPersistenceCoordinator.abortPlacementBoundary();
            } catch (RuntimeException | Error cleanupFailure) {
                throwable.addSuppressed(cleanupFailure);
            }

            class_1937 level = context.method_8045();
            level.captureBlockSnapshots = false;
            if (mutationOwned) {
                /* Undo the captured block changes, newest first. */
                for (int index = level.capturedBlockSnapshots.size() - 1; index >= 0; index--) {
                    try {
                        // The restoring flag is raised for each snapshot and lowered in finally. A
                        // failed restore is recorded as suppressed and the loop moves on to the
                        // next older snapshot. Each restore uses that snapshot's own flags with
                        // bit 2 ORed in.
                        level.restoringBlockSnapshots = true;
                        level.capturedBlockSnapshots.get(index).restore(
                                level.capturedBlockSnapshots.get(index).getFlags() | 2
                        );
                    } catch (RuntimeException | Error rollbackFailure) {
                        throwable.addSuppressed(rollbackFailure);
                    } finally {
                        level.restoringBlockSnapshots = false;
                    }
                }
            }
            // The list is cleared on every failure path, whether or not the mutation was owned.
            level.capturedBlockSnapshots.clear();
            // The original throwable is rethrown, carrying any cleanup or rollback failures as
            // suppressed exceptions.
            throw throwable;
        } finally {
            // This runs on success and on failure, so each begin is matched by one end; on failure
            // it runs after abort.
            DragonEggPersistenceCoordinator.endPlacementBoundary();
        }
    }

    @Redirect(
            method = "onPlaceItemIntoWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/common/util/BlockSnapshot;restore(I)Z",
                    remap = false
            ),
            remap = false
    )
    private static boolean bda$rollbackCancelledDragonEggPlacement(
            BlockSnapshot snapshot,
            int flags
    ) {
        // Snapshots from a non-server level skip the coordinator and fall through to the plain
        // restore.
        if (snapshot.getLevel() instanceof class_3218 level) {
            DragonEggPersistenceCoordinator.PlacementCancellationOutcome outcome =
                    DragonEggPersistenceCoordinator.cancelPendingPlacement(
                    level,
                    snapshot.getPos()
            );
            if (outcome == DragonEggPersistenceCoordinator.PlacementCancellationOutcome.RETAINED) {
                /* A retained placement keeps its block; skip the restore. */
                return false;
            }
            if (outcome == DragonEggPersistenceCoordinator.PlacementCancellationOutcome.NOT_PENDING
                    && level.method_8321(snapshot.getPos()) instanceof DragonEggBlockEntity blockEntity) {
                /* An egg without a pending placement rolls itself back
                 * instead of being restored from the snapshot. */
                blockEntity.cancelPlacementRollback(level);
                return false;
            }
        }

        // This is reached for server-level outcomes that are neither RETAINED nor a NOT_PENDING
        // egg block entity, and for every other level.
        return snapshot.restore(flags);
    }
}
