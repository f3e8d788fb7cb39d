/*
 * Holds the tuning that maps pilot input to control authority: how strongly banking acts at a
 * given speed, and how much reverse and lateral thrust remain available. bankAuthority
 * interpolates linearly between the low-speed and cruise values. poweredAuthority stays full up to
 * a start speed ratio and fades by smoothstep to zero at an end ratio. It is zero when no reverse
 * or lateral thrust is configured. The constructor enforces ranges and forbids airbrake mode
 * combined with any thrust, so a policy never supports both intentional brake hover and powered
 * hover.
 */
package com.vallerel.common.entity.dragon;

/** Response to pilot commands and available propulsive power. */
public record DragonFlightControlPolicy(boolean backwardActsAsAirbrake,
                                        double lowSpeedBankAuthority,
                                        double cruiseBankAuthority,
                                        double reverseThrustFraction,
                                        double lateralThrustFraction,
                                        double poweredAuthorityFadeStartRatio,
                                        double poweredAuthorityFadeEndRatio) {
    /**
     * Airbrake policy with full bank authority at every speed and no powered thrust, shared by
     * every bankedForward call.
     */
    private static final DragonFlightControlPolicy BANKED_FORWARD = new DragonFlightControlPolicy(
            true,
            1.0,
            1.0,
            0.0,
            0.0,
            0.0,
            0.0);

    public DragonFlightControlPolicy {
        if (!allFinite(lowSpeedBankAuthority,
                cruiseBankAuthority,
                reverseThrustFraction,
                lateralThrustFraction,
                poweredAuthorityFadeStartRatio,
                poweredAuthorityFadeEndRatio)
                || lowSpeedBankAuthority < 0.0 || lowSpeedBankAuthority > 1.0
                || cruiseBankAuthority < 0.0 || cruiseBankAuthority > 1.0
                || reverseThrustFraction < 0.0 || reverseThrustFraction > 1.0
                || lateralThrustFraction < 0.0 || lateralThrustFraction > 1.0
                || poweredAuthorityFadeStartRatio < 0.0
                || poweredAuthorityFadeEndRatio < poweredAuthorityFadeStartRatio
                || poweredAuthorityFadeEndRatio > 2.0
                || backwardActsAsAirbrake && (reverseThrustFraction > 0.0 || lateralThrustFraction > 0.0)) {
            throw new IllegalArgumentException("Flight control authority must be finite and bounded");
        }
    }

    public static DragonFlightControlPolicy bankedForward() {
        return BANKED_FORWARD;
    }

    /**
     * Presets bank authority to 0.12 when slow and 0.86 at cruise. The thrust fractions and fade
     * ratios come from the caller and are validated by the constructor, so passing zero thrust
     * yields a policy with no powered authority.
     */
    public static DragonFlightControlPolicy poweredHover(double reverseThrustFraction,
                                                         double lateralThrustFraction,
                                                         double fadeStartRatio,
                                                         double fadeEndRatio) {
        return new DragonFlightControlPolicy(
                false,
                0.12,
                0.86,
                reverseThrustFraction,
                lateralThrustFraction,
                fadeStartRatio,
                fadeEndRatio);
    }

    public double bankAuthority(double speedRatio) {
        // The speed ratio is clamped to [0, 1]. Example with the hover preset: a ratio of 0.5
        // gives 0.12 + 0.74 * 0.5 = 0.49, and any ratio above 1 gives 0.86.
        return lerp(lowSpeedBankAuthority, cruiseBankAuthority, clamp01(speedRatio));
    }

    public double poweredAuthority(double speedRatio) {
        if (reverseThrustFraction == 0.0 && lateralThrustFraction == 0.0) {
            return 0.0;
        }
        // A ratio exactly at the start ratio keeps full authority; with equal start and end
        // ratios, anything above that point drops straight to zero at the next check.
        if (speedRatio <= poweredAuthorityFadeStartRatio) {
            return 1.0;
        }
        if (speedRatio >= poweredAuthorityFadeEndRatio) {
            return 0.0;
        }
        double range = poweredAuthorityFadeEndRatio - poweredAuthorityFadeStartRatio;
        if (range <= 1.0E-9) {
            return 0.0;
        }
        // Smoothstep fade between the start and end ratios.
        double linear = 1.0 - (speedRatio - poweredAuthorityFadeStartRatio) / range;
        return linear * linear * (3.0 - 2.0 * linear);
    }

    public boolean supportsPoweredHover() {
        return reverseThrustFraction > 0.0 || lateralThrustFraction > 0.0;
    }

    public boolean supportsIntentionalBrakeHover() {
        return backwardActsAsAirbrake;
    }

    private static boolean allFinite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    private static double lerp(double start, double end, double progress) {
        return start + (end - start) * progress;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
