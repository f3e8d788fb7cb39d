package com.vallerel.common.entity.animal;

import net.minecraft.class_238;

/**
 * Side-effect free animation route and physical state decisions for birds.
 */
final class BirdAnimationRules {
    private static final int GROUNDED_CONFIRMATION_TICKS = 2;

    private BirdAnimationRules() {
    }

    static Route select(PhysicalState pPhysicalState, boolean pAmbientEating, boolean pMoving) {
        return select(pPhysicalState, pAmbientEating, pMoving, false);
    }

    /**
     * Order of priority: water, air, sitting, eating, perch, and finally movement; a bird in water
     * or air never sits or eats.
     */
    static Route select(PhysicalState pPhysicalState, boolean pAmbientEating, boolean pMoving, boolean pSitting) {
        if (pPhysicalState == PhysicalState.WATER) {
            return Route.SWIM;
        }
        if (pPhysicalState == PhysicalState.AIR) {
            return Route.FLY;
        }
        if (pSitting) {
            return Route.SIT;
        }
        if (pAmbientEating) {
            return Route.EAT;
        }
        if (pPhysicalState == PhysicalState.PERCHED) {
            return Route.IDLE;
        }
        return pMoving ? Route.WALK : Route.IDLE;
    }

    /**
     * True when the collision box's top touches the feet and covers the horizontal center of the feet.
     */
    static boolean isSupportingBlockTop(class_238 pFeet, class_238 pCollision) {
        return isBlockTopContact(pFeet, pCollision)
                && pCollision.field_1323 <= pFeet.method_1005().field_1352
                && pCollision.field_1320 >= pFeet.method_1005().field_1352
                && pCollision.field_1321 <= pFeet.method_1005().field_1350
                && pCollision.field_1324 >= pFeet.method_1005().field_1350;
    }

    /**
     * True when the collision box's top lies at or just below the feet and overlaps them horizontally.
     */
    static boolean isBlockTopContact(class_238 pFeet, class_238 pCollision) {
        // Allows the block top to sit up to 0.001 above the feet or up to 1/64 (0.015625) below
        // them, and requires strict horizontal overlap.
        return pCollision.field_1325 <= pFeet.field_1322 + 0.001D
                && pCollision.field_1325 >= pFeet.field_1322 - 0.015625D
                && pCollision.field_1320 > pFeet.field_1323
                && pCollision.field_1323 < pFeet.field_1320
                && pCollision.field_1324 > pFeet.field_1321
                && pCollision.field_1321 < pFeet.field_1324;
    }

    /**
     * Any change of route resets the animation.
     */
    static boolean shouldReset(Route pPreviousRoute, Route pCurrentRoute) {
        return pPreviousRoute != pCurrentRoute;
    }

    /**
     * Client-side state: water wins, no block support means air, otherwise the synced perch is kept
     * or the bird counts as grounded.
     */
    static PhysicalState clientPhysicalState(
            PhysicalState pSyncedState,
            boolean pInWater,
            boolean pHasBlockSupport
    ) {
        if (pInWater) {
            return PhysicalState.WATER;
        }
        if (!pHasBlockSupport) {
            return PhysicalState.AIR;
        }
        return pSyncedState == PhysicalState.PERCHED ? PhysicalState.PERCHED : PhysicalState.GROUND;
    }

    /**
     * Sustained support accumulates up to the grounded threshold; any air or fluid tick clears it
     * for the next landing.
     */
    static int nextBlockSupportTicks(
            boolean pInWater,
            boolean pHasBlockSupport,
            int pPreviousSupportTicks
    ) {
        if (pInWater || !pHasBlockSupport) {
            return 0;
        }
        // A negative or oversized previous count is clamped first, so the result always falls
        // between 1 and 2.
        int previousSupportTicks = Math.min(GROUNDED_CONFIRMATION_TICKS, Math.max(0, pPreviousSupportTicks));
        return Math.min(GROUNDED_CONFIRMATION_TICKS, previousSupportTicks + 1);
    }

    /**
     * Water wins; block support must hold for the confirmation ticks before the bird counts as
     * grounded or perched.
     */
    static PhysicalState physicalState(
            boolean pInWater,
            int pConsecutiveBlockSupportTicks,
            boolean pStationaryTreePerch
    ) {
        if (pInWater) {
            return PhysicalState.WATER;
        }
        if (pConsecutiveBlockSupportTicks < GROUNDED_CONFIRMATION_TICKS) {
            return PhysicalState.AIR;
        }
        return pStationaryTreePerch ? PhysicalState.PERCHED : PhysicalState.GROUND;
    }

    enum PhysicalState {
        AIR,
        GROUND,
        PERCHED,
        WATER;

        /**
         * Network ids are ordinal values, so reordering these constants changes what synced bytes
         * mean; an unknown id decodes to AIR.
         */
        private static final PhysicalState[] NETWORK_VALUES = values();

        byte networkId() {
            return (byte) ordinal();
        }

        static PhysicalState fromNetworkId(byte pNetworkId) {
            return pNetworkId >= 0 && pNetworkId < NETWORK_VALUES.length ? NETWORK_VALUES[pNetworkId] : AIR;
        }
    }

    enum Route {
        STOP,
        SWIM,
        FLY,
        EAT,
        WALK,
        SIT,
        IDLE,
        SECONDARY_IDLE
    }
}
