/*
 * Adds yaw from seven tail samples onto a rig's chest, pelvis and tail bones, and remembers the
 * rotation it started from. apply() captures a baseline per bone, computes the turned rotation and
 * writes it. restore() writes the baseline back and reapply() writes the turn again; both do so
 * only after apply() and until discard() clears it. Bones are stored as chest, pelvis, then tails,
 * with three rotation floats each in baseline and output.
 */
package com.vallerel.common.client.render.entity;

import java.util.Arrays;
import java.util.function.Function;

import software.bluelib.loader.cache.model.BoneCache;

/** Adds turning yaw to the chest, pelvis and tail bones. */
final class DragonTurnPoseLayer {
    /**
     * strength scales every yaw delta. neutralTailControls makes tail baselines zero instead of
     * the bones' current rotation. tails lists the tail bone names in order.
     */
    enum Rig {
        NIGHT_FURY(1.0F, true, "tail_1_ai", "tail_2_ai", "tail_3_ai", "tail_4_ai",
                "tail_5_ai", "tail_6_ai", "tail_7_ai"),
        NADDER(0.75F, false, "tail_02", "tail_03", "tail_04", "tail_05", "tail_06",
                "tail_07", "tail_08"),
        GRONCKLE(0.30F, false, "tail", "tail_mid", "tail_tip");
        final float strength;
        final boolean neutralTailControls;
        final String[] tails;
        Rig(float strength, boolean neutralTailControls, String... tails) {
            this.strength = strength;
            this.neutralTailControls = neutralTailControls;
            this.tails = tails;
        }
    }

    private final Rig rig;
    private final BoneCache[] bones;
    private final float[] baseline;
    private final float[] output;
    private boolean applied;
    DragonTurnPoseLayer(Function<String, BoneCache> lookup, Rig rig) {
        this.rig = rig;
        // A lookup may return null for a name; every later loop skips those entries.
        this.bones = new BoneCache[rig.tails.length + 2];
        this.bones[0] = lookup.apply("chest");
        this.bones[1] = lookup.apply("pelvis");
        for (int index = 0; index < rig.tails.length; ++index) {
            this.bones[index + 2] = lookup.apply(rig.tails[index]);
        }
        this.baseline = new float[this.bones.length * 3];
        this.output = new float[this.baseline.length];
    }

    /** Takes seven tail yaw samples; they are grouped onto the rig's tail bones. */
    void apply(float[] tailYaw) {
        if (tailYaw.length != 7) {
            throw new IllegalArgumentException("Seven tail samples required");
        }
        // The summed tail yaw drives the chest and pelvis.
        float curvature = 0.0F;
        for (final float yaw : tailYaw) {
            curvature += yaw;
        }
        for (int index = 0; index < this.bones.length; ++index) {
            final BoneCache bone = this.bones[index];
            if (bone == null) {
                continue;
            }
            final int offset = index * 3;
            final boolean centerline = index >= 2 && this.rig.neutralTailControls;
            // Unless centred, the baseline is taken from whatever rotation the bone holds at the
            // moment apply runs.
            this.baseline[offset] = centerline ? 0.0F : bone.getRotX();
            this.baseline[offset + 1] = centerline ? 0.0F : bone.getRotY();
            this.baseline[offset + 2] = centerline ? 0.0F : bone.getRotZ();
            this.output[offset] = this.baseline[offset];
            this.output[offset + 1] = this.baseline[offset + 1];
            this.output[offset + 2] = this.baseline[offset + 2];
            float delta;
            // Example: a summed yaw of 1.0 on NADDER gives the chest -0.045 * 0.75 = -0.03375 and
            // the pelvis 0.055 * 0.75 = 0.04125.
            if (index < 2) {
                // Only yaw is changed; no roll is emitted.
                delta = curvature * (index == 0 ? -0.045F : 0.055F);
            } else {
                delta = 0.0F; int joint = 0;
                for (float sample : tailYaw) {
                    // Samples are spread evenly over the tail bones. With the three GRONCKLE
                    // tails, samples 0–2 go to the first bone, 3–4 to the second and 5–6 to the
                    // third. With seven tails, each sample gets its own bone.
                    final int group = joint * this.rig.tails.length / tailYaw.length;
                    if (group == index - 2) {
                        delta += sample;
                    }
                    ++joint;
                }
            }
            this.output[offset + 1] += delta * this.rig.strength;
        }
        this.applied = true;
        this.reapply();
    }

    void restore() {
        if (this.applied) {
            this.write(this.baseline);
        }
    }

    /** Writes the turn pose back onto the bones again. */
    void reapply() {
        if (this.applied) {
            this.write(this.output);
        }
    }

    void discard() {
        this.applied = false;
        // After discard, restore and reapply do nothing until the next apply.
        Arrays.fill(this.output, 0.0F);
    }

    private void write(float[] source) {
        for (int index = 0; index < this.bones.length; ++index) {
            final BoneCache bone = this.bones[index];
            if (bone != null) {
                final int offset = index * 3;
                bone.updateRotation(source[offset], source[offset + 1], source[offset + 2]);
                bone.resetStateChanges();
            }
        }
    }
}
