package com.vallerel.common.entity.dragon;

/**
 * Pure constants and timing policy for the Deadly Nadder.
 */
public final class DeadlyNadderRules {
    public static final double MAX_HEALTH = 72.0;
    public static final double GROUND_SPEED = 0.34;
    public static final double FLIGHT_SPEED = 0.72;
    public static final double ATTACK_DAMAGE = 9.0;
    public static final double FOLLOW_RANGE = 96.0;

    public static final double ARMOR = 9.0;
    public static final float FIRE_DAMAGE = 11.0f;
    public static final float SPINE_DAMAGE = 7.0f;
    public static final double FIRE_SPEED = 2.15;
    public static final double SPINE_SPEED = 2.55;
    public static final int FIRE_TICKS = 100;
    public static final int PROJECTILE_LIFETIME_TICKS = 45;
    public static final int SPINE_SLOW_TICKS = 60;
    public static final int SPINE_POISON_TICKS = 80;
    public static final int SPINE_POISON_AMPLIFIER = 0;
    /** 36 game ticks is 1.8 seconds. */
    public static final int MOUNTED_RANGED_COOLDOWN_TICKS = 36;
    /** The wild Nadder's ranged cadence, expressed in game ticks. */
    public static final int AUTONOMOUS_RANGED_COOLDOWN_TICKS = 36;
    public static final int AUTONOMOUS_SPINE_WINDUP_TICKS = 4;
    public static final int AUTONOMOUS_FIRE_WINDUP_TICKS = 6;

    /**
     * Within this horizontal distance and height difference a supported Nadder with a clear ascent
     * still fights from the ground.
     */
    public static final double GROUND_RANGED_DISTANCE = 24.0;
    public static final double GROUND_RANGED_HEIGHT = 5.0;
    public static final int GROUND_REPATH_TICKS = 10;
    public static final int GROUND_STALL_TICKS = 100;
    public static final int BLOCKED_TARGET_RETRY_TICKS = 100;
    public static final int SHOT_LANE_RECHECK_TICKS = 5;
    public static final int INTERRUPTED_SHOT_RETRY_TICKS = 8;
    public static final int FLIGHT_LEG_STALL_TICKS = 60;
    public static final int FLIGHT_LEG_MAXIMUM_TICKS = 100;
    public static final int MAXIMUM_FAILED_FLIGHT_LEGS = 3;
    public static final int MAXIMUM_TICKS_WITHOUT_SHOT = 360;
    /** Blocks covered by one walk animation stride. */
    public static final double WALK_STRIDE_BLOCKS = 2.0;
    public static final double TAMING_GROUND_MOVEMENT_SPEED = 0.95;

    /** Fixed lead, in ticks, used by the simple target prediction. */
    public static final double TARGET_LEAD_TICKS = 4.0;
    public static final double MINIMUM_TARGET_LEAD_TICKS = 1.5;

    private static final double WALK_ANIMATION_TICKS_PER_STRIDE = 24.0;
    private static final double MAX_WALK_ANIMATION_SPEED = 1.6;
    /** Distance bands for retreating, orbiting, and closing in. */
    public static final double SKIRMISH_RETREAT_DISTANCE = 9.0;
    public static final double SKIRMISH_PREFERRED_DISTANCE = 18.0;
    public static final double SKIRMISH_CLOSE_DISTANCE = 30.0;
    public static final double SKIRMISH_ORBIT_SPEED = 0.92;
    public static final int MIN_SPAWN_ALTITUDE = 62;
    public static final int MAX_SPAWN_ALTITUDE = 319;

    public enum RangedAttack { FIRE_BREATH, TAIL_SPINES }

    public record RangedShot(int sequence, RangedAttack attack, double projectileSpeed) {}

    public enum SkirmishIntent { CLOSE, ORBIT, RETREAT }

    private DeadlyNadderRules() {
    }

