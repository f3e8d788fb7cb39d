/*
 * Builds the ordered horizontal offsets tried around a landing centre and caches one list per
 * radius for reuse by every caller.
 */
package com.vallerel.common.entity.dragon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ordered landing search offsets around a centre, cached per radius.
 */
public final class GronckleLandingSearch {
    private static final ConcurrentHashMap<Integer, List<Offset>> CANDIDATES = new ConcurrentHashMap<>();

    private GronckleLandingSearch() {
    }

    /** Horizontal block offset from the search centre. */
    public record Offset(int x, int z) {
    }

    public static List<Offset> candidates(int pRadius) {
        if (pRadius < 0 || pRadius > 24) {
            throw new IllegalArgumentException("Landing radius must be 0..24");
        }
        // computeIfAbsent builds each radius at most once, and concurrent callers share the stored
        // list.
        return CANDIDATES.computeIfAbsent(pRadius, radius -> {
            List<Offset> result = new ArrayList<>(1 + 8 * radius);
            result.add(new Offset(0, 0));
            // Each ring adds the four axis points and then the four diagonal corners, never the
            // points between them, so the list holds 1 + 8r offsets: radius 2 gives 17.
            for (int r = 1; r <= radius; r++) {
                result.add(new Offset(0, -r));
                result.add(new Offset(r, 0));
                result.add(new Offset(0, r));
                result.add(new Offset(-r, 0));
                result.add(new Offset(-r, -r));
                result.add(new Offset(r, -r));
                result.add(new Offset(r, r));
                result.add(new Offset(-r, r));
            }
            // The cached list is unmodifiable, so no caller can alter the entries shared with
            // others.
            return List.copyOf(result);
        });
    }
}
