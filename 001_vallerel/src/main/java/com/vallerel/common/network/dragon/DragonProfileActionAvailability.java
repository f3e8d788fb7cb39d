/*
 * Records whether a dragon profile action can be used and, if not, why. The flag and the reason
 * are kept consistent, so a reason other than AVAILABLE always means unavailable. Reasons travel
 * over the network as enum ordinals, and disabledReasonMessage turns the reason into display text.
 */
package com.vallerel.common.network.dragon;

import java.util.Objects;

import net.minecraft.class_2561;

public record DragonProfileActionAvailability(boolean available, Reason reason) {

    public static final DragonProfileActionAvailability AVAILABLE =
            new DragonProfileActionAvailability(true, Reason.AVAILABLE);

    /**
     * Wire encoding uses ordinal(), so reordering or inserting constants changes what existing
     * ordinals decode to on the other side.
     */
    public enum Reason {
        AVAILABLE(""),
        UNLOADED("bda.gui.dragon_profile.action.unloaded"),
        WRONG_DIMENSION("bda.gui.dragon_profile.action.different_dimension"),
        TOO_FAR("bda.gui.dragon_profile.action.too_far"),
        TOO_YOUNG("bda.gui.dragon_profile.action.too_young"),
        READ_ONLY("bda.gui.dragon_profile.action.read_only"),
        INVALID("bda.gui.dragon_profile.action.invalid");

        private final String translationKey;

        Reason(String pTranslationKey) {
            translationKey = pTranslationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    public DragonProfileActionAvailability {
        Objects.requireNonNull(reason, "reason");
        // Enforces available exactly when reason is AVAILABLE; (true, TOO_FAR) or (false,
        // AVAILABLE) throws.
        if (available != (reason == Reason.AVAILABLE)) {
            throw new IllegalArgumentException("Profile action availability must agree with its authoritative reason");
        }
    }

    /**
     * Rejects null as well, so callers get IllegalArgumentException instead of the constructor's
     * NullPointerException.
     */
    public static DragonProfileActionAvailability unavailable(Reason pReason) {
        if (pReason == null || pReason == Reason.AVAILABLE) {
            throw new IllegalArgumentException("A disabled profile action requires a reason");
        }
        return new DragonProfileActionAvailability(false, pReason);
    }

    static DragonProfileActionAvailability decodeWire(boolean pAvailable, int pReasonOrdinal) {
        Reason[] reasons = Reason.values();
        // Bounds check before indexing; with seven reasons, ordinals 0 to 6 are accepted and 7 or
        // -1 throws. The constructor then rejects a flag that disagrees with the decoded reason.
        if (pReasonOrdinal < 0 || pReasonOrdinal >= reasons.length) {
            throw new IllegalArgumentException("Unknown dragon profile action reason: " + pReasonOrdinal);
        }
        return new DragonProfileActionAvailability(pAvailable, reasons[pReasonOrdinal]);
    }

    /**
     * For AVAILABLE the reason's key is not used; any other reason builds its component from its
     * translation key.
     */
    public class_2561 disabledReasonMessage() {
        return reason == Reason.AVAILABLE
                ? class_2561.method_43473()
                : class_2561.method_43471(reason.translationKey());
    }
}
