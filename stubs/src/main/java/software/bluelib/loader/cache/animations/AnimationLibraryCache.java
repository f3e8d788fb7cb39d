// Stand-in for BlueLib's AnimationLibraryCache: the clips of one animation file, by name.
package software.bluelib.loader.cache.animations;

import java.util.Map;

public record AnimationLibraryCache(Map<String, AnimationCache> animations) {
}
