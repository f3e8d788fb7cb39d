/*
 * Holds the stateless rules that decide how a wild Night Fury reacts to a player: detection,
 * suspicion, feeding, the offering walk and return, bonding and de-aggro. The caller keeps all
 * state (suspicion, trust, cooldowns, phases) and passes measured distances and behaviour flags
 * in; each method returns a decision or a clamped new value. Suspicion advances once per tick
 * through applyObservationTick and is mapped to a band by classifySuspicion. Feeds are gated by
 * canAcceptFeed, and their outcomes shift suspicion and trust until canBond allows a bond.
 * Non-finite or negative measurements throw IllegalArgumentException instead of producing a
 * decision.
 */
package com.vallerel.common.entity.dragon;

import java.util.Objects;

/**
 * Pure rules for Night Fury taming: distances, suspicion, feeding, offering movement,
 * bonding, and de-aggro thresholds.
 */
public final class NightFuryTamingRules {
    /**
     * Turns the second-based durations below into tick counts, and applyObservationTick divides
     * per-second suspicion rates by it to get per-tick steps.
     */
    public static final int TICKS_PER_SECOND = 20;

    /**
     * canDetect needs line of sight for this radius, while the smell radius below works without
     * it.
     */
    public static final double DETECTION_DISTANCE = 96.0;
    public static final double SMELL_DISTANCE = 32.0;
    public static final double FIRST_SUSPICION_DISTANCE = 20.0;
    public static final double WARNING_DISTANCE = 20.0;
    public static final double HARD_THREAT_DISTANCE = 12.0;
    /**
     * Feeding band is 12 to 16 inclusive; isWithinOfferingRange drops the 12 lower bound once an
     * encounter is established.
     */
    public static final double FEED_DISTANCE_MINIMUM = 12.0;
    public static final double FEED_DISTANCE_MAXIMUM = 16.0;
    public static final double ACTIVE_OFFERING_DISTANCE_MAXIMUM = 34.0;
    public static final double GROUND_ENCOUNTER_DISTANCE = 24.0;
    public static final double DEAGGRO_DISTANCE = 120.0;
    public static final int FEED_COOLDOWN_SECONDS = 12;
    /**
     * 12 seconds at 20 ticks per second is 240 ticks.
     */
    public static final int FEED_COOLDOWN_TICKS = FEED_COOLDOWN_SECONDS * TICKS_PER_SECOND;
    public static final int SEARCH_SECONDS = 25;
    public static final int SEARCH_TICKS = SEARCH_SECONDS * TICKS_PER_SECOND;
    public static final int PLAYER_MEMORY_SECONDS = 50;
    public static final int PLAYER_MEMORY_TICKS = PLAYER_MEMORY_SECONDS * TICKS_PER_SECOND;
    public static final int TAMING_TIMEOUT_SECONDS = 90;
    public static final int TAMING_TIMEOUT_TICKS = TAMING_TIMEOUT_SECONDS * TICKS_PER_SECOND;
    /**
     * 24 seconds, so 480 ticks.
     */
    public static final int OFFERING_APPROACH_TIMEOUT_TICKS = TICKS_PER_SECOND * 24;
    public static final double OFFERING_APPROACH_SPEED = 0.55;
    public static final double OFFERING_REACH_DISTANCE = 0.8;
    public static final double OFFERING_REACH_VERTICAL_DISTANCE = 1.25;
    public static final int OFFERING_RETURN_REPATH_TICKS = 240;
    public static final double OFFERING_RETURN_SPEED = 0.55;
    public static final double OFFERING_RETURN_REACH_DISTANCE = 0.2;
    public static final double OFFERING_RETURN_STEP_DISTANCE = 0.35;
    public static final double OFFERING_RETURN_HANDOFF_DISTANCE = 1.0;
    public static final double OFFERING_RETURN_VERTICAL_DISTANCE = 1.25;
    public static final double OFFERING_RETURN_COMPLETION_VERTICAL_DISTANCE = 0.25;
    public static final int OFFERING_CANCEL_RETRY_TICKS = 10;
    /**
     * Compared against a squared horizontal movement, so it equals a movement length of 0.05
     * without taking a square root.
     */
    public static final double OFFERING_KNOWN_MOVEMENT_THRESHOLD_SQUARED = 0.0025;

