/*
 * Holds the tuning constants and stateless rules for a dragon's flight: takeoff acceptance, rider
 * input mapping, a three-state mounted flight machine, dive energy, velocity steering, wing, bank
 * and pitch presentation, AI flight speeds, long-flight and landing geometry, stall-recovery
 * ceilings and water escape. Nothing is stored between calls, so callers carry every per-tick
 * value (state, dive energy, wing openness, turn rate, bank, ceilings) and pass it back on the
 * next call. The mounted rules feed one another through their arguments: the state from
 * nextMountedFlightState selects how nextMountedDiveEnergy charges or drains, and that energy then
 * scales speed, dive weight, animation and visual pitch. Most methods reject non-finite or
 * out-of-range input with IllegalArgumentException.
 */
package com.vallerel.common.entity.dragon;

/** Pure flight-state rules isolated from Minecraft state. */
public final class NightFuryFlightRules {
    public static final double BASE_GROUND_SPEED = 0.44D;
    /**
     * Divisor in effectiveAiFlightMoveModifier, so a flying-speed attribute equal to 1.65 leaves
     * the AI move modifier unchanged.
     */
    public static final double BASE_FLIGHT_SPEED = 1.65D;
    /**
     * Also sets the shore rise limit for water escape: WATER_ESCAPE_BANK_MAX_RISE and
     * canUseShallowBankExit both use this value plus 1, which is 2.25.
     */
    public static final double GROUND_STEP_HEIGHT = 1.25D;
    public static final double TAKEOFF_VERTICAL_SPEED = 0.42D;
    /**
     * Mounted vertical input must be strictly above this, so an input of exactly 0.05 does not
     * start a takeoff.
     */
    public static final double TAKEOFF_INPUT_THRESHOLD = 0.05D;
    public static final int MOUNTED_TAKEOFF_TICKS = 8;
    /**
     * Shares its value with the takeoff threshold, so changing that threshold also moves the dead
     * zone for movement, dive and climb checks.
     */
    public static final double MOUNTED_INPUT_DEAD_ZONE = TAKEOFF_INPUT_THRESHOLD;
    /**
     * Default blend factor for acceleratedMountedFlightComponent: each call closes 34 percent of
     * the gap, so a gap of 1.0 shrinks to 0.66, then 0.4356.
     */
    public static final double MOUNTED_FLIGHT_ACCELERATION = 0.34D;
    public static final double MOUNTED_CLIMB_ACCELERATION = 0.21D;
    public static final double MOUNTED_DIVE_ACCELERATION = 0.27D;
    /**
     * Boost has the largest factor and takes precedence over dive and climb in
     * mountedFlightAcceleration and mountedSpeedResponse.
     */
    public static final double MOUNTED_BOOST_ACCELERATION = 0.50D;
    /** Entering a committed descent is explicit; gravity should not arm or extend it. */
    public static final float MOUNTED_DIVE_ENTER_PITCH_DEGREES = 32.0F;
    /**
     * nextMountedFlightState leaves DIVE for RECOVERY_GLIDE only after pitch falls at least this
     * far below the dive's peak: with a peak of 50 degrees, 49.5 or lower qualifies.
     */
    public static final float MOUNTED_DIVE_RECOVERY_LIFT_DEGREES = 0.5F;
    /** Small hysteresis prevents noisy high-pitch flight from flickering through DIVE states. */
    public static final float MOUNTED_DIVE_REENTRY_DELTA_DEGREES = 0.25F;
    /** Presentation climbs only deeply overdriven pitch; ordinary ascent stays close to the cursor. */
    public static final float MOUNTED_CLIMB_PRESENTATION_PITCH_DEGREES = -18.0F;
    /**
     * Applied as a negative bound because upward pitch is negative; mountedFlightInput and
     * mountedBodyPitch clamp pitch to [-80, 70].
     */
    public static final float MAX_MOUNTED_CLIMB_PITCH_DEGREES = 80.0F;
    /** Effective mounted dive limit. */
    public static final float MAX_MOUNTED_DIVE_PITCH_DEGREES = 70.0F;
    /**
     * Passed as diveTicks, this makes nextMountedDiveEnergy add 1/40 = 0.025 per DIVE step, so an
     * empty charge fills in 40 steps.
     */
    public static final int MOUNTED_DIVE_ACCELERATION_TICKS = 40;
    /** Momentum decays more slowly than its dive charge builds. */
    public static final int MOUNTED_DIVE_ENERGY_RECOVERY_TICKS = 55;
    /**
     * isMountedRecoverySettled treats energy at or below this as spent; draining at 1/55 per step,
     * a full charge crosses it after 54 steps.
     */
    public static final float MOUNTED_DIVE_ENERGY_SETTLED = 0.02F;
    /**
     * Recovery is complete once descent has flattened. Horizontal cruise speed is intentionally
     * not part of this contract, allowing long-lived cruise momentum to decay asymptotically.
     */
    public static final double MOUNTED_RECOVERY_SETTLED_VERTICAL_SPEED = -0.035D;
    /** Keeps recovery rotation visibly damped once vertical commitment has stopped growing. */
    public static final double MOUNTED_RECOVERY_DIRECTION_RESPONSE = 0.10D;
    /**
     * Used by mountedSpeedResponse for RECOVERY_GLIDE without boost, so speed closes only 10
     * percent of its gap per step.
     */
    public static final double MOUNTED_RECOVERY_SPEED_RESPONSE = 0.10D;
    /** Aerodynamic rotation remains readable; acceleration stays separately snappy. */
    public static final double MOUNTED_FLIGHT_DIRECTION_RESPONSE = 0.30D;
    /**
     * DIVE steering turns 20 percent of the remaining angle per step in steerMountedVelocity,
     * between recovery at 0.10 and cruise at 0.30.
     */
    public static final double MOUNTED_DIVE_DIRECTION_RESPONSE = 0.20D;
    /**
     * Boost overrides every state's direction response in mountedDirectionResponse.
     */
    public static final double MOUNTED_BOOST_DIRECTION_RESPONSE = 0.40D;
    /**
     * Per-call step of nextMountedWingOpenness when opening; from fully closed the wings reach 1.0
     * on the 19th call, because the last step snaps once within one rate.
     */
    public static final float MOUNTED_WING_OPEN_RATE = 0.055F;
    /**
     * Closing steps are larger, so fully open wings close in 14 calls versus 19 to open.
     */
    public static final float MOUNTED_WING_CLOSE_RATE = 0.075F;
    /**
     * In RECOVERY_GLIDE, mountedWingOpennessTarget reaches 1.0 at this pitch or shallower and
     * falls linearly to 0 at a 60-degree pitch.
     */
    public static final float MOUNTED_FULL_WING_OPEN_PITCH_DEGREES = 5.0F;
    /** Dive kinetics may exceed cruise speed without letting direction read as teleporting. */
    public static final double MOUNTED_DIVE_MAX_SPEED_MULTIPLIER = 1.70D;
    /**
     * boundedMountedFlightSpeed caps the product of boost and dive multipliers here: 2.0 × 1.7 =
     * 3.4 becomes 2.5.
     */
    public static final double MOUNTED_COMBINED_SPEED_MULTIPLIER_CAP = 2.50D;
    /** Final momentum retains enough horizontal energy to leave a visible arc before levelling. */
    public static final double MOUNTED_DIVE_HORIZONTAL_RETENTION_AT_FULL_COMMITMENT = 0.82D;
    /**
     * Scaled by the square of dive energy in mountedDiveWeight, so half energy adds only 0.07 of
     * downward bias.
     */
    public static final double MOUNTED_DIVE_VERTICAL_BIAS_AT_FULL_COMMITMENT = 0.28D;
    /**
     * mountedVisualPitchDegrees shows a charged dive at 45 plus 14 × energy degrees, from 45 up to
     * 59 at full energy, unless physical pitch is already steeper.
     */
    public static final float MOUNTED_DIVE_VISUAL_PITCH_BIAS_DEGREES = 14.0F;
    /** Texturable descent still reports a strongly committed aerial attitude downstream. */
    public static final float MOUNTED_DIVE_MIN_VISUAL_PITCH_DEGREES = 45.0F;
    /**
     * Climb emphasis multiplies pitch at or beyond the climb presentation angle: -30 degrees is
     * shown as -34.8.
     */
    public static final float MOUNTED_CLIMB_VISUAL_PITCH_SCALE = 1.16F;
    /**
     * Added to physical pitch for boost only when no dive, recovery or climb emphasis applies.
     */
    public static final float MOUNTED_BOOST_VISUAL_PITCH_BIAS_DEGREES = 5.0F;
    /** Bounds renderer inputs. */
    public static final float MAX_MOUNTED_VISUAL_PITCH_DEGREES = 82.0F;
    /**
     * Animation rate in DIVE; in RECOVERY_GLIDE mountedAnimationSpeed interpolates from 1.0 to
     * this value by dive energy.
     */
    public static final double MOUNTED_DIVE_ANIMATION_SPEED = 1.30D;
    public static final double MOUNTED_CLIMB_ANIMATION_SPEED = 1.32D;
    /**
     * Boost and climb rates apply only in FLIGHT; reduced motion keeps 35 percent of the excess
     * over 1.0, so 1.55 becomes 1.1925.
     */
    public static final double MOUNTED_BOOST_ANIMATION_SPEED = 1.55D;
    /**
     * Largest roll in either direction; nextMountedBankDegrees clamps both current and target to
     * ±19.
     */
    public static final float MOUNTED_MAX_BANK_DEGREES = 19.0F;
    /** Rejects renderer-dependent yaw spikes before smoothing. */
    public static final float MOUNTED_MAX_TURN_SAMPLE_DEGREES = 12.0F;
    /**
     * Turn rate that produces full bank in mountedBankTargetDegrees; a 3-degree rate gives half
     * bank, -9.5 degrees.
     */
    public static final float MOUNTED_FULL_BANK_TURN_RATE_DEGREES = 6.0F;
    /** Banking enters above one turn rate and exits below a lower one. */
    public static final float MOUNTED_BANK_ENTER_TURN_RATE_DEGREES = 1.25F;
    /**
     * Once banking, the turn rate must fall below 0.55 before shouldUseMountedBank releases it;
     * rates between 0.55 and 1.25 keep whatever banking flag is passed in.
     */
    public static final float MOUNTED_BANK_EXIT_TURN_RATE_DEGREES = 0.55F;
    /**
     * Separates human decisions from render-frame distribution; one command tick can contain
     * many frames under uneven refresh cadence.
     */
    public static final float MOUNTED_TURN_RATE_SMOOTHING = 0.25F;
    /** Prevents an indefinite asymptotic tail from entering dependent presentation systems. */
    public static final float MOUNTED_TURN_RATE_STOP_DEGREES = 0.02F;
    /**
     * Bank eases 13 percent of its gap per step toward a nonzero target, and 10 percent when
     * returning to level.
     */
    public static final float MOUNTED_BANK_RESPONSE = 0.13F;
    public static final float MOUNTED_BANK_RETURN_RESPONSE = 0.10F;
    /**
     * When returning to level, a bank below this magnitude is set to exactly zero.
     */
    public static final float MOUNTED_BANK_STOP_DEGREES = 0.05F;
    /**
     * A sustained glide therefore lasts 144 client ticks. These deterministic windows remove long flap
     * cycles from presentation without adding client-authoritative gameplay state.
     */
    public static final int FORWARD_FLAP_PRESENTATION_TICKS = 96;
    public static final int FORWARD_GLIDE_PRESENTATION_TICKS = 144;
    /**
     * Full presentation cycle used by isForwardGlideWindow; it equals the flap window plus the
     * glide window, 96 + 144.
     */
    public static final int FORWARD_FLIGHT_PRESENTATION_TICKS = 240;
    /**
     * canUseForwardGlide accepts at most this climb angle, measured through flightPitchDegrees.
     */
    public static final float MAX_FORWARD_GLIDE_PITCH_DEGREES = 12.0F;
    /**
     * Squared threshold, equal to a horizontal speed of 0.2; also the horizontal floor in
     * isDivingMotion.
     */
    public static final double MIN_FORWARD_GLIDE_HORIZONTAL_SPEED_SQUARED = 0.04D;
    public static final double TAKEOFF_MINIMUM_CLEARANCE = 12.0D;
    public static final int TAKEOFF_TERRAIN_SAMPLE_RADIUS = 8;
    public static final double TAKEOFF_TERRAIN_CLEARANCE = 7.0D;
    public static final double TAKEOFF_FORWARD_DRIFT = 3.0D;
    /** Prevents host scheduling or one tick of displacement from turning a climb into a false stall. */
    public static final double TAKEOFF_CLEARANCE_TOLERANCE = 1.0D;
    public static final double OBSTACLE_LOOKAHEAD_DISTANCE = 16.0D;
    public static final double OBSTACLE_SAMPLE_STEP = 3.0D;
    public static final double OBSTACLE_BODY_MARGIN = 0.75D;
    public static final double OBSTACLE_VERTICAL_ESCAPE = 9.0D;
    public static final double OBSTACLE_TERRAIN_CLEARANCE = 8.0D;
    public static final int FLIGHT_STALL_TRIGGER_TICKS = 8;
    public static final int FLIGHT_STALL_RECOVERY_TICKS = 30;
    public static final double FLIGHT_STALL_MINIMUM_PROGRESS_SQUARED = 0.012D;
    public static final double FLIGHT_STALL_MINIMUM_TARGET_DISTANCE = 6.0D;
    public static final double FLIGHT_STALL_RECOVERY_FORWARD_DISTANCE = 4.0D;
    public static final double FLIGHT_STALL_RECOVERY_VERTICAL_DISTANCE = 12.0D;
    /**
     * shouldRequestFlightRecoveryHandoff asks for a handoff once three recovery attempts have
     * completed.
     */
    public static final int FLIGHT_STALL_MAX_RECOVERY_ATTEMPTS = 3;
    /** A recovery may not ratchet the dragon into an implausible uncontrolled climb. */
    public static final double FLIGHT_STALL_MAX_RECOVERY_ALTITUDE_GAIN = 36.0D;
    /** Leaves room for the dragon's body above its ceiling-ray start point. */
    public static final double FLIGHT_STALL_BUILD_HEIGHT_MARGIN = 8.0D;
    /** Absorbs one delayed ground sync without surrendering flight state while the claw remains clear. */
    public static final int GROUND_SUPPORT_PRESENTATION_GRACE_TICKS = 6;
    public static final double AERIAL_ATTACK_MOVE_SPEED = 2.40D;
    /**
     * isUsefulAerialAttackPosition accepts heights from 12 to 26 above the target inclusive; the
     * 18 target sits inside that band.
     */
    public static final double AERIAL_ATTACK_MIN_ALTITUDE = 12.0D;
    public static final double AERIAL_ATTACK_TARGET_ALTITUDE = 18.0D;
    public static final double AERIAL_ATTACK_MAX_ALTITUDE = 26.0D;
    /**
     * The horizontal standoff band is 24 to 40 inclusive, with 31 as the target inside it.
     */
    public static final double AERIAL_ATTACK_MIN_STANDOFF = 24.0D;
    public static final double AERIAL_ATTACK_TARGET_STANDOFF = 31.0D;
    public static final double AERIAL_ATTACK_MAX_STANDOFF = 40.0D;
    public static final double AERIAL_ATTACK_MAX_TARGET_RANGE = 96.0D;
    public static final double AERIAL_ATTACK_RETENTION_RANGE = 120.0D;
    public static final int AERIAL_ATTACK_INITIAL_DELAY_TICKS = 8;
    public static final int AERIAL_ATTACK_COOLDOWN_TICKS = 34;
    /** Delays the release long enough for both wing kinematics and line-of-sight to settle. */
    public static final int AERIAL_PLASMA_RELEASE_DELAY_TICKS = 6;
    public static final int AERIAL_REPOSITION_TICKS = 24;
    public static final double AERIAL_STAGE_RETARGET_DISTANCE = 12.0D;
    public static final double AERIAL_TARGET_LEAD_TICKS = 10.0D;
    public static final double AERIAL_REPOSITION_ANGLE_DEGREES = 60.0D;
    /**
     * directFlightTargetSpeed caps AI speed at move modifier × 0.62; landingReachBudget uses the
     * same factor per tick.
     */
    public static final double AI_DIRECT_SPEED_PER_MOVE_MODIFIER = 0.62D;
    /**
     * Per-call blend for acceleratedFlightComponent: 28 percent of the gap to the requested
     * velocity.
     */
    public static final double AI_FLIGHT_ACCELERATION = 0.28D;
    /**
     * Near the target AI speed becomes distance × 0.22, tapering to zero: 2 blocks away gives
     * 0.44, below the 0.62 cap for a modifier of 1.
     */
    public static final double AI_DIRECT_ARRIVAL_FACTOR = 0.22D;
    public static final int AI_FLIGHT_MAX_YAW_CHANGE = 16;
    public static final double FOLLOW_FLIGHT_MOVE_SPEED = 1.70D;
    public static final double LONG_FLIGHT_MOVE_SPEED = 1.85D;
    public static final double LONG_FLIGHT_LANDING_SPEED = 1.35D;
    public static final double LONG_FLIGHT_MIN_DISTANCE = 96.0D;
    public static final double LONG_FLIGHT_MAX_DISTANCE = 180.0D;
    public static final double LONG_FLIGHT_MIN_ALTITUDE_GAIN = 14.0D;
    public static final double LONG_FLIGHT_MAX_ALTITUDE_GAIN = 30.0D;
    public static final int LONG_FLIGHT_MINIMUM_DURATION_TICKS = 240;
    /**
     * Exclusive bound for the random offset, so longFlightDurationTicks spans 240 to 700 ticks and
     * its top equals LONG_FLIGHT_MAXIMUM_DURATION_TICKS.
     */
    public static final int LONG_FLIGHT_RANDOM_DURATION_TICKS = 461;
    public static final int LONG_FLIGHT_MAXIMUM_DURATION_TICKS = 700;
    /** Fail-safe bound on a long flight. */
    public static final int LONG_FLIGHT_DURATION_TICKS = LONG_FLIGHT_MAXIMUM_DURATION_TICKS;
    public static final int LONG_FLIGHT_LANDING_RESERVE_TICKS = 80;
    public static final double LONG_FLIGHT_EMERGENCY_LANDING_MIN_DISTANCE = 8.0D;
    public static final double LONG_FLIGHT_EMERGENCY_LANDING_MAX_DISTANCE = 48.0D;
    public static final int LONG_FLIGHT_EMERGENCY_SEARCH_BUDGET_TICKS = 160;
    /** Reserves margin for aerodynamic acceleration, bounded damping, and final collision sync. */
    public static final double LONG_FLIGHT_LANDING_REACH_SAFETY_FACTOR = 0.75D;
    public static final double LONG_FLIGHT_DESCENT_START_DISTANCE = 14.0D;
    public static final int LONG_FLIGHT_WANDER_INTERVAL_TICKS = 100;
    public static final int LONG_FLIGHT_DESTINATION_ATTEMPTS = 64;
    public static final double LONG_FLIGHT_LEVEL_WAYPOINT_TOLERANCE = 14.0D;
    /** Roll bound for the free-roaming cruise/hover split. */
    public static final int ROAMING_AERIAL_ACTIVITY_ROLL_BOUND = 10;
    public static final int ROAMING_HOVER_ROLLS = 2;
    public static final int ROAMING_HOVER_MINIMUM_TICKS = 40;
    /**
     * Exclusive bound, so roamingHoverTicks spans 40 to 100 ticks.
     */
    public static final int ROAMING_HOVER_RANDOM_TICKS = 61;
    /**
     * Each dampedHoverComponent call keeps 86 percent of the velocity; ten calls leave about 22
     * percent.
     */
    public static final double ROAMING_HOVER_VELOCITY_DAMPING = 0.86D;
    public static final double LONG_FLIGHT_EMERGENCY_DESCENT_SPEED = -0.28D;
    public static final double LONG_FLIGHT_LANDING_APPROACH_CLEARANCE = 18.0D;
    /** Prevents a noisy target-height sample from switching between formal land and sit placement. */
    public static final double LONG_FLIGHT_LANDING_APPROACH_TOLERANCE = 5.0D;
    /**
     * isDivingMotion needs vertical speed at or below -0.16 together with horizontal speed squared
     * above 0.04.
     */
    public static final double DIVE_VERTICAL_SPEED_THRESHOLD = -0.16D;
    /**
     * Lower bound of divePresentationPitchDegrees, which clamps dive pitch to 45..58.
     */
    public static final float DIVE_MIN_PRESENTATION_PITCH_DEGREES = 45.0F;
    /**
     * Keeps body and wing attitudes inside their source art's supported posture while presenting
     * fully committed descents at or beyond the 45-degree presentation floor.
     */
    public static final float MAX_FLIGHT_DIVE_PITCH_DEGREES = 58.0F;
    /** Keeps upward flight attitude well below the dive cap. */
    public static final float MAX_FLIGHT_CLIMB_PITCH_DEGREES = 32.0F;
    public static final float FLIGHT_PITCH_LERP = 0.14F;
    /**
     * landingVerticalSpeed bands: above 8 blocks descend at -0.42, above 3 at -0.22, above 0 at
     * -0.065, and at or below the ground at -0.04.
     */
    public static final double LANDING_DIVE_HEIGHT = 8.0D;
    public static final double LANDING_FLARE_HEIGHT = 3.0D;
    public static final double LANDING_HIGH_DESCENT_SPEED = -0.42D;
    public static final double LANDING_MID_DESCENT_SPEED = -0.22D;
    public static final double LANDING_FLARE_DESCENT_SPEED = -0.065D;
    public static final double LANDING_TOUCHDOWN_DESCENT_SPEED = -0.04D;
    public static final double LANDING_MAX_HORIZONTAL_SPEED = 0.28D;
    public static final double LANDING_FLARE_HORIZONTAL_SPEED = 0.10D;
    /**
     * Per-call blend for acceleratedLandingComponent, 24 percent of the gap.
     */
    public static final double LANDING_VELOCITY_ACCELERATION = 0.24D;
    /**
     * Within this horizontal distance of the target, landingDescentDirection keeps the current
     * heading instead of steering at the point.
     */
    public static final double LANDING_TARGET_PASS_THROUGH_RADIUS = 0.75D;
    /**
     * Weight of the target direction in landingDescentDirection's per-call blend; the current
     * heading keeps 0.82.
     */
    public static final double LANDING_DIRECTION_BLEND = 0.18D;
    public static final int OPEN_GROUND_RADIUS = 6;
    public static final int OPEN_GROUND_SAMPLE_STEP = 2;
    public static final int OPEN_GROUND_CLEARANCE_BLOCKS = 7;
    public static final int OPEN_GROUND_MAX_TERRAIN_VARIATION = 1;
    /**
     * mountedFlightSpeed multiplies the flying-speed attribute by this: an attribute of 1.65 gives
     * 0.693.
     */
    public static final float MOUNTED_FLIGHT_CRUISE_SPEED_MULTIPLIER = 0.42F;
    /**
     * waterEscapeTargetSpeed returns distance × 0.08 capped here, so the cap applies from 2.25
     * blocks out.
     */
    public static final double WATER_ESCAPE_MOVE_SPEED = 0.18D;
    /**
     * Per-call blend for acceleratedWaterComponent, 20 percent of the gap.
     */
    public static final double WATER_ESCAPE_ACCELERATION = 0.20D;
    /**
     * boundedWaterVelocity scales x and z together down to this horizontal magnitude, keeping
     * their direction.
     */
    public static final double WATER_ESCAPE_MAX_HORIZONTAL_SPEED = 0.20D;
    /**
     * A moving-water BFS sample may continue to contain a previously reached neighbor before its
     * block column is resampled. Keep this shallow so inertia cannot immerse the dragon and rebuild
     * the original passive-float ceiling.
     */
    public static final double WATER_ESCAPE_MAX_UPWARD_SPEED = 0.16D;
    /**
     * Downward bound in boundedWaterVelocity; the upward bound is 0.16.
     */
    public static final double WATER_ESCAPE_MAX_DOWNWARD_SPEED = 0.14D;
    public static final double WATER_ESCAPE_SURFACE_SPEED = 0.09D;
    public static final double WATER_ESCAPE_IMMERSION_SPEED = 0.045D;
    /**
     * A shallow adjacent water surface is only a few blocks away. Bounding the directional bias keeps
     * deep shores from producing an uncontrolled near-vertical launch artifact.
     */
    public static final double WATER_ESCAPE_BANK_CLIMB_SPEED = 0.18D;
    /**
     * Evaluates to 2.25, the same upper rise that canUseShallowBankExit computes inline and the
     * same value as WATER_ESCAPE_STEP_HEIGHT.
     */
    public static final double WATER_ESCAPE_BANK_MAX_RISE = GROUND_STEP_HEIGHT + 1.0D;
    public static final double WATER_ESCAPE_BANK_MOVE_MODIFIER = 0.42D;
    /** Lets pathfinding model the ordinary two-block shore entry as one bounded surface hop. */
    public static final double WATER_ESCAPE_STEP_HEIGHT = 2.25D;
    public static final int WATER_ESCAPE_MAX_SEARCH_RADIUS = 64;
    public static final int WATER_ESCAPE_RESCAN_TICKS = 40;
    public static final int WATER_EXIT_RECOVERY_TICKS = 100;
    public static final int LANDING_FOOTPRINT_RADIUS = 2;
    public static final int LANDING_CLEARANCE_BLOCKS = 4;
    public static final int LANDING_MAX_TERRAIN_VARIATION = 1;
    /**
     * canSnapSitLanding allows a height of -0.10 to 0.70 and at most 0.90 horizontal distance,
     * with a clear body.
     */
    public static final double SIT_LANDING_SNAP_MAX_HEIGHT = 0.70D;
    public static final double SIT_LANDING_SNAP_MAX_HORIZONTAL_DISTANCE = 0.90D;
    /**
     * forcedSitDescentVelocity descends at least this fast and multiplies horizontal velocity by
     * 0.72 per call.
     */
    public static final double SIT_FORCED_DESCENT_SPEED = -0.14D;
    public static final double SIT_FORCED_DESCENT_HORIZONTAL_DAMPING = 0.72D;

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private NightFuryFlightRules() {}

