// Stand-in for NeoForge's event bus implementation: listeners held in order by event type, called by post.
package net.neoforged.bus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public final class EventBus implements IEventBus {
    /**
     * Listeners run only in the order they were added; NeoForge's bus also orders them by
     * EventPriority.
     */
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Listener<T> listener) {
        addListener((Class<T>) eventType(listener), listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Registration(eventType, (Consumer<Object>) (Consumer<?>) listener));
    }

    @Override
    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class)) {
                Class<?>[] params = method.getParameterTypes();
                if (!Modifier.isStatic(method.getModifiers()) || params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method must be static with one event parameter: " + method);
                }
                method.setAccessible(true);
                listeners.add(new Registration(params[0], event -> invoke(method, event)));
            }
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Registration registration : listeners) {
            // Once the event is cancelled, no later listener runs, whereas NeoForge's bus still
            // calls listeners registered to receive cancelled events.
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled()) {
                break;
            }
            if (registration.eventType().isInstance(event)) {
                registration.listener().accept(event);
            }
        }
        return event;
    }

    private static void invoke(Method method, Object event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the listener's parameter type from its serialized form, e.g. "(Lpkg/SomeEvent;)V". */
    private static Class<?> eventType(Listener<?> listener) {
        try {
            Method writeReplace = listener.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            String type = ((SerializedLambda) writeReplace.invoke(listener)).getInstantiatedMethodType();
            String name = type.substring(type.indexOf("(L") + 2, type.indexOf(';')).replace('/', '.');
            return Class.forName(name, false, listener.getClass().getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot tell the event type of listener " + listener, e);
        }
    }

    private record Registration(Class<?> eventType, Consumer<Object> listener) {
    }
}
