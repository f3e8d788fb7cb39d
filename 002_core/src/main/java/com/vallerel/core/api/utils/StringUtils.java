/*
 * Decides whether a new dotted version string is later than the current one by comparing numeric
 * parts from left to right.
 */
package com.vallerel.core.api.utils;

import com.vallerel.core.api.Logger;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class StringUtils {
    @Contract(pure = true)
    public static boolean isLaterVersion(@NotNull String pCurrentVersion, @NotNull String pNewVersion) {
        if (pCurrentVersion.equals(pNewVersion)) {
            return false;
        }

        String[] splits1 = pCurrentVersion.split("\\.");
        String[] splits2 = pNewVersion.split("\\.");

        String longer = splits1.length > splits2.length ? pCurrentVersion : pNewVersion;

        var limit = Math.min(splits1.length, splits2.length);
        // Only the parts both strings share are compared, and the first difference decides: "1.2"
        // against "1.10" gives true because 10 > 2 as numbers. A bad part after the deciding one,
        // as in "1.x" against "2.0", is never parsed.
        for (var i = 0; i < limit; i++) {
            try {
                var v1 = Integer.parseInt(splits1[i]);
                var v2 = Integer.parseInt(splits2[i]);

                if (v2 > v1) {
                    return true;
                } else if (v1 > v2) {
                    return false;
                }
            } catch (NumberFormatException pNumberFormatException) {
                // Any non-numeric part reached before a decision logs an error and reports the new
                // version as not later.
                Logger.error(class_2561.method_43470("Tried comparing versions " + pCurrentVersion + " and " + pNewVersion + " but at least one of them isn't formatted like a version."));
                return false;
            }
        }

        // When all shared parts tie, more parts wins: "1.2" to "1.2.1" is true, while "1.2.1" to
        // "1.2" is false.
        return !longer.equals(pCurrentVersion);
    }
}