    /**
     * An AI takeoff needs ground contact and no water or bubble contact; nothing else is weighed.
     */
    public static boolean shouldBeginAiTakeoff(boolean onGround, boolean inWaterOrBubble) {
        return onGround && !inWaterOrBubble;
    }

    /**
     * Non-finite input is rejected before comparison; vertical input must be strictly above 0.05
     * and the dragon launchable.
     */
    public static boolean shouldBeginMountedTakeoff(boolean launchable, double verticalInput) {
        if (!Double.isFinite(verticalInput)) {
            throw new IllegalArgumentException("Vertical input must be finite");
        }
        return launchable && verticalInput > TAKEOFF_INPUT_THRESHOLD;
    }

    /**
     * Any one of the three support signals counts as a launch surface.
     */
    public static boolean hasMountedLaunchSurface(
            boolean onGround,
            boolean verticalCollisionBelow,
            boolean substantialSupport) {
        return onGround || verticalCollisionBelow || substantialSupport;
    }

    /**
     * A launch counts as airborne only with no launch surface and no water.
     */
    public static boolean isAirborneMountedLaunch(
            boolean hasLaunchSurface,
            boolean inWater) {
        return !hasLaunchSurface && !inWater;
    }

    /**
     * Shorter form: treats the start as not airborne and the departure as clear, so only a surface
     * or water can accept a takeoff.
     */
    public static boolean canAcceptMountedTakeoff(
            boolean hasLaunchSurface,
            boolean inWater,
            boolean alreadyFlying) {
        return canAcceptMountedTakeoff(
                hasLaunchSurface, inWater, false, alreadyFlying, true);
    }

