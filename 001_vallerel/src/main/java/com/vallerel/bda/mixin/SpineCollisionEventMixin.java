/*
 * Sits around NeoForge's projectile impact hook without changing its outcome.
 */
package com.vallerel.bda.mixin;

import com.vallerel.common.entity.projectile.SpineCollisionAudit;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1676;
import net.minecraft.class_239;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = EventHooks.class, remap = false)
abstract class SpineCollisionEventMixin {

    /**
     * Reports the actual result of NeoForge's projectile impact event to the
     * spine collision audit.
     */
    @WrapMethod(method = "onProjectileImpact")
    private static boolean bda$observeActualCancellation(
            class_1676 projectile,
            class_239 hit,
            Operation<Boolean> original
    ) {
        boolean canceled = original.call(projectile, hit);
        // The audit is told only after the original call completes, so it sees the final result.
        // The same boolean is then returned unchanged.
        SpineCollisionAudit.platformCancellation(projectile, hit, canceled);
        return canceled;
    }
}
