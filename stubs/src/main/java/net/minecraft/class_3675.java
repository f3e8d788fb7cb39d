// Stand-in for Minecraft's InputUtil (class_3675): keys named by type and code, with plain behaviour.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import org.lwjgl.glfw.GLFW;

public class class_3675 {
    private static final Map<String, class_306> BY_NAME = new HashMap<>();
    public static final class_306 field_16237 = class_307.field_1668.method_1447(GLFW.GLFW_KEY_UNKNOWN);

    public static class_306 method_15981(String translationKey) {
        class_306 key = BY_NAME.get(translationKey);
        if (key != null) return key;
        for (class_307 type : class_307.values()) {
            String prefix = type.prefix + ".";
            if (!translationKey.startsWith(prefix)) continue;
            String name = translationKey.substring(prefix.length());
            for (int code = -1; code <= GLFW.GLFW_KEY_LAST; code++) {
                if (type.name(code).equals(name)) return type.method_1447(code);
            }
        }
        // A name that matches no key gives the unknown key here, whereas the game throws
        // IllegalArgumentException.
        return field_16237;
    }

    public static class_306 method_15985(int keyCode, int scanCode) {
        // The scan code is ignored and a keyboard key is always made, whereas the game falls back
        // to the scan code when the key code is unknown.
        return class_307.field_1668.method_1447(keyCode);
    }

    public enum class_307 {
        field_1668("key.keyboard"),
        field_1672("key.mouse");

        final String prefix;

        class_307(String prefix) {
            this.prefix = prefix;
        }

        String name(int code) {
            if (this == field_1672) {
                return switch (code) {
                    case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "left";
                    case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "right";
                    case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "middle";
                    default -> String.valueOf(code + 1);
                };
            }
            if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z || code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) {
                return String.valueOf((char) Character.toLowerCase(code));
            }
            return switch (code) {
                case GLFW.GLFW_KEY_UNKNOWN -> "unknown";
                case GLFW.GLFW_KEY_SPACE -> "space";
                case GLFW.GLFW_KEY_LEFT_ALT -> "left.alt";
                case GLFW.GLFW_KEY_LEFT_CONTROL -> "left.control";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "left.shift";
                default -> "code." + code;
            };
        }

        public class_306 method_1447(int code) {
            return BY_NAME.computeIfAbsent(prefix + "." + name(code), key -> new class_306(key, this, code));
        }
    }

    public static final class class_306 {
        private final String translationKey;
        private final class_307 type;
        private final int code;

        class_306(String translationKey, class_307 type, int code) {
            this.translationKey = translationKey;
            this.type = type;
            this.code = code;
        }

        public String method_1441() {
            return translationKey;
        }

        public class_307 method_1442() {
            return type;
        }

        public int method_1444() {
            return code;
        }

        public class_2561 method_27445() {
            return class_2561.method_43471(translationKey);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof class_306 key && key.type == type && key.code == code;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + code;
        }

        @Override
        public String toString() {
            return translationKey;
        }
    }
}
