// Stand-in for Minecraft's GameRules (class_1928): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1928 {
    /**
     * Only this one rule is defined in this stub; Minecraft registers many.
     */
    public static final class_4313<Boolean> field_19391 = new class_4313<>("doMobLoot", true);

    private final Map<class_4313<?>, Object> values = new HashMap<>();

    public boolean method_8355(class_4313<Boolean> key) {
        return (Boolean) values.getOrDefault(key, key.defaultValue);
    }

    public <T> void set(class_4313<T> key, T value) {
        values.put(key, value);
    }

    public static final class class_4313<T> {
        private final String name;
        private final T defaultValue;

        public class_4313(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
