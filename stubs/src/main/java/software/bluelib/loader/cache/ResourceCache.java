// Stand-in for BlueLib's ResourceCache: the baked models and animation libraries by resource id, which each client resource reload fills (BlueResourceReloader).
package software.bluelib.loader.cache;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;

import software.bluelib.loader.cache.animations.AnimationLibraryCache;
import software.bluelib.loader.cache.model.ModelCache;

public final class ResourceCache {
    private ResourceCache() {}

    public static final class Client {
        private static final Map<class_2960, ModelCache> BAKED_MODELS = new HashMap<>();
        private static final Map<class_2960, AnimationLibraryCache> BAKED_ANIMATIONS = new HashMap<>();

        private Client() {}

        public static Map<class_2960, ModelCache> getBakedModels() {
            return BAKED_MODELS;
        }

        public static Map<class_2960, AnimationLibraryCache> getBakedAnimations() {
            return BAKED_ANIMATIONS;
        }
    }
}
