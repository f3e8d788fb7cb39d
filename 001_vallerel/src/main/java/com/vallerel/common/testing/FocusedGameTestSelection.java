/*
 * Narrows a collection of GameTests to the ones named in a comma-separated selection, and returns
 * the collection unchanged when the selection is null or blank. Each requested name is compared
 * with the lowercased text after the last dot of a test's full name, and the call fails unless
 * every requested name matches exactly one test.
 */
package com.vallerel.common.testing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class FocusedGameTestSelection {
    private FocusedGameTestSelection() {}

    public static <T> Collection<T> select(
            Collection<T> all, String selection, Function<T, String> name
    ) {
        if (selection == null || selection.isBlank()) return all;
        // The -1 limit keeps empty trailing parts, so "a,," yields three names, and the two empty
        // ones then fail the pattern check below.
        String[] requested = selection.split(",", -1);
        if (requested.length > 8) {
            throw new IllegalArgumentException("At most eight exact focused GameTests");
        }
        LinkedHashMap<String, Integer> expected = new LinkedHashMap<>();
        for (String test : requested) {
            if (!test.matches("[a-z][a-z0-9_]{0,159}") ||
                    expected.put(test, 0) != null) {
                throw new IllegalArgumentException(
                        "Invalid or duplicate exact GameTest method: " + test
                );
            }
        }

        ArrayList<T> selected = new ArrayList<>();
        for (T test : all) {
            String full = name.apply(test).toLowerCase(Locale.ROOT);
            // A name with no dot gives lastIndexOf -1, so the whole lowercased name is used.
            String method = full.substring(full.lastIndexOf('.') + 1);
            if (expected.containsKey(method)) {
                expected.compute(method, (ignored, count) -> count + 1);
                selected.add(test);
            }
        }
        // A count of 0 means a requested name matched nothing, and 2 means two tests share that
        // method name.
        if (expected.values().stream().anyMatch(count -> count != 1)) {
            throw new IllegalArgumentException(
                    "Focused GameTests must each resolve exactly once: " + expected
            );
        }
        return List.copyOf(selected);
    }
}
