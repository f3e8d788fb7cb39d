/*
 * An immutable snapshot of a dragon's flight. It holds the previous and current attitude, angular
 * and world velocity, thrust spool, the aerodynamic scalars, energy, hover progress, input
 * sequence numbers and a pose epoch. The compact constructor enforces the ranges and turns
 * negative zeros into positive ones. Factories build a level, non-rotating state from raw motion.
 * Each with-method returns a new copy and re-measures airData whenever velocity or attitude
 * changes. hardReset only accepts a pose epoch that does not go backwards.
 */
package com.vallerel.common.entity.dragon;

public record DragonFlightState(
        FlightQuaternion previousBodyToWorld,
        FlightQuaternion bodyToWorld,
        FlightVector bodyAngularVelocity,
        FlightVector worldVelocity,
        double thrustSpool,
        DragonFlightAirData airData,
        double liftCoefficient,
        double loadFactor,
        double stallProgress,
        double energy,
        double hoverProgress,
        long lastProcessedInputSequence,
        long acknowledgedInputSequence,
        long poseEpoch) {

    /**
     * Besides null and finiteness checks, acknowledgedInputSequence may never exceed
     * lastProcessedInputSequence. liftCoefficient must stay within ±8 and loadFactor within [0,
     * 16].
     */
    public DragonFlightState {
        if (previousBodyToWorld == null
                || bodyToWorld == null
                || bodyAngularVelocity == null
                || worldVelocity == null
                || airData == null
                || !allFinite(thrustSpool, liftCoefficient, loadFactor, stallProgress, energy,
                hoverProgress)
                || thrustSpool < 0.0 || thrustSpool > 1.0
                || Math.abs(liftCoefficient) > 8.0
                || loadFactor < 0.0 || loadFactor > 16.0
                || stallProgress < 0.0 || stallProgress > 1.0
                || energy < 0.0 || energy > 1.0
                || hoverProgress < 0.0 || hoverProgress > 1.0
                || lastProcessedInputSequence < 0L
                || acknowledgedInputSequence < 0L
                || acknowledgedInputSequence > lastProcessedInputSequence
                || poseEpoch < 0L) {
            throw new IllegalArgumentException("Dragon flight state must be finite and normalized");
        }
        // Reassigning the parameters in a compact constructor changes the values the fields
        // receive. Because this happens after validation, the range checks still see the raw
        // inputs.
        thrustSpool = canonicalZero(thrustSpool);
        liftCoefficient = canonicalZero(liftCoefficient);
        loadFactor = canonicalZero(loadFactor);
        stallProgress = canonicalZero(stallProgress);
        energy = canonicalZero(energy);
        hoverProgress = canonicalZero(hoverProgress);
    }

    /**
     * Both attitudes come from the same heading, and rotation, spool, lift and load start at zero.
     * Energy starts full, and the sequences and epoch start at 0. Stall and hover progress are
     * passed through unclamped, so a value outside [0, 1] throws.
     */
    public DragonFlightState(double pVelocityX,
                             double pVelocityY,
                             double pVelocityZ,
                             float pHeadingDegrees,
                             double pStallProgress,
                             double pHoverProgress) {
        this(FlightQuaternion.fromHeadingDegrees(pHeadingDegrees),
                FlightQuaternion.fromHeadingDegrees(pHeadingDegrees), FlightVector.ZERO,
                new FlightVector(pVelocityX, pVelocityY, pVelocityZ), 0.0,
                DragonFlightAirData.measure(FlightQuaternion.fromHeadingDegrees(pHeadingDegrees),
                        new FlightVector(pVelocityX, pVelocityY, pVelocityZ), FlightVector.ZERO),
                0.0, 0.0, pStallProgress, 1.0, pHoverProgress, 0L, 0L, 0L);
    }

    /**
     * Non-finite velocity components are replaced with 0.0, and a non-finite fallback heading with
     * 0°, so this factory does not throw on bad motion.
     */
    public static DragonFlightState fromMotion(double pVelocityX,
                                               double pVelocityY,
                                               double pVelocityZ,
                                               float pFallbackHeadingDegrees) {
        double vx = Double.isFinite(pVelocityX) ? pVelocityX : 0.0;
        double vy = Double.isFinite(pVelocityY) ? pVelocityY : 0.0;
        double vz = Double.isFinite(pVelocityZ) ? pVelocityZ : 0.0;
        float fallback = Float.isFinite(pFallbackHeadingDegrees) ? pFallbackHeadingDegrees : 0.0F;
        // Heading follows horizontal motion when it exceeds 1e-5; below that the direction is too
        // unstable, so the fallback is used. A velocity of (-1, 0, 0) gives atan2(1, 0) = 90°.
        float heading = Math.hypot(vx, vz) > 1.0e-5
                ? (float) Math.toDegrees(Math.atan2(-vx, vz)) : fallback;
        FlightQuaternion attitude = FlightQuaternion.fromHeadingDegrees(heading);
        FlightVector velocity = new FlightVector(vx, vy, vz);
        return new DragonFlightState(attitude, attitude, FlightVector.ZERO, velocity, 0.0,
                DragonFlightAirData.measure(attitude, velocity, FlightVector.ZERO), 0.0, 0.0,
                0.0, 1.0, 0.0, 0L, 0L, 0L);
    }

    /**
     * A non-finite component does not throw. It returns a state at rest with STILL air data and
     * zeroed spool, lift, load, stall, hover and angular velocity, with both attitudes set to the
     * current one; energy, sequences and epoch are kept. Finite input changes only velocity and
     * the re-measured airData.
     */
    public DragonFlightState withVelocity(double pX, double pY, double pZ) {
        if (!Double.isFinite(pX) || !Double.isFinite(pY) || !Double.isFinite(pZ)) {
            return new DragonFlightState(bodyToWorld, bodyToWorld, FlightVector.ZERO,
                    FlightVector.ZERO, 0.0, DragonFlightAirData.STILL, 0.0, 0.0, 0.0, energy,
                    0.0, lastProcessedInputSequence, acknowledgedInputSequence, poseEpoch);
        }
        FlightVector velocity = new FlightVector(pX, pY, pZ);
        return new DragonFlightState(previousBodyToWorld, bodyToWorld, bodyAngularVelocity,
                velocity, thrustSpool,
                DragonFlightAirData.measure(bodyToWorld, velocity, FlightVector.ZERO),
                liftCoefficient, loadFactor, stallProgress, energy, hoverProgress,
                lastProcessedInputSequence, acknowledgedInputSequence, poseEpoch);
    }

    /**
     * The old current attitude becomes previousBodyToWorld, so after each call the state holds the
     * last two attitudes. Calling this twice with the same frame leaves them equal. Spool, lift,
     * energy and the other scalars carry over unchanged.
     */
    public DragonFlightState withAttitudeAndVelocity(FlightQuaternion pBodyToWorld,
                                                     FlightVector pBodyAngularVelocity,
                                                     FlightVector pWorldVelocity) {
        if (pBodyToWorld == null || pBodyAngularVelocity == null || pWorldVelocity == null) {
            throw new IllegalArgumentException("A finite attitude and velocity frame is required");
        }
        return new DragonFlightState(bodyToWorld, pBodyToWorld, pBodyAngularVelocity,
                pWorldVelocity, thrustSpool,
                DragonFlightAirData.measure(pBodyToWorld, pWorldVelocity, FlightVector.ZERO),
                liftCoefficient, loadFactor, stallProgress, energy, hoverProgress,
                lastProcessedInputSequence, acknowledgedInputSequence, poseEpoch);
    }

    /**
     * An epoch equal to the current one is accepted; only a smaller one throws. The reset refills
     * energy to 1.0 and zeroes both input sequences, so later acknowledgements restart from 0.
     */
    public DragonFlightState hardReset(FlightVector pVelocity,
                                       FlightQuaternion pAttitude,
                                       long pNextPoseEpoch) {
        if (pVelocity == null || pAttitude == null || pNextPoseEpoch < poseEpoch) {
            throw new IllegalArgumentException("A finite monotonic flight reset is required");
        }
        return new DragonFlightState(pAttitude, pAttitude, FlightVector.ZERO, pVelocity, 0.0,
                DragonFlightAirData.measure(pAttitude, pVelocity, FlightVector.ZERO), 0.0, 0.0,
                0.0, 1.0, 0.0, 0L, 0L, pNextPoseEpoch);
    }

    /**
     * Finite values are clamped rather than rejected: 1.3 becomes 1.0 and -0.2 becomes 0.0. NaN
     * and infinities throw.
     */
    public DragonFlightState withEnergy(double pNormalizedEnergy) {
        if (!Double.isFinite(pNormalizedEnergy)) {
            throw new IllegalArgumentException("Flight energy must be finite");
        }
        return copyWith(Math.clamp(pNormalizedEnergy, 0.0, 1.0), lastProcessedInputSequence,
                acknowledgedInputSequence);
    }

    /**
     * Both sequences only move forward. With last 5 and acknowledged 3, an acknowledgement of 7
     * yields 7 and 7, which keeps acknowledged ≤ last processed. An acknowledgement of 2 leaves 5
     * and 3 unchanged.
     */
    public DragonFlightState withAcknowledgedInputSequence(long pAcknowledgedSequence) {
        if (pAcknowledgedSequence < 0L) {
            throw new IllegalArgumentException("Flight acknowledgements cannot be negative");
        }
        return copyWith(energy, Math.max(lastProcessedInputSequence, pAcknowledgedSequence),
                Math.max(acknowledgedInputSequence, pAcknowledgedSequence));
    }

    /**
     * airData is reused without re-measuring because attitude and velocity are copied unchanged.
     */
    private DragonFlightState copyWith(double pEnergy,
                                       long pLastProcessedInputSequence,
                                       long pAcknowledgedInputSequence) {
        return new DragonFlightState(previousBodyToWorld, bodyToWorld, bodyAngularVelocity,
                worldVelocity, thrustSpool, airData, liftCoefficient, loadFactor, stallProgress,
                pEnergy, hoverProgress, pLastProcessedInputSequence, pAcknowledgedInputSequence,
                poseEpoch);
    }

    public double velocityX() {
        return worldVelocity.x();
    }

    public double velocityY() {
        return worldVelocity.y();
    }

    public double velocityZ() {
        return worldVelocity.z();
    }

    /**
     * Uses the same atan2(-x, z) convention as fromMotion, applied to the body's forward vector,
     * and wraps the result into [-180, 180).
     */
    public float headingDegrees() {
        FlightVector forward = bodyToWorld.forward();
        return wrapDegrees((float) Math.toDegrees(Math.atan2(-forward.x(), forward.z())));
    }

    public FlightQuaternion attitude() {
        return bodyToWorld;
    }

    public double speed() {
        return worldVelocity.length();
    }

    /**
     * Ignores vertical motion, unlike speed(), which includes y.
     */
    public double horizontalSpeed() {
        return Math.hypot(worldVelocity.x(), worldVelocity.z());
    }

    private static boolean allFinite(double... pValues) {
        for (double value : pValues) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Java's % keeps the dividend's sign, so both ends need correcting. 190 becomes -170, -190
     * becomes 170, and 540 leaves 180 after the remainder and ends as -180.
     */
    private static float wrapDegrees(float pDegrees) {
        float wrapped = pDegrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        // -0.0 compares equal to 0.0, so a negative zero comes back as positive zero.
        return wrapped == 0.0F ? 0.0F : wrapped;
    }

    // Turns -0.0 into 0.0 so equal states compare and hash alike.
    private static double canonicalZero(double pValue) {
        return pValue == 0.0 ? 0.0 : pValue;
    }
}
