/*
 * Resolves up to five named rig bones once and layers procedural rotations on top of whatever
 * rotation the animation left on the root and wing bones. applyAuthoredBaselinePlus snapshots the
 * current rotations as a baseline, writes baseline plus offset, and records the rotation each bone
 * ends up with. restoreAuthoredPose and reapplyProceduralPose then write one of those two
 * snapshots back to the bones marked as applied, until discardProceduralPose clears the marks. A
 * bone whose name is null, or whose lookup gives null, is skipped.
 */
package com.vallerel.common.client.render.entity;

import java.util.Arrays;
import java.util.function.Function;

import software.bluelib.loader.animation.AnimationProcessor;
import software.bluelib.loader.cache.model.BoneCache;

final class DragonSpeciesRigBindings {
    private static final int ROOT = 0;
    private static final int HEAD = 1;
    private static final int LEFT_WING = 2;
    private static final int RIGHT_WING = 3;
    private static final int SADDLE = 4;

    /**
     * Indexed by the ROOT to SADDLE constants; entries may be null, and writeTrackedPose relies on
     * applied only ever being set for non-null bones.
     */
    private final BoneCache[] bones;
    /**
     * Three floats (x, y, z) per bone for indices 0 to 3, at offset index * 3; the saddle has no
     * slot.
     */
    private final float[] authoredRotation = new float[12];
    private final float[] appliedRotation = new float[12];
    /**
     * Set by writeAbsoluteRotation and cleared only by discardProceduralPose, so restore and
     * reapply keep acting on bones marked in earlier frames until then.
     */
    private final boolean[] applied = new boolean[4];

    private DragonSpeciesRigBindings(BoneCache[] bones) {
        this.bones = bones;
    }

    static DragonSpeciesRigBindings resolve(
        AnimationProcessor<?> animationProcessor,
        String root,
        String head,
        String leftWing,
        String rightWing,
        String saddle
    ) {
        return resolve((Function<String, BoneCache>) animationProcessor::getBone, root, head, leftWing, rightWing, saddle);
    }

    static DragonSpeciesRigBindings resolve(
        Function<String, BoneCache> bones,
        String root,
        String head,
        String leftWing,
        String rightWing,
        String saddle
    ) {
        return new DragonSpeciesRigBindings(new BoneCache[] {
            optional(bones, root),
            optional(bones, head),
            optional(bones, leftWing),
            optional(bones, rightWing),
            optional(bones, saddle)
        });
    }

    BoneCache head() {
        return bones[HEAD];
    }

    /**
     * Hides or shows the saddle together with all its children, and does nothing when no saddle
     * bone was resolved.
     */
    void setSaddleHidden(boolean hidden) {
        BoneCache saddle = bones[SADDLE];
        if (saddle == null) {
            return;
        }
        saddle.setHidden(hidden);
        saddle.setChildrenHidden(hidden);
    }

    void applyAuthoredBaselinePlus(DragonSpeciesProceduralPoseController.Pose procedural) {
        // The baseline must be captured first, because each write below overwrites the rotation
        // being read.
        captureAuthoredBaseline();
        writeAbsoluteRotation(LEFT_WING, 0.0f, 0.0f, procedural.leftWingRoll());
        writeAbsoluteRotation(RIGHT_WING, 0.0f, 0.0f, procedural.rightWingRoll());
        // The root gets pitch on x and roll on z, while the wings only get roll on z.
        writeAbsoluteRotation(ROOT, procedural.bodyPitch(), 0.0f, procedural.bodyRoll());
    }

    private void captureAuthoredBaseline() {
        for (int index = 0; index <= RIGHT_WING; index++) {
            BoneCache bone = bones[index];
            if (bone == null) {
                continue;
            }
            int offset = index * 3;
            authoredRotation[offset] = bone.getRotX();
            authoredRotation[offset + 1] = bone.getRotY();
            authoredRotation[offset + 2] = bone.getRotZ();
        }
    }

    private void writeAbsoluteRotation(int boneIndex, float x, float y, float z) {
        BoneCache bone = bones[boneIndex];
        if (bone == null) {
            return;
        }
        int offset = boneIndex * 3;
        bone.updateRotation(authoredRotation[offset] + x, authoredRotation[offset + 1] + y, authoredRotation[offset + 2] + z);
        bone.resetStateChanges();
        // Reads back the rotation the bone actually holds after the update, which is what
        // reapplyProceduralPose later writes again.
        appliedRotation[offset] = bone.getRotX();
        appliedRotation[offset + 1] = bone.getRotY();
        appliedRotation[offset + 2] = bone.getRotZ();
        applied[boneIndex] = true;
    }

    void restoreAuthoredPose() {
        writeTrackedPose(authoredRotation);
    }

    void reapplyProceduralPose() {
        writeTrackedPose(appliedRotation);
    }

    void discardProceduralPose() {
        Arrays.fill(applied, false);
    }

    private void writeTrackedPose(float[] snapshot) {
        for (int index = 0; index < applied.length; index++) {
            if (!applied[index]) {
                continue;
            }
            int offset = index * 3;
            bones[index].updateRotation(snapshot[offset], snapshot[offset + 1], snapshot[offset + 2]);
            bones[index].resetStateChanges();
        }
    }

    private static BoneCache optional(Function<String, BoneCache> bones, String name) {
        return name == null ? null : bones.apply(name);
    }
}