    /**
     * Suspicion bands, each upper bound inclusive: CALM up to 20, ALERT up to 49, WARNING up to
     * 74, NEAR_AGGRESSION up to 99, AGGRO at 100. SUSPICION_FLOOR replaces the zero minimum when
     * the caller asks for a floor.
     */
    public static final double SUSPICION_MINIMUM = 0.0;
    public static final double SUSPICION_FLOOR = 10.0;
    public static final double CALM_MAXIMUM = 20.0;
    public static final double ALERT_MAXIMUM = 49.0;
    public static final double WARNING_MAXIMUM = 74.0;
    public static final double NEAR_AGGRESSION_MAXIMUM = 99.0;
    public static final double AGGRO_THRESHOLD = 100.0;

    /**
     * Per-second rates summed by suspicionDeltaPerSecond; negative values calm the dragon.
     */
    public static final double WALKING_SUSPICION_PER_SECOND = 8.0;
    public static final double SPRINTING_SUSPICION_PER_SECOND = 16.0;
    public static final double HARD_THREAT_SUSPICION_PER_SECOND = 20.0;
    public static final double WEAPON_SUSPICION_PER_SECOND = 12.0;
    public static final double ARMOR_SUSPICION_PER_SECOND = 12.0;
    public static final double ADVANCING_WHILE_WARNING_SUSPICION_PER_SECOND = 15.0;
    public static final double SNEAKING_SUSPICION_PER_SECOND = -8.0;
    public static final double STILL_SUSPICION_PER_SECOND = -5.0;
    public static final double BACKING_AWAY_SUSPICION_PER_SECOND = -10.0;
    /**
     * Flat one-off changes applied per feed, not per second.
     */
    public static final double ACCEPTED_FEED_SUSPICION_DELTA = -15.0;
    public static final double INVALID_FEED_SUSPICION_DELTA = 15.0;
    public static final double FIRST_ACCEPTED_FEED_TRUST_DELTA = 20.0;
    public static final double REPEAT_ACCEPTED_FEED_TRUST_DELTA = 15.0;

    public static final double TRUST_MINIMUM = 0.0;
    public static final double TRUST_MAXIMUM = 100.0;
    public static final double BOND_TRUST_THRESHOLD = 100.0;
    /**
     * Both maxima are exclusive: suspicion must be strictly below them.
     */
    public static final double BOND_SUSPICION_EXCLUSIVE_MAXIMUM = 35.0;
    public static final double FEED_SUSPICION_EXCLUSIVE_MAXIMUM = 50.0;

    private NightFuryTamingRules() {}

    /**
     * Dead, spectator and creative players are all excluded from every taming interaction that
     * routes through here.
     */
    public static boolean canInfluenceWildNightFury(boolean alive, boolean spectator, boolean creative) {
        return alive && !spectator && !creative;
    }

    public static boolean canDetect(double distance, boolean hasLineOfSight) {
        validateDistance(distance);
        // && binds tighter than ||, so anything within 32 is detected by smell alone; at 50 it is
        // detected only with line of sight, and beyond 96 never.
        return distance <= SMELL_DISTANCE || hasLineOfSight && distance <= DETECTION_DISTANCE;
    }

    public static boolean isWithinFirstSuspicionDistance(double distance) {
        return isAtMost(distance, FIRST_SUSPICION_DISTANCE);
    }

    public static boolean isWithinWarningDistance(double distance) {
        return isAtMost(distance, WARNING_DISTANCE);
    }

    public static boolean isWithinHardThreatDistance(double distance) {
        validateDistance(distance);
        // Uses a strict < unlike the other inclusive checks, so exactly 12.0 is not a hard threat.
        return distance < HARD_THREAT_DISTANCE;
    }

