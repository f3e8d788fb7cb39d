/*
 * Resets a bone to its initial snapshot on each rotation, position or scale channel that the given
 * clip has no keyframes for. Channels that do have keys are left for the animation to drive.
 * Per-bone channel flags are built once per clip name and stored. They are rebuilt when a
 * different AnimationCache object arrives under that name. clear empties the store.
 */
package com.vallerel.common.client.render.entity;

import java.util.HashMap;
import java.util.Map;

import software.bluelib.loader.animation.bone.BoneSnapshot;
import software.bluelib.loader.cache.animations.AnimationCache;
import software.bluelib.loader.cache.animations.keyframe.BoneAnimationCache;
import software.bluelib.loader.cache.animations.keyframe.KeyframeStackCache;
import software.bluelib.loader.cache.model.BoneCache;

/** Caches authored channels per clip and resets bones to their initial pose on channels the clip does not author. */
final class AuthoredActionPoseReset {
    private final Map<String, CachedChannels> cached = new HashMap<>();

    void clear() {
        this.cached.clear();
    }

    void apply(String clipName, AnimationCache animation, Iterable<BoneCache> bones) {
        CachedChannels channels = this.cached.get(clipName);
        // The reference comparison rebuilds the flags whenever the cache passed for this clip name
        // is not the same object as the stored one, even if its contents match.
        if (channels == null || channels.animation() != animation) {
            Map<String, Channels> byBone = new HashMap<>();
            for (BoneAnimationCache bone : animation.boneAnimationCaches()) {
                byBone.put(bone.boneName(), new Channels(
                        hasKeys(bone.rotationKeyFrames()),
                        hasKeys(bone.positionKeyFrames()),
                        hasKeys(bone.scaleKeyFrames())));
            }
            // The copy is an unmodifiable snapshot; if two bone animations share a name, the later
            // one's flags win.
            channels = new CachedChannels(animation, Map.copyOf(byBone));
            this.cached.put(clipName, channels);
        }

        for (BoneCache bone : bones) {
            BoneSnapshot initial = bone.getInitialSnapshot();
            // Bones without an initial snapshot are skipped and keep whatever pose they already
            // have.
            if (initial == null) continue;
            // A bone the clip never mentions gets null here, so all three of its channels are
            // reset.
            Channels authored = channels.bones().get(bone.getName());
            if (authored == null || !authored.rotation()) {
                bone.updateRotation(initial.getRotX(), initial.getRotY(), initial.getRotZ());
            }
            if (authored == null || !authored.position()) {
                bone.updatePosition(initial.getOffsetX(), initial.getOffsetY(), initial.getOffsetZ());
            }
            if (authored == null || !authored.scale()) {
                bone.updateScale(initial.getScaleX(), initial.getScaleY(), initial.getScaleZ());
            }
        }
    }

    /**
     * One key on any axis marks the whole channel as authored; for example, rotation keys on Y
     * alone keep X and Z rotation from being reset as well.
     */
    private static boolean hasKeys(KeyframeStackCache<?> frames) {
        return !frames.xKeyframes().isEmpty()
                || !frames.yKeyframes().isEmpty()
                || !frames.zKeyframes().isEmpty();
    }

    private record CachedChannels(AnimationCache animation, Map<String, Channels> bones) {}

    private record Channels(boolean rotation, boolean position, boolean scale) {}
}
