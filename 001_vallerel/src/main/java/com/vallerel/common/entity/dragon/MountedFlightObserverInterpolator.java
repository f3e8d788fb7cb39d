/*
 * Blends two server snapshots of a mounted flight into one sample for an observer at a fractional
 * server tick. Snapshots from different entities, worlds or pose epochs, or not in rising tick
 * order, are not blended; the later one is returned as is. Otherwise position, velocity and the
 * scalar gauges are interpolated linearly and orientation is slerped, all with the same factor.
 */
package com.vallerel.common.entity.dragon;

/**
 * Interpolates observer-side mounted-flight state between two snapshots.
 */
public final class MountedFlightObserverInterpolator {
    private MountedFlightObserverInterpolator() {
    }

    public static Sample interpolate(
            MountedFlightSnapshot before,
            MountedFlightSnapshot after,
            double serverTick
    ) {
        if (before == null || after == null || !Double.isFinite(serverTick)) {
            throw new IllegalArgumentException("Two finite observer snapshots are required");
        }
        boolean discontinuity = before.entityId() != after.entityId()
                || !before.worldIdentity().equals(after.worldIdentity())
                || before.poseEpoch() != after.poseEpoch()
                || after.serverTick() <= before.serverTick();
        if (discontinuity) {
            return Sample.from(after);
        }
        // Fraction of the way from before to after, clamped so nothing is extrapolated; e.g. ticks
        // 100 and 104 with serverTick 101 give 0.25, and serverTick 106 gives 1.
        double alpha = Math.clamp(
                (serverTick - before.serverTick())
                        / (after.serverTick() - before.serverTick()),
                0.0D,
                1.0D);
        DragonFlightState beforeState = before.state();
        DragonFlightState afterState = after.state();
        return new Sample(
                FlightVector.lerp(before.position(), after.position(), alpha),
                FlightVector.lerp(beforeState.worldVelocity(), afterState.worldVelocity(), alpha),
                FlightQuaternion.slerp(
                        beforeState.bodyToWorld(),
                        afterState.bodyToWorld(),
                        alpha),
                lerp(beforeState.thrustSpool(), afterState.thrustSpool(), alpha),
                lerp(beforeState.stallProgress(), afterState.stallProgress(), alpha),
                lerp(beforeState.energy(), afterState.energy(), alpha),
                after.poseEpoch());
    }

    /**
     * Computes before + (after - before) * alpha with a single rounding, so alpha 0 returns before
     * exactly.
     */
    private static double lerp(double before, double after, double alpha) {
        return Math.fma(after - before, alpha, before);
    }

    public record Sample(
            FlightVector position,
            FlightVector worldVelocity,
            FlightQuaternion bodyToWorld,
            double thrustSpool,
            double stallProgress,
            double energy,
            long poseEpoch
    ) {
        /**
         * Rejects null vectors, non-finite scalars and negative epochs, so a bad snapshot fails
         * here.
         */
        public Sample {
            if (position == null || worldVelocity == null || bodyToWorld == null
                    || !Double.isFinite(thrustSpool)
                    || !Double.isFinite(stallProgress)
                    || !Double.isFinite(energy)
                    || poseEpoch < 0L) {
                throw new IllegalArgumentException("Observer samples must be finite");
            }
        }

        /**
         * Copies the snapshot's state with no blending; evaluate uses it when the two snapshots
         * are not continuous.
         */
        public static Sample from(MountedFlightSnapshot snapshot) {
            DragonFlightState state = snapshot.state();
            return new Sample(
                    snapshot.position(),
                    state.worldVelocity(),
                    state.bodyToWorld(),
                    state.thrustSpool(),
                    state.stallProgress(),
                    state.energy(),
                    snapshot.poseEpoch());
        }
    }
}
