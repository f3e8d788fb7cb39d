// Stand-in for Minecraft's HandledScreens (class_3929): the screen factory registered for each menu type.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3929 {
    private static final Map<class_3917<?>, class_3930<?, ?>> PROVIDERS = new HashMap<>();

    public static <M extends class_1703, U extends class_437> void method_17542(class_3917<? extends M> type, class_3930<M, U> provider) {
        // A repeat registration replaces the old one; the game throws instead.
        PROVIDERS.put(type, provider);
    }

    @SuppressWarnings("unchecked")
    public static <T extends class_1703> class_3930<T, ?> method_17540(class_3917<T> type) {
        return (class_3930<T, ?>) PROVIDERS.get(type);
    }

    /** Opens the screen registered for the menu type over a new client menu; a type with no screen opens nothing. */
    public static <T extends class_1703> void method_17541(class_3917<T> type, class_310 client, int syncId, class_2561 title) {
        class_3930<T, ?> provider = method_17540(type);
        if (provider == null) return;
        T handler = type.method_17434(syncId, client.field_1724.method_31548());
        class_437 screen = provider.create(handler, client.field_1724.method_31548(), title);
        client.field_1724.field_7512 = handler;
        client.method_1507(screen);
    }

    @FunctionalInterface
    public interface class_3930<T extends class_1703, U extends class_437> {
        U create(T handler, class_1661 inventory, class_2561 title);
    }
}
