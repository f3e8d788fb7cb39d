// Stand-in for NeoForge's IEventBus. addListener takes a serializable Consumer so the bus can read the listener's event type.
package net.neoforged.bus.api;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * register takes only a Class here; NeoForge's also takes an object instance.
 */
public interface IEventBus {
    /** The event type is read from the method reference or typed lambda given. */
    <T extends Event> void addListener(Listener<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Adds each static {@link SubscribeEvent} method of the class as a listener for its parameter's event type. */
    void register(Class<?> subscriber);

    /** Calls every listener of the event's type (or a supertype) in order; stops once the event is cancelled. */
    <T extends Event> T post(T event);

    @FunctionalInterface
    interface Listener<T> extends Consumer<T>, Serializable {
    }
}
