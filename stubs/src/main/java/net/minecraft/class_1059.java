// Stand-in for Minecraft's SpriteAtlasTexture (class_1059): an atlas texture that hands out its sprites by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1059 extends class_1044 {
    public static final class_2960 LOCATION_PARTICLES = class_2960.method_60656("textures/atlas/particles.png");
    private final Map<class_2960, class_1058> sprites = new HashMap<>();

    public class_1059(int glId) {
        super(glId);
    }

    /**
     * Any id gets a whole-atlas sprite here; Minecraft gives its missing sprite for unknown ids.
     */
    public class_1058 getSprite(class_2960 id) {
        return sprites.computeIfAbsent(id, key -> new class_1058(key, 0.0F, 1.0F, 0.0F, 1.0F));
    }
}
