package com.vallerel.common.entity.dragon;

/**
 * Headless policy for already distinct Night Fury interactions.
 * The goals and entity provide exact state/context and execute the returned
 * decision; this class carries no Minecraft entity state.
 */
public final class NightFuryBehaviorRules {
    private NightFuryBehaviorRules() {
    }

    /** Owner-follow and teleport distances. */
    public static final double OWNER_FOLLOW_START_DISTANCE = 15.0;
    public static final double OWNER_FOLLOW_STOP_DISTANCE = 9.0;
    public static final double OWNER_TELEPORT_DISTANCE = 36.0;

    /** Base attack damage. */
    public static final double BASE_ATTACK_DAMAGE = 18.0;

    /**
     * Doubled counts: eat runs 88 ticks and bonding 74.
     */
    public static final int EAT_ACTION_TICKS = 44 * 2;
    public static final int BONDING_ACTION_TICKS = 37 * 2;
    public static final int BITE_ACTION_TICKS = 18;
    public static final int PLASMA_ACTION_TICKS = 18;

    /** Short, infrequent passive attention toward a player. */
    public static final int PASSIVE_ATTENTION_MINIMUM_TICKS = 30;
    /**
     * The RANDOM_TICKS values are exclusive bounds, so 31 allows offsets 0 to 30 and an attention
     * span of 30 to 60 ticks.
     */
    public static final int PASSIVE_ATTENTION_RANDOM_TICKS = 31;
    public static final int PASSIVE_ATTENTION_COOLDOWN_MINIMUM_TICKS = 80;
    public static final int PASSIVE_ATTENTION_COOLDOWN_RANDOM_TICKS = 81;

    /** Bounded natural cruising around a roam anchor. */
    public static final int WILD_ROAM_RADIUS = 192;
    public static final int WILD_ROAM_TARGET_MARGIN = 16;
    public static final double WILD_ROAM_RETURN_FRACTION = 0.72D;

    /** Calm wild hunting: short, infrequent, and leashed. */
    public static final double WILD_HUNT_RADIUS = 72.0D;
    /** Wild prey at or below this health fraction may be bitten from any distance. */
    public static final double WILD_PREY_BITE_FINISHER_HEALTH_FRACTION = 0.70D;
    /** Distance within which wild prey is taken with a close bite. */
    public static final double WILD_PREY_GROUND_PURSUIT_RANGE = 18.0D;
    /** Close-bite distance for non-prey targets. */
    public static final double DEFENSIVE_CLOSE_BITE_RANGE = 3.5D;
    public static final int WILD_HUNT_SEARCH_INTERVAL_TICKS = 10;
    public static final int WILD_HUNT_INITIAL_DELAY_MINIMUM_TICKS = 20 * 20;
    /**
     * +1 makes the bound exclusive, so the initial delay runs from 400 to 1200 ticks.
     */
    public static final int WILD_HUNT_INITIAL_DELAY_RANDOM_TICKS = 800 + 1;
    public static final int WILD_HUNT_COOLDOWN_MINIMUM_TICKS = 30 * 20;
    public static final int WILD_HUNT_COOLDOWN_RANDOM_TICKS = 1_200 + 1;

    /**
     * A newly settled wild Night Fury lingers before its first ambient decision.
     */
    public static final int WILD_GROUND_ACTIVITY_MINIMUM_TICKS = 60 * 20;
    public static final int WILD_GROUND_ACTIVITY_RANDOM_TICKS = 1_200 + 1;
    public static final int WILD_GROUND_HUNT_LOCK_TICKS = 15 * 20;
    public static final int WILD_GROUND_INITIAL_REST_ROLL_BOUND = 10;
    public static final int WILD_GROUND_INITIAL_SLEEP_ROLLS = 1;
    public static final int WILD_GROUND_INITIAL_SIT_ROLLS = 3;

