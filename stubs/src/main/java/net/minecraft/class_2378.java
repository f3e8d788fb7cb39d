// Stand-in for Minecraft's Registry (class_2378): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Optional;
import java.util.stream.Stream;

public interface class_2378<T> extends Iterable<T>, class_7225.class_7226<T> {
    class_5321<? extends class_2378<T>> method_30517();

    class_2960 method_10221(T value);

    Optional<class_5321<T>> method_29113(T value);

    T method_10223(class_2960 id);

    Optional<T> method_17966(class_2960 id);

    Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key);

    class_6880.class_6883<T> method_40290(class_5321<T> key);

    class_6880<T> method_47983(T value);

    Optional<class_6885.class_6888<T>> method_40266(class_6862<T> tag);

    Stream<class_6880.class_6883<T>> method_40270();

    class_6880.class_6883<T> add(class_5321<T> key, T value);

    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        registry.add(class_5321.method_29179(registry.method_30517(), id), value);
        return value;
    }
}