    /** An active authored takeoff animation cannot be restarted or merged into recovery. */
    public static boolean canAcceptMountedTakeoff(
            boolean hasLaunchSurface,
            boolean inWater,
            boolean airborne,
            boolean alreadyFlying) {
        // Delegates with departureClear true, so unlike the three-argument form an airborne start
        // is accepted.
        return canAcceptMountedTakeoff(
                hasLaunchSurface, inWater, airborne, alreadyFlying, true);
    }

    /** A launch needs a clear departure and a surface, water, or an airborne start. */
    public static boolean canAcceptMountedTakeoff(
            boolean hasLaunchSurface,
            boolean inWater,
            boolean airborne,
            boolean alreadyFlying,
            boolean departureClear) {
        // Already flying or a blocked departure rejects outright; otherwise any of surface, water
        // or airborne suffices. Example: no surface, dry, airborne, clear, not flying is accepted.
        return departureClear
                && !alreadyFlying
                && (hasLaunchSurface || inWater || airborne);
    }

    /**
     * Maps rider pitch and movement axes to a 3D vector: forward is split by pitch into vertical
     * and horizontal parts, strafe stays horizontal, and the result is scaled down to length 1
     * when longer.
     */
    public static MountedFlightInput mountedFlightInput(float pitch, float strafe, float forward) {
        if (!Float.isFinite(pitch) || !Float.isFinite(strafe) || !Float.isFinite(forward)) {
            throw new IllegalArgumentException("Mounted flight input must be finite");
        }
        // Pitch is clamped to [-80, 70] before trigonometry, so looking straight down still keeps
        // cos 70 ≈ 0.34 of forward as horizontal motion.
        float clampedPitch = Math.max(-MAX_MOUNTED_CLIMB_PITCH_DEGREES, Math.min(MAX_MOUNTED_DIVE_PITCH_DEGREES, pitch));
        double radians = Math.toRadians(clampedPitch);
        // Positive pitch points the nose down, so the sign is flipped; a zero forward axis yields
        // +0.0 instead of the signed zero the product could give.
        double vertical = forward == 0.0F
                ? 0.0D
                : -Math.sin(radians) * forward;
        double horizontalForward = Math.cos(radians) * forward;
        double length = Math.sqrt((double) strafe * strafe
                + vertical * vertical
                + horizontalForward * horizontalForward);
        // Only over-length input is normalized: pitch 30, forward 1, strafe 1 gives (1, -0.5,
        // 0.866) of length 1.414, returned as (0.707, -0.354, 0.612). Partial inputs keep their
        // magnitude.
        if (length > 1.0D) {
            return new MountedFlightInput(
                    strafe / length,
                    vertical / length,
                    horizontalForward / length);
        }
        return new MountedFlightInput(strafe, vertical, horizontalForward);
    }

    /**
     * Either axis strictly above 0.05 in magnitude counts as movement; both at exactly 0.05 do
     * not.
     */
    public static boolean hasMountedMovementInput(float strafe, float forward) {
        if (!Float.isFinite(strafe) || !Float.isFinite(forward)) {
            throw new IllegalArgumentException("Mounted movement input must be finite");
        }
        return Math.abs(strafe) > MOUNTED_INPUT_DEAD_ZONE
                || Math.abs(forward) > MOUNTED_INPUT_DEAD_ZONE;
    }

    /** Explicit committed descent begins only while W is held and the facing is already below level. */
    public static boolean shouldEnterMountedDive(float pitch, float forward) {
        // Forward must exceed 0.05 and pitch be at least 32 degrees nose-down;
        // nextMountedFlightState adds a pitch-delta requirement on top of this.
        if (!Float.isFinite(pitch) || !Float.isFinite(forward)) {
            throw new IllegalArgumentException("Mounted dive input must be finite");
        }
        return forward > MOUNTED_INPUT_DEAD_ZONE
                && pitch >= MOUNTED_DIVE_ENTER_PITCH_DEGREES;
    }

    /**
     * A committed dive starts only by an explicit high-angle command and hands off to a recovery glide
     * once the pitch lifts below its peak while dive energy or recovery momentum remains.
     */
    public static MountedFlightState nextMountedFlightState(
            MountedFlightState current,
            float pitch,
            float forward,
            float divePeakPitch,
            float pitchDelta,
            float diveEnergy,
            double verticalSpeed,
            double speed,
            double cruiseSpeed,
            boolean takeoffActive) {
        if (current == null || !Float.isFinite(pitch) || !Float.isFinite(forward)
                || !Float.isFinite(divePeakPitch) || !Float.isFinite(pitchDelta)
                || !Float.isFinite(diveEnergy) || !Double.isFinite(verticalSpeed)) {
            throw new IllegalArgumentException("Mounted flight state inputs must be finite");
        }

        // Momentum comes from DragonDiveRules using current and cruise speed, and decides whether
        // leftover dive kinetics can keep DIVE or RECOVERY_GLIDE alive.
        boolean momentum = DragonDiveRules.hasRecoveryMomentum(speed, cruiseSpeed);
        // A takeoff animation must always reach its normal completion state; momentum cannot truncate it.
        if (takeoffActive) {
            return MountedFlightState.FLIGHT;
        }
        // Forward intent uses the same 0.05 dead zone as the other mounted checks.
        boolean forwardCommand = forward > MOUNTED_INPUT_DEAD_ZONE;
        // In DIVE, recovery needs leftover energy or momentum, pitch under 60 and at least 0.5
        // below the peak. Example: peak 50, pitch 49.4, energy 0.3 gives RECOVERY_GLIDE; pitch
        // 49.8 does not.
        if (current == MountedFlightState.DIVE) {
            float recoveryPitch = divePeakPitch - MOUNTED_DIVE_RECOVERY_LIFT_DEGREES;
            boolean recovering = (diveEnergy > 0.0F || momentum)
                    && pitch < 60.0F && pitch <= recoveryPitch;
            if (recovering) {
                return MountedFlightState.RECOVERY_GLIDE;
            }
            // Without recovery, holding forward stays in DIVE; releasing forward stays only with
            // momentum at a pitch of 60 or steeper, otherwise the state drops straight to FLIGHT.
            return forwardCommand || (momentum && pitch >= 60.0F)
                    ? MountedFlightState.DIVE
                    : MountedFlightState.FLIGHT;
        }
        // Re-entering DIVE from recovery needs the normal entry condition plus a pitch increase of
        // at least 0.25 since the previous sample.
        if (current == MountedFlightState.RECOVERY_GLIDE) {
            if (shouldEnterMountedDive(pitch, forward)
                    && pitchDelta >= MOUNTED_DIVE_REENTRY_DELTA_DEGREES) {
                return MountedFlightState.DIVE;
            }
            // Recovery persists on momentum while forward is released, or while forward is held
            // with energy left; forward held with no energy ends in FLIGHT, as does any case
            // without momentum.
            return momentum && (!forwardCommand || diveEnergy > 0.0F)
                    ? MountedFlightState.RECOVERY_GLIDE
                    : MountedFlightState.FLIGHT;
        }
        // From FLIGHT the same entry rule applies, so holding a steady 40-degree pitch with a zero
        // pitch delta does not start a dive.
        if (shouldEnterMountedDive(pitch, forward)
                && pitchDelta >= MOUNTED_DIVE_REENTRY_DELTA_DEGREES) {
            return MountedFlightState.DIVE;
        }
        return MountedFlightState.FLIGHT;
    }

