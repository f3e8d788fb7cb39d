/*
 * Drives client-side flight particles for the dragon the local player controls, once per client
 * tick. clientTick finds the controlled mount and clears all static state when there is none.
 * Otherwise it passes the near-surface and water flags on to MountedFlightAudio, then spends a
 * per-tick particle cap: first on a ring burst when flight starts or stops, then on wingtip trails
 * whose count comes from nextBudget's carried fractional credit. The static fields belong to one
 * dragon id, so switching mounts clears them. The package-private helpers are pure functions that
 * bound motion, speed and budgets.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonFlightTelemetry;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class MountedDragonFlightEffects {
    /**
     * Hard cap on particles per tick for the transition burst and the trail together; it is also
     * the burst size at 100% density.
     */
    static final int MAXIMUM_PARTICLES_PER_TICK = 8;
    /**
     * Cap for the continuous trail alone, applied after any burst has taken its share of the
     * per-tick cap.
     */
    private static final int MAXIMUM_CONTINUOUS_PARTICLES_PER_TICK = 6;
    /**
     * Bound on each axis and on the total length of the motion used for trail velocities.
     */
    static final double MAXIMUM_TRAIL_MOTION = 3.0D;
    /**
     * Dragons farther than this from the camera get no particles; culled compares squared
     * distances against 5184 so no square root is needed.
     */
    static final double MAXIMUM_EFFECT_DISTANCE = 72.0D;
    /**
     * Trails start only once the largest of normalized speed, load vapor and weighted stall
     * reaches this value.
     */
    private static final double TRAIL_START_INTENSITY = 0.42D;

    /**
     * Entity id that the next two fields belong to; Integer.MIN_VALUE means no dragon is tracked.
     */
    private static int trackedDragonId = Integer.MIN_VALUE;
    /**
     * Flight state from the previous tick, used to detect the takeoff and landing edges.
     */
    private static boolean previousFlightActive;
    /**
     * Fractional particles carried between ticks; nextBudget keeps it in [0, 1).
     */
    private static double particleCredit;

    private MountedDragonFlightEffects() {
    }

    public static void clientTick(class_310 client) {
        MountedDragonHost host = MountedDragonHost.controlledMount(client.field_1724);
        // With no controlled mount or no world, both this class and the audio are cleared, so a
        // later mount starts with no stale edge, credit or cooldowns.
        if (host == null || client.field_1687 == null) {
            reset();
            MountedFlightAudio.reset();
            return;
        }
        var dragon = host.mountedDragonEntity();
        // A different dragon than last tick drops the old edge and credit, so the new mount
        // neither fires a false burst nor inherits leftover particles.
        if (trackedDragonId != dragon.method_5628()) {
            trackedDragonId = dragon.method_5628();
            previousFlightActive = false;
            particleCredit = 0.0D;
        }
        boolean active = host.isMountedFlightActive();
        DragonFlightTelemetry telemetry = host.boundedMountedFlightTelemetry();
        // Surface detection is only computed while flying, and nearSurface skips its ray cast
        // below normalized speed 0.48.
        boolean nearSurface = active
                && nearSurface(client, dragon, telemetry.normalizedSpeed());
        // Audio runs before the particle checks, so sound continues when particles are disabled by
        // config or culled by distance.
        MountedFlightAudio.clientTick(client, host, nearSurface, dragon.method_5816());

        int density = DragonConfigValues.particleDensityPercent();
        // Particles need a density above zero, trails enabled, reduced motion off, and the dragon
        // within 72 blocks of the camera.
        boolean effectsEnabled = density > 0
                && DragonConfigValues.flightTrailsEnabled()
                && !DragonConfigValues.reducedMotion()
                && !culled(client, dragon);
        int remaining = MAXIMUM_PARTICLES_PER_TICK;
        // A burst fires only on the tick flight turns on or off. At 50% density transitionBudget
        // gives 4, leaving 4, so the trail that tick gets min(4, 6) = 4 at most.
        if (effectsEnabled && active != previousFlightActive) {
            int burst = Math.min(remaining, transitionBudget(density));
            spawnTransitionBurst(client, dragon, active, burst);
            remaining -= burst;
        }
        if (effectsEnabled && active && remaining > 0) {
            // Load vapor is 0 at load factor 1.35 and reaches 1 at 4.35; a load of 2.85 gives 0.5.
            double loadVapor = Math.clamp(
                    (telemetry.loadFactor() - 1.35D) / 3.0D, 0.0D, 1.0D);
            // Example: speed 0.3, vapor 0.5 and stall 0.8 give max(0.3, 0.5, 0.624) = 0.624, which
            // clears the 0.42 threshold.
            double intensity = Math.max(
                    telemetry.normalizedSpeed(),
                    Math.max(loadVapor, telemetry.stall() * 0.78D));
            // Below the threshold no credit is added, so particleCredit keeps its old value until
            // the trail resumes.
            if (intensity >= TRAIL_START_INTENSITY) {
                Budget budget = nextBudget(
                        particleCredit, density, intensity,
                        Math.min(remaining, MAXIMUM_CONTINUOUS_PARTICLES_PER_TICK));
                particleCredit = budget.credit();
                spawnFlightParticles(client, dragon, host.mountedBodyToWorld(1.0F),
                        telemetry, nearSurface, budget.particles());
            }
        }
        // Updated even when effects are off, so turning effects on mid-flight does not fire a
        // stale burst.
        previousFlightActive = active;
    }

    /**
     * Places trail particles at alternating wingtips around a point on the dragon's body frame.
     * All of them drift backward against the dragon's bounded velocity. The particle type and
     * origin depend on load vapor, the near-surface flag and stall.
     */
    private static void spawnFlightParticles(class_310 client, class_1297 dragon,
            FlightQuaternion bodyToWorld, DragonFlightTelemetry telemetry,
            boolean nearSurface, int budget) {
        if (budget <= 0) {
            return;
        }
        class_243 worldVelocity = boundedTrailMotion(dragon.method_18798());
        class_243 relativeAirflow = worldVelocity;
        // The trail moves opposite the bounded velocity at 0.055 scale, so its speed is at most 3
        // × 0.055 = 0.165.
        class_243 trailVelocity = oppositeRelativeAirflow(relativeAirflow).method_1021(0.055D);
        class_243 right = vec3(bodyToWorld.right());
        class_243 up = vec3(bodyToWorld.up());
        class_243 forward = vec3(bodyToWorld.forward());
        // The center sits 54% of the dragon's height up the body's up axis and 0.18 back along its
        // forward axis, so it follows roll and pitch.
        class_243 center = dragon.method_19538().method_1019(up.method_1021(dragon.method_17682() * 0.54D))
                .method_1020(forward.method_1021(0.18D));
        // The wingtip reach is at least 1.5; a width of 3 gives 2.46.
        double wingOffset = Math.max(1.5D, dragon.method_17681() * 0.82D);
        double loadVapor = Math.clamp((telemetry.loadFactor() - 1.35D) / 3.0D, 0.0D, 1.0D);
        for (int index = 0; index < Math.min(budget, MAXIMUM_PARTICLES_PER_TICK); index++) {
            // Alternate between the left and right wingtip.
            double side = index % 2 == 0 ? -1.0D : 1.0D;
            // A ±0.1 wobble that varies with the dragon's age and the index, so the tips don't
            // form a fixed line.
            double flutter = Math.sin((dragon.field_6012 + index * 3.0D) * 0.43D) * 0.1D;
            class_243 wingtip = center.method_1019(right.method_1021(side * (wingOffset + flutter)));
            // Above a vapor of 0.16, which is a load factor of about 1.83, the first four indices
            // emit vapor straight at the wingtips.
            if (loadVapor > 0.16D && index < MAXIMUM_PARTICLES_PER_TICK / 2) {
                client.field_1687.method_8406(class_2398.field_11203,
                        wingtip.field_1352, wingtip.field_1351, wingtip.field_1350,
                        trailVelocity.field_1352, trailVelocity.field_1351, trailVelocity.field_1350);
            } else if (nearSurface && index == budget - 1) {
                // Near terrain, the last particle of the budget is placed 0.10 above the dragon's
                // base height. Its type follows the same flag passed to audio as waterSkim, and it
                // moves at 40% of the horizontal trail speed with a small rise.
                client.field_1687.method_8406(dragon.method_5816()
                                ? class_2398.field_18306 : class_2398.field_11203,
                        wingtip.field_1352, dragon.method_23318() + 0.10D, wingtip.field_1350,
                        trailVelocity.field_1352 * 0.4D, 0.02D, trailVelocity.field_1350 * 0.4D);
            } else {
                // The streak origin is pushed ahead along forward, further for later indices: 0.4
                // at index 0 and 0.94 at index 3.
                class_243 streakOrigin = wingtip.method_1019(forward.method_1021(0.4D + index * 0.18D));
                // A stall above 0.55 swaps the streak particle for the vapor type.
                client.field_1687.method_8406(
                        telemetry.stall() > 0.55D ? class_2398.field_11203
                                : class_2398.field_29644,
                        streakOrigin.field_1352, streakOrigin.field_1351, streakOrigin.field_1350,
                        trailVelocity.field_1352, trailVelocity.field_1351, trailVelocity.field_1350);
            }
        }
    }

    /**
     * Turns a null vector, or one with any non-finite component, into the zero constant. Otherwise
     * it clamps each axis to ±3 and rescales the result if its length still exceeds 3.
     */
    static class_243 boundedTrailMotion(class_243 motion) {
        if (motion == null
                || !Double.isFinite(motion.field_1352)
                || !Double.isFinite(motion.field_1351)
                || !Double.isFinite(motion.field_1350)) {
            return class_243.field_1353;
        }
        double x = Math.clamp(motion.field_1352, -MAXIMUM_TRAIL_MOTION, MAXIMUM_TRAIL_MOTION);
        double y = Math.clamp(motion.field_1351, -MAXIMUM_TRAIL_MOTION, MAXIMUM_TRAIL_MOTION);
        double z = Math.clamp(motion.field_1350, -MAXIMUM_TRAIL_MOTION, MAXIMUM_TRAIL_MOTION);
        class_243 bounded = new class_243(x, y, z);
        // Example: (5, 5, 0) clamps to (3, 3, 0), whose length is 4.24, so it is normalized and
        // scaled to about (2.12, 2.12, 0).
        return bounded.method_1033() <= MAXIMUM_TRAIL_MOTION
                ? bounded : bounded.method_1029().method_1021(MAXIMUM_TRAIL_MOTION);
    }

    static class_243 oppositeRelativeAirflow(class_243 relativeAirflow) {
        // Bounded first, so callers may pass raw or invalid motion.
        return boundedTrailMotion(relativeAirflow).method_1021(-1.0D);
    }

    /**
     * Maps a non-finite or negative speed to 0 and caps the rest at 3.
     */
    static double boundedTrailSpeed(double measuredSpeed) {
        if (!Double.isFinite(measuredSpeed) || measuredSpeed < 0.0D) {
            return 0.0D;
        }
        return Math.min(MAXIMUM_TRAIL_MOTION, measuredSpeed);
    }

    private static boolean culled(class_310 client, class_1297 dragon) {
        class_243 camera = client.field_1773.method_19418().method_19326();
        return camera.method_1025(dragon.method_19538())
                > MAXIMUM_EFFECT_DISTANCE * MAXIMUM_EFFECT_DISTANCE;
    }

    private static boolean nearSurface(class_310 client, class_1297 dragon, double normalizedSpeed) {
        // A slow dragon counts as not near the surface, and no ray is cast.
        if (normalizedSpeed < 0.48D) return false;
        // Short downward ray to detect terrain below the dragon.
        class_243 start = dragon.method_19538().method_1031(0.0D, 0.35D, 0.0D);
        // The ray runs from 0.35 above the dragon's position to 5.65 below it, ignoring the dragon
        // itself; any result other than field_1333 counts as surface.
        class_3965 hit = client.field_1687.method_17742(new class_3959(
                start, start.method_1031(0.0D, -6.0D, 0.0D),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1347, dragon));
        return hit.method_17783() != class_239.class_240.field_1333;
    }

    /**
     * Spawns a ring of particles around the dragon's feet. Each index advances the angle by a
     * 1/budget turn, with the ring's start rotated by entity id and age. The radius grows by 3.5%
     * of the width per index, and takeoff rises at 0.055 against 0.018 on landing.
     */
    private static void spawnTransitionBurst(class_310 client, class_1297 dragon,
            boolean takeoff, int budget) {
        for (int index = 0; index < Math.min(MAXIMUM_PARTICLES_PER_TICK, budget); index++) {
            double angle = (dragon.method_5628() * 0.73D + dragon.field_6012 * 0.31D + index)
                    * Math.PI * 2.0D / Math.max(1, budget);
            double radius = dragon.method_17681() * (0.32D + index * 0.035D);
            client.field_1687.method_8406(class_2398.field_11203,
                    dragon.method_23317() + Math.cos(angle) * radius,
                    dragon.method_23318() + 0.15D,
                    dragon.method_23321() + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.035D,
                    takeoff ? 0.055D : 0.018D,
                    Math.sin(angle) * 0.035D);
        }
    }

    /**
     * Rejects non-finite or negative credit, non-finite intensity and a negative maximum. It then
     * adds density fraction × clamped intensity × 2.35 to the credit, capped at maximum, and
     * spends the whole part. Example: density 50, intensity 0.6, credit 0.3 gives 0.3 + 0.705 =
     * 1.005, so 1 particle with 0.005 carried.
     */
    static Budget nextBudget(double previousCredit, int densityPercent,
            double intensity, int maximum) {
        if (!Double.isFinite(previousCredit) || !Double.isFinite(intensity)
                || previousCredit < 0.0D || maximum < 0) {
            throw new IllegalArgumentException(
                    "Particle budget inputs must be finite and non-negative");
        }
        // Fractional credit carries over so low densities still emit occasionally.
        double densityFraction = Math.clamp(densityPercent, 0, 100) / 100.0D;
        double credit = Math.min(maximum, previousCredit + densityFraction
                * Math.clamp(intensity, 0.0D, 1.0D) * 2.35D);
        // Because credit is capped at maximum first, any surplus above the cap is lost rather than
        // banked.
        int particles = Math.min(maximum, (int) Math.floor(credit));
        return new Budget(particles, credit - particles);
    }

    /**
     * Rounds 8 × density%: 50% gives 4, 10% gives 0.8 which rounds to 1, and 5% gives 0.4 which
     * rounds to 0.
     */
    static int transitionBudget(int densityPercent) {
        return Math.clamp((int) Math.round(MAXIMUM_PARTICLES_PER_TICK
                * Math.clamp(densityPercent, 0, 100) / 100.0D), 0,
                MAXIMUM_PARTICLES_PER_TICK);
    }

    /**
     * Returns the fields to their untracked state; clientTick calls it whenever there is no
     * controlled mount or no world.
     */
    public static void reset() {
        trackedDragonId = Integer.MIN_VALUE;
        previousFlightActive = false;
        particleCredit = 0.0D;
    }

    private static class_243 vec3(FlightVector vector) {
        return new class_243(vector.x(), vector.y(), vector.z());
    }

    /**
     * Particles to spawn this tick and the fractional credit to carry into the next.
     */
    record Budget(int particles, double credit) {}
}
