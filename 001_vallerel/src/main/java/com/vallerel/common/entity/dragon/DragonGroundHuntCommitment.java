package com.vallerel.common.entity.dragon;

/**
 * A committed grounded pursuit. It stays active until released, and becomes exhausted after
 * 600 ticks or when its 80-tick progress tracker reports a stall.
 */
public final class DragonGroundHuntCommitment {
    private final DragonPursuitProgress progress = new DragonPursuitProgress(80);
    private boolean active;
    private boolean exhausted;
    private int ticks;

    public void begin() {
        // Once exhausted, the commitment cannot be restarted until resetTarget clears it.
        if (!exhausted) {
            active = true;
        }
    }

    public boolean active() {
        return active;
    }

    public boolean exhausted() {
        return exhausted;
    }

    public int ticks() {
        return ticks;
    }

    public boolean shouldRun(boolean biting) {
        return active && !exhausted && !biting;
    }

    public boolean retainsLastSeenPursuit(boolean pHasKnownPosition) {
        return active && !exhausted && pHasKnownPosition;
    }

    public boolean prefersGround(boolean pOrdinaryBiteRange, boolean pContactBiteRange) {
        // While the commitment is exhausted, the ground is preferred only at contact bite range
        // rather than at ordinary bite range.
        return active || (exhausted ? pContactBiteRange : pOrdinaryBiteRange);
    }

    /** Accepts a short, dry, gravity-driven drop within fixed speed and height bounds. */
    public boolean retainsDryGroundStep(boolean gravityDriven, int unsupportedTicks, double verticalSpeed,
            double supportedDrop, boolean clearDryLanding) {
        return active && !exhausted && gravityDriven && clearDryLanding
                && unsupportedTicks >= 0 && unsupportedTicks <= 16
                && Double.isFinite(verticalSpeed) && verticalSpeed >= -0.9D && verticalSpeed <= 0.6D
                && Double.isFinite(supportedDrop) && supportedDrop >= 0.0D && supportedDrop <= 1.25D;
    }

    public void release() {
        active = false;
    }

    public void resetTarget() {
        active = false;
        exhausted = false;
        ticks = 0;
        progress.reset();
    }

    /** Consumes one committed tick and returns whether the commitment is exhausted. */
    public boolean tick(double pForwardTravel, boolean pPlanning) {
        if (!active) {
            return false;
        }
        // The tick counter grows before the 600-tick limit is checked, so exhaustion happens on
        // the 600th active tick.
        if (++ticks >= 600 || progress.tickRoute(pForwardTravel, pPlanning)) {
            active = false;
            exhausted = true;
        }
        return exhausted;
    }

}
