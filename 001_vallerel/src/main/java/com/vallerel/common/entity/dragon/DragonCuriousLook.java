package com.vallerel.common.entity.dragon;

/** Look helpers for a dragon's curiosity towards nearby targets. */
public final class DragonCuriousLook {
    private DragonCuriousLook() {}

    /** True when the target yaw is more than 55 degrees away from the body yaw. */
    public static boolean needsBodyTurn(float bodyYaw, float targetYaw) {
        // Non-finite yaws never request a turn.
        return Float.isFinite(bodyYaw)
                && Float.isFinite(targetYaw)
                && Math.abs(NightFuryMountedLook.wrap(targetYaw - bodyYaw)) > 55.0F;
    }

    /** Smoothly weighted 80-tick attention window that repeats periodically, staggered per identity. */
    public static float attentionWeight(double time, int identity) {
        if (!Double.isFinite(time)) return 0.0F;
        // Period is 280 to 360 ticks depending on identity, e.g. identity 7 gives 280 + 2*20 =
        // 320.
        double period = 280 + Math.floorMod(identity, 5) * 20;
        // Identity also shifts the phase so dragons do not look up together.
        double clock = time + Math.floorMod(identity * 41, 280);
        double phase = clock - Math.floor(clock / period) * period;
        if (phase >= 80.0D) return 0.0F;
        // Ramps over 20 ticks at each edge with smoothstep; phase 10 gives blend 0.5 and weight
        // 0.5.
        double blend = Math.min(1.0D, Math.min(phase, 80.0D - phase) / 20.0D);
        return (float) (blend * blend * (3.0D - 2.0D * blend));
    }
}
