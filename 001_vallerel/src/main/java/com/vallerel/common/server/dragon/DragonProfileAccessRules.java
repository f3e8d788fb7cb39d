/*
 * Decides whether a dragon-profile action may run. It returns either the shared AVAILABLE value or
 * an unavailable result tagged with the first check that failed. Command actions use only the base
 * checks: a valid profile, not read-only, and a loaded entity. Cargo and saddle actions add
 * dimension, range and life-stage checks on top of these. The life-stage check asks
 * DragonLifeStageRules and reports TOO_YOUNG when it refuses.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.DragonLifeStageRules;
import com.vallerel.common.network.dragon.DragonProfileActionAvailability;

public final class DragonProfileAccessRules {
    private DragonProfileAccessRules() {
    }

    static DragonProfileActionAvailability commandAvailability(
            boolean pValid,
            boolean pReadOnly,
            boolean pEntityLoaded
    ) {
        return baseAvailability(pValid, pReadOnly, pEntityLoaded);
    }

    static DragonProfileActionAvailability cargoAvailability(
            boolean pValid,
            boolean pReadOnly,
            boolean pEntityLoaded,
            boolean pSameDimension,
            boolean pWithinUseRange,
            DragonLifeStage pLifeStage
    ) {
        // The only difference from saddleAvailability is the life-stage rule passed in; both
        // report the same TOO_YOUNG reason.
        return inventoryAvailability(
                pValid,
                pReadOnly,
                pEntityLoaded,
                pSameDimension,
                pWithinUseRange,
                DragonLifeStageRules.canUseCargo(pLifeStage),
                DragonProfileActionAvailability.Reason.TOO_YOUNG
        );
    }

    static DragonProfileActionAvailability saddleAvailability(
            boolean pValid,
            boolean pReadOnly,
            boolean pEntityLoaded,
            boolean pSameDimension,
            boolean pWithinUseRange,
            DragonLifeStage pLifeStage
    ) {
        return inventoryAvailability(
                pValid,
                pReadOnly,
                pEntityLoaded,
                pSameDimension,
                pWithinUseRange,
                DragonLifeStageRules.canRideOrSaddle(pLifeStage),
                DragonProfileActionAvailability.Reason.TOO_YOUNG
        );
    }

    /**
     * Checks run in a fixed order, and the first failure wins: base checks, then dimension, then
     * range, then maturity. For example, a dragon that is in another dimension, out of range and
     * too young reports WRONG_DIMENSION. A read-only profile for the same dragon reports READ_ONLY
     * instead.
     */
    private static DragonProfileActionAvailability inventoryAvailability(
            boolean pValid,
            boolean pReadOnly,
            boolean pEntityLoaded,
            boolean pSameDimension,
            boolean pWithinUseRange,
            boolean pMatureEnough,
            DragonProfileActionAvailability.Reason pMaturityReason
    ) {
        // Base failures are passed through unchanged, so callers see INVALID, READ_ONLY or
        // UNLOADED before any inventory-specific reason.
        DragonProfileActionAvailability base = baseAvailability(pValid, pReadOnly, pEntityLoaded);
        if (!base.available()) {
            return base;
        }
        if (!pSameDimension) {
            return DragonProfileActionAvailability.unavailable(DragonProfileActionAvailability.Reason.WRONG_DIMENSION);
        }
        if (!pWithinUseRange) {
            return DragonProfileActionAvailability.unavailable(DragonProfileActionAvailability.Reason.TOO_FAR);
        }
        if (!pMatureEnough) {
            return DragonProfileActionAvailability.unavailable(pMaturityReason);
        }
        return DragonProfileActionAvailability.AVAILABLE;
    }

    /**
     * Validity is checked before read-only, so a profile that is both invalid and read-only
     * reports INVALID.
     */
    private static DragonProfileActionAvailability baseAvailability(
            boolean pValid,
            boolean pReadOnly,
            boolean pEntityLoaded
    ) {
        if (!pValid) {
            return DragonProfileActionAvailability.unavailable(DragonProfileActionAvailability.Reason.INVALID);
        }
        if (pReadOnly) {
            return DragonProfileActionAvailability.unavailable(DragonProfileActionAvailability.Reason.READ_ONLY);
        }
        if (!pEntityLoaded) {
            return DragonProfileActionAvailability.unavailable(DragonProfileActionAvailability.Reason.UNLOADED);
        }
        return DragonProfileActionAvailability.AVAILABLE;
    }
}
