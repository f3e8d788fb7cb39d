/*
 * Makes copies of column-keyed maps and sets that keep insertion order and cannot be modified. Any
 * null key, member or value throws NullPointerException while copying, so callers get a complete
 * copy or none.
 */
package com.vallerel.common.worldgen.village;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class VillageColumnCollections {
    private VillageColumnCollections() {
    }

    static <V> Map<Long, V> copyMap(Map<Long, V> columns) {
        // The map is sized from the source; LinkedHashMap keeps the source's iteration order in
        // the copy.
        Map<Long, V> copy = new LinkedHashMap<>(columns.size());
        columns.forEach((column, value) -> copy.put(
            Objects.requireNonNull(column),
            Objects.requireNonNull(value)
        ));
        return Collections.unmodifiableMap(copy);
    }

    static Set<Long> copySet(Set<Long> columns) {
        Set<Long> copy = new LinkedHashSet<>(columns.size());
        columns.forEach(column -> copy.add(Objects.requireNonNull(column)));
        return Collections.unmodifiableSet(copy);
    }
}