    /**
     * Clamps first, so 150 classifies as AGGRO and -5 as CALM, while a non-finite value throws
     * from clamp. Example: 20 is CALM, 20.5 is ALERT, 49.5 is WARNING.
     */
    public static SuspicionState classifySuspicion(double suspicion) {
        double clamped = clampSuspicion(suspicion);
        if (clamped <= CALM_MAXIMUM) {
            return SuspicionState.CALM;
        }
        if (clamped <= ALERT_MAXIMUM) {
            return SuspicionState.ALERT;
        }
        if (clamped <= WARNING_MAXIMUM) {
            return SuspicionState.WARNING;
        }
        if (clamped <= NEAR_AGGRESSION_MAXIMUM) {
            return SuspicionState.NEAR_AGGRESSION;
        }
        return SuspicionState.AGGRO;
    }

    /**
     * Starts from the movement rate and adds every modifier that is set. Walking with a visible
     * weapon while sneaking gives 8 + 12 - 8 = 12 per second. The result is not clamped and may be
     * negative.
     */
    public static double suspicionDeltaPerSecond(PlayerObservation observation) {
        Objects.requireNonNull(observation, "observation");
        double delta = switch (observation.movement()) {
            case STILL -> STILL_SUSPICION_PER_SECOND;
            case WALKING -> WALKING_SUSPICION_PER_SECOND;
            case SPRINTING -> SPRINTING_SUSPICION_PER_SECOND;
        };
        if (observation.hardThreat()) {
            delta += HARD_THREAT_SUSPICION_PER_SECOND;
        }
        if (observation.visibleWeaponOrShield()) {
            delta += WEAPON_SUSPICION_PER_SECOND;
        }
        if (observation.wearingArmor()) {
            delta += ARMOR_SUSPICION_PER_SECOND;
        }
        if (observation.advancingWhileWarning()) {
            delta += ADVANCING_WHILE_WARNING_SUSPICION_PER_SECOND;
        }
        if (observation.sneaking()) {
            delta += SNEAKING_SUSPICION_PER_SECOND;
        }
        if (observation.backingAway()) {
            delta += BACKING_AWAY_SUSPICION_PER_SECOND;
        }
        return delta;
    }

    public static double applyObservationTick(
        double suspicion,
        PlayerObservation observation,
        boolean suspicionFloorActive
    ) {
        Objects.requireNonNull(observation, "observation");
        // A ranged aim or damage skips the rate math and returns 100 regardless of the current
        // value or the floor.
        if (requiresImmediateAggro(observation)) {
            return AGGRO_THRESHOLD;
        }
        // Scales the per-second rate to one tick. Sprinting in armor is 16 + 12 = 28 per second,
        // or 1.4 per tick, so 30 becomes 31.4.
        return applySuspicionDelta(
            suspicion,
            suspicionDeltaPerSecond(observation) / TICKS_PER_SECOND,
            suspicionFloorActive
        );
    }

    public static boolean requiresImmediateAggro(PlayerObservation observation) {
        Objects.requireNonNull(observation, "observation");
        return observation.aimingRangedWeapon() || observation.damagedNightFury();
    }

    /**
     * Applies one already-scaled per-tick suspicion delta.
     */
    public static double applySuspicionDelta(
        double suspicion,
        double deltaPerTick,
        boolean suspicionFloorActive
    ) {
        validateFinite(deltaPerTick, "delta");
        // The input is clamped to 0..100 before the delta is added, then the sum is clamped to
        // minimum..100. With the floor active, suspicion 5 and delta -0.25 give 4.75, which is
        // raised to 10.
        double minimum = suspicionFloorActive ? SUSPICION_FLOOR : SUSPICION_MINIMUM;
        return clamp(clampSuspicion(suspicion) + deltaPerTick, minimum, AGGRO_THRESHOLD);
    }

