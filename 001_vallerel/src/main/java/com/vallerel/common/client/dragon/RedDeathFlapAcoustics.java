/*
 * Turns listener distance into flap gain, split into a direct and a muffled layer whose weights
 * sum to one.
 */
package com.vallerel.common.client.dragon;

final class RedDeathFlapAcoustics {
    static final double AUDIBLE_RANGE = 576.0;

    private RedDeathFlapAcoustics() {
    }

    static float gain(double distance, boolean muffled) {
        if (!Double.isFinite(distance) || distance >= AUDIBLE_RANGE) {
            return 0.0F;
        }
        double clamped = Math.max(0.0, distance);
        // Example at 104 blocks: cutoff 1, attenuation 0.9/2 = 0.45, muffle smooth(0.9) ≈ 0.97, so
        // the direct layer gets about 0.013.
        double cutoff = smooth((AUDIBLE_RANGE - clamped) / 96.0);
        double attenuation = 0.9 * cutoff / (1.0 + Math.pow(clamped / 104.0, 2.0));
        // Crossfade between the direct and the muffled layer as distance grows.
        double muffle = smooth((clamped - 32.0) / 80.0);
        return (float) (attenuation * (muffled ? muffle : 1.0 - muffle));
    }

    private static double smooth(double value) {
        double gate = Math.clamp(value, 0.0, 1.0);
        return gate * gate * (3.0 - 2.0 * gate);
    }
}
