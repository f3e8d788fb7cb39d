// Stand-in for Minecraft's ModelPredicateProviderRegistry (class_5272): item model predicates by item and id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5272 {
    private static final Map<class_1792, Map<class_2960, class_6395>> ITEM_SPECIFIC = new HashMap<>();

    public static void method_27879(class_1792 item, class_2960 id, class_6395 provider) {
        ITEM_SPECIFIC.computeIfAbsent(item, ignored -> new HashMap<>()).put(id, provider);
    }

    /**
     * Only item-specific providers are looked up here, whereas Minecraft first checks its global
     * providers, such as damage.
     */
    public static class_6395 method_27878(class_1799 stack, class_2960 id) {
        Map<class_2960, class_6395> providers = ITEM_SPECIFIC.get(stack.method_7909());
        return providers == null ? null : providers.get(id);
    }
}
