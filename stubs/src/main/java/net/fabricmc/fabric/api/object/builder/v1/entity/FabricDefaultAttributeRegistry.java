// Stand-in for Fabric API's FabricDefaultAttributeRegistry: holds the built default attributes of each entity type and hands them to the game's defaults.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;

public final class FabricDefaultAttributeRegistry {
    private static final Map<class_1299<?>, class_5132> ATTRIBUTES = new ConcurrentHashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    public static void register(class_1299<? extends class_1309> type, class_5132.class_5133 builder) {
        class_5132 container = builder.method_26866();
        ATTRIBUTES.put(type, container);
        class_5132.register(type, container);
    }

    public static Map<class_1299<?>, class_5132> getAttributes() {
        return ATTRIBUTES;
    }
}
