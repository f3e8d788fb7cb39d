package com.vallerel.common.entity.dragon;

/**
 * Cost and capacity policy for the flight energy gauge.
 */
public final class MountedFlightEnergyRules {
    /** Runtime capacity multiplier. */
    public static final int CAPACITY_MULTIPLIER = 2;

    private MountedFlightEnergyRules() {
    }

    /**
     * The upper bound keeps the doubled value from overflowing int.
     */
    public static int doubledMaximum(int legacyMaximum) {
        if (legacyMaximum <= 0 || legacyMaximum > Integer.MAX_VALUE / CAPACITY_MULTIPLIER) {
            throw new IllegalArgumentException(
                    "Legacy flight-energy maximum must be positive and safely scalable");
        }
        return legacyMaximum * CAPACITY_MULTIPLIER;
    }

    /**
     * Halving the per-tick fraction keeps the absolute drain the same against a doubled maximum;
     * 0.02 becomes 0.01.
     */
    public static double normalizedDrainAtDoubledCapacity(double legacyNormalizedDrain) {
        validateNormalizedRate(legacyNormalizedDrain);
        return legacyNormalizedDrain / CAPACITY_MULTIPLIER;
    }

    public static double normalizedRecoveryAtDoubledCapacity(double legacyNormalizedRecovery) {
        validateNormalizedRate(legacyNormalizedRecovery);
        // Recovery is a ratio of the same capacity and therefore intentionally unchanged.
        return legacyNormalizedRecovery;
    }

    /**
     * For example, a maximum of 100 and recharge of 5 becomes 200 and 10, which is still 20 ticks
     * to full.
     */
    public static int rechargePerTickAtDoubledCapacity(int legacyRechargePerTick) {
        if (legacyRechargePerTick <= 0 || legacyRechargePerTick > Integer.MAX_VALUE / CAPACITY_MULTIPLIER) {
            throw new IllegalArgumentException(
                    "Legacy flight-energy recharge must be positive and safely scalable");
        }
        // The full-recharge duration remains fixed while capacity and rate scale.
        return legacyRechargePerTick * CAPACITY_MULTIPLIER;
    }

    /**
     * Rescales persisted stamina from the persisted maximum (or the current maximum when the
     * persisted one is missing or invalid) to the current maximum.
     */
    public static int staminaOnLoad(int persistedStamina, int persistedMaximum, int currentMaximum) {
        if (currentMaximum <= 0) {
            throw new IllegalArgumentException("Current flight-energy maximum must be positive");
        }
        int source = persistedMaximum > 0 ? persistedMaximum : currentMaximum;
        // The stored value is clamped first so a corrupt stamina above its maximum cannot scale
        // past full. For example, 50 of 100 loaded against 200 gives 100.
        int stored = Math.clamp(persistedStamina, 0, source);
        // Math is done in double and rounded to a long so the stamina and maximum product cannot
        // overflow int.
        long scaled = Math.round((double) stored * currentMaximum / source);
        return (int) Math.clamp(scaled, 0L, currentMaximum);
    }

    private static void validateNormalizedRate(double rate) {
        if (!Double.isFinite(rate) || rate < 0.0D || rate > 1.0D) {
            throw new IllegalArgumentException(
                    "Legacy normalized flight-energy rate must be finite and bounded");
        }
    }
}
