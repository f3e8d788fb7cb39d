/*
 * Pure static decisions for a dragon following its owner: when to start or stop, whether to walk
 * or run, where its pocket offset sits around a heading, when distance, height, water or terrain
 * call for flight, and when it may land, be mounted or sit. Callers pass squared distances, height
 * differences and flags. nextGroundRunIntent, nextOwnerMovementGraceTicks and smoothPocketYaw take
 * their previous result as input, so the caller holds that state between ticks. Paired thresholds
 * keep states from flickering at a boundary: start 15 against stop 9, pocket reach 2.6 against
 * resume 4.25, and run 18 against exit 15.
 */
package com.vallerel.common.entity.dragon;

import java.util.function.IntPredicate;

/**
 * Pure follow behaviour measurements.
 */
public final class DragonFollowRules {
	/**
	 * Following starts beyond 15 blocks (squared 225) but continues until within 9 (squared 81),
	 * so a dragon near one edge does not switch every tick.
	 */
	public static final double FOLLOW_START_DISTANCE = 15.0D;
	public static final double FOLLOW_STOP_DISTANCE = 9.0D;
	/** Rest radius near a still owner. */
	public static final double RELAXED_ARRIVAL_DISTANCE = 14.0D;
	/** Rest radius for a holding companion; ordinary following still uses 15 blocks. */
	public static final double RELAXED_RESUME_DISTANCE = 18.0D;
	/** Stance behind and beside the owner's heading. */
	public static final double FOLLOW_POCKET_BEHIND_DISTANCE = 9.0D;
	public static final double FOLLOW_POCKET_SIDE_DISTANCE = 5.0D;
	/**
	 * A pocket distance strictly between 2.6 and 4.25 satisfies neither hasReachedFollowPocket nor
	 * shouldResumeGroundFollow.
	 */
	public static final double FOLLOW_POCKET_REACH_DISTANCE = 2.6D;
	public static final double FOLLOW_POCKET_RESUME_DISTANCE = 4.25D;
	public static final double GROUND_RUN_DISTANCE = 18.0D;
	/** Lower exit threshold from the run band to the ordinary ground-follow band. */
	public static final double GROUND_RUN_EXIT_DISTANCE = 15.0D;
	/** Hysteresis so the run state does not toggle every tick. */
	public static final int GROUND_RUN_MINIMUM_TICKS = 20;
	/** New pursuits stroll briefly before the distance guards decide whether a run is needed. */
	public static final int GROUND_INITIAL_WALK_TICKS = 40;
	public static final double OWNER_TAKEOFF_HEIGHT = 7.0D;
	public static final int OWNER_MOVEMENT_GRACE_TICKS = 12;
	public static final int MOVING_OWNER_PATH_RETARGET_INTERVAL_TICKS = 5;
	/** Vanilla's sprint speed multiplier. */
	public static final double VANILLA_SPRINT_ATTRIBUTE_MULTIPLIER = 1.3D;
	/**
	 * As inputs to groundFollowSpeedModifier, each walk/run pair must keep run at or above walk,
	 * and every pair here does.
	 */
	public static final double NIGHT_FURY_AI_WALK_MODIFIER = 0.11249999999999999D;
	public static final double NIGHT_FURY_AI_RUN_MODIFIER = 0.92D;
	public static final double NIGHT_FURY_FOLLOW_WALK_MODIFIER = 0.11249999999999999D;
	public static final double NIGHT_FURY_FOLLOW_RUN_MODIFIER = 0.92D;
	public static final double GRONCKLE_FOLLOW_WALK_MODIFIER = 0.7D;
	public static final double GRONCKLE_FOLLOW_RUN_MODIFIER = 1.05D;
	public static final int GROUND_PATH_RETARGET_INTERVAL_TICKS = 14;
	/** Smallest horizontal owner movement that counts as moving. */
	public static final double POCKET_HEADING_MINIMUM_MOVEMENT = 0.08D;
	public static final float POCKET_HEADING_DEAD_ZONE_DEGREES = 10.0F;
	public static final float POCKET_HEADING_MAX_CHANGE_PER_TICK = 3.0F;
	/**
	 * followSlot spreads identities over eight slots in four ranks of two mirrored sides. Each
	 * rank adds 1.35 to the radius and 8 degrees to the angle, going from 10.25 blocks at 28
	 * degrees up to 14.3 blocks at 52 degrees.
	 */
	public static final int FOLLOW_SLOT_COUNT = 8;
	public static final double FOLLOW_SLOT_BASE_RADIUS = 10.25D;
	public static final double FOLLOW_SLOT_RADIUS_STEP = 1.35D;
	public static final double FOLLOW_SLOT_BASE_ANGLE_DEGREES = 28.0D;
	public static final double FOLLOW_SLOT_ANGLE_STEP_DEGREES = 8.0D;
	/** 60 percent of the footprint samples must be supported to treat terrain as ordinary ground. */
	public static final int SUBSTANTIAL_SUPPORT_MINIMUM_NUMERATOR = 3;
	public static final int SUBSTANTIAL_SUPPORT_MINIMUM_DENOMINATOR = 5;
	public static final double DIRECT_GROUND_FOLLOW_MAX_DISTANCE = 48.0D;
	/** Far cross-terrain pursuits stay on the ground until the owner is genuinely far away. */
	public static final double FLIGHT_CATCH_UP_DISTANCE = 200.0D;
	/** A recall takes flight once the owner is this far away. */
	public static final double RECALL_FLIGHT_DISTANCE = 32.0D;
	/** Minor local relief below this horizontal separation does not by itself warrant launch. */
	public static final double TERRAIN_OBSTRUCTION_MINIMUM_DISTANCE = 24.0D;
	/** A ridge this tall above the direct route counts as an obstruction. */
	public static final double TERRAIN_RIDGE_RISE = 9.0D;
	public static final double TERRAIN_CLIFF_STEP = 8.0D;
	public static final double TERRAIN_ENDPOINT_HEIGHT_DIFFERENCE = 12.0D;
	public static final double NIGHT_FURY_CANOPY_OBSTRUCTION_MINIMUM_HEIGHT = 2.0D;
	/** This many consecutive canopy samples along the route obstruct a Night Fury. */
	public static final int NIGHT_FURY_CANOPY_OBSTRUCTION_MINIMUM_CONSECUTIVE_SAMPLES = 3;
	public static final int TERRAIN_CHECK_INTERVAL_TICKS = 20;
	/** Deepest tree column scan below the survey top. */
	public static final int TREE_COLUMN_SCAN_LIMIT = 32;
	public static final int POST_LANDING_GROUND_LOCK_TICKS = 100;
	public static final double TERRAIN_CHECK_RETARGET_DISTANCE = 8.0D;
	public static final double FLIGHT_LANDING_BEGIN_DISTANCE = 21.0D;
	public static final double LANDING_APPROACH_CLEARANCE = 6.0D;
 	public static final double LANDING_APPROACH_HORIZONTAL_TOLERANCE = 3.5D;
	public static final int LANDING_SEARCH_RADIUS = 16;
	public static final int FOLLOW_LANDING_SEARCH_TIMEOUT_TICKS = 40;

