/*
 * Resolves a fixed list of bone names once through a lookup and keeps the results by index, with
 * null for bones the model lacks. applyAuthoredBaselinePlus snapshots every present bone's current
 * rotation as the baseline, writes baseline plus procedural offsets to the tail, wing and cervical
 * bones, and remembers each written result. restoreAuthoredPose and reapplyProceduralPose later
 * write back either the baseline or the remembered result for those bones only, until
 * discardProceduralPose clears the tracking. applyTailLag and the neck accessors act on bones
 * directly, without tracking.
 */
package com.vallerel.common.client.render.entity;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import software.bluelib.loader.animation.AnimationProcessor;
import software.bluelib.loader.cache.model.BoneCache;

/// Looks up the dragon bones used for procedural posing once, and applies procedural rotations
/// on top of the authored animation pose. Missing bones are skipped.
final class DragonRigBindings {

    /**
     * The index constants and offsets below point into this array, so reordering names changes
     * which bone each refers to. For example, NECK + 1 is index 13, neck_ai, and NECK + 2 onward
     * are the seven tail AI bones.
     */
    private static final String[] BONE_NAMES = {
            "tail_1", "tail_2", "tail_3", "tail_4", "tail_5", "tail_6", "tail_7",
            "wing_shoulder_left", "wing_shoulder_right", "neck_base", "head_ai",
            "neck_upper", "head_control", "neck_ai", "tail_1_ai", "tail_2_ai",
            "tail_3_ai", "tail_4_ai", "tail_5_ai", "tail_6_ai", "tail_7_ai"
    };
    private static final int LEFT_WING = 7;
    private static final int RIGHT_WING = 8;
    private static final int CERVICAL = 9;
    private static final int HEAD_AI = 10;
    private static final int HEAD_ANGLE = 11;
    private static final int NECK = 12;

    private final BoneCache[] bones;
    // Per bone X/Y/Z rotations: the captured authored baseline and the last procedurally applied
    // values.
    private final float[] authoredRotation;
    private final float[] appliedRotation;
    /**
     * Marks the bones written by applyAuthoredBaselinePlus; restore and reapply touch only these,
     * and a flag is set only for a bone that is present.
     */
    private final boolean[] applied;

    private DragonRigBindings(BoneCache[] pBones) {
        bones = pBones;
        authoredRotation = new float[pBones.length * 3];
        appliedRotation = new float[pBones.length * 3];
        applied = new boolean[pBones.length];
    }

    static DragonRigBindings resolve(AnimationProcessor<?> pProcessor) {
        return resolve((Function<String, BoneCache>) pProcessor::getBone);
    }

    static DragonRigBindings resolve(
            Function<String, BoneCache> pLookup) {
        var foundBones = new BoneCache[BONE_NAMES.length];
        for (int index = 0; index < BONE_NAMES.length; index++) {
            foundBones[index] = pLookup.apply(BONE_NAMES[index]);
        }
        return new DragonRigBindings(foundBones);
    }

    BoneCache headAi() {
        return bones[HEAD_AI];
    }

    BoneCache neckAi() {
        return bones[NECK + 1];
    }

    /**
     * Expects at least seven yaw values. Indices 14 to 20 receive pYaw[0] to pYaw[6] as absolute
     * yaw with zero pitch and roll, not as an offset from the baseline.
     */
    void applyTailLag(float[] pYaw) {
        for (int i = 0; i < 7; i++) {
            BoneCache bone = bones[NECK + 2 + i];
            if (bone != null) {
                bone.updateRotation(0.0F, pYaw[i], 0.0F);
                bone.resetStateChanges();
            }
        }
    }

    void forEachCombatNeckBone(Consumer<BoneCache> pConsumer) {
        acceptIfPresent(bones[CERVICAL], pConsumer);
        acceptIfPresent(bones[HEAD_ANGLE], pConsumer);
        acceptIfPresent(bones[NECK], pConsumer);
    }

    /// Captures the current authored baseline, then writes tail, wing and neck rotations as that
    /// baseline plus the procedural pose. Re-applied frames therefore replace rather than
    /// accumulate.
    void applyAuthoredBaselinePlus(DragonProceduralPoseController.Pose pPose) {
        // The baseline is read from the bones' current rotations, so it reflects whatever pose
        // they hold at the moment of this call.
        captureAuthoredBaseline();
        // Joint indices 0 to 6 address tail_1 to tail_7, so pose joint k lands on tail_(k+1).
        for (int joint = 0; joint < 7; joint++) {
            writeAbsoluteRotation(
                    joint,
                    pPose.tailPitch(joint),
                    pPose.tailYaw(joint),
                    pPose.tailRoll(joint));
        }
        writeAbsoluteRotation(LEFT_WING, pPose.leftWingPitch(), 0.0F, pPose.leftWingRoll());
        writeAbsoluteRotation(RIGHT_WING, pPose.rightWingPitch(), 0.0F, pPose.rightWingRoll());
        writeAbsoluteRotation(CERVICAL, 0.0F, 0.0F, pPose.neckRoll());
    }

    private void captureAuthoredBaseline() {
        for (int index = 0; index < bones.length; index++) {
            BoneCache bone = bones[index];
            if (bone == null) {
                continue;
            }
            int base = index * 3;
            authoredRotation[base] = bone.getRotX();
            authoredRotation[base + 1] = bone.getRotY();
            authoredRotation[base + 2] = bone.getRotZ();
        }
    }

    private void writeAbsoluteRotation(
            int pBoneIndex,
            float pLocalX,
            float pLocalY,
            float pLocalZ) {
        BoneCache bone = bones[pBoneIndex];
        if (bone == null) {
            return;
        }
        int base = pBoneIndex * 3;
        // Each axis is baseline plus offset, so an authored X of 0.2 with a pitch offset of 0.1
        // writes 0.3.
        bone.updateRotation(
                authoredRotation[base] + pLocalX,
                authoredRotation[base + 1] + pLocalY,
                authoredRotation[base + 2] + pLocalZ);
        bone.resetStateChanges();
        // Remember the rotation the bone actually holds so it can be reapplied later.
        appliedRotation[base] = bone.getRotX();
        appliedRotation[base + 1] = bone.getRotY();
        appliedRotation[base + 2] = bone.getRotZ();
        applied[pBoneIndex] = true;
    }

    void restoreAuthoredPose() {
        writeTrackedPose(authoredRotation);
    }

    void reapplyProceduralPose() {
        writeTrackedPose(appliedRotation);
    }

    void discardProceduralPose() {
        // Clears only the tracking flags. The bones keep their current rotations, and the stored
        // arrays stay until the next capture or write overwrites them.
        Arrays.fill(applied, false);
    }

    private void writeTrackedPose(float[] pRotations) {
        for (int i = 0; i < bones.length; i++) {
            // Skipping untracked bones also keeps null entries from being dereferenced.
            if (!applied[i]) {
                continue;
            }
            int base = i * 3;
            bones[i].updateRotation(
                    pRotations[base],
                    pRotations[base + 1],
                    pRotations[base + 2]);
            bones[i].resetStateChanges();
        }
    }

    private static void acceptIfPresent(
            BoneCache pBone,
            Consumer<BoneCache> pConsumer) {
        if (pBone != null) {
            pConsumer.accept(pBone);
        }
    }
}
