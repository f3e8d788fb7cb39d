/*
 * Holds Gronckle stat, encounter and combat constants, and stateless checks for wild encounters,
 * food offerings, bonding, water escape, the heavy bite, and the offering approach and return
 * walk. Methods that take a distance throw IllegalArgumentException on a NaN, infinite or negative
 * value instead of returning false. Every boolean check is a conjunction or disjunction of its
 * inputs, so callers gather each world fact and pass it in. hasReachedOffering and
 * canUseDirectOfferingApproach share one validation helper. OfferingPhase names the offering
 * steps, and cancelOfferingOnLoad resets any reloaded offering to NONE.
 */
package com.vallerel.common.entity.dragon;

import java.util.Objects;

/**
 * Pure Gronckle attributes, encounter and combat rules.
 */
public final class GronckleRules {

    public static final double MAX_HEALTH = 90.0D;
    public static final double ARMOR = 16.0D;
    public static final double ARMOR_TOUGHNESS = 8.0D;
    public static final double KNOCKBACK_RESISTANCE = 0.55D;
    public static final double DETECTION_RANGE = 24.0D;
    public static final double WARNING_RANGE = 14.0D;
    public static final double HARD_THREAT_RANGE = 2.5D;
    public static final double FEED_MIN_RANGE = 12.0D;
    public static final double FEED_MAX_RANGE = 16.0D;
    public static final double DEAGGRO_RANGE = 30.0D;
    public static final float BONDABLE_TRUST = 70.0F;
    public static final float BONDABLE_MAX_SUSPICION = 39.0F;
    public static final int FEED_COOLDOWN_TICKS = 160;
    public static final int SEARCH_TICKS = 120;
    public static final int BONDABLE_TIMEOUT_TICKS = 1_200;
    public static final int FEED_INTERACTION_TICKS = 48;
    public static final int BOND_INTERACTION_TICKS = NaturalTamingInvitation.bondingDurationTicks(60);
    public static final int BITE_ACTION_TICKS = 14;
    public static final int OWNED_EAT_ACTION_TICKS = 31;
    public static final int BLINK_ACTION_TICKS = 18;
    /** Squared horizontal movement above which the player counts as deliberately moving. */
    public static final double OFFERING_KNOWN_MOVEMENT_THRESHOLD_SQUARED = 0.0025D;
    public static final int OFFERING_APPROACH_TIMEOUT_TICKS = 200;
    /** Delay before a canceled offering may be retried. */
    public static final int CANCELED_OFFERING_RETRY_TICKS = 40;
    public static final double OFFERING_APPROACH_SPEED = 0.95D;
    public static final double OFFERING_REACH_DISTANCE = 1.25D;
    /** Maximum vertical distance at which an offering counts as reached. */
    public static final double OFFERING_REACH_VERTICAL_DISTANCE = 1.25D;
    public static final int OFFERING_RETURN_REPATH_TICKS = 20;
    public static final double OFFERING_RETURN_SPEED = 0.95D;
    public static final double OFFERING_RETURN_REACH_DISTANCE = 0.2D;
    public static final double OFFERING_RETURN_STEP_DISTANCE = 0.35D;
    public static final double OFFERING_RETURN_VERTICAL_DISTANCE = 1.25D;
    public static final double OFFERING_RETURN_FINISH_VERTICAL_DISTANCE = 0.25D;
    public static final int ENCOUNTER_LANDING_SEARCH_RADIUS = 8;
    public static final int WATER_ESCAPE_LANDING_SEARCH_RADIUS = 24;
    public static final double WATER_ESCAPE_CLEARANCE = 2.0D;
    public static final float MELEE_DAMAGE = 9.0F;
    public static final int MELEE_COOLDOWN_TICKS = 28;
    public static final int BLOCKED_TARGET_RETRY_TICKS = 100;
    public static final float RANGED_DAMAGE = 8.0F;
    public static final int RANGED_COOLDOWN_TICKS = 64;
    public static final double RANGED_MIN_RANGE = 4.0D;
    public static final double RANGED_PREFERRED_RANGE = 24.0D;
    public static final double RANGED_MAX_RANGE = 32.0D;
    public static final double PROJECTILE_SPEED = 1.6D;
    public static final int PROJECTILE_LIFETIME_TICKS = 20;
    public static final float PROJECTILE_KNOCKBACK = 1.1F;
    /**
     * The range is squared because it is compared with a squared distance; 16 corresponds to a
     * bite start range of 4 blocks.
     */
    public static final double HEAVY_BITE_START_RANGE_SQUARED = 16.0D;
    public static final int MIN_SPAWN_ALTITUDE = 62;
    public static final int MAX_SPAWN_ALTITUDE = 319;

    private GronckleRules() {
    }

