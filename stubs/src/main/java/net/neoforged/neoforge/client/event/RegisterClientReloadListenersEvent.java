// Stand-in for NeoForge's RegisterClientReloadListenersEvent: collects the client resource reload listeners.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_3302;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<class_3302> listeners = new ArrayList<>();

    public void registerReloadListener(class_3302 listener) {
        // Only kept here; NeoForge adds it to the resource manager.
        listeners.add(listener);
    }

    public List<class_3302> getListeners() {
        return listeners;
    }
}