    /** Long, calm ground residence between deliberate movement decisions. */
    public static final int WILD_GROUND_MINIMUM_ACTIVE_TICKS = 10 * 20;
    public static final int WILD_GROUND_SLEEP_CHANCE_TICKS = 12 * 20;
    public static final int WILD_GROUND_SLEEP_MINIMUM_TICKS = 10 * 20;
    public static final int WILD_GROUND_SLEEP_RANDOM_TICKS = 200 + 1;
    public static final int WILD_GROUND_SIT_CHANCE_TICKS = 6 * 20;
    public static final int WILD_GROUND_SIT_MINIMUM_TICKS = 4 * 20;
    public static final int WILD_GROUND_SIT_RANDOM_TICKS = 80 + 1;
    public static final int WILD_GROUND_WALK_CHANCE_TICKS = 12;
    public static final int WILD_GROUND_WALK_RADIUS = 26;
    /** Minimum distance for a selected ground route to be useful. */
    public static final double WILD_GROUND_MINIMUM_ROUTE_DISTANCE = 10.0D;
    /** Longer explicit free roams may use the calm terrestrial run clip. */
    public static final double WILD_GROUND_MINIMUM_RUN_DISTANCE = 18.0D;
    public static final int WILD_GROUND_PAUSE_MINIMUM_TICKS = 4 * 20;
    public static final int WILD_GROUND_PAUSE_RANDOM_TICKS = 80 + 1;
    public static final int WILD_GROUND_WALK_VERTICAL_RANGE = 4;
    /**
     * The walk speed is about 0.1125 but stored below it. Changing the literal changes the value
     * slightly.
     */
    public static final double WILD_GROUND_WALK_SPEED = 0.11249999999999999D;
    public static final double WILD_GROUND_RUN_SPEED = 0.92D;
    public static final int WILD_GROUND_MOVEMENT_ROLL_BOUND = 5;
    public static final int WILD_GROUND_RUN_ROLLS = 1;

    /** Duration of the bolas-downed visual. */
    public static final int BOLAS_VISUAL_DOWNED_TICKS = 160;

    /** Aerial attack delays and cooldowns. */
    public static final int HOSTILE_AERIAL_INITIAL_DELAY_TICKS = 4;
    public static final int HOSTILE_AERIAL_COOLDOWN_TICKS = 14;
    public static final int WILD_PREY_AERIAL_INITIAL_DELAY_TICKS = 18;
    public static final int WILD_PREY_AERIAL_COOLDOWN_TICKS = 54;

    /**
     * A seated ground encounter is acknowledged by changing only the head cone.
     * Maximum {@linkplain #GROUND_ENCOUNTER_HEAD_CONE_DEGREES} head yaw needs
     * more than 23 body ticks at {@linkplain #GROUND_ENCOUNTER_BODY_TURN_DEGREES}.
     */
    public static final float GROUND_ENCOUNTER_HEAD_CONE_DEGREES = 58.0f;
    public static final float GROUND_ENCOUNTER_BODY_TURN_DEGREES = 2.5f;

    /** Held when the grounded dragon is within 24 blocks of the player. */
    public static boolean shouldHoldGroundEncounter(
            final boolean stationaryGround,
            final double horizontalDistanceToPlayer) {
        if (!Double.isFinite(horizontalDistanceToPlayer)
                || horizontalDistanceToPlayer < 0.0) {
            throw new IllegalArgumentException(
                    "Ground encounter distance must be finite and non-negative");
        }
        return stationaryGround
                && horizontalDistanceToPlayer <= 24.0;
    }

    /** Ground activity duration from a bounded random offset. */
    public static int groundActivityTicks(final int random) {
        // The offset is 0 to 1200, so activity lasts 1200 to 2400 ticks.
        if (random < 0 || random >= WILD_GROUND_ACTIVITY_RANDOM_TICKS) {
            throw new IllegalArgumentException(
                    "Ground activity random offset is outside its bound");
        }
        return WILD_GROUND_ACTIVITY_MINIMUM_TICKS + random;
    }

    /** Ground sleep duration from a bounded random offset. */
    public static int groundSleepTicks(final int random) {
        // Sleep lasts 200 to 400 ticks.
        if (random < 0 || random >= WILD_GROUND_SLEEP_RANDOM_TICKS) {
            throw new IllegalArgumentException(
                    "Ground sleep random offset is outside its bound");
        }
        return WILD_GROUND_SLEEP_MINIMUM_TICKS + random;
    }

    /** Ground sit duration from a bounded random offset. */
    public static int groundSitTicks(final int random) {
        // Sitting lasts 80 to 160 ticks.
        if (random < 0 || random >= WILD_GROUND_SIT_RANDOM_TICKS) {
            throw new IllegalArgumentException(
                    "Ground sit random offset is outside its bound");
        }
        return WILD_GROUND_SIT_MINIMUM_TICKS + random;
    }

    /** A mostly gentle walk with an occasional longer, calm run burst. */
    public static GroundMovement groundMovement(final int random) {
        if (random < 0 || random >= WILD_GROUND_MOVEMENT_ROLL_BOUND) {
            throw new IllegalArgumentException(
                    "Ground movement roll is outside its bound");
        }
        // With a roll bound of 5 and 1 run roll, roll 0 (1 in 5) runs and the rest walk.
        return random < WILD_GROUND_RUN_ROLLS
                ? GroundMovement.RUN : GroundMovement.WALK;
    }

