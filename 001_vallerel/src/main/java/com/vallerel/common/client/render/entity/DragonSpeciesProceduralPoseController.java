/*
 * Smooths four procedural pose channels (left and right wing roll, body pitch, body roll) per
 * entity toward caller-supplied targets with a critically damped spring driven by render time.
 * sample keeps one State per key, restarts it at zero when the epoch changes or time jumps, and
 * otherwise clamps the targets, steps each channel with stepCritical and copies the results into
 * the State's own Pose. The same mutable Pose object comes back on every call for a key, so read
 * it before the next sample for that key.
 */
package com.vallerel.common.client.render.entity;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

final class DragonSpeciesProceduralPoseController {
    static final float MAX_WING_ROLL_RADIANS = 0.14f;
    static final float MAX_BODY_PITCH_RADIANS = 0.045f;
    static final float MAX_BODY_ROLL_RADIANS = 0.065f;

    /**
     * Spring stiffness k, used both in the decay factor exp(-k dt) and in the velocity terms of
     * stepCritical; with dt = 0.025 s the decay is exp(-0.8), about 0.45.
     */
    private static final float RESPONSE_RADIANS_PER_SECOND = 32.0f;
    /**
     * Caps one step at 0.05 s, which is one tick at 20 ticks per second, so a 3-tick stall steps
     * only as far as a single tick would.
     */
    private static final double MAXIMUM_STEP_SECONDS = 0.05;
    /**
     * A gap longer than this many ticks, or time running backwards, restarts the state at zero
     * instead of stepping.
     */
    private static final double RESET_GAP_TICKS = 10.0;
    /**
     * Shared all-zero pose returned for a null key or non-finite time, in which case no State is
     * created.
     */
    private static final Pose NEUTRAL = new Pose();

    /**
     * A WeakHashMap lets a State go away once its key is no longer referenced elsewhere; keys are
     * matched by their own equals.
     */
    private final Map<Object, State> states = new WeakHashMap<>();

    Pose sample(
        Object entityKey,
        long poseEpoch,
        double renderTimeTicks,
        float targetLeftWingRoll,
        float targetRightWingRoll,
        float targetBodyPitch,
        float targetBodyRoll
    ) {
        if (entityKey == null || !Double.isFinite(renderTimeTicks)) {
            return NEUTRAL;
        }

        State state = states.computeIfAbsent(entityKey, ignored -> new State());
        // A new State starts with epoch Long.MIN_VALUE and NaN time, so the first sample for a key
        // always resets, and a reset returns the zeroed pose without stepping.
        if (state.poseEpoch != poseEpoch
            || !Double.isFinite(state.lastRenderTimeTicks)
            || renderTimeTicks < state.lastRenderTimeTicks
            || renderTimeTicks - state.lastRenderTimeTicks > RESET_GAP_TICKS) {
            state.reset(poseEpoch, renderTimeTicks);
            return state.pose;
        }

        // Ticks become seconds by dividing by 20, floored at zero and capped at
        // MAXIMUM_STEP_SECONDS; for example 100.0 to 100.5 ticks gives 0.025 s.
        float dt = (float)
            Math.min(MAXIMUM_STEP_SECONDS, Math.max(0.0, (renderTimeTicks - state.lastRenderTimeTicks) / 20.0));
        state.lastRenderTimeTicks = renderTimeTicks;
        // A repeated render time gives dt zero and returns the previous pose, ignoring this call's
        // targets.
        if (dt == 0.0f) {
            return state.pose;
        }

        // Each target is clamped to its channel's limit, and a non-finite target becomes zero.
        state.target[0] = finiteClamp(targetLeftWingRoll, MAX_WING_ROLL_RADIANS);
        state.target[1] = finiteClamp(targetRightWingRoll, MAX_WING_ROLL_RADIANS);
        state.target[2] = finiteClamp(targetBodyPitch, MAX_BODY_PITCH_RADIANS);
        state.target[3] = finiteClamp(targetBodyRoll, MAX_BODY_ROLL_RADIANS);

        float decay = (float) Math.exp(-RESPONSE_RADIANS_PER_SECOND * dt);
        for (int index = 0; index < state.value.length; index++) {
            stepCritical(state.value, state.velocity, index, state.target[index], decay, dt);
        }

        state.pose.leftWingRoll = state.value[0];
        state.pose.rightWingRoll = state.value[1];
        state.pose.bodyPitch = state.value[2];
        state.pose.bodyRoll = state.value[3];
        return state.pose;
    }

