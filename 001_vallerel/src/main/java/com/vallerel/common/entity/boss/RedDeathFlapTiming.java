package com.vallerel.common.entity.boss;

/// Timing constants for the Red Death's two flight-flap clips.
public final class RedDeathFlapTiming {
    public static final double CLIP_SECONDS = 2.6875056689342403D;
    public static final double CYCLE_DEGREES_PER_SECOND = 133.95320581510137D;
    public static final int TRANSITION_TICKS = 8;
    public static final double TRANSITION_SECONDS = TRANSITION_TICKS / 20.0D;
    /**
     * 144 times 4, that is 576.
     */
    public static final double AUDIBLE_RANGE = 144.0D * 4.0D;

    /// Wing-stroke peak and the flap sound cues of the forward and climbing clips, in seconds.
    public static final double IMPACT_SECONDS = 1.175D;
    public static final double FLY_CUE_SECONDS = 0.8187068587355576D;
    public static final double FLY_UP_CUE_SECONDS = 0.764716789493575D;

    private RedDeathFlapTiming() {
    }

    /// Smooth 0 to 1 gain around `IMPACT_SECONDS`: 0 from a quarter clip away, rising to 1 over the
    /// following 0.2 seconds.
    public static float strokeGain(double pSampleSeconds) {
        if (!Double.isFinite(pSampleSeconds)) return 0.0F;
        // 0.67187... is a quarter of CLIP_SECONDS; gain is 0 at that distance from the impact and
        // reaches 1 at 0.2 seconds closer.
        double remaining = 0.6718764172335601D - Math.abs(pSampleSeconds - IMPACT_SECONDS);
        double t = Math.clamp(remaining / 0.2D, 0.0D, 1.0D);
        // Smoothstep keeps the slope zero at both ends of the ramp.
        return (float) (t * t * (3.0D - 2.0D * t));
    }

    public static boolean isFlapping(String pAnimation, boolean pGrounded, boolean pAlive) {
        return pAlive && !pGrounded
                && ("animation.bda.red_death.fly".equals(pAnimation)
                || "animation.bda.red_death.fly_up".equals(pAnimation));
    }
}