    public static double groundMovementSpeed(final GroundMovement movement) {
        if (movement == null) {
            throw new IllegalArgumentException(
                    "Ground movement cannot be null");
        }
        return movement == GroundMovement.RUN
                ? WILD_GROUND_RUN_SPEED : WILD_GROUND_WALK_SPEED;
    }

    /** Free roaming requires a long route for its occasional run clip. */
    public static GroundMovement groundMovement(
            final int random, final double selectedRouteDistance) {
        GroundMovement movement = groundMovement(random);
        // Written as a negated >= so that NaN, like a short route, forces a walk.
        if (!(selectedRouteDistance >= WILD_GROUND_MINIMUM_RUN_DISTANCE)) {
            movement = GroundMovement.WALK;
        }
        return movement;
    }

    /**
     * A ground route is useful when it is long enough and, if requested,
     * heads toward the preferred anchor side.
     */
    public static boolean usefulGroundRoute(
            final double selectedRouteDistanceSquared,
            final double selectedAnchorHeadingDot,
            final boolean preferNearerAnchorSide) {
        // Distances are compared squared, so the route must be at least 10 blocks (100 squared). A
        // preferred-side route also needs a heading dot of at least 0.25.
        return Double.isFinite(selectedRouteDistanceSquared)
                && Double.isFinite(selectedAnchorHeadingDot)
                && selectedRouteDistanceSquared >= WILD_GROUND_MINIMUM_ROUTE_DISTANCE
                        * WILD_GROUND_MINIMUM_ROUTE_DISTANCE
                && (!preferNearerAnchorSide || selectedAnchorHeadingDot >= 0.25);
    }

    /** Delay before the first aerial attack, by target kind. */
    public static int aerialInitialDelayTicks(
            final boolean hunting, final boolean naturalAerialForaging) {
        // A target that is neither a hunt nor natural foraging gets an 8-tick delay.
        return hunting ? HOSTILE_AERIAL_INITIAL_DELAY_TICKS
                : naturalAerialForaging
                        ? WILD_PREY_AERIAL_INITIAL_DELAY_TICKS
                        : 8;
    }

    public static int aerialCooldownTicks(
            final boolean hunting, final boolean naturalAerialForaging) {
        // A target that is neither a hunt nor natural foraging gets a 34-tick cooldown.
        return hunting ? HOSTILE_AERIAL_COOLDOWN_TICKS
                : naturalAerialForaging
                        ? WILD_PREY_AERIAL_COOLDOWN_TICKS
                        : 34;
    }

    public static boolean shouldFocusPlayerGaze(
            final boolean domesticPassiveAttentionActive,
            final boolean wildEncounterWarning,
            final boolean bondableOrTameable) {
        return domesticPassiveAttentionActive
                || wildEncounterWarning
                || bondableOrTameable;
    }

    /**
     * Procedural head look applies only to an idle, grounded dragon with a
     * look target, no combat target, and no active aerial attack.
     */
    public static boolean shouldUseProceduralHeadTracking(
            final boolean hasPlayerLookTarget,
            final boolean actionAnimationIdle,
            final boolean onGround,
            final boolean hasCombatTarget,
            final boolean activeAerialAttack) {
        return hasPlayerLookTarget
                && actionAnimationIdle
                && onGround
                && !hasCombatTarget
                && !activeAerialAttack;
    }

    /**
     * Plasma aim is tracked while a rider controls the dragon or during an
     * aerial attack.
     */
    public static boolean shouldTrackPlasmaAim(
            final boolean plasmaAction,
            final boolean hasControllingPassenger,
            final boolean activeAerialAttack) {
        return plasmaAction
                && (hasControllingPassenger || activeAerialAttack);
    }

    /**
     * Converts a seated rider's Minecraft pitch into the Night Fury's
     * head-local frame while plasma is in use, compensating for the rendered
     * body pitch when requested. Otherwise the shared root pitch is returned.
     * Results are in degrees.
     */
    public static float proceduralHeadPitchDegrees(
            final boolean plasmaAction,
            final boolean hasControllingPassenger,
            final boolean forcesHorizontalBodyState,
            final float minecraftPlayerPitch,
            final float sharedRootPitchDegrees) {
        if (!Float.isFinite(minecraftPlayerPitch)
                || !Float.isFinite(sharedRootPitchDegrees)) {
            throw new IllegalArgumentException(
                    "Procedural head pitch must be finite");
        }
        // Rider-driven pitch applies only while plasma is active and a passenger controls the
        // dragon.
        if (!plasmaAction || !hasControllingPassenger) {
            return sharedRootPitchDegrees;
        }
        final float desiredModelPitch = NightFuryFlightRules
                .modelPitchDegrees(minecraftPlayerPitch);
        // When the body is forced horizontal, the root pitch is subtracted so the head stays on
        // the rider's aim.
        final float bodyCompensation = forcesHorizontalBodyState
                ? sharedRootPitchDegrees
                : 0.0f;
        return desiredModelPitch - bodyCompensation;
    }

