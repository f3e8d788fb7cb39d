// Stand-in for BlueLib's NeoForge mod: adds its model and animation loading to the client resource reload.
package software.bluelib;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import software.bluelib.loader.json.BlueResourceReloader;

@Mod("bluelib")
public final class BlueLibNeoForge {
    public BlueLibNeoForge(IEventBus modBus) {
        modBus.addListener(RegisterClientReloadListenersEvent.class, event -> event.registerReloadListener(BlueResourceReloader.INSTANCE));
    }
}
