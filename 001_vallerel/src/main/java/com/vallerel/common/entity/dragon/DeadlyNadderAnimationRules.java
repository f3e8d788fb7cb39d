/*
 * Holds tick timings and places an entity on repeating cycles offset by its identity hash, so
 * individual dragons fall out of step. The sum is widened to long to avoid int overflow, and
 * floorMod keeps the phase in [0, cycle) even for negative hashes. For example, with tick 1100 and
 * hash 150, the phase is 1250 mod 1200 = 50, which is below 72, so IDLE_AMBIENT is chosen. The
 * yawn window covers phases 4200 to 4259 of each 7200.
 */
package com.vallerel.common.entity.dragon;

final class DeadlyNadderAnimationRules {
    static final int ACTION_TRANSITION_TICKS = 2;

    static final int FIRE_ACTION_TICKS = 22;
    static final int BITE_ACTION_TICKS = 16;
    static final int SPIKE_GROUND_ACTION_TICKS = 14;
    static final int SPIKE_FLYING_ACTION_TICKS = 13;
    static final int FINAL_BOND_ACTION_TICKS = 145;

    static final int BASE_IDLE_ACCENT_CYCLE_TICKS = 1_200;
    static final int IDLE_AMBIENT_TICKS = 72;

    static final int YAWN_OVERLAY_CYCLE_TICKS = 7_200;
    static final int YAWN_OVERLAY_START_TICK = 4_200;
    static final int YAWN_OVERLAY_TICKS = 60;

    enum BaseIdleRoute {
        IDLE,
        IDLE_AMBIENT
    }

    private DeadlyNadderAnimationRules() {
    }

    static BaseIdleRoute selectBaseIdleRoute(int pEntityTick, int pIdentityHash) {
        long phase = Math.floorMod((long) pEntityTick + pIdentityHash, BASE_IDLE_ACCENT_CYCLE_TICKS);
        return phase < IDLE_AMBIENT_TICKS ? BaseIdleRoute.IDLE_AMBIENT : BaseIdleRoute.IDLE;
    }

    static boolean isYawnOverlayWindow(int pEntityTick, int pIdentityHash) {
        long phase = Math.floorMod((long) pEntityTick + pIdentityHash, YAWN_OVERLAY_CYCLE_TICKS);
        return phase >= YAWN_OVERLAY_START_TICK && phase < YAWN_OVERLAY_START_TICK + YAWN_OVERLAY_TICKS;
    }
}
