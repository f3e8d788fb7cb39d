/*
 * Holds the incubation rules for an egg as pure functions: callers pass the stored tick count and
 * flags to tick or tickWithTestBoost once per tick and store the returned Tick. Every count goes
 * through normalizeTicks, so stored values stay between 0 and INCUBATION_TICKS. visualStage turns
 * a count and state into a display stage, and canonicalStateOnLoad rebuilds a consistent state
 * from saved data. State names round-trip through lower-case strings.
 */
package com.vallerel.common.entity.dragon;

import java.util.Locale;
import java.util.Optional;

/** Pure incubation rules for an unhatched dragon egg. */
public final class DragonIncubationRules {
    public static final int TICKS_PER_SECOND = 20;
    /**
     * 60 minutes at 20 ticks per second gives 72,000 ticks.
     */
    public static final int INCUBATION_TICKS = 60 * 60 * TICKS_PER_SECOND;
    public static final int HATCH_RETRY_TICKS = TICKS_PER_SECOND;
    /**
     * The boost window opens 36 seconds before completion: 72,000 - 720 = 71,280.
     */
    public static final int TEST_BOOST_START_TICKS = INCUBATION_TICKS
            - 36 * TICKS_PER_SECOND;
    /**
     * 80 ticks. The boost increment becomes (72,000 - 71,280) / 80 = 9 ticks per call.
     */
    public static final int TEST_BOOST_DURATION_TICKS = 4 * TICKS_PER_SECOND;

    private DragonIncubationRules() {
    }

    public static int normalizeTicks(int ticks) {
        // Negative counts become 0 and counts above 72,000 become 72,000.
        return Math.clamp(ticks, 0, INCUBATION_TICKS);
    }

    public static Tick tick(int ticks,
                            boolean ownerAssigned,
                            boolean hatchTransactionActive) {
        // Defaults to warm, so through this overload only a hatch in progress or a missing owner
        // stops progress.
        return tick(ticks, ownerAssigned, hatchTransactionActive, true);
    }

    /** @param warm whether the egg is kept warm. */
    public static Tick tick(int ticks,
                            boolean ownerAssigned,
                            boolean hatchTransactionActive,
                            boolean warm) {
        int current = normalizeTicks(ticks);
        // Check order matters: an active hatch wins over a missing owner or a cold egg. None of
        // these early returns advance the count.
        if (hatchTransactionActive) {
            return new Tick(current, State.HATCHING, false);
        }
        if (!ownerAssigned) {
            return new Tick(current, State.PAUSED, false);
        }
        if (!warm) {
            return new Tick(current, State.PAUSED, false);
        }
        // A full counter stays READY with advanced false, so advanced is true only for a real +1
        // step.
        if (current >= INCUBATION_TICKS) {
            return new Tick(INCUBATION_TICKS, State.READY, false);
        }
        // Example: 71,999 advances to 72,000 and reports READY on that same tick.
        int advanced = current + 1;
        return new Tick(advanced,
                advanced >= INCUBATION_TICKS ? State.READY : State.INCUBATING, true);
    }

    /** Test-only hurry spreads the remaining incubation over the boost duration. */
    public static Tick tickWithTestBoost(int ticks,
                                         boolean ownerAssigned,
                                         boolean hatchTransactionActive,
                                         boolean warm,
                                         boolean testBoostActive) {
        Tick normal = tick(ticks, ownerAssigned, hatchTransactionActive, warm);
        // The normal tick must have advanced, so paused, hatching and already-ready eggs are
        // unaffected. The start check uses the raw ticks argument, not the normalized value.
        if (!testBoostActive || !normal.advanced()
                || ticks < TEST_BOOST_START_TICKS) {
            return normal;
        }
        // 720 / 80 = 9, and the normal +1 step is replaced rather than added. From 71,280, eighty
        // boosted ticks reach exactly 72,000, and normalizeTicks caps any overshoot from a later
        // start.
        int increment = (INCUBATION_TICKS - TEST_BOOST_START_TICKS) / TEST_BOOST_DURATION_TICKS;
        int advanced = normalizeTicks(ticks + increment);
        return new Tick(advanced,
                advanced == INCUBATION_TICKS ? State.READY : State.INCUBATING, true);
    }

    /** Stages 0 to 2 cover thirds of incubation; stage 3 is ready or hatching. */
    public static int visualStage(int ticks, State state) {
        if (state == State.READY || state == State.HATCHING) {
            return 3;
        }
        int normalized = normalizeTicks(ticks);
        // Thresholds are 48,000 ticks for stage 2 and 24,000 for stage 1.
        if (normalized >= INCUBATION_TICKS * 2 / 3) {
            return 2;
        }
        if (normalized >= INCUBATION_TICKS / 3) {
            return 1;
        }
        return 0;
    }

    public static State canonicalStateOnLoad(int ticks,
                                             boolean ownerAssigned,
                                             State persistedState) {
        // Warmth is not an input here, so an owned but cold egg that is not yet full loads as
        // INCUBATING, and the next cold tick pauses it again.
        if (!ownerAssigned) {
            return State.PAUSED;
        }
        if (normalizeTicks(ticks) < INCUBATION_TICKS) {
            return State.INCUBATING;
        }
        // A full count keeps HATCHING only when that state was saved; any other saved state
        // becomes READY.
        return persistedState == State.HATCHING ? State.HATCHING : State.READY;
    }

    public enum State {
        PAUSED,
        INCUBATING,
        READY,
        HATCHING;

        public String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static State parse(String serialized, State fallback) {
            return parseStrict(serialized).orElse(fallback);
        }

        /** Returns empty for unknown names instead of substituting another state. */
        public static Optional<State> parseStrict(String serialized) {
            if (serialized == null) {
                return Optional.empty();
            }
            // Surrounding whitespace and case are ignored, so " Ready " parses to READY.
            String normalized = serialized.trim().toLowerCase(Locale.ROOT);
            for (State candidate : values()) {
                if (candidate.serializedName().equals(normalized)) {
                    return Optional.of(candidate);
                }
            }
            return Optional.empty();
        }
    }

    public record Tick(int incubationTicks, State state, boolean advanced) {
        public Tick {
            // The compact constructor clamps the count and rejects a null state, so no Tick can
            // hold an out-of-range count or a missing state.
            incubationTicks = normalizeTicks(incubationTicks);
            if (state == null) {
                throw new IllegalArgumentException("Incubation state is required");
            }
        }
    }
}
