/*
 * Keeps one smoothed head yaw and pitch per weakly held key, and eases them toward a target that
 * is clamped to the given limits and scaled by an attention factor. The shorter overloads fill in
 * defaults and all reach the full sampler. That sampler resets on a new epoch or a time jump,
 * converts ticks to seconds, and applies an exponential step with a 0.14 second time constant. A
 * null key or non-finite input drops the state and returns a zero pose.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonLookPose;
import com.vallerel.common.entity.dragon.NightFuryMountedLook;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Bounded exponential head follow.  The timestamp is in ticks; each new target
 * is approached smoothly from the current rendered state.
 */
final class DragonHeadLookController {
    private final Map<Object, State> states = new WeakHashMap<>();

    /** Samples with full yaw and pitch response. */
    DragonLookPose sample(Object key, long epoch, double gameTime, float yawDegrees,
            float pitchDegrees, float maxYaw, float maxPitch) {
        return sample(key, epoch, gameTime, yawDegrees, pitchDegrees, maxYaw, maxPitch,
                1f, 1f);
    }

    /** Samples with full attention. */
    DragonLookPose sample(Object key, long epoch, double gameTime, float yawDegrees,
            float pitchDegrees, float maxYaw, float maxPitch, float yawResponse,
            float pitchResponse) {
        return sample(key, epoch, gameTime, yawDegrees, pitchDegrees, maxYaw, maxPitch,
                yawResponse, pitchResponse, 1f);
    }

    /** Samples with wrapped, unmounted yaw. */
    DragonLookPose sample(Object key, long epoch, double gameTime, float yawDegrees,
            float pitchDegrees, float maxYaw, float maxPitch, float yawResponse,
            float pitchResponse, float locomotionAttention) {
        return sample(key, epoch, gameTime, yawDegrees, pitchDegrees, maxYaw, maxPitch,
                yawResponse, pitchResponse, locomotionAttention, false);
    }

    /** Smooths the clamped look scaled by attention; mounted yaw is unwrapped continuously. */
    DragonLookPose sample(Object key, long epoch, double gameTime, float yawDegrees,
            float pitchDegrees, float maxYaw, float maxPitch, float yawResponse,
            float pitchResponse, float locomotionAttention, boolean entityLocalYaw) {
        if (key == null || !Double.isFinite(gameTime)
                || !Float.isFinite(yawDegrees) || !Float.isFinite(pitchDegrees)) {
            reset(key);
            return DragonLookPose.fromTotal(0f, 0f);
        }
        State state = states.computeIfAbsent(key, ignored -> new State());
        // A changed epoch, an unset time, a step back of more than one tick or a gap above ten
        // ticks restarts from a neutral pose instead of easing across the jump.
        if (state.epoch != epoch || !Double.isFinite(state.time)
                || gameTime < state.time - 1.0 || gameTime - state.time > 10.0) {
            state.epoch = epoch;
            state.time = gameTime;
            state.yaw = 0f;
            state.pitch = 0f;
            state.inputYaw = 0f;
        }
        // Small backward steps are held at the stored time, so dt is never negative; twenty ticks
        // make one second.
        gameTime = Math.max(gameTime, state.time);
        double dt = (gameTime - state.time) / 20.0;
        state.time = gameTime;
        // The stored input yaw is kept within the clamped range so the
        // unwrapped target cannot drift beyond the limit.
        float safeYawResponse = Math.clamp(yawResponse, 0.01f, 1f);
        float inputYaw = state.inputYaw;
        // Unmounted yaw moves by the shortest wrapped difference from the stored input. For
        // example, a stored 170 and a new reading of -170 give 170 + wrap(-340) = 190, not -170.
        float continuousYaw = entityLocalYaw
                ? (float) NightFuryMountedLook.continuousYaw(
                        inputYaw, yawDegrees, maxYaw / safeYawResponse)
                : inputYaw + wrap(yawDegrees - inputYaw);
        state.inputYaw = Math.clamp(continuousYaw * safeYawResponse,
                -maxYaw, maxYaw) / safeYawResponse;
        float attention = Float.isFinite(locomotionAttention)
                ? Math.clamp(locomotionAttention, 0f, 1f) : 0f;
        float yaw = Math.clamp(continuousYaw * safeYawResponse, -maxYaw, maxYaw) * attention;
        float pitch = Math.clamp(pitchDegrees * Math.clamp(pitchResponse, 0.01f, 1f),
                -maxPitch, maxPitch) * attention;
        // alpha = 1 - e^(-dt/0.14). One tick (dt 0.05) closes about 30% of the remaining gap, and
        // longer gaps close more, up to the ten tick reset limit.
        float alpha = (float)-Math.expm1(-dt / 0.14);
        float dyaw = yaw - state.yaw;
        float dpitch = pitch - state.pitch;
        state.yaw += dyaw * alpha;
        state.pitch += dpitch * alpha;
        return DragonLookPose.fromTotal(state.yaw, state.pitch);
    }

    void reset(Object key) { states.remove(key); }
    void clear() { states.clear(); }

    private static float wrap(float degrees) {
        // Java's float remainder keeps the sign of the dividend, so both ends are folded back into
        // [-180, 180).
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }

    private static final class State {
        private long epoch = Long.MIN_VALUE;
        private double time = Double.NaN;
        private float yaw;
        private float pitch;
        private float inputYaw;
    }
}
