/*
 * Computes a small world-space camera displacement for a mounted rider from the dragon's flight
 * telemetry, without touching yaw or pitch. The host-based entry clamps the partial tick, reads
 * strength and disable settings from DragonConfigValues, and delegates to the explicit-input
 * overload. That overload sums weighted telemetry terms, scales them by strength, caps the
 * amplitude, shapes it with several sine waves in body space, rotates the result into world space
 * and clamps its length. The class keeps no state, so identical inputs always give the same
 * offset.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonFlightTelemetry;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_1297;

/**
 * Synthesizes restrained physical camera response while preserving the rider's direct yaw and pitch.
 * Load, acceleration, stalling, wing work, turning, and level-flight speed each contribute bounded,
 * irregular body-space movement. A ground-proximity term adds terrain-relative rush. The offset is
 * capped to 0.16 blocks.
 */
public final class MountedFlightCameraEffects {
    /** Maximum displacement from the rider's exact look origin. */
    public static final double MAXIMUM_OFFSET_BLOCKS = 0.16;

    /**
     * Private so the class is used only through its static methods.
     */
    private MountedFlightCameraEffects() {
    }

    /** Computes the current feedback from locally interpolated flight telemetry. */
    public static Offset offset(
            final MountedDragonHost host,
            final float partialTick) {
        // An infinite clearance turns off the ground-rush term, because that term is only computed
        // for a finite clearance.
        return offset(host, partialTick, Double.POSITIVE_INFINITY);
    }

    /** Computes mounted feedback with the dragon's current ground clearance. */
    public static Offset offset(
            final MountedDragonHost host,
            final float partialTick,
            final double groundClearance) {
        // A null host yields no movement rather than an exception.
        if (host == null) {
            return Offset.ZERO;
        }
        final class_1297 dragon = host.mountedDragonEntity();
        // Interpolation stays within one tick: for example, 1.3 becomes 1.0 and -0.2 becomes 0.0.
        final float clampedTick = Math.clamp(partialTick, 0.0F, 1.0F);
        // Flight time is field_6012 plus the clamped tick, so the waves move smoothly between
        // ticks. Reduced motion or shake turned off both disable the effect.
        return offset(
                dragon.field_6012 + clampedTick,
                host.mountedBodyToWorld(clampedTick),
                host.boundedMountedFlightTelemetry(),
                DragonConfigValues.flightCameraShakeStrengthPercent(),
                groundClearance,
                DragonConfigValues.reducedMotion()
                        || !DragonConfigValues.flightCameraShakeEnabled());
    }

    /** Computes one deterministic feedback offset from explicit inputs. */
    static Offset offset(
            final double flightTime,
            final float dragonYawDegrees,
            final DragonFlightTelemetry telemetry,
            final int strengthPercent,
            final boolean disabled) {
        // Builds the body rotation from heading alone, so pitch and roll of the body play no part
        // here.
        return offset(
                flightTime,
                FlightQuaternion.fromHeadingDegrees(dragonYawDegrees),
                telemetry,
                strengthPercent,
                Double.POSITIVE_INFINITY,
                disabled);
    }