    /**
     * Squared comparison, so the cutoff is 1024 (32 squared); NaN or infinite input returns false.
     */
    public static boolean shouldTakeRecallFlight(double ownerDistanceSquared) {
        return Double.isFinite(ownerDistanceSquared) && ownerDistanceSquared >= RECALL_FLIGHT_DISTANCE * RECALL_FLIGHT_DISTANCE;
    }

	private DragonFollowRules() {
	}

	/**
	 * Builds the default stance as a polar slot: radius hypot(9, 5) ≈ 10.30 and angle atan2(5, 9)
	 * ≈ 29.05 degrees. The overload turns these back into 9 behind and 5 to the side.
	 */
	public static HorizontalOffset followPocketOffset(float dragonYaw) {
	    return followPocketOffset(dragonYaw, new FollowSlot(
                Math.hypot(FOLLOW_POCKET_BEHIND_DISTANCE, FOLLOW_POCKET_SIDE_DISTANCE),
                Math.toDegrees(Math.atan2(FOLLOW_POCKET_SIDE_DISTANCE, FOLLOW_POCKET_BEHIND_DISTANCE))));
	}

	/**
	 * floorMod keeps negative identities in 0..7, so -1 maps to slot 7. Even slots take the
	 * positive side and odd slots the negative, and slot / 2 is the rank. Example: identity 5
	 * gives rank 2, side -1, radius 10.25 + 2 × 1.35 = 12.95 and angle -(28 + 16) = -44.
	 * Identities differing by 8 share a slot.
	 */
	public static FollowSlot followSlot(int identity) {
	    int slot = Math.floorMod(identity, FOLLOW_SLOT_COUNT);
	    int rank = slot / 2;
	    double side = (slot & 1) == 0 ? 1.0D : -1.0D;
	    return new FollowSlot(
	            FOLLOW_SLOT_BASE_RADIUS + rank * FOLLOW_SLOT_RADIUS_STEP,
	            side * (FOLLOW_SLOT_BASE_ANGLE_DEGREES + rank * FOLLOW_SLOT_ANGLE_STEP_DEGREES));
	}