    /**
     * Treats the attempt as a new encounter that is not in a warning or aggressive state.
     */
    public static boolean canAcceptFeed(double suspicion, FeedAttempt attempt) {
        return canAcceptFeed(suspicion, attempt, false);
    }

    /**
     * Still passes warningOrAggressive as false.
     */
    public static boolean canAcceptFeed(
        double suspicion,
        FeedAttempt attempt,
        boolean establishedEncounter
    ) {
        return canAcceptFeed(suspicion, attempt, establishedEncounter, false);
    }

    public static boolean canAcceptFeed(
        double suspicion,
        FeedAttempt attempt,
        boolean establishedEncounter,
        boolean warningOrAggressive
    ) {
        Objects.requireNonNull(attempt, "attempt");
        // Every condition must hold, and suspicion must stay below 50: 49.9 passes, 50 fails. The
        // distance check throws for a negative or non-finite distance.
        return !warningOrAggressive
            && clampSuspicion(suspicion) < FEED_SUSPICION_EXCLUSIVE_MAXIMUM
            && isWithinOfferingRange(attempt.distance(), establishedEncounter)
            && attempt.rawCod()
            && attempt.correctPosture()
            && !attempt.visibleWeaponOrShield()
            && !attempt.moving()
            && attempt.cooldownElapsed();
    }

    public static boolean isWithinOfferingRange(double distance, boolean establishedEncounter) {
        validateDistance(distance);
        // A new encounter accepts 12 to 16 inclusive, so 8 fails while 16 passes. An established
        // one also accepts anything from 0 to 16, and 16.1 fails either way.
        return distance <= FEED_DISTANCE_MAXIMUM
            && (establishedEncounter || distance >= FEED_DISTANCE_MINIMUM);
    }

    public static boolean canContinueOfferingApproach(
        boolean alive,
        boolean spectator,
        boolean creative,
        boolean sameSessionPlayer,
        boolean correctPosture,
        boolean visibleWeaponOrShield,
        boolean cooldownElapsed
    ) {
        // Keeps an offering walk going while the same player stays eligible; unlike canAcceptFeed
        // it ignores distance, suspicion and movement.
        return canInfluenceWildNightFury(alive, spectator, creative)
            && sameSessionPlayer
            && correctPosture
            && !visibleWeaponOrShield
            && cooldownElapsed;
    }

    public static boolean hasDeliberateOfferingMovement(double knownHorizontalMovementSquared, boolean sprinting) {
        // SUSPICION_MINIMUM is 0.0 here and just serves as the non-negative bound.
        if (!Double.isFinite(knownHorizontalMovementSquared) || knownHorizontalMovementSquared < SUSPICION_MINIMUM) {
            throw new IllegalArgumentException("Known horizontal movement squared must be finite and non-negative");
        }
        // Sprinting counts as deliberate movement on its own, whatever the measured distance.
        return sprinting || knownHorizontalMovementSquared > OFFERING_KNOWN_MOVEMENT_THRESHOLD_SQUARED;
    }

    public static boolean hasReachedOffering(double horizontalBodyClearanceSquared, double verticalOfferingDistance) {
        validateOfferingClearance(horizontalBodyClearanceSquared, verticalOfferingDistance);
        // Compares against 0.8 squared (0.64) to skip a square root, so a clearance of 0.6 reaches
        // (0.36) while 0.9 does not (0.81).
        return horizontalBodyClearanceSquared <= OFFERING_REACH_DISTANCE * OFFERING_REACH_DISTANCE
            && verticalOfferingDistance <= OFFERING_REACH_VERTICAL_DISTANCE;
    }

    public static boolean canUseDirectOfferingApproach(
        double horizontalBodyClearanceSquared,
        double verticalOfferingDistance,
        boolean lineOfSight
    ) {
        // Assumes the next step is clear.
        return canUseDirectOfferingApproach(
            horizontalBodyClearanceSquared,
            verticalOfferingDistance,
            lineOfSight,
            true
        );
    }

