/*
 * Lists settlement roles and maps each one to a lowercase name and back; fromSerializedName
 * ignores case and returns NONE for null, blank or unknown text, so "Crow" gives CROW.
 */
package com.vallerel.common.entity.animal;

import java.util.Locale;

public enum SettlementAnimalRole {
    NONE,
    SEAGULL,
    CROW,
    SHEEP;

    static SettlementAnimalRole fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return NONE;
        }
        try {
            return SettlementAnimalRole.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }

    String serializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
