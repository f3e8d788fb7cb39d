// Stand-in for NeoForge's EntityRenderersEvent: RegisterRenderers collects the renderer factory of each entity type.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_5617;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<class_1299<?>, class_5617<?>> factories = new LinkedHashMap<>();

        public <T extends class_1297> void registerEntityRenderer(class_1299<? extends T> type, class_5617<T> factory) {
            // Only recorded here; NeoForge hands it to the game's entity renderer registry.
            factories.put(type, factory);
        }

        public Map<class_1299<?>, class_5617<?>> getFactories() {
            return factories;
        }
    }
}