    public static boolean canUseDirectOfferingApproach(
        double horizontalBodyClearanceSquared,
        double verticalOfferingDistance,
        boolean lineOfSight,
        boolean nextStepClear
    ) {
        validateOfferingClearance(horizontalBodyClearanceSquared, verticalOfferingDistance);
        // Both inputs are validated, but the answer depends only on sight, the next step and the
        // 1.25 vertical limit.
        return lineOfSight && nextStepClear && verticalOfferingDistance <= OFFERING_REACH_VERTICAL_DISTANCE;
    }

    private static void validateOfferingClearance(
        double horizontalBodyClearanceSquared,
        double verticalOfferingDistance
    ) {
        validateFinite(horizontalBodyClearanceSquared, "horizontalBodyClearanceSquared");
        validateFinite(verticalOfferingDistance, "verticalOfferingDistance");
        if (horizontalBodyClearanceSquared < SUSPICION_MINIMUM || verticalOfferingDistance < SUSPICION_MINIMUM) {
            throw new IllegalArgumentException("Offering distances cannot be negative");
        }
    }

    /**
     * Reached when within 0.2, that is a squared distance of 0.04 or less.
     */
    public static boolean hasReachedOfferingReturn(double horizontalDistanceSquared) {
        validateFinite(horizontalDistanceSquared, "horizontalDistanceSquared");
        if (horizontalDistanceSquared < SUSPICION_MINIMUM) {
            throw new IllegalArgumentException("Horizontal distance squared cannot be negative");
        }
        return horizontalDistanceSquared
            <= OFFERING_RETURN_REACH_DISTANCE * OFFERING_RETURN_REACH_DISTANCE;
    }

    public static boolean canAttemptFinalOfferingReturnStep(double horizontalDistanceSquared, double verticalDistance) {
        validateFinite(horizontalDistanceSquared, "horizontalDistanceSquared");
        validateFinite(verticalDistance, "verticalDistance");
        if (horizontalDistanceSquared < SUSPICION_MINIMUM || verticalDistance < SUSPICION_MINIMUM) {
            throw new IllegalArgumentException("Return distances cannot be negative");
        }
        // The handoff radius is 1.0, so its square is also 1.0; the vertical limit is compared
        // unsquared.
        return horizontalDistanceSquared
            <= OFFERING_RETURN_HANDOFF_DISTANCE * OFFERING_RETURN_HANDOFF_DISTANCE
            && verticalDistance <= OFFERING_RETURN_VERTICAL_DISTANCE;
    }

    public static boolean canUseDirectOfferingReturn(
        double horizontalDistanceSquared,
        double verticalDistance,
        boolean nextStepClear
    ) {
        validateFinite(horizontalDistanceSquared, "horizontalDistanceSquared");
        validateFinite(verticalDistance, "verticalDistance");
        if (horizontalDistanceSquared < SUSPICION_MINIMUM || verticalDistance < SUSPICION_MINIMUM) {
            throw new IllegalArgumentException("Return distances cannot be negative");
        }
        // After validation, only the clear next step and the vertical limit decide the result.
        return nextStepClear && verticalDistance <= OFFERING_RETURN_VERTICAL_DISTANCE;
    }

    public static double feedSuspicionDelta(FeedOutcome outcome) {
        Objects.requireNonNull(outcome, "outcome");
        // Switch over the enum with no default; each constant maps to its fixed delta.
        return switch (outcome) {
            case ACCEPTED -> ACCEPTED_FEED_SUSPICION_DELTA;
            case INVALID -> INVALID_FEED_SUSPICION_DELTA;
        };
    }

    public static double acceptedFeedTrustDelta(boolean firstAcceptedFeed) {
        return firstAcceptedFeed ? FIRST_ACCEPTED_FEED_TRUST_DELTA : REPEAT_ACCEPTED_FEED_TRUST_DELTA;
    }

    public static double applyAcceptedFeedTrust(double trust, boolean firstAcceptedFeed) {
        // A first feed from trust 90 adds 20 and is clamped to 100; a non-finite trust throws in
        // clamp.
        return clampTrust(trust + acceptedFeedTrustDelta(firstAcceptedFeed));
    }