    public static HorizontalOffset followPocketOffset(float dragonYaw, FollowSlot slot) {
	    double yaw = Math.toRadians(dragonYaw);
	    double angle = Math.toRadians(slot.angleDegrees());
	    // Splits the slot into a behind component (cos × radius) and a side component (sin ×
	    // radius), then rotates both by the yaw. At yaw 0 the offset is (side, -behind), so behind
	    // points to -Z and a positive angle lies toward +X. The default slot gives (5, -9).
	    double behind = Math.cos(angle) * slot.radius();
	    double side = Math.sin(angle) * slot.radius();
	    double offsetX = Math.sin(yaw) * behind + Math.cos(yaw) * side;
	    double offsetZ = -Math.cos(yaw) * behind + Math.sin(yaw) * side;
	    return new HorizontalOffset(offsetX, offsetZ);
	}

	/** Movement deadband for owner motion. */
	public static boolean hasMeaningfulOwnerMovement(double deltaX, double deltaZ) {
		// 0.0064 is POCKET_HEADING_MINIMUM_MOVEMENT squared, so a horizontal step of exactly 0.08
		// blocks counts as movement.
		return deltaX * deltaX + deltaZ * deltaZ >= 0.0064D;
	}
	public static boolean nextOwnerApproachYield(boolean currentlyYielding, double ownerDistanceSquared,
            double ownerDeltaX, double ownerDeltaZ, double ownerToDragonX, double ownerToDragonZ) {
        if (!Double.isFinite(ownerDistanceSquared) || ownerDistanceSquared < 0.0D
                || !Double.isFinite(ownerDeltaX) || !Double.isFinite(ownerDeltaZ)
                || !Double.isFinite(ownerToDragonX) || !Double.isFinite(ownerToDragonZ)) {
            throw new IllegalArgumentException("Owner-approach inputs must be finite and non-negative");
        }
        // Beyond 15 blocks the dragon never yields. While the owner is still, the previous answer
        // is kept.
        if (ownerDistanceSquared > FOLLOW_START_DISTANCE * FOLLOW_START_DISTANCE) return false;
        if (!hasMeaningfulOwnerMovement(ownerDeltaX, ownerDeltaZ)) return currentlyYielding;
        // The dot product of owner motion and the owner-to-dragon vector decides the result.
        // Positive means the owner is heading toward the dragon and yields, while negative ends a
        // yield. Exactly zero (perpendicular motion) keeps an existing yield but never starts one.
        double alignment = ownerDeltaX * ownerToDragonX + ownerDeltaZ * ownerToDragonZ;
        return alignment > 0.0D || currentlyYielding && alignment == 0.0D;
    }
    public static double runtimeGroundMoveModifier(double authoredModifier, boolean useSprintMultiplier) {
        if (!Double.isFinite(authoredModifier) || authoredModifier < 0.0D) {
            throw new IllegalArgumentException("Ground move modifier must be finite and non-negative");
        }
        // Dividing by 1.3 means a later multiplication by the sprint multiplier gives back the
        // authored speed; for example 1.05 becomes about 0.808.
        return useSprintMultiplier ? authoredModifier / VANILLA_SPRINT_ATTRIBUTE_MULTIPLIER : authoredModifier;
    }

