// Stand-in for NeoForge's EntityAttributeCreationEvent: collects the default attributes of the mods' entity types and hands them to the game's defaults.
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;
import net.neoforged.bus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    private final Map<class_1299<? extends class_1309>, class_5132> attributes = new LinkedHashMap<>();

    public void put(class_1299<? extends class_1309> type, class_5132 map) {
        if (attributes.putIfAbsent(type, map) != null) {
            throw new IllegalStateException("Duplicate default attributes for " + type);
        }
        class_5132.register(type, map);
    }

    public Map<class_1299<? extends class_1309>, class_5132> getAttributes() {
        return attributes;
    }
}
