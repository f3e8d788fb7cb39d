/*
 * Every comparison uses declaration order, so reordering the constants changes the results of
 * atLeast, canAdvanceTo, furthest and next. parse turns free text into a stage and never throws.
 */
package com.vallerel.common.map;

import java.util.Locale;
import java.util.Optional;

/** Exploration milestones of the Red Death chart, in order of progress. */
public enum RedDeathMapStage {
    CHART_REVEALED,
    WRECK_FOUND,
    GATE_FOUND,
    ISLAND_FOUND;

    public boolean atLeast(RedDeathMapStage pOther) { return ordinal() >= pOther.ordinal(); }

    public boolean canAdvanceTo(RedDeathMapStage pTarget) {
        // Only strictly later stages count, so staying on the same stage or moving backwards
        // returns false.
        return pTarget.ordinal() > ordinal();
    }

    public RedDeathMapStage furthest(RedDeathMapStage pOther) {
        // On a tie, this stage is kept.
        return atLeast(pOther) ? this : pOther;
    }

    public Optional<RedDeathMapStage> next() {
        int nextIndex = ordinal() + 1;
        // ISLAND_FOUND is last, so it yields empty.
        return nextIndex < values().length
                ? Optional.of(values()[nextIndex]) : Optional.empty();
    }

    public static Optional<RedDeathMapStage> parse(String pName) {
        if (pName == null || pName.isBlank()) return Optional.empty();
        try {
            // Locale.ROOT makes "wreck_found" match WRECK_FOUND whatever the default locale is.
            // Unknown names become empty.
            return Optional.of(valueOf(pName.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
