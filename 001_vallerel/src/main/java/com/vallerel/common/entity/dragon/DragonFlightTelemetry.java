/*
 * Holds one immutable snapshot of flight values together with the previous and current body poses
 * used for render interpolation. The compact constructor first rejects non-finite numbers,
 * negative speed or epoch, and missing poses, then clamps each ratio into its range, so readers
 * can rely on those ranges. The ten-argument constructor and idle() fill the pose fields with
 * identity, zero angular motion and energy 1. reconciledTo keeps this snapshot's derived ratios
 * but takes speed, vertical speed, poses and air data from a corrected state.
 */
package com.vallerel.common.entity.dragon;

/** Immutable, validated flight telemetry. */
public record DragonFlightTelemetry(
    double speed,
    double normalizedSpeed,
    double normalizedAcceleration,
    double normalizedTurnRate,
    double slip,
    double stall,
    double liftDemand,
    double airbrake,
    double dive,
    double verticalSpeed,
    FlightQuaternion previousBodyToWorld,
    FlightQuaternion bodyToWorld,
    long poseEpoch,
    double angleOfAttackRadians,
    double sideslipRadians,
    double loadFactor,
    double thrustSpool,
    double energy,
    FlightVector bodyAngularVelocity
) {
    /**
     * Shared idle instance: every value zero except energy 1, with identity poses.
     */
    private static final DragonFlightTelemetry IDLE = new DragonFlightTelemetry(
        0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
        FlightQuaternion.IDENTITY,
        FlightQuaternion.IDENTITY,
        0L, 0.0, 0.0, 0.0, 0.0, 1.0, FlightVector.ZERO
    );

    /**
     * Non-finite values throw, while finite values out of range are clamped; speed, verticalSpeed
     * and poseEpoch are not clamped.
     */
    public DragonFlightTelemetry {
        if (!allFinite(speed, normalizedSpeed, normalizedAcceleration, normalizedTurnRate,
                       slip, stall, liftDemand, airbrake, dive, verticalSpeed,
                       angleOfAttackRadians, sideslipRadians, loadFactor, thrustSpool, energy)
            || speed < 0.0
            || previousBodyToWorld == null
            || bodyToWorld == null
            || poseEpoch < 0L
            || bodyAngularVelocity == null) {
            throw new IllegalArgumentException("Flight telemetry must be finite and complete");
        }
        normalizedSpeed = clamp01(normalizedSpeed);
        normalizedAcceleration = clamp01(normalizedAcceleration);
        // Turn rate and slip keep their sign within -1 to 1.
        normalizedTurnRate = clamp(normalizedTurnRate, -1.0, 1.0);
        slip = clamp(slip, -1.0, 1.0);
        stall = clamp01(stall);
        liftDemand = clamp01(liftDemand);
        airbrake = clamp01(airbrake);
        dive = clamp01(dive);
        angleOfAttackRadians = clamp(angleOfAttackRadians, -Math.PI, Math.PI);
        sideslipRadians = clamp(sideslipRadians, -Math.PI, Math.PI);
        // Load factor is kept between 0 and 16.
        loadFactor = clamp(loadFactor, 0.0, 16.0);
        thrustSpool = clamp01(thrustSpool);
        energy = clamp01(energy);
    }

    /**
     * Builds telemetry without pose data: identity poses, epoch 0, zero angles, load factor and
     * spool, energy 1 and zero angular velocity.
     */
    public DragonFlightTelemetry(double speed, double normalizedSpeed, double normalizedAcceleration,
                                 double normalizedTurnRate, double slip, double stall,
                                 double liftDemand, double airbrake, double dive, double verticalSpeed) {
        this(
            speed, normalizedSpeed, normalizedAcceleration, normalizedTurnRate, slip, stall,
            liftDemand, airbrake, dive, verticalSpeed,
            FlightQuaternion.IDENTITY, FlightQuaternion.IDENTITY,
            0L, 0.0, 0.0, 0.0, 0.0, 1.0, FlightVector.ZERO
        );
    }

    public static DragonFlightTelemetry idle() {
        return IDLE;
    }

    public FlightQuaternion interpolatedBodyToWorld(double partialTick) {
        // The partial tick is clamped to 0 to 1, so the result always lies between the two stored
        // poses.
        return FlightQuaternion.slerp(previousBodyToWorld, bodyToWorld, clamp01(partialTick));
    }

    public DragonFlightTelemetry reconciledTo(DragonFlightState correctedState) {
        if (correctedState == null) {
            throw new IllegalArgumentException("A corrected flight state is required");
        }
        // Corrected values go through the same validation, so a non-finite corrected state throws
        // here.
        return new DragonFlightTelemetry(
            correctedState.speed(), normalizedSpeed, normalizedAcceleration, normalizedTurnRate,
            slip, stall, liftDemand, airbrake, dive, correctedState.velocityY(),
            correctedState.previousBodyToWorld(), correctedState.bodyToWorld(),
            correctedState.poseEpoch(), correctedState.airData().angleOfAttackRadians(),
            correctedState.airData().sideslipRadians(), correctedState.loadFactor(),
            correctedState.thrustSpool(), correctedState.energy(),
            correctedState.bodyAngularVelocity()
        );
    }

    /** Combines speed, acceleration and dive into an intensity between 0 and 1. */
    public float sensationIntensity() {
        // Takes the largest of three weighted terms. Example: speed 0.3, acceleration 0.5 giving
        // 0.36, and dive 0.5 giving 0.44 yield 0.44.
        double sensation = Math.max(
            normalizedSpeed,
            Math.max(normalizedAcceleration * 0.72, dive * 0.88)
        );
        return (float) clamp01(sensation);
    }

    /**
     * Stops at the first NaN or infinite value.
     */
    private static boolean allFinite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0, 1.0);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
