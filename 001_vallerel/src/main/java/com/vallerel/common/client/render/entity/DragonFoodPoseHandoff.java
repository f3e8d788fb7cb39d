/*
 * Smooths the switch from a food-inspection pose into the eating pose on a fixed set of bones by
 * keeping the last inspecting pose per entity and blending from it toward the live animated pose
 * over the first ticks of eating. Each frame, apply reads the current pose into baseline and may
 * write a blend; restore puts the animated pose back after drawing and reapply writes the blend
 * again, both only when apply wrote one this frame, and discard cancels that.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import software.bluelib.loader.cache.model.BoneCache;

/** Blends from the last inspected food pose into the eating pose. */
final class DragonFoodPoseHandoff {
    static final double DURATION_TICKS = 4D;

    private final BoneCache[] bones;
    private final float[] baseline;
    private final float[] output;
    /**
     * Per-entity blend state held with weak keys, so an entry can go away once its entity is no
     * longer referenced elsewhere.
     */
    private final Map<Object, State> states =
        new WeakHashMap<>();
    private boolean applied;

    /**
     * Copies the bones once and sizes both pose arrays at nine floats per bone; a 257th bone
     * throws.
     */
    DragonFoodPoseHandoff(Iterable<BoneCache> boneIterable) {
        ArrayList<BoneCache> list = new ArrayList<>();
        for (BoneCache bone : boneIterable) {
            if (list.size() == 256) {
                throw new IllegalArgumentException(
                    "Bounded dragon rig required");
            }
            list.add(bone);
        }
        bones = list.toArray(BoneCache[]::new);
        baseline = new float[bones.length * 9];
        output = new float[baseline.length];
    }

    void apply(Object entity, double animationTick,
               NaturalDragonTamingHost.Phase phase) {
        applied = false;
        if (entity == null || !Double.isFinite(animationTick) ||
            phase != NaturalDragonTamingHost.Phase.INSPECTING &&
                phase != NaturalDragonTamingHost.Phase.EATING) {
            states.remove(entity); return;
        }
        State state = states.computeIfAbsent(entity, unused -> new State());
        read(baseline);
        // Frames count as continuous only if time did not go backwards and at most 2 ticks passed;
        // a new entity's NaN time always fails, so any gap or rewind drops stale snapshots.
        boolean continuous = Double.isFinite(state.time) &&
            animationTick >= state.time &&
            animationTick - state.time <= 2D;
        if (!continuous) {
            state.inspection = null; state.source = null;
        }
        if (phase == NaturalDragonTamingHost.Phase.INSPECTING) {
            if (state.inspection == null) {
                state.inspection = new float[baseline.length];
            }
            System.arraycopy(baseline, 0, state.inspection, 0, baseline.length);
            state.source = null;
        } else {
            // The blend starts on the first eating frame after an inspecting one and is timed from
            // that last inspecting frame, so even the first eating frame already carries some
            // weight.
            if (state.phase == NaturalDragonTamingHost.Phase.INSPECTING &&
                state.inspection != null) {
                state.source = state.inspection;
                state.inspection = null;
                state.started = state.time;
            }
            if (state.source != null) {
                // Smoothstep weight u²(3 − 2u): one tick in, u = 0.25 gives about 0.156; two ticks
                // give 0.5; at four ticks the source is dropped and the animated pose shows
                // unchanged.
                double u = Math.clamp(
                    (animationTick - state.started) / DURATION_TICKS,
                    0D, 1D);
                if (u == 1D) {
                    state.source = null;
                } else {
                    float weight = (float) (u * u * (3D - 2D * u));
                    for (int i = 0; i < output.length; i++) {
                        output[i] = state.source[i] + (baseline[i] -
                            state.source[i]) * weight;
                    }
                    applied = true;
                    write(output);
                }
            }
        }
        state.phase = phase;
        state.time = animationTick;
    }

    void forget(Object entity) { states.remove(entity); }

    void restore() { if (applied) write(baseline); }

    /** Writes the blended pose to the bones again. */
    void reapply() { if (applied) write(output); }

    void discard() { applied = false; }

    /**
     * Counts the pose snapshots held for an entity, from 0 to 2.
     */
    int retainedSourceCount(Object entity) {
        State state = states.get(entity);
        return state == null ? 0 :
            (state.inspection == null ? 0 : 1) +
            (state.source == null ? 0 : 1);
    }

    /**
     * Per-bone layout at offset i × 9: rotation X, Y, Z, then position, then scale.
     */
    private void read(float[] values) {
        for (int i = 0; i < bones.length; i++) {
            BoneCache b = bones[i]; int o = i * 9;
            values[o] = b.getRotX(); values[o + 1] = b.getRotY();
            values[o + 2] = b.getRotZ(); values[o + 3] = b.getPosX();
            values[o + 4] = b.getPosY(); values[o + 5] = b.getPosZ();
            values[o + 6] = b.getScaleX(); values[o + 7] = b.getScaleY();
            values[o + 8] = b.getScaleZ();
        }
    }

    private void write(float[] values) {
        for (int i = 0; i < bones.length; i++) {
            BoneCache b = bones[i]; int o = i * 9;
            b.updateRotation(values[o], values[o + 1], values[o + 2]);
            b.updatePosition(values[o + 3], values[o + 4], values[o + 5]);
            b.updateScale(values[o + 6], values[o + 7], values[o + 8]);
            b.resetStateChanges();
        }
    }

    private static final class State {
        /**
         * The NaN starting time makes the first apply for an entity non-continuous.
         */
        private double time = Double.NaN, started;
        private NaturalDragonTamingHost.Phase phase;
        private float[] inspection;
        private float[] source;
    }
}