    /** Presentation treats a forward command at or above the climb presentation pitch as a strong climb. */
    public static boolean shouldUseMountedClimb(float pitch, float forward) {
        if (!Float.isFinite(pitch) || !Float.isFinite(forward)) {
            throw new IllegalArgumentException("Mounted climb input must be finite");
        }
        // Upward pitch is negative, so -18 or steeper nose-up with forward held counts as a climb;
        // -10 does not.
        return forward > MOUNTED_INPUT_DEAD_ZONE
                && pitch <= MOUNTED_CLIMB_PRESENTATION_PITCH_DEGREES;
    }

    /** Keeps the rider projection aligned with the effective cursor pitch without changing gameplay physics. */
    public static float mountedBodyPitch(float riderPitch) {
        if (!Float.isFinite(riderPitch)) {
            throw new IllegalArgumentException("Mounted pitch must be finite");
        }
        // Same [-80, 70] clamp that mountedFlightInput applies, so body and movement share one
        // limit.
        return Math.max(-MAX_MOUNTED_CLIMB_PITCH_DEGREES, Math.min(
                MAX_MOUNTED_DIVE_PITCH_DEGREES,
                riderPitch));
    }

    /** Converts Minecraft's screen-space vertical sign to the body-authored model pitch sign. */
    public static float modelPitchDegrees(float minecraftPitch) {
        if (!Float.isFinite(minecraftPitch)) {
            throw new IllegalArgumentException("Model pitch must be finite");
        }
        // The zero check returns +0.0 instead of the -0.0 that negating zero would give.
        return minecraftPitch == 0.0F ? 0.0F : -minecraftPitch;
    }

    /**
     * Shorter form for ordinary flight, passing diveRecoveryPreferred as false.
     */
    public static boolean canUseForwardGlide(
            boolean hasForwardIntent,
            double horizontalSpeedSquared,
            double verticalSpeed) {
        return canUseForwardGlide(hasForwardIntent, horizontalSpeedSquared, verticalSpeed, false);
    }

    /**
     * Ordinary flight refuses descending or steep glides, but an explicit dive recovery keeps its glide
     * whenever forward intent and horizontal speed remain.
     */
    public static boolean canUseForwardGlide(
            boolean hasForwardIntent,
            double horizontalSpeedSquared,
            double verticalSpeed,
            boolean diveRecoveryPreferred) {
        if (!Double.isFinite(horizontalSpeedSquared) || !Double.isFinite(verticalSpeed)
                || horizontalSpeedSquared < 0.0D) {
            throw new IllegalArgumentException("Glide motion must be finite and non-negative");
        }
        // Forward intent and at least 0.2 horizontal speed are required even during a dive
        // recovery.
        if (!hasForwardIntent || horizontalSpeedSquared < MIN_FORWARD_GLIDE_HORIZONTAL_SPEED_SQUARED) {
            return false;
        }
        if (diveRecoveryPreferred) {
            return true;
        }
        // Outside recovery any descent, however slight, rules out the glide.
        if (verticalSpeed < 0.0D) {
            return false;
        }

        // flightPitchDegrees turns the motion into a climb angle: horizontal 0.3 with vertical
        // 0.05 gives about -9.5 degrees and glides, while vertical 0.08 gives about -14.9 and does
        // not.
        float pitch = flightPitchDegrees(Math.sqrt(horizontalSpeedSquared), verticalSpeed);
        return Math.abs(pitch) <= MAX_FORWARD_GLIDE_PITCH_DEGREES;
    }

    /** The first 96 ticks of each 240-tick cycle flap; the remaining ticks glide. */
    public static boolean isForwardGlideWindow(int presentationTick) {
        if (presentationTick < 0) {
            throw new IllegalArgumentException("Flight presentation tick cannot be negative");
        }
        // Tick 100 lands in the glide window since 100 ≥ 96; tick 250 wraps to 10 and flaps.
        return presentationTick % NightFuryFlightRules.FORWARD_FLIGHT_PRESENTATION_TICKS
                >= NightFuryFlightRules.FORWARD_FLAP_PRESENTATION_TICKS;
    }

    /**
     * Uses the 0.34 cruise blend.
     */
    public static double acceleratedMountedFlightComponent(double current, double requested) {
        return acceleratedMountedFlightComponent(
                current,
                requested,
                MOUNTED_FLIGHT_ACCELERATION);
    }

    public static double acceleratedMountedFlightComponent(
            double current,
            double requested,
            double acceleration) {
        if (!Double.isFinite(current) || !Double.isFinite(requested)) {
            throw new IllegalArgumentException("Mounted flight velocity must be finite");
        }
        // The factor must be in (0, 1]: 1 jumps straight to the requested value and anything above
        // would overshoot it.
        if (!Double.isFinite(acceleration) || acceleration <= 0.0D || acceleration > 1.0D) {
            throw new IllegalArgumentException("Mounted flight acceleration must be in (0, 1]");
        }
        // Linear blend: current 0, requested 1, factor 0.34 gives 0.34, then 0.5644 on the next
        // call.
        return current + (requested - current) * acceleration;
    }

    /** Boost has the strongest authority; dive and climb respond more slowly than cruise. */
    public static double mountedFlightAcceleration(
            boolean activeDive,
            boolean committedClimb,
            boolean boostActive) {
        // Precedence is boost, then dive, then climb; a boosted dive uses 0.50.
        if (boostActive) {
            return MOUNTED_BOOST_ACCELERATION;
        }
        if (activeDive) {
            return MOUNTED_DIVE_ACCELERATION;
        }
        if (committedClimb) {
            return MOUNTED_CLIMB_ACCELERATION;
        }
        return MOUNTED_FLIGHT_ACCELERATION;
    }

    /**
     * Advances dive charge one step from the given state: reset in FLIGHT, charge in DIVE, drain
     * in RECOVERY_GLIDE.
     */
    public static float nextMountedDiveEnergy(
            float current,
            MountedFlightState state,
            int diveTicks) {
        if (!Float.isFinite(current) || state == null) {
            throw new IllegalArgumentException("Mounted dive energy inputs must be finite");
        }
        // diveTicks is checked even for states that ignore it, so the charge rate is always
        // positive.
        if (diveTicks <= 0) {
            throw new IllegalArgumentException("Dive acceleration ticks must be positive");
        }
        // Stored energy is pulled into [0, 1] before stepping, so an out-of-range value cannot
        // carry forward.
        float clampedCurrent = clamp01(current);
        return switch (state) {
            // Leaving both dive states discards all remaining charge at once.
            case FLIGHT -> 0.0F;
            // With diveTicks 40 each step adds 0.025, capped at 1.
            case DIVE -> Math.min(1.0F, clampedCurrent + (1.0F / diveTicks));
            // Drain uses the fixed 55-tick rate, about 0.0182 per step, regardless of diveTicks.
            case RECOVERY_GLIDE -> Math.max(
                    0.0F,
                    clampedCurrent - (1.0F / MOUNTED_DIVE_ENERGY_RECOVERY_TICKS));
        };
    }

    /**
     * Full command strength cannot inject perpetual energy once radial gravity balances the dive.
     * Recovery remains command-independent and owns the decay below equilibrium.
     */
    public static float nextMountedDiveEnergy(
            float current,
            MountedFlightState state,
            int diveTicks,
            double verticalSpeed) {
        if (!Double.isFinite(verticalSpeed)) {
            throw new IllegalArgumentException("Mounted dive vertical speed must be finite");
        }
        // While DIVE descends at -0.035 or slower, or climbs, energy only holds at its clamped
        // value: vertical -0.02 holds, -0.5 charges. Other states delegate unchanged.
        if (state == MountedFlightState.DIVE
                && verticalSpeed >= MOUNTED_RECOVERY_SETTLED_VERTICAL_SPEED) {
            return clamp01(current);
        }
        return nextMountedDiveEnergy(current, state, diveTicks);
    }

    /** Control authority is settled by descent, not cruise speed. */
    public static boolean isMountedRecoverySettled(float diveEnergy, double verticalSpeed) {
        if (!Float.isFinite(diveEnergy) || !Double.isFinite(verticalSpeed)) {
            throw new IllegalArgumentException("Mounted recovery inputs must be finite");
        }
        // Both must hold: energy at most 0.02 and vertical speed at least -0.035, so a drained
        // dragon still sinking at -0.1 is not settled.
        return clamp01(diveEnergy) <= MOUNTED_DIVE_ENERGY_SETTLED
                && verticalSpeed >= MOUNTED_RECOVERY_SETTLED_VERTICAL_SPEED;
    }

    /**
     * Linear from 1 at no energy to maximumMultiplier at full energy: energy 0.5 with 1.7 gives
     * 1.35; energy outside [0, 1] is clamped.
     */
    public static double mountedDiveSpeedMultiplier(
            float diveEnergy,
            double maximumMultiplier) {
        if (!Float.isFinite(diveEnergy) || !Double.isFinite(maximumMultiplier)
                || maximumMultiplier < 1.0D) {
            throw new IllegalArgumentException("Dive speed multiplier inputs must be finite and bounded");
        }
        return 1.0D + ((maximumMultiplier - 1.0D) * clamp01(diveEnergy));
    }

    /**
     * DIVE folds the wings and FLIGHT opens them fully; only RECOVERY_GLIDE depends on pitch.
     */
    public static float mountedWingOpennessTarget(float pitch, MountedFlightState state) {
        if (!Float.isFinite(pitch) || state == null) {
            throw new IllegalArgumentException("Mounted wing inputs must be finite");
        }
        if (state == MountedFlightState.DIVE) {
            return 0.0F;
        }
        if (state == MountedFlightState.FLIGHT) {
            return 1.0F;
        }
        // Wings are closed at the 60-degree neutral pitch and fully open at the full-open pitch.
        float neutralPitch = 60.0F;
        float neutralToOpenRange = neutralPitch - MOUNTED_FULL_WING_OPEN_PITCH_DEGREES;
        // Computes (60 - pitch) / 55: pitch 32.5 gives 0.5, pitch 60 or steeper gives 0, pitch 5
        // or shallower gives 1.
        return clamp01((neutralPitch - pitch) / neutralToOpenRange);
    }

