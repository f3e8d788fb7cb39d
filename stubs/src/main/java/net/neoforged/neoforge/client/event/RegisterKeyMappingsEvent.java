// Stand-in for NeoForge's RegisterKeyMappingsEvent: collects the mods' key mappings, in order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_304;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<class_304> mappings = new ArrayList<>();

    public void register(class_304 mapping) {
        mappings.add(mapping);
    }

    public List<class_304> getMappings() {
        return mappings;
    }
}
