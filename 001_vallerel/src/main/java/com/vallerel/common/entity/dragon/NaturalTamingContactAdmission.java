package com.vallerel.common.entity.dragon;

/**
 * Admits contact only after it has stayed physically reachable for
 * STABLE_TICKS consecutive ticks.
 */
public final class NaturalTamingContactAdmission {
    public static final int STABLE_TICKS = 4;

    private int stable;

    public boolean tick(boolean physicallyReachable) {
        // The count saturates at STABLE_TICKS, so it keeps returning true while reachability
        // holds, and any unreachable tick restarts it.
        stable = physicallyReachable ? Math.min(STABLE_TICKS, stable + 1) : 0;
        return stable == STABLE_TICKS;
    }

    public void reset() {
        stable = 0;
    }
}