    /**
     * Moves openness toward the target by a fixed step per call, never past it.
     */
    public static float nextMountedWingOpenness(float current, float target) {
        if (!Float.isFinite(current) || !Float.isFinite(target)) {
            throw new IllegalArgumentException("Mounted wing openness must be finite");
        }
        float clampedCurrent = clamp01(current);
        float clampedTarget = clamp01(target);
        // Direction picks the rate: opening uses 0.055, closing or holding uses 0.075.
        float rate = clampedTarget > clampedCurrent
                ? MOUNTED_WING_OPEN_RATE
                : MOUNTED_WING_CLOSE_RATE;
        float delta = clampedTarget - clampedCurrent;
        // Within one step of the target the result snaps onto it, so openness settles instead of
        // oscillating.
        return Math.abs(delta) <= rate
                ? clampedTarget
                : clampedCurrent + Math.copySign(rate, delta);
    }

    /**
     * Rotates the current velocity toward the desired direction by a fraction of the angle between
     * them and eases its magnitude toward targetSpeed; only the direction of the desired vector
     * matters, not its length.
     */
    public static MountedVelocity steerMountedVelocity(
            double currentX,
            double currentY,
            double currentZ,
            double desiredX,
            double desiredY,
            double desiredZ,
            double targetSpeed,
            double directionResponse,
            double speedResponse) {
        // Both responses must lie in (0, 1] and the target speed must be non-negative.
        if (!allFinite(currentX, currentY, currentZ, desiredX, desiredY, desiredZ,
                        targetSpeed, directionResponse, speedResponse)
                || targetSpeed < 0.0D
                || directionResponse <= 0.0D
                || directionResponse > 1.0D
                || speedResponse <= 0.0D
                || speedResponse > 1.0D) {
            throw new IllegalArgumentException("Mounted steering inputs must be finite and bounded");
        }

        double desiredLength = length(desiredX, desiredY, desiredZ);
        // A zero desired direction stops the velocity outright instead of coasting.
        if (desiredLength < 1.0E-7D) {
            return new MountedVelocity(0.0D, 0.0D, 0.0D);
        }
        desiredX /= desiredLength;
        desiredY /= desiredLength;
        desiredZ /= desiredLength;

        double currentSpeed = length(currentX, currentY, currentZ);
        // Speed eases separately from direction: current 1.0, target 2.0, response 0.34 gives
        // 1.34.
        double nextSpeed = currentSpeed + (targetSpeed - currentSpeed) * speedResponse;
        // From rest there is no heading to rotate, so the new speed points straight along the
        // desired direction.
        if (currentSpeed < 1.0E-7D) {
            return new MountedVelocity(
                    desiredX * nextSpeed,
                    desiredY * nextSpeed,
                    desiredZ * nextSpeed);
        }

        currentX /= currentSpeed;
        currentY /= currentSpeed;
        currentZ /= currentSpeed;
        // The dot product is clamped so rounding cannot push acos outside its domain.
        double dot = Math.max(-1.0D, Math.min(1.0D, currentX * desiredX
                + currentY * desiredY
                + currentZ * desiredZ));
        double directionX;
        double directionY;
        double directionZ;
        if (dot > 0.9995D) {
            // Vectors are effectively colinear; linear blending avoids arbitrary cross-product axes.
            directionX = currentX + (desiredX - currentX) * directionResponse;
            directionY = currentY + (desiredY - currentY) * directionResponse;
            directionZ = currentZ + (desiredZ - currentZ) * directionResponse;
        } else {
            // The part of the desired direction perpendicular to the current one defines the
            // rotation plane.
            double axisX = desiredX - currentX * dot;
            double axisY = desiredY - currentY * dot;
            double axisZ = desiredZ - currentZ * dot;
            double axisLength = length(axisX, axisY, axisZ);
            // Exactly opposite directions leave no perpendicular part, so a fixed perpendicular is
            // built: a horizontal one unless the current direction is within about 26 degrees of
            // vertical, where that one would be too short.
            if (axisLength < 1.0E-7D) {
                if (Math.abs(currentY) < 0.9D) {
                    axisX = -currentZ;
                    axisY = 0.0D;
                    axisZ = currentX;
                } else {
                    axisX = 0.0D;
                    axisY = currentZ;
                    axisZ = -currentY;
                }
                axisLength = length(axisX, axisY, axisZ);
            }
            axisX /= axisLength;
            axisY /= axisLength;
            axisZ /= axisLength;

            // Rotate toward the desired direction by a fixed fraction of the remaining angle.
            double turn = Math.acos(dot) * directionResponse;
            directionX = currentX * Math.cos(turn) + axisX * Math.sin(turn);
            directionY = currentY * Math.cos(turn) + axisY * Math.sin(turn);
            directionZ = currentZ * Math.cos(turn) + axisZ * Math.sin(turn);
        }

        // Renormalizing removes rounding drift so the returned magnitude is nextSpeed.
        double directionLength = length(directionX, directionY, directionZ);
        return new MountedVelocity(
                directionX / directionLength * nextSpeed,
                directionY / directionLength * nextSpeed,
                directionZ / directionLength * nextSpeed);
    }

    /** Ordinary cruise turns snappily, controlled recovery is deliberate, and boost is strongly responsive. */
    public static double mountedDirectionResponse(MountedFlightState state, boolean boostActive) {
        if (state == null) {
            throw new IllegalArgumentException("Mounted flight state is required");
        }
        // Boost overrides the state; otherwise cruise uses 0.30, dive 0.20 and recovery 0.10.
        return boostActive ? MOUNTED_BOOST_DIRECTION_RESPONSE : switch (state) {
            case FLIGHT -> MOUNTED_FLIGHT_DIRECTION_RESPONSE;
            case DIVE -> MOUNTED_DIVE_DIRECTION_RESPONSE;
            case RECOVERY_GLIDE -> MOUNTED_RECOVERY_DIRECTION_RESPONSE;
        };
    }

    /** Recovery must visibly decelerate from abnormal dive kinetics unless boost deliberately holds it. */
    public static double mountedSpeedResponse(
            MountedFlightState state,
            boolean boostActive,
            boolean committedClimb) {
        if (state == null) {
            throw new IllegalArgumentException("Mounted flight state is required");
        }
        // Recovery without boost eases speed slowly; every other case reuses
        // mountedFlightAcceleration, so boost gives 0.50 even in recovery.
        if (state == MountedFlightState.RECOVERY_GLIDE && !boostActive) {
            return MOUNTED_RECOVERY_SPEED_RESPONSE;
        }
        return mountedFlightAcceleration(
                state == MountedFlightState.DIVE,
                committedClimb,
                boostActive);
    }

    /**
     * Recovery is a damped handoff, not a command to accelerate back to cruise. Existing faster motion
     * is never increased and boost may target the full dive envelope.
     */
    public static double mountedRecoveryTargetSpeed(
            double currentSpeed,
            double cruiseSpeed,
            double energySpeedCap,
            boolean boostActive) {
        // An energySpeedCap below cruiseSpeed is rejected, which keeps the returned range ordered.
        if (!allFinite(currentSpeed, cruiseSpeed, energySpeedCap)
                || currentSpeed < 0.0D
                || cruiseSpeed < 0.0D
                || energySpeedCap < cruiseSpeed) {
            throw new IllegalArgumentException("Mounted recovery speeds must be finite and ordered");
        }
        if (boostActive) {
            return energySpeedCap;
        }
        // With cruise 0.7 and cap 1.19: current 0.5 targets 0.7, current 1.0 holds at 1.0, current
        // 1.5 is trimmed to 1.19.
        return currentSpeed <= cruiseSpeed
                ? cruiseSpeed
                : Math.min(currentSpeed, energySpeedCap);
    }

    /**
     * Dive energy biases motion downward. The retained horizontal component remains nonzero, so
     * commitment cannot degenerate into a zero-direction plunge through {@link #steerMountedVelocity}.
     */
    public static DiveWeight mountedDiveWeight(float diveEnergy) {
        if (!Float.isFinite(diveEnergy)) {
            throw new IllegalArgumentException("Dive progress must be finite");
        }
        // Energy is clamped and squared, so weight grows slowly at first: 0.5 gives retention
        // 0.955 and bias 0.07, full energy gives 0.82 and 0.28.
        double progress = Math.max(0.0D, Math.min(1.0D, diveEnergy));
        double commitment = progress * progress;
        double horizontalLoss = 1.0D
                - MOUNTED_DIVE_HORIZONTAL_RETENTION_AT_FULL_COMMITMENT;
        return new DiveWeight(
                1.0D - (horizontalLoss * commitment),
                MOUNTED_DIVE_VERTICAL_BIAS_AT_FULL_COMMITMENT * commitment);
    }

    /**
     * Builds the pitch shown on the model from physical pitch, emphasizing dives, recoveries,
     * steep climbs or boost, then scales by a strength percentage and clamps to ±82; reducedMotion
     * skips the emphasis but not the scaling or clamp.
     */
    public static float mountedVisualPitchDegrees(
            float physicalPitch,
            float diveEnergy,
            float wingOpenness,
            MountedFlightState state,
            boolean boostActive,
            int strengthPercent,
            boolean reducedMotion) {
        if (!Float.isFinite(physicalPitch) || !Float.isFinite(diveEnergy)
                || !Float.isFinite(wingOpenness) || state == null) {
            throw new IllegalArgumentException("Mounted visual pitch inputs must be finite");
        }
        float committedDiveEnergy = clamp01(diveEnergy);
        float openness = clamp01(wingOpenness);
        float emphasized = physicalPitch;
        // A charged DIVE shows at least 45 + 14 × energy: energy 0.5 with physical pitch 40 shows
        // 52.
        if (!reducedMotion && state == MountedFlightState.DIVE && committedDiveEnergy > 0.0F) {
            float diveVisualPitch = MOUNTED_DIVE_MIN_VISUAL_PITCH_DEGREES
                    + (MOUNTED_DIVE_VISUAL_PITCH_BIAS_DEGREES * committedDiveEnergy);
            emphasized = Math.max(diveVisualPitch, physicalPitch);
        } else if (!reducedMotion && state == MountedFlightState.RECOVERY_GLIDE) {
            float diveVisualPitch = MOUNTED_DIVE_MIN_VISUAL_PITCH_DEGREES
                    + (MOUNTED_DIVE_VISUAL_PITCH_BIAS_DEGREES * committedDiveEnergy);
            float diveEntryPitch = Math.max(diveVisualPitch, physicalPitch);
            emphasized = diveEntryPitch + ((physicalPitch - diveEntryPitch) * openness);
        } else if (!reducedMotion
                && physicalPitch <= MOUNTED_CLIMB_PRESENTATION_PITCH_DEGREES) {
            // Steep climbs are exaggerated by 1.16; a DIVE with zero energy also falls through to
            // this and the boost check.
            emphasized = physicalPitch * MOUNTED_CLIMB_VISUAL_PITCH_SCALE;
        } else if (!reducedMotion && boostActive) {
            // Boost tilts the nose 5 degrees down only when no other emphasis applied.
            emphasized = physicalPitch + MOUNTED_BOOST_VISUAL_PITCH_BIAS_DEGREES;
        }
        // Strength is clamped to 0..150 percent: 150 percent of 60 degrees is 90, then clamped to
        // 82, and zero flattens the pitch entirely.
        float strength = Math.max(0, Math.min(150, strengthPercent)) / 100.0F;
        return Math.max(
                -MAX_MOUNTED_VISUAL_PITCH_DEGREES,
                Math.min(MAX_MOUNTED_VISUAL_PITCH_DEGREES, emphasized * strength));
    }

