// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client's connection to a world or server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Has none of the player, game mode or connection getters of NeoForge's event.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves its world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
