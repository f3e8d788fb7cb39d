/*
 * Holds the tuning numbers for one dragon's mounted flight and checks them when the record is
 * built, so no profile can exist with an out-of-range or contradictory value. Three static
 * factories build named presets from a caller-supplied cruise speed. Each clamps the cruise speed
 * and scales the stall, lift and hover thresholds from it. speedCap combines the sprint flag and
 * dive energy into a per-call speed limit that never exceeds absoluteSpeedCap.
 */
package com.vallerel.common.entity.dragon;

public record DragonFlightProfile(String id,
                                  DragonFlightControlPolicy controlPolicy,
                                  double cruiseSpeed,
                                  double boostMultiplier,
                                  double diveMultiplier,
                                  double absoluteSpeedCap,
                                  double thrustAcceleration,
                                  double idleDrag,
                                  double airbrakeDrag,
                                  double turnDrag,
                                  double climbDrag,
                                  double gravity,
                                  double minimumLiftSpeed,
                                  double stallSpeed,
                                  double hoverEntrySpeed,
                                  double hoverResponse,
                                  double lowSpeedTurnRateDegrees,
                                  double highSpeedTurnRateDegrees,
                                  double cameraTurnResponse,
                                  double manualTurnScale,
                                  double verticalResponse,
                                  double diveEnergyConversion,
                                  double maximumClimbSpeed,
                                  double maximumDiveSpeed,
                                  double takeoffVerticalSpeed,
                                  double landingDescentSpeed,
                                  double pitchRateRadians,
                                  double yawRateRadians,
                                  double rollRateRadians,
                                  double angularResponse,
                                  double angularDamping,
                                  double trimAngleOfAttackRadians,
                                  double liftSlope,
                                  double maximumLiftCoefficient,
                                  double stallAngleRadians,
                                  double postStallLiftFraction,
                                  double parasiteDrag,
                                  double inducedDrag,
                                  double sideForce,
                                  double spoolUpResponse,
                                  double spoolDownResponse,
                                  double sprintEnergyDrain,
                                  double energyRecovery,
                                  double poweredHoverAcceleration) {
    // Not used directly by the presets; it only feeds MountedFlightEnergyRules.doubledMaximum to
    // produce the capacity below.
    public static final int NIGHT_FURY_LEGACY_SPRINT_CAPACITY_TICKS = 375;
    // nightFury uses the reciprocal of this tick count as its sprintEnergyDrain.
    public static final int NIGHT_FURY_SPRINT_CAPACITY_TICKS =
            MountedFlightEnergyRules.doubledMaximum(NIGHT_FURY_LEGACY_SPRINT_CAPACITY_TICKS);

    // Every double must be finite, and several values are checked against each other.
    // absoluteSpeedCap must be at least cruiseSpeed * boostMultiplier, and stallSpeed must be
    // below minimumLiftSpeed. The low-speed turn rate may not be below the high-speed one, and the
    // stall angle must lie above the trim angle and below π/2. The three angular rates must fall
    // in (0, π].
    public DragonFlightProfile {
        // The last clause makes poweredHoverAcceleration legal only when nonzero values are
        // allowed by the control policy; any other policy must pass exactly 0.0.
        if (id == null || id.isBlank()
                || controlPolicy == null
                || !allFinite(cruiseSpeed, boostMultiplier, diveMultiplier, absoluteSpeedCap,
                thrustAcceleration, idleDrag, airbrakeDrag, turnDrag, climbDrag, gravity,
                minimumLiftSpeed, stallSpeed, hoverEntrySpeed, hoverResponse,
                lowSpeedTurnRateDegrees, highSpeedTurnRateDegrees, cameraTurnResponse,
                manualTurnScale, verticalResponse, diveEnergyConversion, maximumClimbSpeed,
                maximumDiveSpeed, takeoffVerticalSpeed, landingDescentSpeed, pitchRateRadians,
                yawRateRadians, rollRateRadians, angularResponse, angularDamping,
                trimAngleOfAttackRadians, liftSlope, maximumLiftCoefficient, stallAngleRadians,
                postStallLiftFraction, parasiteDrag, inducedDrag, sideForce, spoolUpResponse,
                spoolDownResponse, sprintEnergyDrain, energyRecovery, poweredHoverAcceleration)
                || cruiseSpeed <= 0.0
                || boostMultiplier < 1.0
                || diveMultiplier < 1.0
                || absoluteSpeedCap < cruiseSpeed * boostMultiplier
                || thrustAcceleration <= 0.0
                || !insideDrag(idleDrag)
                || !insideDrag(airbrakeDrag)
                || !insideDrag(turnDrag)
                || !insideDrag(climbDrag)
                || gravity <= 0.0
                || minimumLiftSpeed <= 0.0
                || stallSpeed <= 0.0
                || stallSpeed >= minimumLiftSpeed
                || hoverEntrySpeed <= 0.0
                || hoverResponse <= 0.0
                || hoverResponse > 1.0
                || lowSpeedTurnRateDegrees <= 0.0
                || highSpeedTurnRateDegrees <= 0.0
                || lowSpeedTurnRateDegrees < highSpeedTurnRateDegrees
                || cameraTurnResponse <= 0.0
                || manualTurnScale < 0.0
                || verticalResponse <= 0.0
                || verticalResponse > 1.0
                || diveEnergyConversion < 0.0
                || maximumClimbSpeed <= 0.0
                || maximumDiveSpeed <= 0.0
                || takeoffVerticalSpeed <= 0.0
                || landingDescentSpeed <= 0.0
                || pitchRateRadians <= 0.0 || pitchRateRadians > Math.PI
                || yawRateRadians <= 0.0 || yawRateRadians > Math.PI
                || rollRateRadians <= 0.0 || rollRateRadians > Math.PI
                || !insideResponse(angularResponse)
                || !insideResponse(angularDamping)
                || trimAngleOfAttackRadians < 0.0
                || trimAngleOfAttackRadians >= Math.PI / 4.0
                || liftSlope <= 0.0
                || maximumLiftCoefficient <= 0.0
                || stallAngleRadians <= trimAngleOfAttackRadians
                || stallAngleRadians >= Math.PI / 2.0
                || postStallLiftFraction < 0.0
                || postStallLiftFraction > 1.0
                || parasiteDrag < 0.0
                || inducedDrag < 0.0
                || sideForce < 0.0
                || !insideResponse(spoolUpResponse)
                || !insideResponse(spoolDownResponse)
                || sprintEnergyDrain < 0.0 || sprintEnergyDrain > 1.0
                || energyRecovery < 0.0 || energyRecovery > 1.0
                || poweredHoverAcceleration < 0.0
                || (!controlPolicy.supportsPoweredHover() && poweredHoverAcceleration != 0.0)) {
            // The message does not say which value failed, so a new preset has to be checked
            // against each clause by hand.
            throw new IllegalArgumentException("Dragon flight profile values must be finite and bounded");
        }
    }

    // Boost and dive are floored at 2.2 and 1.55 but not capped, while absoluteSpeedCap is fixed
    // at 3.4. With cruise 1.0 and boost 3.5, cruise * boost is 3.5 > 3.4, so the constructor
    // throws. A NaN argument passes through Math.clamp or Math.max as NaN and is rejected by the
    // finiteness check.
    public static DragonFlightProfile nightFury(double pCruiseSpeed,
                                                double pBoostMultiplier,
                                                double pDiveMultiplier) {
        double cruise = Math.clamp(pCruiseSpeed, 0.98, 1.12);
        double sprint = Math.max(2.2, pBoostMultiplier);
        double dive = Math.max(1.55, pDiveMultiplier);
        // Speed thresholds scale with cruise: at cruise 1.0, minimumLiftSpeed is 0.58, stallSpeed
        // is 0.39 and hoverEntrySpeed is 0.30. This keeps stallSpeed below minimumLiftSpeed for
        // any accepted cruise.
        return new DragonFlightProfile("night_fury",
                DragonFlightControlPolicy.bankedForward(), cruise, sprint, dive, 3.4,
                0.185, 0.0045, 0.105, 0.018, 0.025, 0.045, cruise * 0.58, cruise * 0.39,
                cruise * 0.30, 0.24, 6.4, 2.35, 0.22, 0.82, 0.16, 0.30, 0.72, 3.20, 0.42,
                0.075, Math.toRadians(5.2), Math.toRadians(3.2), Math.toRadians(9.5),
                0.34, 0.12, Math.toRadians(4.2), 4.80, 1.65, Math.toRadians(24.0),
                0.20, 0.006, 0.004, 0.075, 0.18, 0.11,
                1.0 / NIGHT_FURY_SPRINT_CAPACITY_TICKS,
                MountedFlightEnergyRules.normalizedRecoveryAtDoubledCapacity(0.003), 0.0);
    }

    // Only cruise is tunable here; boost 1.95 and cap 3.05 are fixed. Even at the top clamp of
    // 1.02, cruise * boost is 1.989, well under the cap.
    public static DragonFlightProfile deadlyNadder(double pCruiseSpeed) {
        double cruise = Math.clamp(pCruiseSpeed, 0.86, 1.02);
        return new DragonFlightProfile("deadly_nadder",
                DragonFlightControlPolicy.bankedForward(), cruise, 1.95, 1.55, 3.05,
                0.165, 0.0040, 0.092, 0.014, 0.019, 0.043, cruise * 0.54, cruise * 0.36,
                cruise * 0.27, 0.21, 7.1, 2.65, 0.25, 0.88, 0.14, 0.34, 0.66, 2.80, 0.38,
                0.070, Math.toRadians(5.8), Math.toRadians(3.7), Math.toRadians(10.8),
                0.39, 0.11, Math.toRadians(3.8), 5.20, 1.72, Math.toRadians(22.0),
                0.18, 0.005, 0.0035, 0.09, 0.21, 0.12,
                MountedFlightEnergyRules.normalizedDrainAtDoubledCapacity(0.0045),
                MountedFlightEnergyRules.normalizedRecoveryAtDoubledCapacity(0.0032), 0.0);
    }

    // This is the one preset with a poweredHover policy and a nonzero poweredHoverAcceleration
    // (0.068). Construction succeeds only if that policy reports supportsPoweredHover. Its
    // hoverEntrySpeed (0.55 * cruise) sits above minimumLiftSpeed (0.40 * cruise), the reverse of
    // the other two presets.
    public static DragonFlightProfile gronckle(double pCruiseSpeed) {
        double cruise = Math.clamp(pCruiseSpeed, 0.38, 0.58);
        return new DragonFlightProfile("gronckle",
                DragonFlightControlPolicy.poweredHover(0.34, 0.28, 0.25, 0.72), cruise, 1.35,
                1.30, 1.60, 0.070, 0.012, 0.125, 0.028, 0.035, 0.05, cruise * 0.40,
                cruise * 0.22, cruise * 0.55, 0.32, 3.5, 1.25, 0.13, 0.52, 0.11, 0.18,
                0.42, 0.82, 0.28, 0.060, Math.toRadians(3.0), Math.toRadians(2.0),
                Math.toRadians(5.0), 0.24, 0.18, Math.toRadians(7.0), 3.70, 1.35,
                Math.toRadians(29.0), 0.28, 0.014, 0.009, 0.12, 0.14, 0.09,
                MountedFlightEnergyRules.normalizedDrainAtDoubledCapacity(0.0030),
                MountedFlightEnergyRules.normalizedRecoveryAtDoubledCapacity(0.0030), 0.068);
    }

    // Sprinting multiplies cruise by boostMultiplier, and dive energy, clamped to [0, 1], blends
    // linearly from 1.0 up to diveMultiplier. For a night fury at cruise 1.0 with boost 2.2 and
    // dive 1.55, sprinting with dive energy 0.5 gives 1.0 * 2.2 * 1.275 = 2.805. At dive energy
    // 1.0 the product is 3.41, so the result is cut to 3.4.
    public double speedCap(boolean pSprinting, double pDiveEnergy) {
        double sprint = pSprinting ? boostMultiplier : 1.0;
        double diveBonus = 1.0 + (diveMultiplier - 1.0) * clamp01(pDiveEnergy);
        return Math.min(absoluteSpeedCap, cruiseSpeed * sprint * diveBonus);
    }

    // Drag coefficients may be zero but must stay strictly below 1.0.
    private static boolean insideDrag(double pValue) {
        return pValue >= 0.0 && pValue < 1.0;
    }

    // Response and damping factors must be strictly positive and at most 1.0; zero is rejected.
    private static boolean insideResponse(double pValue) {
        return pValue > 0.0 && pValue <= 1.0;
    }

    private static boolean allFinite(double... pValues) {
        for (double value : pValues) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    // Out-of-range dive energy, such as -0.3 or 1.7, becomes 0.0 or 1.0 before it scales the dive
    // bonus.
    private static double clamp01(double pValue) {
        return Math.max(0.0, Math.min(1.0, pValue));
    }
}