	/** Yaw-zero facing points south in Minecraft; this chooses the heading of owner movement. */
	public static float movementYawDegrees(double deltaX, double deltaZ) {
		// A near-zero vector has no usable direction, so movement under 0.08 blocks is rejected.
		if (!hasMeaningfulOwnerMovement(deltaX, deltaZ)) throw new IllegalArgumentException("Owner movement is too small to define a follow heading");
		// atan2(-dx, dz) gives 0 for motion toward +Z, -90 toward +X and 90 toward -X.
		return (float) Math.toDegrees(Math.atan2(-deltaX, deltaZ));
	}

	/** Converges on the owner's course without snapping grounded body yaw. */
	public static float smoothPocketYaw(float currentYaw, float targetYaw) {
		// Example: current 0 and target 25 give delta 25 and correction 15 past the 10-degree dead
		// zone, capped at a step of 3, so 3 is returned. Target 12 steps by 2, and target 8 leaves
		// the yaw unchanged. Wrapping takes the short way: current 170 and target -170 give delta
		// 20 and a result of 173.
		double delta = wrapDegrees(targetYaw - currentYaw);
		double correction = Math.max(0.0D, Math.abs(delta) - POCKET_HEADING_DEAD_ZONE_DEGREES);
		if (correction == 0.0D) return currentYaw;
		double step = Math.min(POCKET_HEADING_MAX_CHANGE_PER_TICK, correction);
		return (float) wrapDegrees(currentYaw + Math.copySign(step, delta));
	}

	public static boolean shouldStartFollow(double ownerDistanceSquared) {
		return ownerDistanceSquared > FOLLOW_START_DISTANCE * FOLLOW_START_DISTANCE;
	}

    public static boolean shouldStartFollow(double ownerDistanceSquared, double ownerHeightDifference, boolean ownerGrounded) {
        // A grounded owner more than 2 blocks above or below also starts following at any range. A
        // NaN height leaves only the distance test.
        return shouldStartFollow(ownerDistanceSquared)
                || ownerGrounded && Double.isFinite(ownerHeightDifference)
                && !isGroundFollowHeight(ownerHeightDifference);
    }

    public static boolean shouldRestNearOwner(boolean hasLockedOwner, double ownerDistanceSquared,
            double ownerHeightDifference, boolean recentlyMovedOwner, boolean playerRecall, boolean hasLineOfSight) {
        // Recall, no line of sight, or a height gap over 2 blocks (or NaN) always rules out
        // resting.
        if (playerRecall || !hasLineOfSight || !isGroundFollowHeight(ownerHeightDifference)) return false;
        // The rest radius is 18 blocks with a locked owner, 9 if the owner moved recently, and 14
        // otherwise.
        double radius = hasLockedOwner ? GROUND_RUN_DISTANCE
                : recentlyMovedOwner ? FOLLOW_STOP_DISTANCE
                : RELAXED_ARRIVAL_DISTANCE;
        return ownerDistanceSquared <= radius * radius;
    }

    public static boolean isGroundFollowHeight(double ownerHeightDifference) {
        // NaN and infinite values fail here, so the callers that negate this check test finiteness
        // themselves; otherwise NaN would read as out of band.
        return Double.isFinite(ownerHeightDifference)
                && Math.abs(ownerHeightDifference) <= 2.0D;
    }

    public static boolean isLevelGroundFollowTarget(double ownerHeightDifference) {
        return Double.isFinite(ownerHeightDifference)
                && Math.abs(ownerHeightDifference) <= 0.25D;
    }

    public static boolean shouldGlanceAtOwner(int age, int entityId, float ownerYawDifference) {
        // age + entityId modulo 160 opens a 12-tick window once per 160 ticks, offset by entity
        // id. The wrapped yaw difference must also be under 55 degrees either way.
        return Math.abs(wrapDegrees(ownerYawDifference)) < 55.0D
                && Math.floorMod(age + entityId, 160) < 12;
    }