    /**
     * Chooses an animation playback rate from state, dive energy, climb and boost.
     */
    public static double mountedAnimationSpeed(
            MountedFlightState state,
            float diveEnergy,
            boolean committedClimb,
            boolean boostActive,
            boolean reducedMotion) {
        if (state == null || !Float.isFinite(diveEnergy)) {
            throw new IllegalArgumentException("Mounted animation inputs must be finite");
        }
        // Recovery animation slows from 1.3 toward 1.0 as energy drains.
        double recoverySpeed = 1.0D
                + ((MOUNTED_DIVE_ANIMATION_SPEED - 1.0D)
                        * clamp01(diveEnergy));
        double responsiveSpeed = switch (state) {
            case DIVE -> MOUNTED_DIVE_ANIMATION_SPEED;
            case RECOVERY_GLIDE -> recoverySpeed;
            // Boost and climb affect only FLIGHT, and boost wins when both hold.
            case FLIGHT -> boostActive ? MOUNTED_BOOST_ANIMATION_SPEED
                    : committedClimb ? MOUNTED_CLIMB_ANIMATION_SPEED : 1.0D;
        };
        if (!reducedMotion) {
            return responsiveSpeed;
        }
        // Reduced motion keeps 35 percent of the increase: dive 1.3 becomes 1.105.
        return 1.0D + ((responsiveSpeed - 1.0D) * 0.35D);
    }

    /**
     * Multiplies base speed by boost × dive capped at 2.5: base 0.693, boost 1.5, dive 1.7 gives
     * 2.55, capped to 2.5, so 1.7325.
     */
    public static float boundedMountedFlightSpeed(
            float baseFlightSpeed,
            float boostMultiplier,
            double diveSpeedMultiplier) {
        if (!Float.isFinite(baseFlightSpeed) || !Float.isFinite(boostMultiplier)
                || !Double.isFinite(diveSpeedMultiplier) || baseFlightSpeed < 0.0F
                || boostMultiplier <= 0.0F || diveSpeedMultiplier <= 0.0D) {
            throw new IllegalArgumentException("Mounted flight speed factors must be finite and positive");
        }
        double combinedMultiplier = Math.min(
                MOUNTED_COMBINED_SPEED_MULTIPLIER_CAP,
                boostMultiplier * diveSpeedMultiplier);
        return (float) (baseFlightSpeed * combinedMultiplier);
    }

    /** Removes synchronization-frame yaw spikes without delaying human-scale steering by game ticks. */
    public static float boundedMountedHeadingDeltaDegrees(float previousYaw, float currentYaw) {
        if (!Float.isFinite(previousYaw) || !Float.isFinite(currentYaw)) {
            throw new IllegalArgumentException("Mounted headings must be finite");
        }
        // Java's % keeps the dividend's sign, so the raw delta lies in (-360, 360) and is folded
        // into [-180, 180): previous 350, current 10 gives -340, then 20, then the 12-degree cap.
        float delta = (currentYaw - previousYaw) % 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        return Math.max(
                -MOUNTED_MAX_TURN_SAMPLE_DEGREES,
                Math.min(MOUNTED_MAX_TURN_SAMPLE_DEGREES, delta));
    }

    /**
     * Exponential smoothing of the per-sample heading change toward the latest sample.
     */
    public static float smoothedMountedTurnRateDegrees(float current, float headingDelta) {
        if (!Float.isFinite(current) || !Float.isFinite(headingDelta)) {
            throw new IllegalArgumentException("Mounted turn rates must be finite");
        }
        // Both inputs are clamped to ±12 so a stale or spiking value cannot dominate.
        current = Math.max(
                -MOUNTED_MAX_TURN_SAMPLE_DEGREES,
                Math.min(MOUNTED_MAX_TURN_SAMPLE_DEGREES, current));
        headingDelta = Math.max(
                -MOUNTED_MAX_TURN_SAMPLE_DEGREES,
                Math.min(MOUNTED_MAX_TURN_SAMPLE_DEGREES, headingDelta));
        // Each call closes a quarter of the gap: a rate of 8 with no new turn decays to 6, then
        // 4.5.
        float next = current + ((headingDelta - current)
                * MOUNTED_TURN_RATE_SMOOTHING);
        // Snaps to zero only when both the new sample and the smoothed value are under 0.02, so a
        // small steady turn is kept.
        if (Math.abs(headingDelta) < MOUNTED_TURN_RATE_STOP_DEGREES
                && Math.abs(next) < MOUNTED_TURN_RATE_STOP_DEGREES) {
            return 0.0F;
        }
        return next;
    }

    /** Enter banking on a meaningful turn and exit below a lower threshold to avoid visual chatter. */
    public static boolean shouldUseMountedBank(float turnRateDegrees, boolean currentlyBanking) {
        if (!Float.isFinite(turnRateDegrees)) {
            throw new IllegalArgumentException("Mounted turn rate must be finite");
        }
        float threshold = currentlyBanking
                ? MOUNTED_BANK_EXIT_TURN_RATE_DEGREES
                : MOUNTED_BANK_ENTER_TURN_RATE_DEGREES;
        // At a rate of 1.0, a level dragon stays level while a banking one keeps banking.
        return Math.abs(turnRateDegrees) >= threshold;
    }

    /**
     * Positive turn rate means increasing yaw, which is clockwise from above. Clockwise presentation
     * rolls the model's right outward and therefore produces the negative roll convention used here.
     */
    public static float mountedBankTargetDegrees(float turnRateDegrees, boolean banking) {
        if (!Float.isFinite(turnRateDegrees)) {
            throw new IllegalArgumentException("Mounted turn rate must be finite");
        }
        if (!banking) {
            return 0.0F;
        }
        // Rate 3 gives -9.5 degrees, and rate -8 saturates to +19.
        float normalized = Math.max(
                -1.0F,
                Math.min(1.0F, turnRateDegrees / MOUNTED_FULL_BANK_TURN_RATE_DEGREES));
        return -normalized * MOUNTED_MAX_BANK_DEGREES;
    }

    /**
     * Eases the bank angle toward its target by a fixed fraction per call.
     */
    public static float nextMountedBankDegrees(float current, float target) {
        if (!Float.isFinite(current) || !Float.isFinite(target)) {
            throw new IllegalArgumentException("Mounted bank angles must be finite");
        }
        current = Math.max(-MOUNTED_MAX_BANK_DEGREES, Math.min(MOUNTED_MAX_BANK_DEGREES, current));
        target = Math.max(-MOUNTED_MAX_BANK_DEGREES, Math.min(MOUNTED_MAX_BANK_DEGREES, target));
        // Returning to level, with a target of exactly 0, uses the slower 0.10 response.
        float response = target == 0.0F
                ? MOUNTED_BANK_RETURN_RESPONSE
                : MOUNTED_BANK_RESPONSE;
        float next = current + ((target - current) * response);
        // The small tail under 0.05 is cut to zero only on the way back to level.
        if (target == 0.0F && Math.abs(next) < MOUNTED_BANK_STOP_DEGREES) {
            return 0.0F;
        }
        return Math.max(-MOUNTED_MAX_BANK_DEGREES, Math.min(MOUNTED_MAX_BANK_DEGREES, next));
    }

    /** Starts recovery high enough for later ordinary obstacle and terrain clearances to finish. */
    public static double initialFlightRecoveryCeiling(
            double navigationStartY,
            double destinationY,
            double maximumBuildY) {
        validateFlightRecoveryHeights(navigationStartY, destinationY, maximumBuildY);
        // The ceiling is 36 above the higher of start and destination, but never above the build
        // limit less 8: start 70, destination 90, build limit 320 gives min(312, 126) = 126.
        double maximumSafeY = maximumBuildY - FLIGHT_STALL_BUILD_HEIGHT_MARGIN;
        return Math.min(maximumSafeY, Math.max(navigationStartY, destinationY)
                + FLIGHT_STALL_MAX_RECOVERY_ALTITUDE_GAIN);
    }

    /**
     * Raises the ceiling as the dragon progresses; the max with the current ceiling means it never
     * lowers it.
     */
    public static double extendFlightRecoveryCeiling(
            double currentCeilingY,
            double progressedY,
            double maximumBuildY) {
        validateFlightRecoveryHeights(currentCeilingY, progressedY, maximumBuildY);
        double maximumSafeY = maximumBuildY - FLIGHT_STALL_BUILD_HEIGHT_MARGIN;
        // Ceiling 126 with progress to 100 becomes 136; progress to 80 leaves 126.
        return Math.min(maximumSafeY, Math.max(currentCeilingY,
                progressedY + FLIGHT_STALL_MAX_RECOVERY_ALTITUDE_GAIN));
    }

    /**
     * Caps a recovery target height at the ceiling.
     */
    public static double boundedFlightRecoveryY(double targetY, double ceilingY) {
        if (!Double.isFinite(targetY) || !Double.isFinite(ceilingY)) {
            throw new IllegalArgumentException("Flight recovery heights must be finite");
        }
        return Math.min(targetY, ceilingY);
    }

    /**
     * Three or more completed attempts request a handoff; zero to two do not.
     */
    public static boolean shouldRequestFlightRecoveryHandoff(int completedRecoveryAttempts) {
        if (completedRecoveryAttempts < 0) {
            throw new IllegalArgumentException("Flight recovery attempts cannot be negative");
        }
        return completedRecoveryAttempts >= FLIGHT_STALL_MAX_RECOVERY_ATTEMPTS;
    }

    /** A useful position needs line of sight inside both the standoff and altitude bands. */
    public static boolean isUsefulAerialAttackPosition(
            double horizontalDistance, double heightAboveTarget, boolean hasLineOfSight) {
        if (!Double.isFinite(horizontalDistance) || !Double.isFinite(heightAboveTarget)
                || horizontalDistance < 0.0D) {
            throw new IllegalArgumentException("Aerial attack geometry must be finite and non-negative");
        }
        // All bounds are inclusive; a negative height passes validation but fails the altitude
        // band.
        return hasLineOfSight
                && horizontalDistance >= AERIAL_ATTACK_MIN_STANDOFF
                && horizontalDistance <= AERIAL_ATTACK_MAX_STANDOFF
                && heightAboveTarget >= AERIAL_ATTACK_MIN_ALTITUDE
                && heightAboveTarget <= AERIAL_ATTACK_MAX_ALTITUDE;
    }

    /**
     * Linear map of a unit random in [0, 1]: 0 gives 96, 0.5 gives 138, 1 gives 180.
     */
    public static double longFlightDistance(double unitRandom) {
        validateUnitRandom(unitRandom);
        return LONG_FLIGHT_MIN_DISTANCE
                + ((LONG_FLIGHT_MAX_DISTANCE - LONG_FLIGHT_MIN_DISTANCE) * unitRandom);
    }

    /**
     * Same mapping onto 14..30: 0.5 gives 22.
     */
    public static double longFlightAltitudeGain(double unitRandom) {
        validateUnitRandom(unitRandom);
        return LONG_FLIGHT_MIN_ALTITUDE_GAIN
                + ((LONG_FLIGHT_MAX_ALTITUDE_GAIN - LONG_FLIGHT_MIN_ALTITUDE_GAIN) * unitRandom);
    }

