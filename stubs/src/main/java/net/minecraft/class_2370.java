// Stand-in for Minecraft's SimpleRegistry (class_2370): a registry held as maps, with a default id when given one.
package net.minecraft;

import java.util.*;
import java.util.stream.Stream;

public class class_2370<T> implements class_7922<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final class_2960 defaultId;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
    private final Map<class_6862<T>, List<class_6880<T>>> tags = new HashMap<>();
    private final Map<class_6862<T>, Set<class_2960>> tagIds = new HashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public class_2370(class_5321<? extends class_2378<T>> key) {
        this(key, null);
    }

    @Override
    public class_5321<? extends class_2378<T>> method_30517() { return key; }

    @Override
    public synchronized class_6880.class_6883<T> add(class_5321<T> entryKey, T value) {
        // Only a duplicate id is refused here. Minecraft's registry also refuses a value that is
        // already registered and any add after the registry is frozen, which this stub never
        // checks.
        if (byId.containsKey(entryKey.method_29177())) throw new IllegalStateException("Duplicate registration: " + entryKey);
        class_6880.class_6883<T> ref = new class_6880.class_6883<>(entryKey, value);
        byId.put(entryKey.method_29177(), ref);
        byValue.put(value, ref);
        tagIds.forEach((tag, ids) -> {
            if (ids.contains(entryKey.method_29177()) && ref.tags.add(tag)) tags.computeIfAbsent(tag, t -> new ArrayList<>()).add(ref);
        });
        return ref;
    }

    /** Binds the tag to the entries with these ids, those present now and those added later (a data pack's tag file). */
    public synchronized void bindTagIds(class_6862<T> tag, Collection<class_2960> ids) {
        tagIds.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(ids);
        List<class_6880<T>> list = tags.computeIfAbsent(tag, t -> new ArrayList<>());
        for (class_2960 id : ids) {
            class_6880.class_6883<T> ref = byId.get(id);
            if (ref != null && ref.tags.add(tag)) list.add(ref);
        }
    }

    /** As bindTagIds, for vanilla ids (the minecraft namespace) given by their paths. */
    public void bindTagIds(class_6862<T> tag, String... vanillaPaths) {
        bindTagIds(tag, Arrays.stream(vanillaPaths).map(class_2960::method_60656).toList());
    }

    public synchronized void bindTag(class_6862<T> tag, Collection<T> values) {
        List<class_6880<T>> list = new ArrayList<>();
        for (T v : values) {
            class_6880.class_6883<T> ref = byValue.get(v);
            if (ref == null) continue;
            ref.tags.add(tag);
            list.add(ref);
        }
        tags.put(tag, list);
    }

    @Override
    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> ref = byValue.get(value);
        return ref != null ? ref.method_40237().method_29177() : defaultId;
    }

    @Override
    public Optional<class_5321<T>> method_29113(T value) {
        return Optional.ofNullable(byValue.get(value)).map(class_6880.class_6883::method_40237);
    }

    @Override
    public T method_10223(class_2960 id) {
        class_6880.class_6883<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.comp_349();
    }

    @Override
    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(byId.get(id)).map(class_6880.class_6883::comp_349);
    }

    @Override
    public Optional<class_6880.class_6883<T>> method_40264(class_5321<T> entryKey) {
        return Optional.ofNullable(byId.get(entryKey.method_29177()));
    }

    @Override
    public class_6880.class_6883<T> method_40290(class_5321<T> entryKey) {
        return method_40264(entryKey).orElseThrow(() -> new IllegalStateException("Missing key: " + entryKey));
    }

    @Override
    public class_6880<T> method_47983(T value) {
        class_6880.class_6883<T> ref = byValue.get(value);
        return ref != null ? ref : class_6880.method_40223(value);
    }

    @Override
    public Optional<class_6885.class_6888<T>> method_40266(class_6862<T> tag) {
        return Optional.ofNullable(tags.get(tag)).map(list -> new class_6885.class_6888<>(tag, List.copyOf(list)));
    }

    @Override
    public Stream<class_6880.class_6883<T>> method_40270() { return List.copyOf(byId.values()).stream(); }

    @Override
    public Stream<class_6880.class_6883<T>> method_42017() { return method_40270(); }

    @Override
    public Iterator<T> iterator() { return method_40270().map(class_6880.class_6883::comp_349).iterator(); }

    @Override
    public String toString() { return "Registry[" + key.method_29177() + "]"; }
}
