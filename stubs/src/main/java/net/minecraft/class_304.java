// Stand-in for Minecraft's KeyBinding (class_304): bindings track their bound key, pressed state and clicks.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 {
    private static final Map<String, class_304> KEYS_BY_ID = new LinkedHashMap<>();
    private static final Map<class_3675.class_306, class_304> KEY_TO_BINDINGS = new HashMap<>();
    private final String translationKey;
    private final String category;
    private final class_3675.class_306 defaultKey;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int clickCount;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.defaultKey = type.method_1447(code);
        this.boundKey = defaultKey;
        KEYS_BY_ID.put(translationKey, this);
        KEY_TO_BINDINGS.put(boundKey, this);
    }

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 binding = KEY_TO_BINDINGS.get(key);
        if (binding != null) binding.method_23481(pressed);
    }

    public static void method_1420(class_3675.class_306 key) {
        class_304 binding = KEY_TO_BINDINGS.get(key);
        if (binding != null) binding.clickCount++;
    }

    public static void method_1426() {
        KEY_TO_BINDINGS.clear();
        for (class_304 binding : KEYS_BY_ID.values()) KEY_TO_BINDINGS.put(binding.boundKey, binding);
    }

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean method_1436() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void method_1422(class_3675.class_306 key) {
        boundKey = key;
    }

    public class_3675.class_306 method_1429() {
        return defaultKey;
    }

    public String method_1431() {
        return translationKey;
    }

    public String method_1423() {
        return category;
    }

    public String method_1428() {
        return boundKey.method_1441();
    }
}
