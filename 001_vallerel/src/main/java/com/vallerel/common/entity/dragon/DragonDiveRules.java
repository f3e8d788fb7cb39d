package com.vallerel.common.entity.dragon;

/**
 * Pure dive-admission thresholds. A level or rising dragon must not count as diving merely because it is
 * descending a little.
 */
public final class DragonDiveRules {
    public static final int RECOVERY_UNFURL_TICKS = 14;
    /** Speed must exceed cruise speed by this factor to count as recovery momentum. */
    private static final double RECOVERY_SPEED_MARGIN = 1.08D;

    private DragonDiveRules() {}

    public static boolean hasRecoveryMomentum(double speed, double cruiseSpeed) {
        // Throws instead of returning false, so callers must check inputs first.
        if (!Double.isFinite(speed) || speed < 0.0 || !Double.isFinite(cruiseSpeed) || cruiseSpeed <= 0.0)
            throw new IllegalArgumentException("Recovery needs finite speed and positive cruise speed");
        return speed > cruiseSpeed * RECOVERY_SPEED_MARGIN;
    }

    /**
     * Admits only a committed fast descent. Dragons that are already diving use lower thresholds so the dive
     * does not flicker on and off.
     */
    public static boolean isFastDescent(double speed, double verticalSpeed, boolean wasDiving) {
        if (!Double.isFinite(speed) || !Double.isFinite(verticalSpeed)) return false;
        // Example: at speed 0.8 falling 0.4, a fresh dive is refused but an ongoing one continues.
        double minimumSpeed = wasDiving ? 0.70D : 0.85D;
        double minimumDescent = wasDiving ? 0.35D : 0.45D;
        double minimumDescentFraction = wasDiving ? 0.35D : 0.45D;
        return speed >= minimumSpeed
                && -verticalSpeed >= minimumDescent
                && -verticalSpeed / speed >= minimumDescentFraction;
    }
}