    /** Computes feedback with the dragon's current terrain clearance. */
    static Offset offset(
            final double flightTime,
            final FlightQuaternion bodyToWorld,
            final DragonFlightTelemetry telemetry,
            final int strengthPercent,
            final double groundClearance,
            final boolean disabled) {
        // Ground clearance may be infinite but not NaN; flight time must be finite.
        if (!Double.isFinite(flightTime)
                || bodyToWorld == null
                || Double.isNaN(groundClearance)
                || telemetry == null) {
            throw new IllegalArgumentException("Camera feedback inputs must be finite");
        }
        // Validation runs first, so bad inputs throw even when the effect is disabled.
        if (disabled || strengthPercent <= 0) {
            return Offset.ZERO;
        }

        // Percent is clamped to 0..150, giving a multiplier of 0..1.5; for example, 200 becomes
        // 1.5.
        final double strength = Math.clamp(strengthPercent, 0, 150) / 100.0;
        // Squaring keeps cruise rumble small: a normalized speed of 0.5 gives 0.25 * 0.032 =
        // 0.008.
        final double speedRumble = Math.pow(telemetry.normalizedSpeed(), 2.0) * 0.032;
        final double accelerationKick = telemetry.normalizedAcceleration() * 0.042;
        final double turnBuffet = Math.abs(telemetry.normalizedTurnRate()) * 0.024;
        final double stallBuffet = telemetry.stall() * 0.085;
        // Load below 1.4 adds nothing and the term saturates at 5.4; a load of 3.4 gives 0.5 *
        // 0.050 = 0.025.
        final double loadImpulse =
                Math.clamp((telemetry.loadFactor() - 1.4) / 4.0, 0.0, 1.0)
                        * 0.050;
        // Only the positive half of the sine contributes, so the wing beat reads as pulses rather
        // than a symmetric sway.
        final double wingbeat =
                telemetry.thrustSpool()
                        * Math.max(0.0, Math.sin(flightTime * 0.72))
                        * 0.025;
        // Ramps in within 8 blocks of ground: clearance 2 at speed 1 gives 0.75 * 0.035 = 0.02625,
        // and negative clearance clamps to full.
        final double groundRush = Double.isFinite(groundClearance)
                        ? Math.clamp((8.0 - groundClearance) / 8.0, 0.0, 1.0)
                        * telemetry.normalizedSpeed()
                        * 0.035
                : 0.0;
        // Cap example: a full stall plus full load at 150% strength gives (0.085 + 0.050) * 1.5 =
        // 0.2025, which is limited to 0.16.
        final double amplitude =
                Math.min(
                        MAXIMUM_OFFSET_BLOCKS,
                        (speedRumble
                                        + accelerationKick
                                        + turnBuffet
                                        + stallBuffet
                                        + loadImpulse
                                        + wingbeat
                                        + groundRush)
                                * strength);
        // A near-zero amplitude skips the wave shaping and rotation entirely.
        if (amplitude <= 1.0E-6) {
            return Offset.ZERO;
        }

        // Unequal, non-integer frequencies make the motion irregular. At peak the weights give a
        // body-space length of at most sqrt(0.8² + 0.42² + 0.2²) ≈ 0.925 times the amplitude.
        final double lateral =
                Math.sin(flightTime * 1.71) * amplitude * 0.62
                        + Math.sin(flightTime * 0.47 + 1.3) * amplitude * 0.18;
        final double vertical = Math.sin(flightTime * 2.39 + 0.7) * amplitude * 0.42;
        final double longitudinal = Math.cos(flightTime * 1.13 + 0.2) * amplitude * 0.20;

        // Body-space lateral, vertical and longitudinal map to the vector's x, y and z before the
        // body rotation carries them into world space.
        final FlightVector world =
                bodyToWorld.rotate(
                        new FlightVector(lateral, vertical, longitudinal));
        // The Offset constructor rejects any non-finite component produced by the rotation.
        final Offset offset = new Offset(world.x(), world.y(), world.z());
        return offset.clamped(MAXIMUM_OFFSET_BLOCKS);
    }

    /** A translational camera offset in client world coordinates. */
    public record Offset(double x, double y, double z) {
        /**
         * Returned for every disabled or negligible case.
         */
        private static final Offset ZERO = new Offset(0.0, 0.0, 0.0);

        public Offset {
            // Every Offset is therefore finite, so callers need no NaN checks.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("Camera offset must be finite");
            }
        }

        public double length() {
            return Math.sqrt(x * x + y * y + z * z);
        }

        /**
         * Scales uniformly, keeping direction: a length of 0.32 with a maximum of 0.16 halves each
         * component. Lengths below 1e-9 are returned as they are.
         */
        private Offset clamped(final double maximum) {
            final double length = length();
            if (length <= maximum || length < 1.0E-9) {
                return this;
            }
            final double scale = maximum / length;
            return new Offset(x * scale, y * scale, z * scale);
        }
    }
}
