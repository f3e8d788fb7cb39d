/*
 * Drives small procedural tail, wing, neck and rider offsets from flight telemetry and smooths
 * them per entity. sample looks up or creates a State for the key. It resets that state on a new
 * pose epoch, on time running backwards or on a long gap. Otherwise it advances every channel with
 * a critically damped spring towards the targets that setTargets derives from the telemetry. All
 * 29 channels live in flat arrays laid out by State, and each result is copied into a Pose that
 * the State owns and reuses, so a returned Pose changes on the next sample for that key.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonFlightTelemetry;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

final class DragonProceduralPoseController {
    /**
     * These limits bound both the targets in setTargets and the spring output in stepCritical, and
     * allFiniteAndBounded checks poses against them.
     */
    static final int TAIL_JOINT_COUNT = 7;
    static final float MAX_TAIL_PITCH_RADIANS = 0.055f;
    static final float MAX_TAIL_YAW_RADIANS = 0.13f;
    static final float MAX_TAIL_ROLL_RADIANS = 0.04f;
    static final float MAX_WING_PITCH_RADIANS = 0.10f;
    static final float MAX_WING_ROLL_RADIANS = 0.18f;
    static final float MAX_NECK_ROLL_RADIANS = 0.05f;
    static final float MAX_RIDER_PITCH_RADIANS = 0.20f;
    static final float MAX_RIDER_ROLL_RADIANS = 0.27f;
    static final float MAX_RIDER_COMPRESSION_BLOCKS = 0.055f;

    /**
     * Caps one integration step: at 20 ticks per second, a 4-tick gap of 0.2 s is advanced as only
     * 0.05 s.
     */
    private static final double MAXIMUM_STEP_SECONDS = 0.05;
    /**
     * A gap longer than this many ticks zeroes the pose instead of stepping across it.
     */
    private static final double RESET_GAP_TICKS = 10.0;

    /**
     * Each response value serves both as the spring's angular frequency and as the rate in its exp
     * decay factor.
     */
    private static final float TAIL_RESPONSE_RADIANS_PER_SECOND = 24.0f;
    private static final float WING_RESPONSE_RADIANS_PER_SECOND = 30.0f;
    private static final float RIDER_RESPONSE_RADIANS_PER_SECOND = 19.0f;
    /**
     * Joint weights grow towards the last joint and sum to 1.
     */
    private static final float[] TAIL_WEIGHTS = normalizedTailWeights();
    /**
     * An all-zero pose returned for unusable input; every caller shares it, and nothing writes to
     * it after construction.
     */
    private static final Pose NEUTRAL = new Pose();

    private final Map<Object, State> states = new WeakHashMap<>();

    Pose sample(Object entityKey, long poseEpoch, double renderTimeTicks, DragonFlightTelemetry telemetry) {
        if (entityKey == null || telemetry == null || !Double.isFinite(renderTimeTicks)) {
            return NEUTRAL;
        }

        State state = this.states.computeIfAbsent(entityKey, ignored -> new State());
        // The first call for a key always lands here, because lastRenderTimeTicks starts as NaN. A
        // reset returns the zeroed pose without stepping, so motion restarts from rest at the new
        // time.
        if (state.poseEpoch != poseEpoch
                || !Double.isFinite(state.lastRenderTimeTicks)
                || renderTimeTicks < state.lastRenderTimeTicks
                || renderTimeTicks - state.lastRenderTimeTicks > RESET_GAP_TICKS) {
            state.reset(poseEpoch, renderTimeTicks);
            return state.pose;
        }

        // Converted at 20 ticks per second: with the last time at 100, a time of 100.5 gives 0.025
        // s, and 103 gives 0.15 s, which is capped to 0.05.
        double elapsedSeconds = Math.min(
                MAXIMUM_STEP_SECONDS,
                Math.max(0.0, (renderTimeTicks - state.lastRenderTimeTicks) / 20.0));
        state.lastRenderTimeTicks = renderTimeTicks;
        // A repeated render time leaves values and velocities untouched and returns the previous
        // pose.
        if (elapsedSeconds == 0.0) {
            return state.pose;
        }

        setTargets(state.target, renderTimeTicks, telemetry);
        // The decay factor is exp(−ω·dt): for the tail, ω 24 over 0.05 s gives exp(−1.2) ≈ 0.301.
        float tailDecay = (float) Math.exp(-TAIL_RESPONSE_RADIANS_PER_SECOND * elapsedSeconds);
        float wingDecay = (float) Math.exp(-WING_RESPONSE_RADIANS_PER_SECOND * elapsedSeconds);
        float riderDecay = (float) Math.exp(-RIDER_RESPONSE_RADIANS_PER_SECOND * elapsedSeconds);
        for (int index = 0; index < State.VALUE_COUNT; index++) {
            // Indices 0–20 are the three tail channels for seven joints. 21–25 cover the four wing
            // channels plus neck roll, so neck roll shares the wing response. 26–28 are the rider
            // channels.
            float response = index < 21 ? TAIL_RESPONSE_RADIANS_PER_SECOND
                    : index < 26 ? WING_RESPONSE_RADIANS_PER_SECOND
                    : RIDER_RESPONSE_RADIANS_PER_SECOND;
            float decay = index < 21 ? tailDecay
                    : index < 26 ? wingDecay
                    : riderDecay;
            stepCritical(state.value, state.velocity, index, state.target[index], response, decay, (float) elapsedSeconds);
        }
        // The pose is published only after every channel has stepped, so it reflects one
        // consistent step.
        state.pose.copyFrom(state.value);
        return state.pose;
    }

    /**
     * Dropping the state makes the next sample for this key start from a fresh reset.
     */
    void reset(Object entityKey) {
        if (entityKey != null) {
            this.states.remove(entityKey);
        }
    }

    void clear() {
        this.states.clear();
    }

    int trackedEntityCount() {
        return this.states.size();
    }

    private static void setTargets(float[] target, double renderTimeTicks, DragonFlightTelemetry telemetry) {
        // Every input is clamped to a fixed range, and finiteClamp turns NaN or infinite telemetry
        // into 0 rather than into a bound.
        float turn = finiteClamp((float) telemetry.normalizedTurnRate(), -1.0f, 1.0f);
        float slip = finiteClamp((float) telemetry.slip(), -1.0f, 1.0f);
        float lift = finiteClamp((float) telemetry.liftDemand(), 0.0f, 1.0f);
        float speed = finiteClamp((float) telemetry.normalizedSpeed(), 0.0f, 1.0f);
        float acceleration = finiteClamp((float) telemetry.normalizedAcceleration(), 0.0f, 1.0f);
        float stall = finiteClamp((float) telemetry.stall(), 0.0f, 1.0f);
        float dive = finiteClamp((float) telemetry.dive(), 0.0f, 1.0f);
        // Scaled before clamping: an angle of attack of 0.35 rad gives 0.5, and anything past 0.70
        // rad saturates at 1.
        float angleOfAttack = finiteClamp((float) (telemetry.angleOfAttackRadians() / 0.70), -1.0f, 1.0f);
        float sideslip = finiteClamp((float) (telemetry.sideslipRadians() / 0.55), -1.0f, 1.0f);
        // A load factor of 1 maps to 0, 2 to about 0.333 and 4 to 1; anything at or below −2 gives
        // −1.
        float load = finiteClamp((float) ((telemetry.loadFactor() - 1.0) / 3.0), -1.0f, 1.0f);
        float thrust = finiteClamp((float) telemetry.thrustSpool(), 0.0f, 1.0f);
        float pitchRate = finiteClamp((float) telemetry.bodyAngularVelocity().x(), -0.35f, 0.35f);
        float yawRate = finiteClamp((float) telemetry.bodyAngularVelocity().y(), -0.35f, 0.35f);
        float rollRate = finiteClamp((float) telemetry.bodyAngularVelocity().z(), -0.35f, 0.35f);
        // Oscillates with render time and is scaled by stall, so it is 0 whenever stall is 0.
        float buffet = (float) Math.sin(renderTimeTicks * 0.92) * stall;

        float totalTailPitch = (lift - 0.35f) * 0.17f
                - dive * 0.055f
                - angleOfAttack * 0.045f
                - pitchRate * 0.12f
                + buffet * 0.035f;
        float totalTailYaw = -turn * 0.34f - slip * 0.08f - sideslip * 0.08f - yawRate * 0.18f;
        float totalTailRoll = -turn * 0.075f - rollRate * 0.10f;
        // Totals are spread over the joints by weight, then each joint is clamped on its own. With
        // turn 1 alone, totalTailYaw is −0.34, so the last joint (weight 0.25) gets −0.085 and the
        // first (1/28) about −0.012, both inside the 0.13 limit.
        for (int joint = 0; joint < TAIL_JOINT_COUNT; joint++) {
            float weight = TAIL_WEIGHTS[joint];
            target[State.tailPitch(joint)] = finiteClamp(totalTailPitch * weight,
                    -MAX_TAIL_PITCH_RADIANS, MAX_TAIL_PITCH_RADIANS);
            target[State.tailYaw(joint)] = finiteClamp(totalTailYaw * weight,
                    -MAX_TAIL_YAW_RADIANS, MAX_TAIL_YAW_RADIANS);
            target[State.tailRoll(joint)] = finiteClamp(totalTailRoll * weight,
                    -MAX_TAIL_ROLL_RADIANS, MAX_TAIL_ROLL_RADIANS);
        }

        float wingFlex = speed * 0.055f + lift * 0.075f + Math.max(0.0f, load) * 0.045f + thrust * 0.025f + buffet * 0.035f;
        float asymmetricLoad = turn * 0.035f + slip * 0.020f + sideslip * 0.025f + rollRate * 0.08f;
        // Both wings share one pitch target.
        target[State.WING_LEFT_PITCH] = finiteClamp(wingFlex * 0.30f, -MAX_WING_PITCH_RADIANS, MAX_WING_PITCH_RADIANS);
        target[State.WING_RIGHT_PITCH] = target[State.WING_LEFT_PITCH];
        // Flex rolls the wings in opposite directions, while the asymmetric load shifts both the
        // same way: flex 0.1 with asymmetry 0.02 gives left −0.08 and right 0.12.
        target[State.WING_LEFT_ROLL] = finiteClamp(-wingFlex + asymmetricLoad, -MAX_WING_ROLL_RADIANS, MAX_WING_ROLL_RADIANS);
        target[State.WING_RIGHT_ROLL] = finiteClamp(wingFlex + asymmetricLoad, -MAX_WING_ROLL_RADIANS, MAX_WING_ROLL_RADIANS);

        target[State.NECK_ROLL] = finiteClamp(turn * 0.025f + yawRate * 0.055f,
                -MAX_NECK_ROLL_RADIANS, MAX_NECK_ROLL_RADIANS);
        target[State.RIDER_PITCH] = finiteClamp(
                dive * 0.11f - lift * 0.04f - acceleration * 0.04f - pitchRate * 0.16f,
                -MAX_RIDER_PITCH_RADIANS, MAX_RIDER_PITCH_RADIANS);
        target[State.RIDER_ROLL] = finiteClamp(-turn * 0.16f - sideslip * 0.055f - rollRate * 0.18f,
                -MAX_RIDER_ROLL_RADIANS, MAX_RIDER_ROLL_RADIANS);
        // Compression never targets below 0, which matches the one-sided limit used in
        // stepCritical.
        target[State.RIDER_COMPRESSION] = finiteClamp(
                Math.max(0.0f, load) * 0.032f + lift * 0.018f + Math.abs(buffet) * 0.010f,
                0.0f, MAX_RIDER_COMPRESSION_BLOCKS);
    }

    // One step of a critically damped spring towards the target, clamped to the channel's limit.
    private static void stepCritical(float[] value, float[] velocity, int index, float target,
            float angularFrequency, float decay, float deltaSeconds) {
        // This is the closed-form critically damped solution over deltaSeconds. With x as the
        // displacement from the target, x(t) = (x₀ + (v₀ + ωx₀)t)·e^(−ωt) and v(t) = (v₀ − ω(v₀ +
        // ωx₀)t)·e^(−ωt), and decay supplies e^(−ωt). Because the solution is exact rather than an
        // Euler step, a large step does not blow up.
        float displacement = value[index] - target;
        float helper = velocity[index] + angularFrequency * displacement;
        float nextValue = target + (displacement + helper * deltaSeconds) * decay;
        float nextVelocity = (velocity[index] - angularFrequency * helper * deltaSeconds) * decay;
        // A non-finite result puts the channel back at rest at 0 instead of letting it propagate.
        if (!Float.isFinite(nextValue) || !Float.isFinite(nextVelocity)) {
            value[index] = 0.0f;
            velocity[index] = 0.0f;
            return;
        }
        // Rider compression is one-sided, ranging from 0 up to its maximum.
        float minimum = index == State.RIDER_COMPRESSION ? 0.0f : -State.valueLimit(index);
        float maximum = State.valueLimit(index);
        float boundedValue = Math.max(minimum, Math.min(maximum, nextValue));
        value[index] = boundedValue;
        // Velocity is zeroed when the value hits a limit, so the spring stops pushing into the
        // bound.
        velocity[index] = boundedValue == nextValue ? nextVelocity : 0.0f;
    }

    private static float finiteClamp(float value, float minimum, float maximum) {
        return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : 0.0f;
    }

    private static float[] normalizedTailWeights() {
        float[] weights = new float[TAIL_JOINT_COUNT];
        float total = 0.0f;
        for (int index = 0; index < weights.length; index++) {
            // The total is 1 + 2 + … + 7 = 28, so the weights run from 1/28 up to 7/28 = 0.25.
            total += index + 1.0f;
        }
        for (int index = 0; index < weights.length; index++) {
            weights[index] = (index + 1.0f) / total;
        }
        return weights;
    }

    /**
     * A read-only view for callers; only the enclosing controller writes to it, through copyFrom.
     */
    static final class Pose {
        private final float[] tailPitch = new float[TAIL_JOINT_COUNT];
        private final float[] tailYaw = new float[TAIL_JOINT_COUNT];
        private final float[] tailRoll = new float[TAIL_JOINT_COUNT];
        private float leftWingPitch;
        private float leftWingRoll;
        private float rightWingPitch;
        private float rightWingRoll;
        private float neckRoll;
        private float riderPitch;
        private float riderRoll;
        private float riderCompression;

        float tailPitch(int joint) {
            return this.tailPitch[joint];
        }

        float tailYaw(int joint) {
            return this.tailYaw[joint];
        }

        float tailRoll(int joint) {
            return this.tailRoll[joint];
        }

        float leftWingPitch() {
            return this.leftWingPitch;
        }

        float leftWingRoll() {
            return this.leftWingRoll;
        }

        float rightWingPitch() {
            return this.rightWingPitch;
        }

        float rightWingRoll() {
            return this.rightWingRoll;
        }

        float neckRoll() {
            return this.neckRoll;
        }

        float riderPitch() {
            return this.riderPitch;
        }

        float riderRoll() {
            return this.riderRoll;
        }

        float riderCompression() {
            return this.riderCompression;
        }

        /**
         * Checks that every channel lies within its limit; rider compression must also be
         * non-negative.
         */
        boolean allFiniteAndBounded() {
            for (int joint = 0; joint < TAIL_JOINT_COUNT; joint++) {
                if (!bounded(this.tailPitch[joint], MAX_TAIL_PITCH_RADIANS)
                        || !bounded(this.tailYaw[joint], MAX_TAIL_YAW_RADIANS)
                        || !bounded(this.tailRoll[joint], MAX_TAIL_ROLL_RADIANS)) {
                    return false;
                }
            }
            return bounded(this.leftWingPitch, MAX_WING_PITCH_RADIANS)
                    && bounded(this.rightWingPitch, MAX_WING_PITCH_RADIANS)
                    && bounded(this.leftWingRoll, MAX_WING_ROLL_RADIANS)
                    && bounded(this.rightWingRoll, MAX_WING_ROLL_RADIANS)
                    && bounded(this.neckRoll, MAX_NECK_ROLL_RADIANS)
                    && bounded(this.riderPitch, MAX_RIDER_PITCH_RADIANS)
                    && bounded(this.riderRoll, MAX_RIDER_ROLL_RADIANS)
                    && Float.isFinite(this.riderCompression)
                    && this.riderCompression >= 0.0f
                    && this.riderCompression <= MAX_RIDER_COMPRESSION_BLOCKS;
        }

        private void copyFrom(float[] value) {
            for (int joint = 0; joint < TAIL_JOINT_COUNT; joint++) {
                this.tailPitch[joint] = value[State.tailPitch(joint)];
                this.tailYaw[joint] = value[State.tailYaw(joint)];
                this.tailRoll[joint] = value[State.tailRoll(joint)];
            }
            this.leftWingPitch = value[State.WING_LEFT_PITCH];
            this.leftWingRoll = value[State.WING_LEFT_ROLL];
            this.rightWingPitch = value[State.WING_RIGHT_PITCH];
            this.rightWingRoll = value[State.WING_RIGHT_ROLL];
            this.neckRoll = value[State.NECK_ROLL];
            this.riderPitch = value[State.RIDER_PITCH];
            this.riderRoll = value[State.RIDER_ROLL];
            this.riderCompression = value[State.RIDER_COMPRESSION];
        }

        private static boolean bounded(float value, float limit) {
            // A 1e-6 tolerance absorbs float rounding at the exact limit.
            return Float.isFinite(value) && Math.abs(value) <= limit + 1.0e-6f;
        }
    }

    private static final class State {
        /**
         * Offsets into the flat value, velocity and target arrays; the layout ends with
         * VALUE_COUNT = 29.
         */
        private static final int TAIL_PITCH_START = 0;
        private static final int TAIL_YAW_START = TAIL_PITCH_START + TAIL_JOINT_COUNT;
        private static final int TAIL_ROLL_START = TAIL_YAW_START + TAIL_JOINT_COUNT;
        private static final int WING_LEFT_PITCH = TAIL_ROLL_START + TAIL_JOINT_COUNT;
        private static final int WING_LEFT_ROLL = WING_LEFT_PITCH + 1;
        private static final int WING_RIGHT_PITCH = WING_LEFT_ROLL + 1;
        private static final int WING_RIGHT_ROLL = WING_RIGHT_PITCH + 1;
        private static final int NECK_ROLL = WING_RIGHT_ROLL + 1;
        private static final int RIDER_PITCH = NECK_ROLL + 1;
        private static final int RIDER_ROLL = RIDER_PITCH + 1;
        private static final int RIDER_COMPRESSION = RIDER_ROLL + 1;
        private static final int VALUE_COUNT = RIDER_COMPRESSION + 1;

        private final float[] value = new float[VALUE_COUNT];
        private final float[] velocity = new float[VALUE_COUNT];
        private final float[] target = new float[VALUE_COUNT];
        private final Pose pose = new Pose();
        /**
         * Together with the NaN time, this sentinel forces a reset on the first sample whatever
         * epoch is passed.
         */
        private long poseEpoch = Long.MIN_VALUE;
        private double lastRenderTimeTicks = Double.NaN;

        private void reset(long poseEpoch, double renderTimeTicks) {
            Arrays.fill(this.value, 0.0f);
            Arrays.fill(this.velocity, 0.0f);
            Arrays.fill(this.target, 0.0f);
            // Copies the zeros into the pose so a reset returns a neutral pose.
            this.pose.copyFrom(this.value);
            this.poseEpoch = poseEpoch;
            this.lastRenderTimeTicks = renderTimeTicks;
        }

        private static int tailPitch(int joint) {
            return TAIL_PITCH_START + joint;
        }

        private static int tailYaw(int joint) {
            return TAIL_YAW_START + joint;
        }

        private static int tailRoll(int joint) {
            return TAIL_ROLL_START + joint;
        }

        private static float valueLimit(int index) {
            // Tail channels get their limit by index range, and the remaining channels by exact
            // index.
            if (index < TAIL_YAW_START) {
                return MAX_TAIL_PITCH_RADIANS;
            }
            if (index < TAIL_ROLL_START) {
                return MAX_TAIL_YAW_RADIANS;
            }
            if (index < WING_LEFT_PITCH) {
                return MAX_TAIL_ROLL_RADIANS;
            }
            return switch (index) {
                case WING_LEFT_PITCH, WING_RIGHT_PITCH -> MAX_WING_PITCH_RADIANS;
                case WING_LEFT_ROLL, WING_RIGHT_ROLL -> MAX_WING_ROLL_RADIANS;
                case NECK_ROLL -> MAX_NECK_ROLL_RADIANS;
                case RIDER_PITCH -> MAX_RIDER_PITCH_RADIANS;
                case RIDER_ROLL -> MAX_RIDER_ROLL_RADIANS;
                case RIDER_COMPRESSION -> MAX_RIDER_COMPRESSION_BLOCKS;
                default -> 0.0f;
            };
        }
    }
}
