// Stand-in for Minecraft's RegistryEntryList (class_6885): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface class_6885<T> extends Iterable<class_6880<T>> {
    List<class_6880<T>> entries();

    default Stream<class_6880<T>> method_40239() { return entries().stream(); }

    default boolean method_40241(class_6880<T> entry) { return entries().contains(entry); }

    @Override
    default Iterator<class_6880<T>> iterator() { return entries().iterator(); }

    @SafeVarargs
    static <T> class_6885<T> method_40246(class_6880<T>... entries) { return new Direct<>(List.of(entries)); }

    record Direct<T>(List<class_6880<T>> entries) implements class_6885<T> {
    }

    record class_6888<T>(class_6862<T> tag, List<class_6880<T>> entries) implements class_6885<T> {
    }

    /** The registry entries with the given ids, read from data without the registry at hand: membership only. */
    record Named<T>(List<class_2960> ids) implements class_6885<T> {
        public List<class_6880<T>> entries() { throw new UnsupportedOperationException("Entries named by id only: " + ids); }

        public boolean method_40241(class_6880<T> entry) { return entry.method_40230().filter(key -> ids.contains(key.method_29177())).isPresent(); }
    }
}