    /**
     * Offset 0..460 gives 240..700 ticks.
     */
    public static int longFlightDurationTicks(int randomOffset) {
        if (randomOffset < 0 || randomOffset >= LONG_FLIGHT_RANDOM_DURATION_TICKS) {
            throw new IllegalArgumentException("Long-flight random offset is outside its bound");
        }
        return LONG_FLIGHT_MINIMUM_DURATION_TICKS + randomOffset;
    }

    /** A two-in-ten roll produces a brief hover; the remaining rolls cruise. */
    public static RoamingAerialActivity roamingAerialActivity(int roll) {
        if (roll < 0 || roll >= ROAMING_AERIAL_ACTIVITY_ROLL_BOUND) {
            throw new IllegalArgumentException("Roaming aerial activity roll is outside its bound");
        }
        // Rolls 0 and 1 hover; 2 to 9 cruise.
        return roll < ROAMING_HOVER_ROLLS
                ? RoamingAerialActivity.HOVER
                : RoamingAerialActivity.CRUISE;
    }

    /**
     * Offset 0..60 gives 40..100 ticks.
     */
    public static int roamingHoverTicks(int randomOffset) {
        if (randomOffset < 0 || randomOffset >= ROAMING_HOVER_RANDOM_TICKS) {
            throw new IllegalArgumentException("Roaming hover random offset is outside its bound");
        }
        return ROAMING_HOVER_MINIMUM_TICKS + randomOffset;
    }

    /**
     * One damping step; repeated calls decay velocity geometrically toward zero.
     */
    public static double dampedHoverComponent(double currentVelocity) {
        if (!Double.isFinite(currentVelocity)) {
            throw new IllegalArgumentException("Hover velocity must be finite");
        }
        return currentVelocity * ROAMING_HOVER_VELOCITY_DAMPING;
    }

    /**
     * Tapers escape speed near the target: 1 block gives 0.08, 3 blocks hit the 0.18 cap.
     */
    public static double waterEscapeTargetSpeed(double horizontalDistance) {
        if (!Double.isFinite(horizontalDistance) || horizontalDistance < 0.0D) {
            throw new IllegalArgumentException("Water escape distance must be finite and non-negative");
        }
        return Math.min(WATER_ESCAPE_MOVE_SPEED, horizontalDistance * 0.08D);
    }

    /**
     * Closes 20 percent of the gap to the target velocity per call.
     */
    public static double acceleratedWaterComponent(double current, double target) {
        if (!Double.isFinite(current) || !Double.isFinite(target)) {
            throw new IllegalArgumentException("Water escape velocity must be finite");
        }
        return current + ((target - current) * WATER_ESCAPE_ACCELERATION);
    }

