package com.vallerel.common.entity.dragon;

import java.text.Normalizer;

/** Pure rules for the Night Fury's single explicit visual identity. */
public final class NightFuryAppearanceRules {
    public static final String TOOTHLESS_NAME = "toothless";

    private NightFuryAppearanceRules() {}

    /**
     * Whether the visible name, ignoring legacy formatting codes, compatibility
     * forms, surrounding whitespace and case, selects the Toothless skin.
     */
    public static boolean usesToothlessSkin(String pVisibleName) {
        // Null or empty names never select the skin.
        if (pVisibleName == null || pVisibleName.isEmpty()) return false;
        // Formatting codes are stripped before NFKC so a code cannot split the name; stripping
        // last trims space left at the ends.
        String normalized = java.text.Normalizer.normalize(
                stripLegacyFormatting(pVisibleName), java.text.Normalizer.Form.NFKC).strip();
        return TOOTHLESS_NAME.equalsIgnoreCase(normalized);
    }

    static String stripLegacyFormatting(String pText) {
        StringBuilder plain = new StringBuilder(pText.length());
        for (int index = 0; index < pText.length(); index++) {
            char character = pText.charAt(index);
            // A section sign drops itself and the next character; a trailing one stays as text.
            if (character == '\u00a7' && index + 1 < pText.length()) index++;
            else plain.append(character);
        }
        return plain.toString();
    }
}
