// Stand-in for Minecraft's LightingProvider (class_3568): one plain light view per light type; no lighting is computed.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_3568 {
    private final Map<class_1944, class_3562> views = new EnumMap<>(class_1944.class);

    public class_3562 method_15562(class_1944 type) {
        return views.computeIfAbsent(type, ignored -> new class_3552());
    }
}
