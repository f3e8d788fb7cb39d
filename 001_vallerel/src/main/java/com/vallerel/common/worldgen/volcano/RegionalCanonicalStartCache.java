package com.vallerel.common.worldgen.volcano;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1923;

/**
 * Remembers the canonical start selected for each weakly held scope and returns it only for the
 * level seed it was remembered with.
 */
final class RegionalCanonicalStartCache<K> {
    /**
     * Weak keys let a scope and its entry be dropped once nothing else references the scope.
     */
    private final Map<K, Selection> selections = new WeakHashMap<>();

    synchronized void remember(K scope, long levelSeed, class_1923 canonicalStart) {
        selections.put(scope, new Selection(levelSeed, canonicalStart));
    }

    synchronized Optional<class_1923> find(K scope, long levelSeed) {
        Selection selection = selections.get(scope);
        // An entry remembered under another seed reads as absent, so stale starts are never
        // returned.
        return selection != null && selection.levelSeed() == levelSeed
                ? Optional.of(selection.canonicalStart())
                : Optional.empty();
    }

    private record Selection(long levelSeed, class_1923 canonicalStart) {
    }
}
