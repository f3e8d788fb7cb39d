// Stand-in for Minecraft's DynamicRegistryManager (class_5455): the static registries plus lazily made data registries.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface class_5455 extends class_7225.class_7874 {
    <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key);

    @Override
    default <T> class_7225.class_7226<T> method_46762(class_5321<? extends class_2378<? extends T>> key) { return method_30530(key); }

    static class_5455 create() {
        Map<class_5321<?>, class_2378<?>> data = new ConcurrentHashMap<>();
        return new class_5455() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
                // An unknown registry key gets a new empty registry here instead of the exception
                // Minecraft throws for a missing registry.
                class_2378<E> fixed = class_7923.byKey(key);
                return fixed != null ? fixed
                        : (class_2378<E>) data.computeIfAbsent(key, k -> new class_2370<>((class_5321<class_2378<E>>) k));
            }
        };
    }
}