    /** A recalling dragon always continues following. */
    public static boolean shouldContinueGroundFollow(double ownerDistanceSquared, boolean playerRecall) {
        return playerRecall || ownerDistanceSquared > FOLLOW_STOP_DISTANCE * FOLLOW_STOP_DISTANCE;
    }

    public static boolean shouldContinueGroundFollow(double ownerDistanceSquared, boolean playerRecall,
            double ownerHeightDifference, boolean ownerGrounded) {
        // Mirrors the three-argument shouldStartFollow: a grounded owner more than 2 blocks higher
        // or lower keeps the dragon following even inside 9 blocks.
        return shouldContinueGroundFollow(ownerDistanceSquared, playerRecall)
                || ownerGrounded && Double.isFinite(ownerHeightDifference)
                && !isGroundFollowHeight(ownerHeightDifference);
    }

	/** The reach distance is smaller than the resume distance, giving hysteresis. */
	public static boolean hasReachedFollowPocket(double pocketDistanceSquared) {
		return pocketDistanceSquared <= FOLLOW_POCKET_REACH_DISTANCE * FOLLOW_POCKET_REACH_DISTANCE;
	}

	public static boolean shouldResumeGroundFollow(double pocketDistanceSquared) {
		return pocketDistanceSquared >= FOLLOW_POCKET_RESUME_DISTANCE * FOLLOW_POCKET_RESUME_DISTANCE;
	}

	public static double groundFollowSpeedModifier(double pocketDistanceSquared, double walkSpeedModifier, double runSpeedModifier) {
		// Throws when the run modifier is below the walk modifier.
		if (pocketDistanceSquared < 0.0D || walkSpeedModifier < 0.0D || runSpeedModifier < walkSpeedModifier) {
			throw new IllegalArgumentException("Invalid ground-follow speed inputs");
		}
		double distance = Math.sqrt(pocketDistanceSquared);
		// Within 2.6 blocks of the pocket the result is 0, beyond 18 it is the run modifier, and
		// anything between walks. Example: squared 100 is 10 blocks, so walk.
		if (distance <= FOLLOW_POCKET_REACH_DISTANCE) return 0.0D;
		return distance > GROUND_RUN_DISTANCE ? runSpeedModifier : walkSpeedModifier;
	}

	/** While the owner moves, the speed never drops below walking. */
	public static double continuousGroundFollowSpeedModifier(
			double pocketDistanceSquared, double walkSpeedModifier, double runSpeedModifier,
			boolean meaningfulOwnerMovement) {
		double range = groundFollowSpeedModifier(pocketDistanceSquared, walkSpeedModifier, runSpeedModifier);
		// While the owner moves, the 0 returned inside the reach radius is raised to walk, so the
		// dragon keeps pace instead of stopping.
		return meaningfulOwnerMovement ? Math.max(walkSpeedModifier, range) : range;
	}

	public static boolean shouldRunOnGround(double ownerDistanceSquared) {
		return ownerDistanceSquared > GROUND_RUN_DISTANCE * GROUND_RUN_DISTANCE;
	}

	public record GroundRunIntent(boolean running, int minimumTicksRemaining) {
	}

	/**
	 * Polar stance: radius in blocks and a signed angle in degrees whose sign picks the side. The
	 * angle is not range-limited.
	 */
	public record FollowSlot(double radius, double angleDegrees) {
	    public FollowSlot {
	        if (!Double.isFinite(radius) || radius <= 0.0D
	                || !Double.isFinite(angleDegrees)) throw new IllegalArgumentException("Follow slot must be finite with a positive radius");
	    }
	}