    /** Converts distance moved per tick into limb swing speed, scaled by render width. */
    public static double walkAnimationSpeed(final double blocksTraveledPerTick, final double renderWidth) {
        // Non-finite input or a zero or negative width yields no limb swing rather than NaN.
        if (!Double.isFinite(blocksTraveledPerTick) || !Double.isFinite(renderWidth) || renderWidth <= 0.0) {
            return 0.0;
        }

        // Backward motion counts as zero; for example 0.25 blocks per tick at width 1.5 gives 0.25
        // * 24 / 3 = 2.0, clamped to 1.6.
        return Math.clamp(
                Math.max(0.0, blocksTraveledPerTick)
                        * WALK_ANIMATION_TICKS_PER_STRIDE
                        / (WALK_STRIDE_BLOCKS * renderWidth),
                0.0,
                MAX_WALK_ANIMATION_SPEED);
    }

    /**
     * Projects the movement start along the mouth-to-aim ray to at least 24 blocks, or 12 blocks
     * past the aim point when that is farther.
     */
    public static Vec fireRunDestination(final Vec movementStart, final Vec ignitionPoint, final Vec aimTarget) {
        // The direction comes from the mouth, but the offset is applied to movementStart, so the
        // run stays parallel to the aim ray.
        final double x = aimTarget.x - ignitionPoint.x;
        final double y = aimTarget.y - ignitionPoint.y;
        final double z = aimTarget.z - ignitionPoint.z;
        final double length = Math.sqrt(x * x + y * y + z * z);
        // A zero-length or non-finite aim ray gives no direction, so the dragon stays put.
        if (!Double.isFinite(length) || length < 1.0E-7) {
            return movementStart;
        }

        // For an aim 6 blocks away the run is 24 blocks; for 20 blocks it is 32, twelve past the
        // aim.
        final double scale = Math.max(24.0, length + 12.0) / length;
        return new Vec(movementStart.x + x * scale, movementStart.y + y * scale, movementStart.z + z * scale);
    }

    /** Predicts the target position a fixed number of ticks ahead. */
    public static Vec leadTarget(final double targetX, final double targetY, final double targetZ,
                                 final double velocityX, final double velocityY, final double velocityZ) {
        return new Vec(
                targetX + velocityX * TARGET_LEAD_TICKS,
                targetY + velocityY * TARGET_LEAD_TICKS,
                targetZ + velocityZ * TARGET_LEAD_TICKS);
    }

    /** Predicts the target position using the projectile's clamped travel time. */
    public static Vec leadTarget(final double targetX, final double targetY, final double targetZ,
                                 final double velocityX, final double velocityY, final double velocityZ,
                                 final double distance, final double projectileSpeed) {
        final double leadTicks = targetLeadTicks(distance, projectileSpeed);
        return new Vec(
                targetX + velocityX * leadTicks,
                targetY + velocityY * leadTicks,
                targetZ + velocityZ * leadTicks);
    }

    /** Projectile travel time in ticks, clamped to the lead bounds. */
    public static double targetLeadTicks(final double distance, final double projectileSpeed) {
        // A distance of zero is allowed and clamps up to the minimum lead.
        if (!Double.isFinite(distance)
                || !Double.isFinite(projectileSpeed)
                || distance < 0.0
                || projectileSpeed <= 0.0) {
            throw new IllegalArgumentException("Prediction distance and projectile speed must be finite and positive");
        }
        // For example 10 blocks at FIRE_SPEED 2.15 gives about 4.65 ticks; 30 blocks gives 13.95,
        // clamped to 8.
        return Math.clamp(distance / projectileSpeed, MINIMUM_TARGET_LEAD_TICKS,
                DeadlyNadderRules.MAXIMUM_TARGET_LEAD_TICKS);
    }

    public static final double MAXIMUM_TARGET_LEAD_TICKS = 8.0;

    public static RangedAttack mountedRangedAttack() {
        return RangedAttack.FIRE_BREATH;
    }

    public static RangedAttack mountedSecondaryRangedAttack() {
        return RangedAttack.TAIL_SPINES;
    }

    /** Every third sequence breathes fire; the others release spines. */
    public static RangedAttack autonomousRangedAttack(final int sequenceBeforeShot) {
        // floorMod keeps the pattern for negative sequences; sequences 3, 6 and 9 breathe fire.
        return Math.floorMod(sequenceBeforeShot, 3) == 0
                ? RangedAttack.FIRE_BREATH
                : RangedAttack.TAIL_SPINES;
    }

