/*
 * Blends the wing bones between the "dive" and "glide" clips of an authored rig, weighted by the
 * dragon's wing openness, but only while mounted flight and the recovery glide are both active.
 * The wing bones are the rig's bone names starting with "wing_" or equal to "wings", resolved once
 * through the lookup. Before overwriting the bones, apply saves each one's rotation, position and
 * scale into baseline, and restore writes those values back. The Nadder rig is read once from
 * bundled geometry and animation files, and every other dragon uses the nightFury rig.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedAuthoredPose;
import com.vallerel.common.entity.dragon.MountedAuthoredRig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.function.Function;

import software.bluelib.loader.cache.model.BoneCache;

final class DragonDiveWingPose {
    private final MountedAuthoredRig rig;
    private final String[] names;
    private final BoneCache[] bones;
    /**
     * Nine floats per bone, starting at index*9: rotation x, y, z, then position x, y, z, then
     * scale x, y, z.
     */
    private final float[] baseline;
    /**
     * True from a completed apply until the next restore, so restore never writes a baseline that
     * has not been captured.
     */
    private boolean applied;

    DragonDiveWingPose(boolean deadlyNadder, Function<String, BoneCache> boneLookup) {
        this.rig = deadlyNadder ? NadderRig.RIG : MountedAuthoredRig.nightFury();
        this.names = rig.boneNames().stream()
                .filter(name -> name.startsWith("wing_") || name.equals("wings"))
                .toArray(String[]::new);
        this.bones = new BoneCache[names.length];
        this.baseline = new float[names.length * 9];
        for (int index = 0; index < names.length; index++) {
            // The lookup may return null for a name, and both apply and write skip such slots.
            this.bones[index] = boneLookup.apply(names[index]);
        }
    }

    void restore() {
        if (!applied) {
            return;
        }
        for (int index = 0; index < bones.length; index++) {
            write(bones[index], baseline, index * 9);
        }
        applied = false;
    }

    void apply(DragonEntity dragon, float partialTick) {
        // Returns without calling restore, so a pose from an earlier frame stays in place until
        // restore is called.
        if (!dragon.isMountedFlightActive() || !dragon.isMountedRecoveryGlideActive()) {
            return;
        }
        // Undoing the previous blend first means the baseline captured below holds the bone's own
        // values, not last frame's blended ones.
        restore();
        // Both clips are sampled at the same time, field_6012 plus partialTick, so the two poses
        // stay in phase.
        MountedAuthoredPose dive = rig.sample("dive", dragon.field_6012 + partialTick);
        MountedAuthoredPose glide = rig.sample("glide", dragon.field_6012 + partialTick);
        // Used as a linear weight: 0 gives the dive pose and 1 gives the glide pose. For example,
        // openness 0.25 with dive rotation x 0.8 and glide 0.0 gives 0.75*0.8 + 0.25*0.0 = 0.6.
        float openness = dragon.getMountedWingOpenness(partialTick);
        for (int index = 0; index < bones.length; index++) {
            BoneCache bone = bones[index];
            if (bone == null) {
                continue;
            }
            int offset = index * 9;
            baseline[offset] = bone.getRotX();
            baseline[offset + 1] = bone.getRotY();
            baseline[offset + 2] = bone.getRotZ();
            baseline[offset + 3] = bone.getPosX();
            baseline[offset + 4] = bone.getPosY();
            baseline[offset + 5] = bone.getPosZ();
            baseline[offset + 6] = bone.getScaleX();
            baseline[offset + 7] = bone.getScaleY();
            baseline[offset + 8] = bone.getScaleZ();
            MountedAuthoredPose.Transform tucked = dive.bone(names[index]);
            MountedAuthoredPose.Transform open = glide.bone(names[index]);
            FlightVector rotation = tucked.rotation().scale(1.0F - openness).add(open.rotation().scale(openness));
            FlightVector position = tucked.position().scale(1.0F - openness).add(open.position().scale(openness));
            FlightVector scale = tucked.scale().scale(1.0F - openness).add(open.scale().scale(openness));
            bone.updateRotation((float) rotation.x(), (float) rotation.y(), (float) rotation.z());
            bone.updatePosition((float) position.x(), (float) position.y(), (float) position.z());
            bone.updateScale((float) scale.x(), (float) scale.y(), (float) scale.z());
            bone.resetStateChanges();
        }
        applied = true;
    }

    /**
     * Puts the nine saved values from the given offset back on one bone, in the same order that
     * apply saved them.
     */
    private static void write(BoneCache bone, float[] values, int offset) {
        if (bone == null) {
            return;
        }
        bone.updateRotation(values[offset], values[offset + 1], values[offset + 2]);
        bone.updatePosition(values[offset + 3], values[offset + 4], values[offset + 5]);
        bone.updateScale(values[offset + 6], values[offset + 7], values[offset + 8]);
        bone.resetStateChanges();
    }

    /**
     * Holder class, so the Nadder files are read on first access to RIG, which happens only when a
     * Nadder pose is built.
     */
    private static final class NadderRig {
        private static final MountedAuthoredRig RIG = load();

        private static MountedAuthoredRig load() {
            try (InputStreamReader geometry = new InputStreamReader(
                    DragonDiveWingPose.class.getResourceAsStream("/assets/bda/model/deadly_nadder.geo.json"),
                    StandardCharsets.UTF_8);
                    InputStreamReader animation = new InputStreamReader(
                            DragonDiveWingPose.class.getResourceAsStream(
                                    "/assets/bda/animation/deadly_nadder.animation.json"),
                            StandardCharsets.UTF_8)) {
                // Keeps only the dive and glide clips, found under the given animation name
                // prefix.
                return MountedAuthoredRig.read(
                        geometry,
                        animation,
                        "animation.bda.deadly_nadder.",
                        Set.of("dive", "glide"));
            } catch (IOException exception) {
                // The failure is rethrown unchecked from the static initialiser, so creating the
                // Nadder rig fails with it.
                throw new IllegalStateException("Cannot load Nadder wing poses", exception);
            }
        }
    }
}