	public static GroundRunIntent nextGroundRunIntent(boolean currentlyRunning, int minimumTicksRemaining,
			boolean ownerSprinting, double ownerDistanceSquared) {
		if (minimumTicksRemaining < 0 || !Double.isFinite(ownerDistanceSquared)
				|| ownerDistanceSquared < 0.0D) {
			throw new IllegalArgumentException("Invalid ground-run intent inputs");
		}
		// An owner who is sprinting or beyond 18 blocks starts or refreshes running with a fresh
		// 20-tick hold.
		boolean startOrRefresh = ownerSprinting || shouldRunOnGround(ownerDistanceSquared);
		if (startOrRefresh) return new GroundRunIntent(true, GROUND_RUN_MINIMUM_TICKS);
		// Otherwise the hold counts down. A running dragon keeps running while ticks remain or the
		// owner is still past the 15-block exit distance. Example: running with 1 tick left at 16
		// blocks stays running with 0 ticks, and at 14 blocks on the next call it stops. A stopped
		// intent always carries 0 ticks.
		int nextMinimum = Math.max(0, minimumTicksRemaining - 1);
		boolean running = currentlyRunning
				&& (nextMinimum > 0 || ownerDistanceSquared > FOLLOW_START_DISTANCE * FOLLOW_START_DISTANCE);
		return new GroundRunIntent(running, running ? nextMinimum : 0);
	}

	public static GroundRunIntent nextGroundRunIntent(boolean currentlyRunning, int minimumTicksRemaining,
			boolean ownerSprinting, double ownerDistanceSquared, int pursuitTicks) {
		if (pursuitTicks < 0) throw new IllegalArgumentException("Pursuit time cannot be negative");
		// During the first 40 pursuit ticks a dragon that is not already running walks, even if
		// the owner sprints or is past 18 blocks. One already running goes straight to the
		// ordinary rule.
		if (!currentlyRunning && pursuitTicks < GROUND_INITIAL_WALK_TICKS) {
			return new GroundRunIntent(false, 0);
		}
		return nextGroundRunIntent(
				currentlyRunning, minimumTicksRemaining, ownerSprinting, ownerDistanceSquared);
	}

	public static boolean ownerHeightRequiresTakeoff(double ownerHeightAboveDragon) {
		// At or above 7 blocks; NaN or infinite heights never require takeoff.
		return Double.isFinite(ownerHeightAboveDragon) && ownerHeightAboveDragon >= OWNER_TAKEOFF_HEIGHT;
	}
	/** Slightly lower threshold than the unmounted check. */
	public static boolean mountedOwnerHeightRequiresTakeoff(double ownerHeightAboveDragon) {
		return Double.isFinite(ownerHeightAboveDragon) && ownerHeightAboveDragon >= 6.95D;
	}

	public static int nextOwnerMovementGraceTicks(int currentTicks, boolean meaningfulMovement) {
		if (currentTicks < 0) throw new IllegalArgumentException("Owner movement grace cannot be negative");
		// Meaningful owner movement resets grace to 12; otherwise grace drops by one per call and
		// stops at 0.
		return meaningfulMovement ? OWNER_MOVEMENT_GRACE_TICKS : Math.max(0, currentTicks - 1);
	}

	/** Roaming remains active while grace is nonzero; only a settled pocket is frozen. */
	public static boolean shouldEnterFollowPocketHold(double pocketDistanceSquared, int ownerMovementGraceTicks) {
		if (ownerMovementGraceTicks < 0) throw new IllegalArgumentException("Owner movement grace cannot be negative");
		// Example: grace 3 keeps the dragon roaming even 1 block from its pocket. Hold begins only
		// once grace is 0 and the pocket is within 2.6 blocks.
		return ownerMovementGraceTicks == 0 && hasReachedFollowPocket(pocketDistanceSquared);
	}

	public static boolean shouldLeaveFollowPocketHold(double pocketDistanceSquared, int ownerMovementGraceTicks) {
		if (ownerMovementGraceTicks < 0) throw new IllegalArgumentException("Owner movement grace cannot be negative");
		// Hold ends as soon as the owner has moved (grace above 0) or the pocket drifts to 4.25
		// blocks or more.
		return ownerMovementGraceTicks > 0 || shouldResumeGroundFollow(pocketDistanceSquared);
	}

