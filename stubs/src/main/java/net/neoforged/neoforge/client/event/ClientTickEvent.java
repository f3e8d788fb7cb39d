// Stand-in for NeoForge's ClientTickEvent: Post is posted after each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Has no Pre subclass, unlike NeoForge's.
 */
public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
