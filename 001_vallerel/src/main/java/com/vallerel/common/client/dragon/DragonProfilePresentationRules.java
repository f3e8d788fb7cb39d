package com.vallerel.common.client.dragon;

import java.util.Locale;

/** Pure presentation rules for dragon profile labels. */
public final class DragonProfilePresentationRules {
    private DragonProfilePresentationRules() {
    }

    /** Shows a species subtitle only when it differs from the dragon's name. */
    public static boolean showsSpeciesSubtitle(String dragonName, String speciesName) {
        // Case, outer whitespace and runs of inner whitespace are ignored, and null counts as
        // empty. "Night  Fury" against "night fury" hides the subtitle.
        String normalizedSpecies = normalize(speciesName);
        if (normalizedSpecies.isEmpty()) return false;
        return !normalizedSpecies.equals(normalize(dragonName));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip().replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }
}
