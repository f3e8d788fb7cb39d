// Stand-in for BlueLib's AnimationCache: one named clip, its length in seconds and its per-bone keyframes.
package software.bluelib.loader.cache.animations;

import java.util.List;

import software.bluelib.loader.cache.animations.keyframe.BoneAnimationCache;

public record AnimationCache(String name, double length, List<BoneAnimationCache> boneAnimationCaches) {
}