	public static int groundPathRetargetInterval(boolean meaningfulOwnerMovement) {
		return meaningfulOwnerMovement ? MOVING_OWNER_PATH_RETARGET_INTERVAL_TICKS
				: GROUND_PATH_RETARGET_INTERVAL_TICKS;
	}

	public static boolean shouldTakeCatchUpFlight(double ownerDistanceSquared, boolean genuineTerrainObstruction) {
		// 200 blocks squared is 40000; a genuine terrain obstruction triggers flight at any range.
		return ownerDistanceSquared >= FLIGHT_CATCH_UP_DISTANCE * FLIGHT_CATCH_UP_DISTANCE
				|| genuineTerrainObstruction;
	}

	public static boolean shouldTakeImmediateWaterFollowFlight(
		boolean ownerInWater, boolean ownerOnGround, boolean waterBelowOwner,
		boolean waterAboveOwner) {
		return shouldTakeImmediateWaterFollowFlight(
				ownerInWater, ownerOnGround, waterBelowOwner, waterAboveOwner, true);
	}

	public static boolean shouldTakeImmediateWaterFollowFlight(
			boolean ownerInWater, boolean ownerOnGround, boolean waterBelowOwner,
			boolean waterAboveOwner, boolean oceanFollowFlightEnabled) {
		// The owner must be in water and also off the ground or have water below or above. An
		// owner standing on ground in water with neither gives no flight.
		return oceanFollowFlightEnabled
				&& ownerInWater && (!ownerOnGround || waterBelowOwner || waterAboveOwner);
	}

	/** A two-block step is ordinary ground; an actual ridge or cliff merits departure. */
	public static boolean isGenuineTerrainObstruction(
			double horizontalDistanceSquared, double maximumRiseAboveDirectRoute,
			double maximumAdjacentTerrainStep, double endpointHeightDifference) {
		// Under 24 blocks apart, only a nearby major cliff counts.
		if (horizontalDistanceSquared < TERRAIN_OBSTRUCTION_MINIMUM_DISTANCE * TERRAIN_OBSTRUCTION_MINIMUM_DISTANCE) {
			return isNearbyMajorCliff(
					horizontalDistanceSquared, maximumAdjacentTerrainStep, endpointHeightDifference);
		}
		// Beyond 24 blocks any one of these is enough: a ridge 9 above the direct route, an
		// adjacent step of 8, or an endpoint gap of 12 either way. Example: 30 blocks apart with a
		// 5-block ridge and an 8-block step is an obstruction.
		return maximumRiseAboveDirectRoute >= TERRAIN_RIDGE_RISE
				|| maximumAdjacentTerrainStep >= TERRAIN_CLIFF_STEP
				|| Math.abs(endpointHeightDifference) >= TERRAIN_ENDPOINT_HEIGHT_DIFFERENCE;
	}

	/**
	 * Scans down through tree or empty blocks, starting at most nine blocks above the route's feet,
	 * to find the ground below a canopy; falls back to the heightmap value.
	 */
	public static int groundHeightBelowTreeColumn(
			int surfaceHeightY, int minimumY, double routeFeetY, IntPredicate treeOrEmpty) {
		if (!Double.isFinite(routeFeetY)) return surfaceHeightY;
		// Scanning starts one block below min(surface, floor(feet) + 9). Example: surface 80 and
		// feet 64.3 give 73, so blocks 72, 71 and so on are tested. If 66 is the first block
		// neither tree nor empty, 67 is returned. Reaching minimumY or exhausting 32 blocks falls
		// back to the surface height.
		int highestBlock = (int) Math.min(
				surfaceHeightY, Math.floor(routeFeetY) + 8.0D + 1.0D);
		for (int depth = 1; depth <= TREE_COLUMN_SCAN_LIMIT; depth++) {
			int blockY = highestBlock - depth;
			if (blockY < minimumY) return surfaceHeightY;
			if (!treeOrEmpty.test(blockY)) return blockY + 1;
		}
		return surfaceHeightY;
	}