    void reset(Object entityKey) {
        if (entityKey != null) {
            states.remove(entityKey);
        }
    }

    void clear() {
        states.clear();
    }

    // Critically damped spring step toward the target, clamped to the channel's limit.
    private static void stepCritical(
        float[] value,
        float[] velocity,
        int index,
        float target,
        float decay,
        float dt
    ) {
        // Closed-form update: with displacement d and helper h = v + k d, the new offset is (d + h
        // dt) times decay and the new velocity (v - k h dt) times decay.
        float displacement = value[index] - target;
        float helper = velocity[index] + RESPONSE_RADIANS_PER_SECOND * displacement;
        value[index] = target + (displacement + helper * dt) * decay;
        velocity[index] = (velocity[index] - RESPONSE_RADIANS_PER_SECOND * helper * dt) * decay;

        // A NaN or infinite result puts the channel back at rest at zero instead of carrying it
        // into later frames.
        if (!Float.isFinite(value[index]) || !Float.isFinite(velocity[index])) {
            value[index] = 0.0f;
            velocity[index] = 0.0f;
            return;
        }

        // The index selects the limit: 0 and 1 wing roll, 2 body pitch, 3 body roll, the same
        // order sample uses for target.
        float limit =
            index <= 1 ? MAX_WING_ROLL_RADIANS : index == 2 ? MAX_BODY_PITCH_RADIANS : MAX_BODY_ROLL_RADIANS;
        float bounded = Math.max(-limit, Math.min(limit, value[index]));
        // Velocity is zeroed when the value was clamped, so the next step does not keep pushing
        // against the limit.
        if (bounded != value[index]) {
            velocity[index] = 0.0f;
        }
        value[index] = bounded;
    }

    private static float finiteClamp(float value, float limit) {
        return Float.isFinite(value) ? Math.max(-limit, Math.min(limit, value)) : 0.0f;
    }

    static final class Pose {
        private float leftWingRoll;
        private float rightWingRoll;
        private float bodyPitch;
        private float bodyRoll;

        float leftWingRoll() {
            return leftWingRoll;
        }

        float rightWingRoll() {
            return rightWingRoll;
        }

        float bodyPitch() {
            return bodyPitch;
        }

        float bodyRoll() {
            return bodyRoll;
        }

        boolean allFiniteAndBounded() {
            return bounded(leftWingRoll, MAX_WING_ROLL_RADIANS)
                && bounded(rightWingRoll, MAX_WING_ROLL_RADIANS)
                && bounded(bodyPitch, MAX_BODY_PITCH_RADIANS)
                && bounded(bodyRoll, MAX_BODY_ROLL_RADIANS);
        }

        private static boolean bounded(float value, float limit) {
            // The 1e-6 slack allows for float rounding exactly at the limit.
            return Float.isFinite(value) && Math.abs(value) <= limit + 0.000_001f;
        }
    }

    private static final class State {
        private final float[] value = new float[4];
        private final float[] velocity = new float[4];
        private final float[] target = new float[4];
        private final Pose pose = new Pose();
        private long poseEpoch = Long.MIN_VALUE;
        private double lastRenderTimeTicks = Double.NaN;

        private void reset(long poseEpoch, double renderTimeTicks) {
            Arrays.fill(value, 0.0f);
            Arrays.fill(velocity, 0.0f);
            Arrays.fill(target, 0.0f);
            pose.leftWingRoll = 0.0f;
            pose.rightWingRoll = 0.0f;
            pose.bodyPitch = 0.0f;
            pose.bodyRoll = 0.0f;
            this.poseEpoch = poseEpoch;
            lastRenderTimeTicks = renderTimeTicks;
        }
    }
}