    public static boolean canBond(double trust, double suspicion, BondAttempt attempt) {
        Objects.requireNonNull(attempt, "attempt");
        // Trust is clamped to at most 100 and the threshold is 100, so only full trust passes;
        // suspicion must also be below 35 and the hand empty.
        return clampTrust(trust) >= BOND_TRUST_THRESHOLD
            && clampSuspicion(suspicion) < BOND_SUSPICION_EXCLUSIVE_MAXIMUM
            && attempt.emptyHand();
    }

    public static boolean canContinueBonding(
        boolean alive,
        boolean spectator,
        boolean creative,
        boolean sameSessionPlayer
    ) {
        return canInfluenceWildNightFury(alive, spectator, creative) && sameSessionPlayer;
    }

    public static boolean shouldDeaggro(double distance) {
        validateDistance(distance);
        // Inclusive: exactly 120 already de-aggroes.
        return distance >= DEAGGRO_DISTANCE;
    }

    public static double clampSuspicion(double suspicion) {
        return clamp(suspicion, SUSPICION_MINIMUM, AGGRO_THRESHOLD);
    }

    public static double clampTrust(double trust) {
        return clamp(trust, TRUST_MINIMUM, TRUST_MAXIMUM);
    }

    /**
     * Non-finite arguments or an inverted range throw instead of passing NaN on. Example:
     * clamp(150, 0, 100) gives 100 and clamp(-3, 0, 100) gives 0.
     */
    public static double clamp(double value, double minimum, double maximum) {
        validateFinite(value, "value");
        validateFinite(minimum, "minimum");
        validateFinite(maximum, "maximum");
        if (maximum < minimum) {
            throw new IllegalArgumentException("Maximum cannot be lower than minimum");
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static boolean isAtMost(double distance, double maximum) {
        validateDistance(distance);
        return distance <= maximum;
    }

    private static void validateDistance(double distance) {
        validateFinite(distance, "distance");
        // Zero is allowed; only negative distances are rejected.
        if (distance < 0.0) {
            throw new IllegalArgumentException("Distance cannot be negative");
        }
    }

    private static void validateFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    /**
     * Listed in rising order of suspicion, matching the bands tested in classifySuspicion.
     */
    public enum SuspicionState {
        CALM,
        ALERT,
        WARNING,
        NEAR_AGGRESSION,
        AGGRO
    }

    public enum Movement {
        STILL,
        WALKING,
        SPRINTING
    }

    public enum OfferingPhase {
        NONE,
        APPROACH,
        EATING,
        RETURNING
    }

    /**
     * One tick's view of the player; aimingRangedWeapon or damagedNightFury forces immediate
     * aggro, and the other flags adjust the per-second rate.
     */
    public record PlayerObservation(
        Movement movement,
        boolean hardThreat,
        boolean visibleWeaponOrShield,
        boolean wearingArmor,
        boolean advancingWhileWarning,
        boolean sneaking,
        boolean backingAway,
        boolean aimingRangedWeapon,
        boolean damagedNightFury
    ) {
        public PlayerObservation {
            // A null movement would make the switch in suspicionDeltaPerSecond fail, so it is
            // rejected here at construction.
            Objects.requireNonNull(movement, "movement");
        }
    }

    public record FeedAttempt(
        double distance,
        boolean rawCod,
        boolean correctPosture,
        boolean visibleWeaponOrShield,
        boolean moving,
        boolean cooldownElapsed
    ) {
        public FeedAttempt {
            // Rejects negative or non-finite distances when the record is built.
            validateDistance(distance);
        }
    }

    public enum FeedOutcome {
        ACCEPTED,
        INVALID
    }

    /**
     * Bonding checks only that the player's hand is empty; trust and suspicion are passed to
     * canBond separately.
     */
    public record BondAttempt(boolean emptyHand) {}
}
