/*
 * Picks one ordinary activity for a dragon by scoring roam, sit and sleep from the same inputs,
 * then letting the current activity resist change through a commitment tick and a switch margin.
 * evaluate keeps no state: Profile supplies species tendencies, Inputs a snapshot of the dragon,
 * and the returned Selection holds the chosen activity, a reason, a commitment tick and all three
 * candidates with their scores and reasons. The caller must pass the previous choice and
 * commitment back in Inputs for the retention rules to apply. When ordinary activity is disallowed
 * or the dragon lacks support, NONE is selected.
 */
package com.vallerel.common.entity.dragon.perception;

import java.util.List;
import java.util.Objects;

/**
 * Scores legal ordinary activity without privileging either sitting or sleeping by default.
 * Species profiles may express small tendencies while the same inputs remain comparable.
 */
public final class DragonDiscretionaryActivityPolicy {
    public enum Choice { NONE, ROAM, SIT, SLEEP }

    /**
     * Both biases must be finite and within -20 to 20; nocturnal decides which half of the day
     * counts as the species active period.
     */
    public record Profile(boolean nocturnal, double exploreBias, double restBias) {
        public static final Profile NIGHT_FURY = new Profile(true, 2.0D, 0.0D);
        public static final Profile NADDER = new Profile(false, 5.0D, -3.0D);
        /**
         * restBias is added to both the sit and the sleep score, so a positive value lifts both
         * rest options equally.
         */
        public static final Profile GRONCKLE = new Profile(false, -4.0D, 12.0D);

        public Profile {
            if (!Double.isFinite(exploreBias) || !Double.isFinite(restBias)
                    || Math.abs(exploreBias) > 20.0D || Math.abs(restBias) > 20.0D) {
                throw new IllegalArgumentException("Invalid discretionary species profile");
            }
        }
    }

    /**
     * Health and energy are validated as finite and then clamped into 0 to 1, so finite
     * out-of-range values are accepted rather than rejected; a committedUntil of 0 never retains
     * anything because tick is never negative.
     */
    public record Inputs(long tick, boolean ordinaryAllowed, boolean supported, boolean restAllowed,
                         boolean routeActive, boolean night, boolean recentStimulus, double healthFraction,
                         double energyFraction, int activeTicks, Choice current, long committedUntil) {
        public Inputs {
            Objects.requireNonNull(current);
            if (tick < 0L || activeTicks < 0 || committedUntil < 0L
                    || !Double.isFinite(healthFraction) || !Double.isFinite(energyFraction)) {
                throw new IllegalArgumentException("Invalid activity input");
            }
            healthFraction = Math.clamp(healthFraction, 0.0D, 1.0D);
            energyFraction = Math.clamp(energyFraction, 0.0D, 1.0D);
        }
    }

    public record Candidate(Choice choice, boolean eligible, double score, String reason) {}

    public record Selection(long tick, Choice selected, String reason, long committedUntil,
                            List<Candidate> candidates) {
        /**
         * The candidate list is stored as an unmodifiable copy.
         */
        public Selection { candidates = List.copyOf(candidates); }
    }

    /**
     * A better-scoring activity replaces the current one only if it beats it by at least this many
     * points.
     */
    private static final double SWITCH_MARGIN = 8.0D;

    private DragonDiscretionaryActivityPolicy() {}

