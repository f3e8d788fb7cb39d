/*
 * Client-side prediction for a mounted dragon. predict runs inputs in ascending sequence through
 * DragonFlightIntegrator.step, moving the position by each new world velocity and replaying
 * anatomy when the frame has it. reconcile builds the server frame from a snapshot and replays the
 * inputs the server has not acknowledged. It lets MountedFlightResetGuard choose between keeping
 * the prediction, resetting to the server frame or blending toward the replay, and reports the
 * error before and after. AutomaticAttitudeCorrection caps per-tick attitude change against a
 * reference from pilotReferenceAtHorizon, and every path filters its inputs through
 * orderedDistinct.
 */
package com.vallerel.common.entity.dragon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MountedFlightPrediction {
    /**
     * Share of the gap to the reconstructed frame that a soft correction closes;
     * pilotReferenceAtHorizon also blends with it.
     */
    public static final double DEFAULT_SOFT_CORRECTION_FRACTION = 0.35;

    private MountedFlightPrediction() {
    }

    /**
     * Passing -1 as the acknowledged sequence keeps every input with sequence 0 or above; an empty
     * list returns initial unchanged.
     */
    public static Frame predict(DragonFlightProfile profile, Frame initial, List<DragonFlightInput> inputs, DragonFlightEnvironment environment, double diveEnergy) {
        if (profile == null || initial == null || inputs == null || environment == null || !Double.isFinite(diveEnergy)) {
            throw new IllegalArgumentException("A complete finite prediction request is required");
        }
        Frame current = initial;
        // The launch-hover and takeoff flags live in locals so they can change from step to step
        // while the caller's environment stays fixed.
        boolean launchHover = environment.launchHoverActive();
        boolean takeoff = environment.takeoffActive();
        for (DragonFlightInput input : orderedDistinct(inputs, -1L)) {
            boolean retainBridge = NightFuryLaunchHover.retainTarget(launchHover, input, current.position().y(), environment.launchHoverTargetY(), environment.waterExitProtected());
            // Leaving launch hover without substantial ground support ends takeoff for this step
            // and every later one, because takeoff is never set back to true inside the loop.
            if (launchHover && !retainBridge && !environment.substantialGroundSupport()) {
                takeoff = false;
            }
            launchHover = retainBridge;
            // Each step gets a fresh environment that copies the fixed fields and carries the
            // current takeoff and launch-hover flags plus the frame's current y.
            DragonFlightEnvironment stepEnvironment = new DragonFlightEnvironment(
                    environment.substantialGroundSupport(), environment.waterContact(), environment.horizontalCollision(), environment.verticalCollision(),
                    takeoff, environment.groundClearance(), environment.windVelocity(), environment.airDensity(), environment.destinationLoaded(),
                    environment.dimensionEpoch(), launchHover, environment.launchHoverTargetY(), current.position().y(),
                    environment.waterExitProtected());
            DragonFlightIntegrator.Result step = DragonFlightIntegrator.step(profile, current.state(), input, stepEnvironment, diveEnergy);
            DragonFlightState next = step.state();
            // Position advances by exactly one step of the new world velocity; anatomy is replayed
            // only if the starting frame had it, with the hover flag true whenever hoverProgress
            // is positive.
            current = new Frame(current.worldIdentity(), current.mounted(), current.position().add(next.worldVelocity()), next,
                    current.anatomy() == null ? null : current.anatomy().replay(input, step.telemetry(), stepEnvironment,
                            next.hoverProgress() > 0.0));
        }
        return current;
    }

    public static Reconciliation reconcile(DragonFlightProfile profile, Frame predicted, MountedFlightSnapshot snapshot,
            List<DragonFlightInput> unacknowledged, DragonFlightEnvironment environment, double diveEnergy, boolean snapshotFinite) {
        return reconcile(profile, predicted, snapshot, unacknowledged, environment, diveEnergy, snapshotFinite,
                DEFAULT_SOFT_CORRECTION_FRACTION);
    }

    /**
     * correctionFraction must lie in [0, 1]: 0 leaves the predicted position unchanged on a soft
     * correction, and 1 snaps it to the reconstructed one.
     */
    public static Reconciliation reconcile(DragonFlightProfile profile, Frame predicted, MountedFlightSnapshot snapshot,
            List<DragonFlightInput> unacknowledged, DragonFlightEnvironment environment, double diveEnergy,
            boolean snapshotFinite, double correctionFraction) {
        if (profile == null || predicted == null || snapshot == null || unacknowledged == null || environment == null
                || !Double.isFinite(diveEnergy) || !Double.isFinite(correctionFraction) || correctionFraction < 0.0 || correctionFraction > 1.0) {
            throw new IllegalArgumentException("A complete finite reconciliation request is required");
        }
        // Only inputs newer than the server's acknowledgement are replayed; with acknowledgement
        // 40 and unacknowledged 39, 41, 41, 42 the replay is 41 then 42.
        List<DragonFlightInput> pending = orderedDistinct(unacknowledged, snapshot.acknowledgedInputSequence());
        Frame authoritative = new Frame(snapshot.worldIdentity(), true, snapshot.position(), snapshot.state(), snapshot.anatomy());
        Frame reconstructed = predict(profile, authoritative, pending, environment, diveEnergy);
        double errorBefore = predicted.position().subtract(reconstructed.position()).length();
        // The guard measures against the replayed position rather than the raw snapshot position,
        // so latency the pending inputs account for is not mistaken for a teleport.
        MountedFlightResetGuard.Reason reason = MountedFlightResetGuard.evaluateReplayed(predicted.mounted(), snapshotFinite,
                predicted.worldIdentity(), predicted.state().poseEpoch(), predicted.position(), snapshot, reconstructed.position());
        Frame frame;
        // These two reasons are still hard resets, so the predicted frame is kept but the pending
        // inputs are dropped and errorAfter is reported as 0.
        if (reason == MountedFlightResetGuard.Reason.INVALID_SNAPSHOT || reason == MountedFlightResetGuard.Reason.INVALID_LOCAL_STATE) {
            frame = predicted;
        } else if (reason.hardReset()) {
            frame = authoritative;
        } else {
            // Example with fraction 0.35: predicted x 10 and reconstructed x 12 give 10.7, so the
            // error goes from 2 to 1.3; anatomy is taken from the replay.
            FlightVector correctedPosition = FlightVector.lerp(predicted.position(), reconstructed.position(), correctionFraction);
            frame = new Frame(predicted.worldIdentity(), true, correctedPosition,
                    blendState(predicted.state(), reconstructed.state(), correctionFraction), reconstructed.anatomy());
        }
        double errorAfter = reason.hardReset() ? 0.0 : frame.position().subtract(reconstructed.position()).length();
        return new Reconciliation(frame, reason.hardReset() ? List.of() : pending, reason, errorBefore, errorAfter, reason.hardReset());
    }

    /**
     * Interpolates every continuous field by progress and slerps the attitude; first's current
     * attitude becomes the previous attitude, and the sequence numbers and pose epoch come from
     * second.
     */
    private static DragonFlightState blendState(DragonFlightState first, DragonFlightState second, double progress) {
        FlightQuaternion attitude = FlightQuaternion.slerp(first.bodyToWorld(), second.bodyToWorld(), progress);
        FlightVector velocity = FlightVector.lerp(first.worldVelocity(), second.worldVelocity(), progress);
        FlightVector pitch = FlightVector.lerp(first.bodyAngularVelocity(), second.bodyAngularVelocity(), progress);
        DragonFlightAirData firstAir = first.airData();
        DragonFlightAirData secondAir = second.airData();
        DragonFlightAirData blendedAir = new DragonFlightAirData(
                lerp(firstAir.airspeed(), secondAir.airspeed(), progress),
                lerp(firstAir.angleOfAttackRadians(), secondAir.angleOfAttackRadians(), progress),
                lerp(firstAir.sideslipRadians(), secondAir.sideslipRadians(), progress),
                FlightVector.lerp(firstAir.relativeVelocityBody(), secondAir.relativeVelocityBody(), progress));
        return new DragonFlightState(first.bodyToWorld(), attitude, pitch, velocity,
                lerp(first.thrustSpool(), second.thrustSpool(), progress), blendedAir,
                lerp(first.liftCoefficient(), second.liftCoefficient(), progress),
                lerp(first.loadFactor(), second.loadFactor(), progress),
                lerp(first.stallProgress(), second.stallProgress(), progress),
                lerp(first.energy(), second.energy(), progress),
                lerp(first.hoverProgress(), second.hoverProgress(), progress),
                second.lastProcessedInputSequence(), second.acknowledgedInputSequence(), second.poseEpoch());
    }

    /**
     * Replays pending inputs from the state's last processed sequence up to terminalSequence and
     * returns the state blended 0.35 toward the result. It returns null when the terminal is
     * behind, more than 256 ahead, or not reached by a gap-free run; if the terminal equals the
     * last processed sequence, the initial state is returned.
     */
    static DragonFlightState pilotReferenceAtHorizon(DragonFlightProfile profile, Frame initial,
            long terminalSequence, List<DragonFlightInput> pending, DragonFlightEnvironment environment, double diveEnergy) {
        long lastProcessed = initial.state().lastProcessedInputSequence();
        if (terminalSequence == lastProcessed) {
            return initial.state();
        }
        if (terminalSequence < lastProcessed || terminalSequence - lastProcessed > 256L) {
            return null;
        }
        List<DragonFlightInput> ordered = orderedDistinct(pending, lastProcessed).stream()
                .filter(input -> input.sequence() <= terminalSequence).toList();
        long expected = lastProcessed + 1L;
        for (DragonFlightInput input : ordered) {
            // With last processed 10 and terminal 13, the inputs must be exactly 11, 12, 13; a
            // missing 12 returns null here.
            if (input.sequence() != expected++) return null;
        }
        // Catches a run that is gap-free but stops short, such as only 11 and 12 for terminal 13.
        if (expected - 1L != terminalSequence) return null;
        Frame pilot = predict(profile, initial, ordered, environment, diveEnergy);
        return blendState(initial.state(), pilot.state(), DEFAULT_SOFT_CORRECTION_FRACTION);
    }

    /**
     * Holds a budget of 9 degrees of automatic attitude correction per local tick, so one instance
     * must be reused across the reconciliations of a tick for the budget to hold.
     */
    static final class AutomaticAttitudeCorrection {
        /**
         * Long.MIN_VALUE marks that no tick has been seen yet, so the first limit call always
         * starts a fresh budget.
         */
        private long localTick = Long.MIN_VALUE;
        private double spentRadians;

        /**
         * Hard resets, non-free-look frames and a missing reference pass through unchanged and
         * clear the budget.
         */
        Reconciliation limit(Reconciliation reconciliation, DragonFlightState pilotReference, boolean freeLook, long tick) {
            if (reconciliation.hardReset() || !freeLook || pilotReference == null) {
                clear();
                return reconciliation;
            }
            // A new tick number resets the spent angle; several calls in the same tick share one
            // budget.
            if (localTick != tick) {
                localTick = tick;
                spentRadians = 0.0;
            }
            Frame frame = reconciliation.frame();
            DragonFlightState corrected = frame.state();
            double angle = pilotReference.bodyToWorld().angularDistance(corrected.bodyToWorld());
            double remaining = Math.max(0.0, Math.toRadians(9.0) - spentRadians);
            // The spend is recorded before the check. With 5° already spent, 4° remain; a 6°
            // correction is slerped 4/6 of the way from the reference and the spend reaches 9°.
            // With nothing left the fraction is 0, so the reference attitude is used, and angle >
            // remaining ≥ 0 rules out dividing by zero.
            spentRadians += Math.min(angle, remaining);
            if (angle <= remaining) return reconciliation;
            FlightQuaternion limited = FlightQuaternion.slerp(pilotReference.bodyToWorld(), corrected.bodyToWorld(), remaining / angle);
            // Only the attitude is replaced; velocity, air data and the other fields keep their
            // corrected values.
            DragonFlightState bounded = new DragonFlightState(
                    corrected.previousBodyToWorld(), limited, corrected.bodyAngularVelocity(), corrected.worldVelocity(),
                    corrected.thrustSpool(), corrected.airData(), corrected.liftCoefficient(), corrected.loadFactor(),
                    corrected.stallProgress(), corrected.energy(), corrected.hoverProgress(),
                    corrected.lastProcessedInputSequence(), corrected.acknowledgedInputSequence(), corrected.poseEpoch());
            return new Reconciliation(new Frame(frame.worldIdentity(), frame.mounted(), frame.position(), bounded, frame.anatomy()),
                    reconciliation.unacknowledgedInputs(), reconciliation.resetReason(), reconciliation.errorBeforeBlocks(),
                    reconciliation.errorAfterBlocks(), false);
        }

        void clear() {
            localTick = Long.MIN_VALUE;
            spentRadians = 0.0;
        }
    }

    /**
     * Throws on a null element, keeps sequences above acknowledgedSequence and sorts them
     * ascending. Because List.sort is stable, a duplicate sequence keeps the copy that came first
     * in the caller's list. The result is immutable.
     */
    private static List<DragonFlightInput> orderedDistinct(List<DragonFlightInput> inputs, long acknowledgedSequence) {
        List<DragonFlightInput> ordered = new ArrayList<>();
        for (DragonFlightInput input : inputs) {
            if (input == null) {
                throw new IllegalArgumentException("Prediction inputs cannot be null");
            }
            if (input.sequence() > acknowledgedSequence) {
                ordered.add(input);
            }
        }
        ordered.sort(Comparator.comparingLong(DragonFlightInput::sequence));
        Map<Long, DragonFlightInput> unique = new LinkedHashMap<>();
        for (DragonFlightInput input : ordered) {
            unique.putIfAbsent(input.sequence(), input);
        }
        return List.copyOf(unique.values());
    }

    private static double lerp(double first, double second, double fraction) {
        // fma gives first + (second − first) × fraction with a single rounding, so a fraction of 0
        // returns first exactly.
        return Math.fma(second - first, fraction, first);
    }

    /**
     * Anatomy is optional; the four-argument constructor leaves it null, and predict then skips
     * anatomy replay.
     */
    public record Frame(String worldIdentity, boolean mounted, FlightVector position, DragonFlightState state, MountedAnatomyFrame anatomy) {
        public Frame(String worldIdentity, boolean mounted, FlightVector position, DragonFlightState state) {
            this(worldIdentity, mounted, position, state, null);
        }

        public Frame {
            if (worldIdentity == null || worldIdentity.isBlank() || position == null || state == null) {
                throw new IllegalArgumentException("A finite predicted flight frame is required");
            }
        }
    }

    /**
     * Both errors must be finite and non-negative, and the input list is copied, so later changes
     * to the caller's list do not reach it; hardReset simply reports clearPredictionHistory.
     */
    public record Reconciliation(Frame frame, List<DragonFlightInput> unacknowledgedInputs,
                                 MountedFlightResetGuard.Reason resetReason, double errorBeforeBlocks,
                                 double errorAfterBlocks, boolean clearPredictionHistory) {
        public Reconciliation {
            if (frame == null || unacknowledgedInputs == null || resetReason == null
                    || !Double.isFinite(errorBeforeBlocks) || errorBeforeBlocks < 0.0
                    || !Double.isFinite(errorAfterBlocks) || errorAfterBlocks < 0.0) {
                throw new IllegalArgumentException("A finite prediction reconciliation is required");
            }
            unacknowledgedInputs = List.copyOf(unacknowledgedInputs);
        }

        public boolean hardReset() {
            return clearPredictionHistory;
        }
    }
}
