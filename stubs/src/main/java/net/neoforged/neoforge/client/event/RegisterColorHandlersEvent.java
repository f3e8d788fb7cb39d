// Stand-in for NeoForge's RegisterColorHandlersEvent: Item collects the tint provider of each item.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1935;
import net.minecraft.class_326;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<class_1935, class_326> providers = new LinkedHashMap<>();

        public void register(class_326 provider, class_1935... items) {
            for (class_1935 item : items) {
                // Only stored here; NeoForge passes each to the game's item color table.
                providers.put(item, provider);
            }
        }

        public Map<class_1935, class_326> getProviders() {
            return providers;
        }
    }
}