	/** Night Furies also treat long runs of canopy along the route as an obstruction. */
	public static boolean isGenuineNightFuryTerrainObstruction(
			double horizontalDistanceSquared, double maximumRiseAboveDirectRoute,
			double maximumAdjacentTerrainStep, double endpointHeightDifference,
			int longestConsecutiveCanopySamples) {
		// This repeats the near-distance branch so canopy runs are ignored under 24 blocks, where
		// only a nearby major cliff counts.
		if (horizontalDistanceSquared < TERRAIN_OBSTRUCTION_MINIMUM_DISTANCE * TERRAIN_OBSTRUCTION_MINIMUM_DISTANCE) {
			return isNearbyMajorCliff(
					horizontalDistanceSquared, maximumAdjacentTerrainStep, endpointHeightDifference);
		}
		return isGenuineTerrainObstruction(horizontalDistanceSquared, maximumRiseAboveDirectRoute,
				maximumAdjacentTerrainStep, endpointHeightDifference)
				|| longestConsecutiveCanopySamples >= NIGHT_FURY_CANOPY_OBSTRUCTION_MINIMUM_CONSECUTIVE_SAMPLES;
	}

	public static boolean isNearbyMajorCliff(
			double horizontalDistanceSquared, double maximumTerrainStep, double endpointHeightDifference) {
		// Needs at least 4 horizontal blocks (16 squared) and both an adjacent step and an
		// endpoint gap of 8 or more, so anything closer than 4 blocks never counts.
		return horizontalDistanceSquared >= 16.0D
				&& maximumTerrainStep >= TERRAIN_CLIFF_STEP
				&& Math.abs(endpointHeightDifference) >= TERRAIN_CLIFF_STEP;
	}

	public static boolean shouldBeginLanding(double ownerDistanceSquared) {
		return ownerDistanceSquared <= FLIGHT_LANDING_BEGIN_DISTANCE * FLIGHT_LANDING_BEGIN_DISTANCE;
	}

	/** Only horizontal distance counts for the landing approach. */
	public static boolean hasReachedLandingApproach(double horizontalDistanceSquared) {
		return horizontalDistanceSquared <= LANDING_APPROACH_HORIZONTAL_TOLERANCE
				* LANDING_APPROACH_HORIZONTAL_TOLERANCE;
	}

	public static boolean canMount(boolean owner, boolean baby, boolean saddled, boolean downed,
			boolean lovePending, boolean mountInWater) {
		return canMount(owner, baby, saddled, downed, lovePending, mountInWater, true);
	}

	public static boolean canMount(boolean owner, boolean baby, boolean saddled, boolean downed,
			boolean lovePending, boolean mountInWater, boolean waterMountingAllowed) {
		// Every condition must hold; when water mounting is disallowed, a mount in water also
		// blocks mounting.
		return owner && !baby && saddled && !downed && !lovePending
				&& (waterMountingAllowed || !mountInWater);
	}

	/** Requires the center and at least three fifths of the samples to be supported. */
	public static boolean hasSubstantialGroundSupport(
			boolean centerSupported, int supportedSamples, int totalSamples) {
		// Cross-multiplying avoids division: 3 of 5 passes (15 ≥ 15) and 4 of 7 fails (20 < 21).
		// Zero total, negative or excess supported counts, or an unsupported center all fail.
		return centerSupported && totalSamples > 0 && supportedSamples >= 0
				&& supportedSamples <= totalSamples
				&& supportedSamples * SUBSTANTIAL_SUPPORT_MINIMUM_DENOMINATOR
				>= totalSamples * SUBSTANTIAL_SUPPORT_MINIMUM_NUMERATOR;
	}

	public static boolean canEnterSitPose(boolean substantialGroundSupport, boolean inWater) {
		return substantialGroundSupport && !inWater;
	}

	private static double wrapDegrees(double degrees) {
		// Java's % keeps the dividend's sign, so the two shifts bring the remainder into [-180,
		// 180). Example: 190 becomes -170, and -540 stays -180.
		double wrapped = degrees % 360.0D;
		if (wrapped >= 180.0D) wrapped -= 360.0D;
		if (wrapped < -180.0D) wrapped += 360.0D;
		return wrapped;
	}

	public record HorizontalOffset(double x, double z) {}
}
