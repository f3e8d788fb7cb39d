// Stand-in for Minecraft's TextureManager (class_1060): one texture object per identifier, numbered as loaded.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1060() {
        textures.put(class_1059.LOCATION_PARTICLES, new class_1059(1));
    }

    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, ignored -> new class_1044(textures.size() + 1));
    }

    public class_1044 getTexture(class_2960 id, class_1044 fallback) {
        return textures.getOrDefault(id, fallback);
    }
}
