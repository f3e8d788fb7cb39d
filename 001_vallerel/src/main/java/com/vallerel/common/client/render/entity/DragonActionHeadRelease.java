/*
 * Blends a set of head bones, per entity, from the pose they held while an action was active back
 * to what the current animation gives, over DURATION time units. While the action is active, apply
 * records the bone rotations as the blend source. Once the action ends and the pose may be
 * replaced, apply smoothsteps from that source toward the pose it reads fresh and writes the blend
 * into the bones. The unblended pose is saved in baseline so restore can put it back. apply clears
 * baseline first, so restore undoes only the most recent apply.
 */
package com.vallerel.common.client.render.entity;

import java.util.Map;
import java.util.WeakHashMap;

import software.bluelib.loader.cache.model.BoneCache;

final class DragonActionHeadRelease {
    static final double DURATION = 8.0D;

    private final BoneCache[] bones;
    /**
     * Weakly keyed so state for dropped entities can be collected. Every entry shares the one
     * bones array.
     */
    private final Map<Object, State> states = new WeakHashMap<>();
    private float[] baseline;

    DragonActionHeadRelease(BoneCache... pBones) {
        this.bones = pBones;
    }

    void restore() {
        if (this.baseline != null) {
            this.write(this.baseline);
            this.baseline = null;
        }
    }

    void apply(Object pEntity, double pTime, boolean pActive, boolean pReplaceable) {
        this.baseline = null;
        // A non-finite time drops the entity's state without writing any bones.
        if (!Double.isFinite(pTime)) {
            this.states.remove(pEntity);
            return;
        }
        State state = this.states.get(pEntity);
        // If time moves backwards or jumps by more than 2.0 since the last call, the state is
        // discarded so a stale source pose is never blended in.
        if (state != null && (pTime < state.time || pTime - state.time > 2.0D)) {
            this.states.remove(pEntity);
            state = null;
        }
        if (pActive) {
            if (state == null) {
                state = new State();
                this.states.put(pEntity, state);
            }
            // While active, the source pose is re-read on every call and nothing is written to the
            // bones.
            state.source = this.read();
            state.time = pTime;
            state.eating = true;
            return;
        }
        if (state == null) return;
        if (!pReplaceable) {
            this.states.remove(pEntity);
            return;
        }
        // The first inactive call starts the blend at the last active time.
        if (state.eating) {
            state.eating = false;
            state.start = state.time;
        }
        state.time = pTime;

        // Example: 4.0 after release gives u 0.5 and smoothstep weight 0.5, halfway between source
        // and current. At 8.0 or more the state is removed and the bones keep their animated pose.
        double u = Math.clamp((pTime - state.start) / DURATION, 0.0D, 1.0D);
        if (u >= 1.0D) {
            this.states.remove(pEntity);
            return;
        }
        this.baseline = this.read();
        float[] output = this.baseline.clone();
        float weight = (float) (u * u * (3.0D - 2.0D * u));
        for (int i = 0; i < output.length; i++) {
            output[i] = state.source[i] + (this.baseline[i] - state.source[i]) * weight;
        }
        this.write(output);
    }

    private float[] read() {
        // Three floats per bone in x, y, z order. Null bones leave zeros here and are skipped by
        // write.
        float[] result = new float[this.bones.length * 3];
        for (int i = 0; i < this.bones.length; i++) {
            if (this.bones[i] == null) continue;
            result[i * 3] = this.bones[i].getRotX();
            result[i * 3 + 1] = this.bones[i].getRotY();
            result[i * 3 + 2] = this.bones[i].getRotZ();
        }
        return result;
    }

    private void write(float[] pValues) {
        for (int i = 0; i < this.bones.length; i++) {
            if (this.bones[i] == null) continue;
            this.bones[i].updateRotation(pValues[i * 3], pValues[i * 3 + 1], pValues[i * 3 + 2]);
            this.bones[i].resetStateChanges();
        }
    }

    private static final class State {
        float[] source;
        double time;
        double start;
        boolean eating;
    }
}
