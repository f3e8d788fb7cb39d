/*
 * Holds the shared size limits and validation helpers for dragon profile network data: roster
 * size, text lengths and dragon id checks. The payload constructors call requireDragonId, and the
 * text helpers truncate strings to a fixed number of UTF-16 chars.
 */
package com.vallerel.common.network.dragon;

import java.util.Objects;
import java.util.UUID;

public final class DragonProfileNetworkLimits {

    public static final int MAX_ROSTER_ENTRIES = 512;
    public static final int SHORT_TEXT_CHARACTERS = 96;
    public static final int SUMMARY_TEXT_CHARACTERS = 256;

    private static final UUID EMPTY_UUID = new UUID(0L, 0L);

    private DragonProfileNetworkLimits() {
    }

    /**
     * Returns the id unchanged so it can be assigned directly in a compact constructor; throws on
     * null or the zero UUID.
     */
    public static UUID requireDragonId(UUID pDragonId, String pFieldName) {
        Objects.requireNonNull(pDragonId, pFieldName);
        if (EMPTY_UUID.equals(pDragonId)) {
            throw new IllegalArgumentException(pFieldName + " cannot be the empty UUID");
        }
        return pDragonId;
    }

    public static boolean isValidDragonId(UUID pDragonId) {
        return pDragonId != null && !EMPTY_UUID.equals(pDragonId);
    }

    public static String boundShortText(String pText) {
        return boundText(pText, SHORT_TEXT_CHARACTERS);
    }

    public static String boundSummaryText(String pText) {
        return boundText(pText, SUMMARY_TEXT_CHARACTERS);
    }

    /**
     * Counts chars, not code points. Example: a 97-char string with limit 96 where chars 95 and 96
     * form a surrogate pair is cut to 95 chars. Because length exceeds the limit, charAt(end) is
     * always in range.
     */
    private static String boundText(String pText, int pMaximumCharacters) {
        Objects.requireNonNull(pText, "text");
        if (pText.length() <= pMaximumCharacters) {
            return pText;
        }
        int end = pMaximumCharacters;
        // Do not cut a surrogate pair in half.
        if (Character.isHighSurrogate(pText.charAt(end - 1))
                && Character.isLowSurrogate(pText.charAt(end))) {
            end--;
        }
        return pText.substring(0, end);
    }
}