    /**
     * Turns a seated dragon's body toward the player by a small step once the
     * player leaves the head cone. Within the cone the body stays anchored.
     */
    public static float correctedEncounterBodyYaw(
            final float anchoredLerpedYaw,
            final float playerTargetYaw) {
        if (!Float.isFinite(anchoredLerpedYaw)
                || !Float.isFinite(playerTargetYaw)) {
            throw new IllegalArgumentException("Encounter yaw must be finite");
        }

        final float relative = wrapDegrees(
                playerTargetYaw - anchoredLerpedYaw);
        final float absolute = Math.abs(relative);
        // Inside the 58 degree cone only the head turns, but the anchored yaw is still wrapped.
        if (absolute <= GROUND_ENCOUNTER_HEAD_CONE_DEGREES) {
            return wrapDegrees(anchoredLerpedYaw);
        }

        // At 2.5 degrees per tick, the body needs more than 23 ticks to cover the 58 degree cone
        // (58 / 2.5 = 23.2).
        final float stepped = Math.max(
                -GROUND_ENCOUNTER_BODY_TURN_DEGREES,
                Math.min(
                        GROUND_ENCOUNTER_BODY_TURN_DEGREES, relative));
        return wrapDegrees(anchoredLerpedYaw + stepped);
    }

    /**
     * Java % keeps the dividend's sign, so both corrections are needed to land in [-180, 180). For
     * example, -190 becomes 170.
     */
    private static float wrapDegrees(final float degrees) {
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    public enum GroundMovement {
        WALK,
        RUN
    }

    /**
     * Only a truly idle, roaming wild Night Fury with a roam anchor and an
     * elapsed cooldown may start a hunt.
     */
    public static boolean canStartWildHunt(
            final boolean wildDragon,
            final boolean roamingState,
            final boolean playerEncounterAlertOrEngagement,
            final boolean naturalActivityBlocked,
            final boolean currentlyHasCombatTarget,
            final boolean huntCooldownElapsed,
            final boolean hasBoundedRoamAnchor) {
        return wildDragon
                && roamingState
                && !playerEncounterAlertOrEngagement
                && !naturalActivityBlocked
                && !currentlyHasCombatTarget
                && huntCooldownElapsed
                && hasBoundedRoamAnchor;
    }

    /** Opportunistic only; baby, protected, named, or leashed animals are excluded. */
    public static boolean isEligibleWildPrey(
            final boolean supportedEdibleLivingTarget,
            final boolean alive,
            final boolean baby,
            final boolean owned,
            final boolean namedOrLeashed,
            final boolean withinHuntRadius,
            final boolean withinBoundedRoamRange) {
        return supportedEdibleLivingTarget
                && alive
                && !baby
                && !owned
                && !namedOrLeashed
                && withinHuntRadius
                && withinBoundedRoamRange;
    }

    /**
     * Wild hunters use close bites within the ground pursuit range, or from any
     * distance once the prey is at or below the finisher health fraction.
     * Other dragons bite only within the defensive close-bite range.
     */
    public static boolean shouldUseCloseBite(
            final boolean wildPrey,
            final double distance,
            final double targetHealthFraction) {
        if (!Double.isFinite(distance)
                || !Double.isFinite(targetHealthFraction)
                || distance < 0.0
                || targetHealthFraction < 0.0) {
            throw new IllegalArgumentException(
                    "Close-bite inputs must be finite and non-negative");
        }
        // No upper bound is checked, so a fraction above 1 is accepted and simply fails the
        // finisher test.
        return wildPrey
                ? distance <= WILD_PREY_GROUND_PURSUIT_RANGE
                        || targetHealthFraction <= WILD_PREY_BITE_FINISHER_HEALTH_FRACTION
                : distance <= DEFENSIVE_CLOSE_BITE_RANGE;
    }

    public static boolean shouldTeleportToOwner(
            final double horizontalDistanceSquared) {
        if (!Double.isFinite(horizontalDistanceSquared)
                || horizontalDistanceSquared < 0.0) {
            throw new IllegalArgumentException(
                    "Owner distance squared must be finite and non-negative");
        }
        // Compared squared: 36 * 36 = 1296.
        return horizontalDistanceSquared
                >= OWNER_TELEPORT_DISTANCE * OWNER_TELEPORT_DISTANCE;
    }
}