    public static boolean isWithinOfferingRange(double distance, boolean establishedEncounter) {
        if (!Double.isFinite(distance) || distance < 0.0D) {
            throw new IllegalArgumentException("Offering distance must be finite and non-negative");
        }
        // A new encounter needs a distance from 12 to 16 inclusive, while an established one
        // accepts anything from 0 to 16. At a distance of 10, only an established encounter
        // passes; at 17, neither does.
        return distance <= FEED_MAX_RANGE && (establishedEncounter || distance >= FEED_MIN_RANGE);
    }

    public static OfferingReloadResolution cancelOfferingOnLoad(
            OfferingPhase savedRuntimePhase,
            boolean offeringWasConsumed) {
        // Only the phase is null-checked. The result does not depend on either argument.
        Objects.requireNonNull(savedRuntimePhase, "savedRuntimePhase");
        // A reloaded offering is always cancelled, with nothing pending, no items consumed and no
        // trust awarded. As a result, a reload never resumes or rewards an offering.
        return new OfferingReloadResolution(OfferingPhase.NONE, false, 0, 0.0F);
    }

    public record OfferingReloadResolution(
            OfferingPhase phase,
            boolean pendingConsumed,
            int additionalItemsConsumed,
            float additionalTrustAwarded) {

        public OfferingReloadResolution {
            Objects.requireNonNull(phase, "phase");
            // Deltas may be zero but not negative; a null phase is rejected just above.
            if (additionalItemsConsumed < 0 || additionalTrustAwarded < 0.0F) {
                throw new IllegalArgumentException("Reload deltas cannot be negative");
            }
        }
    }

    public static float clampMeter(float value) {
        // Keeps the trust and suspicion meters within 0 to 100 inclusive.
        return Math.max(0.0F, Math.min(100.0F, value));
    }

    public static float applyAcceptedFeedTrust(float trust, boolean firstAcceptedFeed) {
        // The first accepted feed adds 30 and each later one adds 20; for example, a trust of 85
        // plus 20 is clamped to 100.
        return clampMeter(trust + (firstAcceptedFeed ? 30.0F : 20.0F));
    }

    public static boolean canAcquireWildEncounter(boolean groundSupported, boolean autonomousFlightActive) {
        return groundSupported && !autonomousFlightActive;
    }

    public static boolean canLockWildEncounter(boolean tamed, boolean alive, boolean spectator, boolean creative,
            boolean visibleAndHasLineOfSight, double distance) {
        if (!Double.isFinite(distance) || distance < 0.0D) {
            throw new IllegalArgumentException("Encounter distance must be finite and non-negative");
        }
        // The distance check is inclusive, so a player at exactly 24 blocks can still be locked
        // on.
        return !tamed && alive && !spectator && !creative && visibleAndHasLineOfSight
                && distance <= DETECTION_RANGE;
    }

    public static boolean isInsideHardThreatRange(double distance) {
        if (!Double.isFinite(distance) || distance < 0.0D) {
            throw new IllegalArgumentException("Threat distance must be finite and non-negative");
        }
        // The comparison is strict, so a distance of exactly 2.5 lies outside the hard threat
        // range.
        return distance < HARD_THREAT_RANGE;
    }

    public static boolean canBeginBonding(boolean alive, boolean spectator, boolean creative,
            boolean invitingSessionPlayer, boolean sessionStillOpen, float trust, float suspicion,
            boolean emptyHand) {
        // The meters are clamped before comparison, so a stored trust of 120 counts as 100.
        // Bonding needs a trust of at least 70, a suspicion of at most 39, and an empty hand.
        return alive && !spectator && !creative && invitingSessionPlayer && sessionStillOpen
                && clampMeter(trust) >= BONDABLE_TRUST && clampMeter(suspicion) <= BONDABLE_MAX_SUSPICION
                && emptyHand;
    }

    public static boolean canContinueBonding(boolean alive, boolean spectator, boolean creative,
            boolean invitingSessionPlayer) {
        // Continuing drops the trust, suspicion, open-session and empty-hand checks that
        // canBeginBonding applies. Once bonding has begun, only the player's state and identity
        // matter.
        return alive && !spectator && !creative && invitingSessionPlayer;
    }

    public static boolean canUseIndependentWaterEscape(boolean canFly, boolean vehicle,
            boolean inWater, boolean eligibleFollowOwner) {
        // An independent escape applies only to a flying-capable dragon that is in water, not a
        // vehicle, and not eligible to follow its owner.
        return canFly && !vehicle && inWater && !eligibleFollowOwner;
    }

    public static boolean shouldHandoffWaterFollowToOwnerBank(
            boolean ownsWaterEscape,
            boolean dragonInWater) {
        // Returns true once a dragon that owns the escape has left the water; with the same
        // inputs, retainsWaterFollowEscape also stays true.
        return ownsWaterEscape && !dragonInWater;
    }

    public static boolean retainsWaterFollowEscape(
            boolean ownsWaterEscape,
            boolean dragonInWater) {
        // The escape is kept while the dragon owns it or is still in water; it ends only when both
        // are false.
        return ownsWaterEscape || dragonInWater;
    }