    public static Selection evaluate(Profile profile, Inputs input) {
        Objects.requireNonNull(profile);
        Objects.requireNonNull(input);

        if (!input.ordinaryAllowed() || !input.supported()) {
            // When both checks fail, the mandatory-activity reason is the one reported.
            String reason = !input.ordinaryAllowed()
                    ? "mandatory activity owns behavior" : "ordinary activity needs physical support";
            return new Selection(input.tick(), Choice.NONE, reason, 0L, List.of(
                    new Candidate(Choice.ROAM, false, 0D, reason),
                    new Candidate(Choice.SIT, false, 0D, reason),
                    new Candidate(Choice.SLEEP, false, 0D, reason)));
        }

        double energyDeficit = 1.0D - input.energyFraction();
        double injuryDeficit = 1.0D - input.healthFraction();
        // Example: 1200 active ticks give a debt of 1.0, and anything from 2400 ticks up is capped
        // at 2.0.
        double activityDebt = Math.clamp(input.activeTicks() / 1200.0D, 0.0D, 2.0D);
        // True by day for diurnal profiles and at night for nocturnal ones.
        boolean speciesActivePeriod = input.night() == profile.nocturnal();

        // Roam is always eligible past the early return; example: full energy and health, NADDER
        // by day, no stimulus gives 44 + 14 - 0 + 5 + 6 = 69.
        Candidate roam = new Candidate(Choice.ROAM, true,
                44.0D + input.energyFraction() * 14.0D - injuryDeficit * 12.0D
                        + profile.exploreBias() + (speciesActivePeriod ? 6.0D : 0.0D)
                        + (input.recentStimulus() ? 10.0D : 0.0D),
                input.routeActive() ? "continue current exploration route"
                        : "exploration readiness, energy and species activity period");

        // An active route blocks resting so the route is finished first; the cooldown reason takes
        // precedence when both apply.
        String restBlock = !input.restAllowed() ? "minimum active interval or rest cooldown"
                : input.routeActive() ? "complete existing ground route first" : null;
        Candidate sit = restBlock != null
                ? new Candidate(Choice.SIT, false, 0D, restBlock)
                : new Candidate(Choice.SIT, true,
                22.0D + energyDeficit * 35.0D + injuryDeficit * 18.0D + activityDebt * 25.0D
                        + profile.restBias() + (input.recentStimulus() ? 30.0D : 0.0D),
                input.recentStimulus() ? "remain alert to a recent observation while resting"
                        : "energy, health and sustained activity favor a short rest");
        // Sleep inherits any rest block and is also blocked by a recent stimulus, which instead
        // adds 30 to sit.
        String sleepBlock = restBlock != null ? restBlock
                : input.recentStimulus() ? "recent observation requires wakeful attention" : null;
        Candidate sleep = sleepBlock != null
                ? new Candidate(Choice.SLEEP, false, 0D, sleepBlock)
                : new Candidate(Choice.SLEEP, true,
                18.0D + energyDeficit * 65.0D + injuryDeficit * 25.0D + activityDebt * 30.0D
                        + profile.restBias() + (speciesActivePeriod ? -15.0D : 18.0D),
                speciesActivePeriod ? "energy, health and activity compete with the species awake period"
                        : "species rest period, energy, health and sustained activity");

        List<Candidate> candidates = List.of(roam, sit, sleep);
        // Starting from roam, which is eligible here, means best is never an ineligible candidate;
        // since only a strictly higher score wins, ties keep the earlier of roam, sit, sleep.
        Candidate best = roam;
        Candidate current = null;
        for (Candidate candidate : candidates) {
            if (!candidate.eligible()) continue;
            // current stays null if the previous activity is now ineligible or was NONE.
            if (candidate.choice() == input.current()) current = candidate;
            if (candidate.score() > best.score()) best = candidate;
        }

        String reason = "highest eligible utility";
        long commitment = 0L;
        // An unexpired commitment keeps the current activity whatever the scores; the policy never
        // creates a new commitment, so every other path returns 0.
        if (current != null && input.tick() < input.committedUntil()) {
            best = current;
            commitment = input.committedUntil();
            reason = "legal activity commitment retained";
        } else if (current != null && current.choice() != best.choice()
                && best.score() < current.score() + SWITCH_MARGIN) {
            best = current;
            reason = "score improvement below switch margin";
        } else if (input.current() != Choice.NONE && current == null) {
            reason = "previous activity interrupted by legality or new observation";
        }
        return new Selection(input.tick(), best.choice(), reason, commitment, candidates);
    }
}
