// Stand-in for Minecraft's DataTracker (class_2945): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class class_2945 {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final class_1297 entity;
    private final Object[] values;
    private final class_2940<?>[] keys;
    private final Object[] initialValues;
    private final boolean[] dirty;

    private class_2945(class_1297 entity, class_2940<?>[] keys, Object[] values) {
        this.entity = entity;
        this.keys = keys;
        this.values = values;
        this.initialValues = values.clone();
        this.dirty = new boolean[values.length];
    }

    public static synchronized <T> class_2940<T> method_12791(Class<? extends class_1297> owner, class_2941<T> handler) {
        int id = nextId(owner);
        // There is no upper limit on ids here; the game throws once a class would pass id 254.
        NEXT_ID.put(owner, id + 1);
        return handler.method_12717(id);
    }

    private static int nextId(Class<?> owner) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer id = NEXT_ID.get(c);
            if (id != null) return id;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) {
        int id = key.comp_2327();
        if (id >= keys.length || keys[id] == null) throw new IllegalArgumentException("Unknown tracked data " + id + " for " + entity);
        return (T) values[id];
    }

    public <T> void method_12778(class_2940<T> key, T value) { method_49743(key, value, false); }

    public <T> void method_49743(class_2940<T> key, T value, boolean force) {
        method_12789(key);
        int id = key.comp_2327();
        if (force || !Objects.equals(values[id], value)) {
            values[id] = value;
            dirty[id] = true;
            entity.method_5674(key);
        }
    }

    /** The entries set since the last call, their marks cleared; null when none. */
    @Nullable
    public List<class_7834<?>> method_12781() {
        List<class_7834<?>> entries = null;
        for (int id = 0; id < keys.length; id++) {
            if (!dirty[id]) continue;
            dirty[id] = false;
            if (entries == null) entries = new ArrayList<>();
            // The live value goes in as is; the game's entries also hold the handler and a copy
            // made by it.
            entries.add(new class_7834<>(id, values[id]));
        }
        return entries;
    }

    /** The entries whose value is no longer the initial one; null when none. */
    @Nullable
    public List<class_7834<?>> method_46357() {
        List<class_7834<?>> entries = null;
        for (int id = 0; id < keys.length; id++) {
            if (keys[id] == null || Objects.equals(initialValues[id], values[id])) continue;
            if (entries == null) entries = new ArrayList<>();
            entries.add(new class_7834<>(id, values[id]));
        }
        return entries;
    }

    /** Sets the entries received from the server (copies, as decoded values are), telling the entity of each. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void method_12779(List<class_7834<?>> entries) {
        for (class_7834<?> entry : entries) {
            Object value = entry.value() instanceof class_1799 stack ? stack.method_7972()
                    : entry.value() instanceof Vector3f vector ? new Vector3f(vector) : entry.value();
            // Goes through the forced setter, so each received entry is also marked dirty and
            // comes back from the next method_12781 call; the game sets the value without marking
            // it and checks that handler types match.
            method_49743((class_2940) keys[entry.id()], value, true);
        }
    }

    /** One tracked value as it travels to the client. */
    public record class_7834<T>(int id, T value) {
    }

    public static class class_9222 {
        private final class_1297 entity;
        private final Map<Integer, class_2940<?>> keys = new HashMap<>();
        private final Map<Integer, Object> values = new HashMap<>();

        public class_9222(class_1297 entity) { this.entity = entity; }

        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            int id = key.comp_2327();
            if (keys.containsKey(id)) throw new IllegalArgumentException("Duplicate tracked data id " + id);
            keys.put(id, key);
            values.put(id, value);
            return this;
        }

        public class_2945 method_56914() {
            // Sized to the highest id given, with gaps left null; the game sizes by the ids
            // registered for the entity's class and throws if any slot is unset.
            int size = keys.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            class_2940<?>[] k = new class_2940<?>[size];
            Object[] v = new Object[size];
            keys.forEach((id, key) -> { k[id] = key; v[id] = values.get(id); });
            return new class_2945(entity, k, v);
        }
    }
}