    public static RangedShot nextRangedShot(final int completedShots, final boolean mountedShot) {
        return nextRangedShot(completedShots,
                mountedShot ? mountedRangedAttack()
                        : autonomousRangedAttack(nextSequence(completedShots)));
    }

    public static RangedShot nextMountedSecondaryRangedShot(final int completedShots) {
        return nextRangedShot(completedShots, mountedSecondaryRangedAttack());
    }

    /**
     * Follows the ordinary wild cadence, but releases spines whenever fire would be ineffective.
     */
    public static RangedShot nextAutonomousRangedShot(final int completedShots, final boolean fireIneffective) {
        return nextRangedShot(completedShots,
                fireIneffective ? RangedAttack.TAIL_SPINES : autonomousRangedAttack(nextSequence(completedShots)));
    }

    /**
     * Breathes fire only after two spine volleys, and only while fire is effective; otherwise spines.
     */
    public static RangedShot nextAutonomousRangedShot(final int completedShots, final boolean fireIneffective,
                                                      final int completedSpineVolleys) {
        // Ignores the three-step cadence; fire depends on the spine volley count instead.
        return nextRangedShot(completedShots,
                !fireIneffective && completedSpineVolleys >= 2
                        ? RangedAttack.FIRE_BREATH
                        : RangedAttack.TAIL_SPINES);
    }

    /** A Fire release resets the count; a spine release advances it, capped at two. */
    public static int spineVolleysAfterRelease(final int before, final RangedAttack released) {
        // Negative or oversized counts are clamped first, so the result is always 1 or 2 after
        // spines.
        return released == RangedAttack.FIRE_BREATH ? 0 : Math.clamp(before, 0, 1) + 1;
    }

    /**
     * Even identities orbit one way, odd identities the other.
     */
    public static int orbitDirection(final int stableIdentity) {
        // Uses only the low bit, so negative identities still split evenly.
        return (stableIdentity & 1) == 0 ? -1 : 1;
    }

    /**
     * A supported Nadder fights from the ground when it cannot climb, or when the target is close and
     * near its height.
     */
    public static boolean shouldFightFromGround(
            final boolean oldPathCanSucceed,
            final double horizontalDistance,
            final double heightDifference,
            final boolean dragonflightAllowsPhysicalAscent
    ) {
        // Both paths require the old path to succeed; with ascent allowed, both the distance and
        // height bands must hold.
        return oldPathCanSucceed
                && (!dragonflightAllowsPhysicalAscent
                || (horizontalDistance <= GROUND_RANGED_DISTANCE
                && Math.abs(heightDifference) <= GROUND_RANGED_HEIGHT));
    }

    public static int autonomousWindupTicks(final RangedAttack attack) {
        return attack == RangedAttack.TAIL_SPINES
                ? AUTONOMOUS_SPINE_WINDUP_TICKS
                : AUTONOMOUS_FIRE_WINDUP_TICKS;
    }

    private static RangedShot nextRangedShot(final int completedShots, final RangedAttack attack) {
        final int sequence = nextSequence(completedShots);
        final double speed = attack == RangedAttack.TAIL_SPINES ? SPINE_SPEED : FIRE_SPEED;
        return new RangedShot(sequence, attack, speed);
    }

    private static int nextSequence(final int completedShots) {
        if (completedShots < 0) {
            throw new IllegalArgumentException("Completed ranged sequence cannot be negative");
        }
        // Wraps to 1 rather than overflowing to a negative sequence, which nextSequence would
        // later reject.
        return completedShots == Integer.MAX_VALUE ? 1 : completedShots + 1;
    }

    /** Chooses retreat, orbit, or close by distance band. */
    public static SkirmishIntent skirmishIntent(final double distance) {
        if (!Double.isFinite(distance) || distance < 0.0) {
            throw new IllegalArgumentException("Skirmish distance must be finite and non-negative");
        }
        // The boundaries 9 and 30 themselves count as orbit.
        if (distance < SKIRMISH_RETREAT_DISTANCE) {
            return SkirmishIntent.RETREAT;
        }
        if (distance > SKIRMISH_CLOSE_DISTANCE) {
            return SkirmishIntent.CLOSE;
        }
        return SkirmishIntent.ORBIT;
    }

    public record Vec(double x, double y, double z) {}
}
