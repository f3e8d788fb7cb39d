// Stand-in for NeoForge's DeferredRegister: queues entries under a namespace and adds them to the game registry on its RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.neoforged.bus.api.IEventBus;

public final class DeferredRegister<R> {
    private final class_5321<? extends class_2378<R>> registryKey;
    private final String namespace;
    private final Map<String, Entry<? extends R>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(class_5321<? extends class_2378<R>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <R> DeferredRegister<R> create(class_5321<? extends class_2378<R>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends R> Supplier<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Entries of " + registryKey + " were already registered; cannot add " + name);
        }
        Entry<I> entry = new Entry<>(class_2960.method_60655(namespace, name), supplier);
        if (entries.putIfAbsent(name, entry) != null) {
            throw new IllegalArgumentException("Duplicate entry " + namespace + ":" + name);
        }
        return entry;
    }

    /**
     * NeoForge rejects registering one DeferredRegister to a second event bus; this stub does not
     * check, so each extra call adds a listener that registers every entry again.
     */
    public void register(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addEntries(RegisterEvent event) {
        if (event.getRegistryKey().equals(registryKey)) {
            registered = true;
            for (Entry<? extends R> entry : entries.values()) {
                ((Entry) entry).value = class_2378.method_10230((class_2378) event.getRegistry(), entry.id, entry.supplier.get());
            }
        }
    }

    private static final class Entry<I> implements Supplier<I> {
        private final class_2960 id;
        private final Supplier<? extends I> supplier;
        private I value;

        private Entry(class_2960 id, Supplier<? extends I> supplier) {
            this.id = id;
            this.supplier = supplier;
        }

        @Override
        public I get() {
            // Unregistered, this throws IllegalStateException; NeoForge's DeferredHolder throws
            // NullPointerException.
            if (value == null) {
                throw new IllegalStateException("Entry " + id + " is not registered yet");
            }
            return value;
        }
    }
}
