/*
 * Picks the HUD phase for mounted attacks: a held attack hides the HUD, then windup wins over
 * cooldown, and with neither it shows READY.
 */
package com.vallerel.common.client.dragon;

/** HUD state for mounted attacks. */
public final class MountedAttackFeedbackRules {
    private MountedAttackFeedbackRules() {
    }

    public static Feedback resolve(boolean heldAttack, int attackCooldownTicks, int heldAttackWindupTicks) {
        if (heldAttack) return new Feedback(Phase.HIDDEN, 0);
        if (heldAttackWindupTicks > 0) return new Feedback(Phase.WINDUP, heldAttackWindupTicks);
        if (attackCooldownTicks > 0) return new Feedback(Phase.COOLDOWN, attackCooldownTicks);
        return new Feedback(Phase.READY, 0);
    }

    public enum Phase { HIDDEN, WINDUP, COOLDOWN, READY }

    /** Remaining time in seconds, rounded up to the next tenth. */
    public record Feedback(Phase phase, int remainingTicks) {
        public double remainingSeconds() {
            // Ticks / 20 gives seconds, rounded up to tenths: 7 ticks gives ceil(3.5) = 4, so 0.4
            // s. Negative counts are treated as 0.
            return Math.ceil(Math.max(0, remainingTicks) / 2.0) / 10.0;
        }
    }
}
