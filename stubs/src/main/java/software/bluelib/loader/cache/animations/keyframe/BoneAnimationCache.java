// Stand-in for BlueLib's BoneAnimationCache: the rotation, position and scale keyframes of one bone in a clip.
package software.bluelib.loader.cache.animations.keyframe;

import software.bluelib.loader.geckolib.math.MathValue;

public record BoneAnimationCache(String boneName,
                                 KeyframeStackCache<KeyframeCache<MathValue>> rotationKeyFrames,
                                 KeyframeStackCache<KeyframeCache<MathValue>> positionKeyFrames,
                                 KeyframeStackCache<KeyframeCache<MathValue>> scaleKeyFrames) {
}
