// Stand-in for Minecraft's RegistryEntry (class_6880): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public interface class_6880<T> {
    T comp_349();

    boolean method_40220(class_6862<T> tag);

    Optional<class_5321<T>> method_40230();

    default boolean method_40225(class_5321<T> key) { return method_40230().map(key::equals).orElse(false); }

    static <T> class_6880<T> method_40223(T value) { return new class_6881<>(value); }

    record class_6881<T>(T comp_349) implements class_6880<T> {
        @Override
        public boolean method_40220(class_6862<T> tag) { return false; }

        @Override
        public Optional<class_5321<T>> method_40230() { return Optional.empty(); }
    }

    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;
        final Set<class_6862<T>> tags = new HashSet<>();

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the held value even when it is null, unlike the game's reference entry, which
         * throws when read before a value is bound.
         */
        @Override
        public T comp_349() { return value; }

        public class_5321<T> method_40237() { return key; }

        @Override
        public boolean method_40220(class_6862<T> tag) { return tags.contains(tag); }

        @Override
        public Optional<class_5321<T>> method_40230() { return Optional.of(key); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
