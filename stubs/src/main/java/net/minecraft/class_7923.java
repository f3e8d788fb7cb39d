// Stand-in for Minecraft's Registries (class_7923): the static registries, held as maps by identifier.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class class_7923 {
    private static final Map<class_5321<?>, class_2378<?>> ROOT = new LinkedHashMap<>();
    /**
     * Apart from the one placement type added below, nothing is registered in these maps, whereas
     * the game's registries hold every vanilla entry.
     */
    public static final class_7922<class_2248> field_41175 = create(class_7924.field_41254, "air");
    public static final class_7922<class_1792> field_41178 = create(class_7924.field_41197, "air");
    public static final class_7922<class_1299<?>> field_41177 = create(class_7924.field_41266, "pig");
    public static final class_2378<class_1291> field_41174 = create(class_7924.field_41208, null);
    public static final class_2378<class_2591<?>> field_41181 = create(class_7924.field_41255, null);
    public static final class_2378<class_2960> field_41183 = create(class_7924.field_41263, null);
    public static final class_2378<class_3917<?>> field_41187 = create(class_7924.field_41207, null);
    public static final class_2378<class_1761> field_44687 = create(class_7924.field_44688, null);
    public static final class_2378<class_9331<?>> field_49658 = create(class_7924.field_49659, null);
    public static final class_7922<class_3611> field_41173 = create(class_7924.field_41270, "empty");
    public static final class_2378<class_3414> field_41172 = create(class_7924.field_41225, null);
    public static final class_2378<class_2396<?>> field_41180 = create(class_7924.field_41210, null);
    public static final class_2378<class_7151<?>> field_41147 = create(class_7924.field_41231, null);
    public static final class_2378<class_3773> field_41146 = create(class_7924.field_41227, null);
    public static final class_2378<class_6875<?>> field_41145 = create(class_7924.field_41228, null);
    public static final class_2378<class_3828<?>> field_41161 = create(class_7924.field_41230, null);

    static {
        // Only the concentric-rings placement type is registered; the game's registry also holds
        // the other vanilla placement types, such as random spread.
        field_41145.add(class_5321.method_29179(class_7924.field_41228, class_2960.method_60656("concentric_rings")), class_6871.TYPE);
    }

    private class_7923() {
    }

    private static <T> class_2370<T> create(class_5321<class_2378<T>> key, String defaultId) {
        class_2370<T> registry = new class_2370<>(key, defaultId == null ? null : class_2960.method_60656(defaultId));
        ROOT.put(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> class_2378<T> byKey(class_5321<? extends class_2378<? extends T>> key) {
        return (class_2378<T>) ROOT.get(key);
    }

    /** Entries per registry whose id is in the namespace, for the launchers' report. */
    public static Map<String, Long> countEntries(String namespace) {
        Map<String, Long> counts = new TreeMap<>();
        for (class_2378<?> registry : ROOT.values()) {
            long n = registry.method_40270().filter(e -> e.method_40237().method_29177().method_12836().equals(namespace)).count();
            if (n > 0) counts.put(registry.method_30517().method_29177().toString(), n);
        }
        return counts;
    }
}