    /** Applies only water-specific caps; normal airborne motion is deliberately left untouched. */
    public static WaterVelocity boundedWaterVelocity(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Water velocity must be finite");
        }
        // Horizontal speed is limited as a vector: x 0.3 and z 0.4, of length 0.5, scale by 0.4 to
        // 0.12 and 0.16.
        double horizontal = Math.hypot(x, z);
        if (horizontal > WATER_ESCAPE_MAX_HORIZONTAL_SPEED) {
            double scale = WATER_ESCAPE_MAX_HORIZONTAL_SPEED / horizontal;
            x *= scale;
            z *= scale;
        }
        // Vertical speed is clamped separately, to -0.14 downward and 0.16 upward.
        return new WaterVelocity(
                x,
                Math.max(-WATER_ESCAPE_MAX_DOWNWARD_SPEED, Math.min(WATER_ESCAPE_MAX_UPWARD_SPEED, y)),
                z);
    }

    /** Shallow shorelines remain ordinary grounded movement. */
    public static float waterExitStepHeight(float baseStepHeight, boolean waterExitActive) {
        if (!Float.isFinite(baseStepHeight) || baseStepHeight < 0.0F) {
            throw new IllegalArgumentException("Step height must be finite and non-negative");
        }
        // While a water exit is active the step height becomes at least 2.25; a higher base is
        // kept.
        return waterExitActive ? Math.max(baseStepHeight, (float) WATER_ESCAPE_STEP_HEIGHT) : baseStepHeight;
    }

    /**
     * Decides whether a shore column can be climbed onto directly out of the water.
     */
    public static boolean canUseShallowBankExit(
            boolean horizontallyBlockedByLowShore,
            boolean dryFootprintRecorded,
            boolean finalBodyClear,
            double columnTopRise) {
        // The rise must lie in -0.35..2.25 with a recorded dry footprint and a clear body; above
        // 0.55 it also needs blocking by a low shore, so a rise of 1.5 counts only when blocked.
        return dryFootprintRecorded && finalBodyClear
                && Double.isFinite(columnTopRise)
                && columnTopRise >= -0.35D
                && columnTopRise <= GROUND_STEP_HEIGHT + 1.0D
                && (horizontallyBlockedByLowShore || columnTopRise <= 0.55D);
    }

    /**
     * Speed for AI direct flight is the lower of a modifier cap and a distance-based arrival
     * speed: modifier 1 and distance 2 give min(0.62, 0.44) = 0.44; at 10 blocks the 0.62 cap
     * applies.
     */
    public static double directFlightTargetSpeed(
            double moveModifier,
            double horizontalDistance) {
        if (!Double.isFinite(moveModifier) || !Double.isFinite(horizontalDistance)
                || moveModifier < 0.0D || horizontalDistance < 0.0D) {
            throw new IllegalArgumentException("Flight speed inputs must be finite and non-negative");
        }
        return Math.min(
                moveModifier * AI_DIRECT_SPEED_PER_MOVE_MODIFIER,
                horizontalDistance * AI_DIRECT_ARRIVAL_FACTOR);
    }

    /** Scales the baseline decision speed by the installed flying-speed attribute. */
    public static double effectiveAiFlightMoveModifier(
            double moveModifier, double flyingSpeedAttribute) {
        if (!Double.isFinite(moveModifier) || !Double.isFinite(flyingSpeedAttribute)
                || moveModifier < 0.0D || flyingSpeedAttribute < 0.0D) {
            throw new IllegalArgumentException("Flight modifier and attribute must be finite and non-negative");
        }
        // An attribute of 1.65 leaves the modifier unchanged, 3.3 doubles it and 0 gives zero.
        return moveModifier * flyingSpeedAttribute / BASE_FLIGHT_SPEED;
    }

    /** Conservative horizontal reach for the ticks that remain before landing. */
    public static double landingReachBudget(double effectiveMoveModifier, int ticksRemaining) {
        if (!Double.isFinite(effectiveMoveModifier) || effectiveMoveModifier < 0.0D
                || ticksRemaining < 0) {
            throw new IllegalArgumentException("Landing reach inputs must be finite and non-negative");
        }
        // Modifier 1 over 80 ticks gives 1 × 0.62 × 80 × 0.75 = 37.2 blocks.
        return effectiveMoveModifier * AI_DIRECT_SPEED_PER_MOVE_MODIFIER * ticksRemaining
                * LONG_FLIGHT_LANDING_REACH_SAFETY_FACTOR;
    }

    /**
     * Closes 28 percent of the gap per call.
     */
    public static double acceleratedFlightComponent(double current, double requested) {
        if (!Double.isFinite(current) || !Double.isFinite(requested)) {
            throw new IllegalArgumentException("Flight velocity must be finite");
        }
        return current + ((requested - current) * AI_FLIGHT_ACCELERATION);
    }

    /**
     * Picks a descent speed from height above ground, slower the closer to touchdown.
     */
    public static double landingVerticalSpeed(double heightAboveGround) {
        if (!Double.isFinite(heightAboveGround)) {
            throw new IllegalArgumentException("Landing height must be finite");
        }
        // Bands use strict lower bounds: exactly 8 blocks uses the mid speed, exactly 3 the flare
        // speed, and 0 or below the touchdown speed.
        if (heightAboveGround > LANDING_DIVE_HEIGHT) {
            return LANDING_HIGH_DESCENT_SPEED;
        }
        if (heightAboveGround > LANDING_FLARE_HEIGHT) {
            return LANDING_MID_DESCENT_SPEED;
        }
        if (heightAboveGround > 0.0D) {
            return LANDING_FLARE_DESCENT_SPEED;
        }
        return LANDING_TOUCHDOWN_DESCENT_SPEED;
    }

    /** A clear, minimally separated seat anchor can safely end the long-flight descent. */
    public static boolean canSnapSitLanding(
            double heightAboveGround,
            double horizontalDistance,
            boolean bodyClear) {
        if (!Double.isFinite(heightAboveGround) || !Double.isFinite(horizontalDistance)
                || horizontalDistance < 0.0D) {
            throw new IllegalArgumentException("SIT landing geometry must be finite and non-negative");
        }
        // A small negative height down to -0.10 still qualifies, so a slight drop below the anchor
        // can snap.
        return bodyClear
                && heightAboveGround >= -0.10D
                && heightAboveGround <= SIT_LANDING_SNAP_MAX_HEIGHT
                && horizontalDistance <= SIT_LANDING_SNAP_MAX_HORIZONTAL_DISTANCE;
    }

    /** Direct descent for rider-controlled SIT landing. */
    public static WaterVelocity forcedSitDescentVelocity(
            double currentX, double currentY, double currentZ) {
        if (!Double.isFinite(currentX) || !Double.isFinite(currentY)
                || !Double.isFinite(currentZ)) {
            throw new IllegalArgumentException("SIT descent velocity must be finite");
        }
        // Keeps an already faster descent but forces at least -0.14: y -0.3 stays, y 0.1 becomes
        // -0.14; horizontal motion keeps 72 percent per call.
        return new WaterVelocity(
                currentX * SIT_FORCED_DESCENT_HORIZONTAL_DAMPING,
                Math.min(currentY, SIT_FORCED_DESCENT_SPEED),
                currentZ * SIT_FORCED_DESCENT_HORIZONTAL_DAMPING);
    }

    /**
     * Keeps long landings on a bounded locomotion slope. The target altitude remains the floor: a very
     * short horizontal run may reach it more quickly, but cannot require an effectively vertical dive.
     */
    public static double terminalLandingApproachY(
            double currentY,
            double surfaceY,
            double clearance,
            double horizontalDistance) {
        if (!Double.isFinite(currentY) || !Double.isFinite(surfaceY)
                || !Double.isFinite(clearance) || !Double.isFinite(horizontalDistance)
                || clearance < 0.0D || horizontalDistance < 0.0D) {
            throw new IllegalArgumentException("Landing approach geometry must be finite and non-negative");
        }
        double targetY = surfaceY + clearance;
        // tan 58° is about 1.60 blocks of drop per block of run: current 100, surface 64,
        // clearance 2, run 10 gives max(66, about 84) = about 84.
        double maximumDescent = horizontalDistance
                * Math.tan(Math.toRadians(MAX_FLIGHT_DIVE_PITCH_DEGREES));
        return Math.max(targetY, currentY - maximumDescent);
    }

    /** During final horizontal settling, makes the descent angle a safety bound rather than a fixed rate. */
    public static double boundedLandingVerticalSpeed(
            double requestedDescent, double horizontalSpeed) {
        if (!Double.isFinite(requestedDescent) || !Double.isFinite(horizontalSpeed)
                || horizontalSpeed < 0.0D) {
            throw new IllegalArgumentException("Landing speeds must be finite and non-negative");
        }
        // Horizontal speed 0.1 allows at most 0.16 descent, so a requested -0.42 becomes -0.16;
        // zero horizontal speed allows no descent.
        double maximumDescent = horizontalSpeed
                * Math.tan(Math.toRadians(MAX_FLIGHT_DIVE_PITCH_DEGREES));
        return Math.max(requestedDescent, -maximumDescent);
    }

    /** Prevents an altitude-driven descent from collapsing into a purely vertical final drop. */
    public static double minimumLandingHorizontalSpeed(double requestedDescent) {
        if (!Double.isFinite(requestedDescent)) {
            throw new IllegalArgumentException("Landing speed must be finite");
        }
        // Inverse of the same slope: descent -0.42 needs at least about 0.262 horizontal speed,
        // while level or climbing input needs none.
        return Math.abs(Math.min(0.0D, requestedDescent))
                / Math.tan(Math.toRadians(MAX_FLIGHT_DIVE_PITCH_DEGREES));
    }

    /**
     * Scales only the final touchdown approach. Distant traversal remains unchanged, but a short final
     * run decelerates with altitude so the descent can flatten before it reaches the ground.
     */
    public static double landingHorizontalSpeed(
            double heightAboveGround,
            double horizontalDistance,
            double descentSpeed,
            double cruiseSpeed) {
        if (!Double.isFinite(heightAboveGround) || !Double.isFinite(horizontalDistance)
                || !Double.isFinite(descentSpeed) || !Double.isFinite(cruiseSpeed)
                || horizontalDistance < 0.0D || cruiseSpeed < 0.0D) {
            throw new IllegalArgumentException("Landing geometry and speeds must be finite and non-negative");
        }
        // Floor that keeps the descent within the 58-degree slope.
        double minimumForAngle = minimumLandingHorizontalSpeed(descentSpeed);
        // Geometry speed spreads the remaining run over the remaining drop so both finish
        // together: height 6, run 12, descent -0.22 gives 0.44; with run 1 it is about 0.037 and
        // the 0.1375 angle floor applies.
        double geometrySpeed = heightAboveGround > 1.0E-5D
                ? (Math.abs(Math.min(0.0D, descentSpeed)) * horizontalDistance / heightAboveGround)
                : minimumForAngle;
        // Cruise speed caps the result and wins even over the angle floor.
        return Math.min(cruiseSpeed, Math.max(minimumForAngle, geometrySpeed));
    }

    /** Keeps a formal descent tied to its reachable landing target. */
    public static HorizontalDirection landingDescentDirection(
            double targetX,
            double targetZ,
            double currentVelocityX,
            double currentVelocityZ,
            double fallbackX,
            double fallbackZ) {
        if (!Double.isFinite(targetX) || !Double.isFinite(targetZ)
                || !Double.isFinite(currentVelocityX) || !Double.isFinite(currentVelocityZ)
                || !Double.isFinite(fallbackX) || !Double.isFinite(fallbackZ)) {
            throw new IllegalArgumentException("Landing direction must be finite");
        }
        // Target coordinates are an offset from the dragon, since their own length is used as the
        // distance.
        double targetDistance = Math.hypot(targetX, targetZ);
        double currentSpeed = Math.hypot(currentVelocityX, currentVelocityZ);
        // Without horizontal velocity the heading points at the target, or along the normalized
        // fallback when the target is also at the dragon.
        if (currentSpeed < 1.0E-6D) {
            return targetDistance > 1.0E-6D
                    ? new HorizontalDirection(targetX / targetDistance, targetZ / targetDistance)
                    : normalizedHorizontalDirection(fallbackX, fallbackZ);
        }
        double currentDirectionX = currentVelocityX / currentSpeed;
        double currentDirectionZ = currentVelocityZ / currentSpeed;
        // Within 0.75 of the target the current heading is kept, so passing over the point cannot
        // spin the dragon around.
        if (targetDistance <= LANDING_TARGET_PASS_THROUGH_RADIUS) {
            return new HorizontalDirection(currentDirectionX, currentDirectionZ);
        }

        double targetDirectionX = targetX / targetDistance;
        double targetDirectionZ = targetZ / targetDistance;
        // The blend is 82 percent current and 18 percent target: heading (1, 0) with target (0, 1)
        // gives (0.82, 0.18), normalized to about (0.977, 0.214).
        double dot = currentDirectionX * targetDirectionX
                + currentDirectionZ * targetDirectionZ;
        if (dot < -0.95D) {
            // A near reversal has no stable turning side; perpendicular steering is smoother.
            targetDirectionX = -currentDirectionZ;
            targetDirectionZ = currentDirectionX;
        }
        return normalizedHorizontalDirection(
                currentDirectionX * (1.0D - LANDING_DIRECTION_BLEND)
                        + targetDirectionX * LANDING_DIRECTION_BLEND,
                currentDirectionZ * (1.0D - LANDING_DIRECTION_BLEND)
                        + targetDirectionZ * LANDING_DIRECTION_BLEND);
    }

    /**
     * Falls back to (0, 1) when the vector is too short to normalize.
     */
    private static HorizontalDirection normalizedHorizontalDirection(double x, double z) {
        double length = Math.hypot(x, z);
        return length < 1.0E-6D
                ? new HorizontalDirection(0.0D, 1.0D)
                : new HorizontalDirection(x / length, z / length);
    }

    /**
     * Closes 24 percent of the gap per call.
     */
    public static double acceleratedLandingComponent(double current, double requested) {
        if (!Double.isFinite(current) || !Double.isFinite(requested)) {
            throw new IllegalArgumentException("Landing velocity must be finite");
        }
        return current + ((requested - current) * LANDING_VELOCITY_ACCELERATION);
    }

    /**
     * Unlike most rules here, a non-finite or non-positive attribute returns 0 instead of
     * throwing.
     */
    public static float mountedFlightSpeed(double flyingSpeedAttribute) {
        if (!Double.isFinite(flyingSpeedAttribute) || flyingSpeedAttribute <= 0.0D) {
            return 0.0F;
        }
        // Scales the flying-speed attribute into mounted cruise speed.
        return (float) (flyingSpeedAttribute * MOUNTED_FLIGHT_CRUISE_SPEED_MULTIPLIER);
    }

    public static float flightPitchDegrees(double horizontalSpeed, double verticalSpeed) {
        if (!Double.isFinite(horizontalSpeed) || !Double.isFinite(verticalSpeed)
                || horizontalSpeed < 0.0D) {
            throw new IllegalArgumentException("Flight motion must be finite with non-negative horizontal speed");
        }
        // Near-zero motion on both axes reports level pitch.
        if (horizontalSpeed < 1.0E-5D && Math.abs(verticalSpeed) < 1.0E-5D) {
            return 0.0F;
        }
        // Minecraft pitch is positive when the nose points downward.
        float desiredPitch = (float) (-Math.atan2(verticalSpeed, Math.max(1.0E-5D, horizontalSpeed))
                * (180.0D / Math.PI));
        // Negating a zero angle yields -0.0, which this returns as +0.0. Horizontal 0.3 with
        // vertical -0.3 gives 45 degrees.
        if (desiredPitch == 0.0F) {
            return 0.0F;
        }
        // Clamped to -32 for climbs and 58 for dives, so a straight vertical drop of about 90
        // degrees reports 58.
        return Math.max(
                -MAX_FLIGHT_CLIMB_PITCH_DEGREES,
                Math.min(MAX_FLIGHT_DIVE_PITCH_DEGREES, desiredPitch));
    }

    /**
     * True only for descent at or below -0.16 with horizontal speed above 0.2; a vertical drop
     * with no forward motion is not a dive.
     */
    public static boolean isDivingMotion(double horizontalSpeedSquared, double verticalSpeed) {
        if (!Double.isFinite(horizontalSpeedSquared) || !Double.isFinite(verticalSpeed)
                || horizontalSpeedSquared < 0.0D) {
            throw new IllegalArgumentException("Dive motion must be finite and non-negative");
        }
        return verticalSpeed <= DIVE_VERTICAL_SPEED_THRESHOLD
                && horizontalSpeedSquared > MIN_FORWARD_GLIDE_HORIZONTAL_SPEED_SQUARED;
    }

    /**
     * An explicit dive shows regardless of motion, and motion alone also qualifies; isDivingMotion
     * runs first, so invalid motion still throws.
     */
    public static boolean isDivePresentationActive(
            boolean explicitDive,
            double horizontalSpeedSquared,
            double verticalSpeed) {
        boolean verticalMotionDive = isDivingMotion(horizontalSpeedSquared, verticalSpeed);
        return explicitDive || verticalMotionDive;
    }

    /** Normalizes every differentiated dive state to the observed profile's steep presentation range. */
    public static float divePresentationPitchDegrees(float physicalPitch) {
        if (!Float.isFinite(physicalPitch)) {
            throw new IllegalArgumentException("Dive pitch must be finite");
        }
        // Physical pitch 20 shows as 45, and 70 as 58.
        return Math.max(
                DIVE_MIN_PRESENTATION_PITCH_DEGREES,
                Math.min(MAX_FLIGHT_DIVE_PITCH_DEGREES, physicalPitch));
    }

    /**
     * Fixed 40-tick interval.
     */
    public static int engagedVolleyIntervalTicks() {
        return 40;
    }

    /**
     * Both ends are inclusive: exactly 0 and exactly 1 are accepted.
     */
    private static void validateUnitRandom(double unitRandom) {
        if (!Double.isFinite(unitRandom) || unitRandom < 0.0D || unitRandom > 1.0D) {
            throw new IllegalArgumentException("Random sample must be finite and between zero and one");
        }
    }

    /**
     * Returns false at the first NaN or infinite value.
     */
    private static boolean allFinite(double... values) {
        for (double v : values) {
            if (!Double.isFinite(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Euclidean length of a 3D vector.
     */
    private static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Requires a build limit above the 8-block margin so the safe ceiling is positive; the two
     * heights need only be finite.
     */
    private static void validateFlightRecoveryHeights(
            double firstY, double secondY, double maximumBuildY) {
        if (!Double.isFinite(firstY) || !Double.isFinite(secondY)
                || !Double.isFinite(maximumBuildY)
                || maximumBuildY <= FLIGHT_STALL_BUILD_HEIGHT_MARGIN) {
            throw new IllegalArgumentException(
                    "Flight recovery heights must be finite and inside the world");
        }
    }

    /**
     * Mounted flight modes; nextMountedFlightState moves between them and the mounted energy,
     * wing, steering and presentation rules switch on them.
     */
    public enum MountedFlightState {
        FLIGHT,
        DIVE,
        RECOVERY_GLIDE
    }

    /**
     * Outcome of roamingAerialActivity.
     */
    public enum RoamingAerialActivity {
        CRUISE,
        HOVER
    }

    /**
     * Plain velocity triple; forcedSitDescentVelocity also returns this type.
     */
    public record WaterVelocity(double x, double y, double z) {}

    /**
     * Velocity from steerMountedVelocity; speed() is its Euclidean length.
     */
    public record MountedVelocity(double x, double y, double z) {
        public double speed() {
            return Math.sqrt(x * x + y * y + z * z);
        }
    }

    /**
     * Rider input after mountedFlightInput, with length at most 1.
     */
    public record MountedFlightInput(double strafe, double vertical, double forward) {}

    /** Final-turn motion is nonzero across the dive window while orientation can lead velocity. */
    public record DiveWeight(double horizontalRetention, double verticalBias) {}

    /**
     * Unit horizontal heading returned by the landing direction rules.
     */
    public record HorizontalDirection(double x, double z) {}
}