    public static boolean canUseHeavyBite(boolean matureEnough, boolean vehicleActive, boolean sitting, boolean inLove,
            boolean taming, boolean inWater, boolean targetInWater, boolean targetAlive,
            boolean targetAttackableByMeleeGoal, double targetDistanceSquared) {
        if (!Double.isFinite(targetDistanceSquared) || targetDistanceSquared < 0.0D) {
            throw new IllegalArgumentException("Heavy-bite distance squared must be finite and non-negative");
        }
        // The squared distance is compared with 16, so the target must be within 4 blocks,
        // inclusive, and neither the dragon nor its target may be in water.
        return matureEnough && !vehicleActive && !sitting && !inLove && !taming
                && !inWater && !targetInWater && targetAlive && targetAttackableByMeleeGoal
                && targetDistanceSquared <= HEAVY_BITE_START_RANGE_SQUARED;
    }

    public static boolean canContinueOfferingApproach(boolean playerAlive, boolean playerSpectator,
            boolean playerCreative, boolean playerStillSessionOwner, boolean playerGrounded,
            boolean aggressiveWeaponVisible, boolean cooldownElapsed) {
        // Every condition must hold on each check; for example, a player who leaves the ground or
        // shows a weapon ends the approach.
        return playerAlive && !playerSpectator && !playerCreative && playerStillSessionOwner
                && playerGrounded && !aggressiveWeaponVisible && cooldownElapsed;
    }

    /** Sprinting always counts as deliberate movement. */
    public static boolean hasDeliberateOfferingMovement(double knownHorizontalMovementSquared, boolean playerSprinting) {
        if (!Double.isFinite(knownHorizontalMovementSquared) || knownHorizontalMovementSquared < 0.0D) {
            throw new IllegalArgumentException("Known horizontal movement squared must be finite and non-negative");
        }
        // The threshold of 0.0025 is 0.05 squared, so this is a horizontal-distance test made
        // without a square root; the comparison is strict.
        return playerSprinting || knownHorizontalMovementSquared > OFFERING_KNOWN_MOVEMENT_THRESHOLD_SQUARED;
    }

    public static boolean hasReachedOffering(double horizontalBodyClearanceSquared, double verticalOfferingDistance) {
        validateOfferingClearance(horizontalBodyClearanceSquared, verticalOfferingDistance);
        // 1.25 * 1.25 = 1.5625, which matches OFFERING_REACH_DISTANCE squared; both bounds are
        // inclusive.
        return horizontalBodyClearanceSquared <= 1.25D * 1.25D
                && verticalOfferingDistance <= OFFERING_REACH_VERTICAL_DISTANCE;
    }

    public static boolean canUseDirectOfferingApproach(
            double horizontalBodyClearanceSquared,
            double verticalOfferingDistance,
            boolean nextStepClear) {
        validateOfferingClearance(horizontalBodyClearanceSquared, verticalOfferingDistance);
        // The horizontal clearance is only validated; the result depends on the clear next step
        // and on a vertical gap of at most 1.25.
        return nextStepClear && verticalOfferingDistance <= OFFERING_REACH_VERTICAL_DISTANCE;
    }

    private static void validateOfferingClearance(
            double horizontalBodyClearanceSquared,
            double verticalOfferingDistance) {
        if (!Double.isFinite(horizontalBodyClearanceSquared) || !Double.isFinite(verticalOfferingDistance)
                || horizontalBodyClearanceSquared < 0.0D || verticalOfferingDistance < 0.0D) {
            throw new IllegalArgumentException("Offering distances must be finite and non-negative");
        }
    }

    public static boolean hasReachedOfferingReturn(double horizontalDistanceSquared) {
        if (!Double.isFinite(horizontalDistanceSquared) || horizontalDistanceSquared < 0.0D) {
            throw new IllegalArgumentException("Horizontal distance squared must be finite and non-negative");
        }
        // The reach distance of 0.2 squared gives 0.04, and a distance equal to it counts as
        // reached.
        return horizontalDistanceSquared <= OFFERING_RETURN_REACH_DISTANCE * OFFERING_RETURN_REACH_DISTANCE;
    }

    public static boolean canUseDirectOfferingReturn(
            double horizontalDistanceSquared,
            double verticalDistance,
            boolean returnPathClear) {
        if (!Double.isFinite(horizontalDistanceSquared) || !Double.isFinite(verticalDistance)
                || horizontalDistanceSquared < 0.0D || verticalDistance < 0.0D) {
            throw new IllegalArgumentException("Return distances must be finite and non-negative");
        }
        // As with the approach, the horizontal distance is validated but only the path and the
        // vertical limit of 1.25 decide the result.
        return returnPathClear && verticalDistance <= OFFERING_RETURN_VERTICAL_DISTANCE;
    }

    public enum OfferingPhase {
        NONE,
        APPROACH,
        EATING,
        RETURNING
    }
}
