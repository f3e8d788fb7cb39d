/*
 * Stateless rules for rival encounters: range and timing constants plus pure predicates over
 * species, maturity, ownership, alliance, health fraction, distance and territory. mayChallenge
 * and mayObserve return the same result for every input, since mayChallenge only moves the species
 * and ownership tests into mayEscalate. mustDisengage decides when an engaged encounter ends, and
 * retreatProne supplies a fixed per-identity flag for it.
 */
package com.vallerel.common.entity.dragon;

import java.util.UUID;

/** Rules deciding when dragons observe, challenge, escalate against and disengage from rivals. */
public final class DragonRivalryRules {
    public static final double CHALLENGE_RANGE = 28.0;
    public static final double RETENTION_RANGE = 80.0;
    public static final int RETRY_TICKS = 600;
    public static final int OBSERVATION_RETRY_TICKS = 20;
    public static final int WARNING_TICKS = 60;
    public static final int OBSERVE_TICKS = 20;
    public static final int SIGHT_GRACE_TICKS = 20;
    public static final int MAXIMUM_ENCOUNTER_TICKS = 1200;
    public static final double RETREAT_HEALTH_FRACTION = 0.22;

    public enum Species { NIGHT_FURY, DEADLY_NADDER, GRONCKLE, OTHER }

    private DragonRivalryRules() {}

    /**
     * Engaged encounters get RETRY_TICKS (600); observation-only ones get OBSERVATION_RETRY_TICKS
     * (20).
     */
    public static int retryTicks(boolean engaged) {
        return engaged ? RETRY_TICKS : OBSERVATION_RETRY_TICKS;
    }

    /** Admits a stance only with combat allowed, no committed taming, and a continuing target or a supported idle action. */
    public static boolean permitsEncounterStance(boolean combatAdmitted, boolean committedTaming,
            boolean continuingTarget, boolean groundSupport, boolean aiFlying, boolean idleAction) {
        // Parsed as continuingTarget or ((groundSupport or aiFlying) and idleAction). A flying
        // dragon with no ground support and an idle action still passes.
        return combatAdmitted && !committedTaming
                && (continuingTarget || (groundSupport || aiFlying) && idleAction);
    }

    public static boolean mayChallenge(Species actor, Species other, boolean adult, boolean otherAdult,
            boolean owned, boolean otherOwned, boolean allied, boolean available, double healthFraction,
            double distance, boolean withinTerritory) {
        return adult && otherAdult && mayEscalate(actor, other, owned, otherOwned, allied)
                && available && healthFraction > 0.55 && Double.isFinite(distance)
                && distance >= 0.0 && distance <= CHALLENGE_RANGE && withinTerritory;
    }

    public static boolean mayEscalate(Species actor, Species other, boolean owned, boolean otherOwned,
            boolean allied) {
        // Two owned dragons never escalate. Same-species pairs escalate only when exactly one is
        // owned, so two wild GRONCKLE never do, while a wild and an owned one may.
        return !allied && (!owned || !otherOwned) && actor != Species.OTHER && other != Species.OTHER
                && (actor != other || owned != otherOwned);
    }

    public static boolean mayObserve(Species actor, Species other, boolean adult, boolean otherAdult,
            boolean owned, boolean otherOwned, boolean allied, boolean available, double healthFraction,
            double distance, boolean withinTerritory) {
        // Health must be strictly above 0.55, and distance must be finite and within 0 to 28
        // inclusive. NaN or infinite distances therefore fail.
        return adult && otherAdult && (!owned || !otherOwned) && !allied && available
                && healthFraction > 0.55 && Double.isFinite(distance) && distance >= 0.0
                && distance <= CHALLENGE_RANGE && withinTerritory && actor != Species.OTHER
                && other != Species.OTHER && (actor != other || owned != otherOwned);
    }

    public static boolean mustDisengage(boolean targetAlive, boolean allied, double healthFraction,
            int encounterTicks) {
        // This four-argument form treats every dragon as retreat-prone, so low health alone ends
        // the fight.
        return mustDisengage(targetAlive, allied, healthFraction, encounterTicks, true);
    }

    /** Deterministically marks about one third of identities as prone to early withdrawal. */
    public static boolean retreatProne(UUID identity) {
        // XORs the two UUID halves, then folds the upper 32 bits onto the lower. floorMod keeps
        // negative values in 0..2, and only 0 marks the identity prone.
        long bits = identity.getMostSignificantBits() ^ identity.getLeastSignificantBits();
        return Math.floorMod(bits ^ (bits >>> 32), 3) == 0;
    }

    public static boolean mustDisengage(boolean targetAlive, boolean allied, double healthFraction,
            int encounterTicks, boolean retreatProne) {
        // Death, alliance, reaching the maximum encounter length, or low health on a
        // retreat-prone dragon end the fight.
        return !targetAlive || allied || encounterTicks >= MAXIMUM_ENCOUNTER_TICKS
                || retreatProne && healthFraction <= RETREAT_HEALTH_FRACTION;
    }
}
