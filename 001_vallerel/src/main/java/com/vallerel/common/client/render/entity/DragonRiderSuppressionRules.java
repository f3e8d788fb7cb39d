package com.vallerel.common.client.render.entity;

/// Decides when BDA may hide the player passenger currently received by a render dispatcher:
/// only inside a world render pass, outside the animated rider pass, for the first passenger of
/// a mounted dragon whose renderer draws the seated rider.
final class DragonRiderSuppressionRules {

    private DragonRiderSuppressionRules() {
    }

    static boolean shouldSuppressOrdinaryPass(
            boolean pWorldRenderPass,
            boolean pAnimatedRiderPass,
            boolean pValidMountedDragonHost,
            boolean pFirstPassenger,
            boolean pEstablishedSeatRenderer
                                                ) {
        // Every condition must hold; any false one keeps the ordinary player render.
        return pWorldRenderPass
                && !pAnimatedRiderPass
                && pValidMountedDragonHost
                && pFirstPassenger
                && pEstablishedSeatRenderer;
    }
}
