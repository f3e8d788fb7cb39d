// Stand-in for BlueLib's KeyframeStackCache: the X, Y and Z keyframe lists of one channel.
package software.bluelib.loader.cache.animations.keyframe;

import java.util.List;

public record KeyframeStackCache<T>(List<T> xKeyframes, List<T> yKeyframes, List<T> zKeyframes) {
}
