/*
 * Server entry points for mounted dragon attacks. Each handler looks up the dragon the player
 * controls and asks `DragonProfileServerService` whether the action is allowed. During active
 * flight it pairs the request with the authoritative aim input recorded for exactly that input
 * sequence. In flight a request without a matching input is dropped; on the ground the attack
 * starts with a null input. `requestPlasmaBlast` simply forwards to the primary ranged attack.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.entity.dragon.DragonFlightInput;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.MountedFlightSessionRegistry;
import com.vallerel.common.network.dragon.MountedPlasmaChargePayload;

import net.minecraft.class_3222;

public final class MountedDragonCombatServerService {
    private MountedDragonCombatServerService() {
    }

    /**
     * Only dragons that do not use a held ranged attack start here; held attacks go through
     * `setPlasmaCharge`.
     */
    public static void requestRangedAttack(class_3222 pPlayer, long pInputSequence) {
        MountedDragonHost dragon = MountedDragonHost.controlledMount(pPlayer);
        if (DragonProfileServerService.allowMountedPlasma(pPlayer)
                && dragon != null
                && !dragon.usesHeldMountedRangedAttack()) {
            var attackInput = authenticatedAttackInput(pPlayer, dragon, pInputSequence);
            if (!dragon.isMountedFlightActive() || attackInput != null) {
                dragon.tryStartMountedRangedAttack(pPlayer, attackInput);
            }
        }
    }

    public static void requestSecondaryRangedAttack(class_3222 pPlayer, long pInputSequence) {
        MountedDragonHost dragon = MountedDragonHost.controlledMount(pPlayer);
        if (dragon != null
                && dragon.usesMountedSecondaryRangedAttack()
                && DragonProfileServerService.allowMountedSecondaryRanged(pPlayer)) {
            var attackInput = authenticatedAttackInput(pPlayer, dragon, pInputSequence);
            if (!dragon.isMountedFlightActive() || attackInput != null) {
                dragon.tryStartMountedSecondaryRangedAttack(pPlayer, attackInput);
            }
        }
    }

    public static void requestPlasmaBlast(class_3222 pPlayer, long pInputSequence) {
        requestRangedAttack(pPlayer, pInputSequence);
    }

    public static void setPlasmaCharge(class_3222 pPlayer, MountedPlasmaChargePayload pPayload) {
        // A charge start that also asks to fire on release is ignored entirely by this handler.
        if (pPayload.charging() && pPayload.fireOnRelease()) {
            return;
        }
        var dragon = MountedDragonHost.controlledMount(pPlayer);
        // The continuous-fire flag passed to the profile check is false when the player controls
        // no dragon.
        if (!DragonProfileServerService.shouldForwardMountedPlasmaCharge(
                pPlayer, pPayload.charging(), dragon != null && dragon.usesContinuousMountedFire()
        )) {
            return;
        }
        if (dragon != null && dragon.usesHeldMountedRangedAttack()) {
            var attackInput = authenticatedAttackInput(pPlayer, dragon, pPayload.inputSequence());
            // This is cancel-only when the charge is released without firing, or when the dragon
            // uses continuous fire. A release with fire-on-release on a non-continuous dragon
            // fires, and so does a charge start, since a charge start here always has
            // fire-on-release off.
            boolean cancelOnly = !pPayload.charging()
                    && (!pPayload.fireOnRelease() || dragon.usesContinuousMountedFire());
            // Cancels pass even without an aim input, so a release during flight is never blocked
            // by a missing input; firing in flight requires one.
            if (!cancelOnly && dragon.isMountedFlightActive() && attackInput == null) {
                return;
            }
            dragon.trySetMountedRangedCharge(
                    pPlayer, pPayload.charging(), pPayload.fireOnRelease(), attackInput
            );
        }
    }

    public static void requestBite(class_3222 pPlayer, long pInputSequence) {
        MountedDragonHost dragon = MountedDragonHost.controlledMount(pPlayer);
        if (DragonProfileServerService.allowMountedBite(pPlayer)
                && dragon != null) {
            var attackInput = authenticatedAttackInput(pPlayer, dragon, pInputSequence);
            if (!dragon.isMountedFlightActive() || attackInput != null) {
                dragon.tryStartMountedBite(pPlayer, attackInput);
            }
        }
    }

    /**
     * Returns null off-flight or on null arguments. Otherwise it asks the registry for the input
     * exactly matching the sequence at the current world tick, with that tick clamped to at least
     * 0.
     */
    private static DragonFlightInput authenticatedAttackInput(
            class_3222 pPlayer,
            MountedDragonHost pDragon,
            long pInputSequence
    ) {
        if (pPlayer == null || pDragon == null || !pDragon.isMountedFlightActive()) {
            return null;
        }
        return MountedFlightSessionRegistry
                .exactAuthoritativeAimInput(
                        pDragon,
                        Math.max(0L, pPlayer.method_37908().method_8510()),
                        pInputSequence
                );
    }
}
