package com.vallerel.common.entity.boss;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.projectile.RedDeathLavaProjectile;
import com.vallerel.common.internal.BDAResource;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3230;

import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class RedDeathEntity extends class_1588
        implements BlueEntity, class_1432, DragonAnimationDiagnosticSource, DragonNavigationAccess,
                DragonAwarenessAccess {

    /**
     * The flight flag splits the base loops between grounded poses and airborne ones.
     */
    enum BaseAnimationRoute {
        SLEEP(false),
        IDLE(false),
        FLY_UP(true),
        FLY(true);
        private final boolean flight;

        BaseAnimationRoute(boolean pFlight) {
            flight = pFlight;
        }

        boolean isFlight() {
            return flight;
        }
    }

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();

    /**
     * This is the experience the boss drops on death.
     */
    public static final int EXPERIENCE_REWARD = 12_000;
    /**
     * The size multiplier scales the boss relative to a base-sized dragon.
     */
    public static final float SIZE_MULTIPLIER = 10.0F;
    public static final double ARENA_RADIUS = 318.0;
    public static final double PLAYER_ACTIVATION_RADIUS = 400.0;
    public static final double TARGET_RETENTION_RADIUS = 450.0;
    public static final float RESTING_YAW = -90.0F;

    static final double ORBIT_RADIUS = 285.0;
    private static final double ORBIT_ALTITUDE_VARIANCE = 12.0;
    private static final double MIN_ORBIT_WAYPOINT_STEP = 0.42;
    private static final double ORBIT_WAYPOINT_STEP_VARIANCE = 0.08;
    private static final double ORBIT_WAYPOINT_REACH = 32.0;
    static final double BOSS_MINIMUM_COMBAT_RADIUS = 270.0;
    private static final double CORE_ROUTE_ANGULAR_STEP = 0.36;
    private static final double MOUNTAIN_OVERFLIGHT_HEIGHT = 200.0;
    private static final double BUILD_CEILING_MARGIN = 24.0;
    /**
     * Combat limits are nested. Attacks need at least 270 blocks of distance, the soft leash sits
     * at 300, the hard leash at the arena radius of 318, and the orbit at 285 lies between the
     * combat minimum and the soft leash.
     */
    private static final double GROUND_ATTACK_MINIMUM_RADIUS = 270.0;
    static final double BOSS_SOFT_LEASH_RADIUS = 300.0;
    static final double ROOT_STOPPING_MARGIN = 12.0;
    /**
     * The hard leash is tied to the arena radius, so growing the arena also widens the leash.
     */
    static final double HARD_LEASH_RADIUS = ARENA_RADIUS;
    private static final double RESTING_LAUNCH_CORRIDOR_RADIUS = 96.0;
    private static final double FIRE_MIN_RANGE = 24.0;
    private static final double FIRE_RANGE = 320.0;
    private static final double GROUNDED_PURSUIT_MOUTH_HEIGHT = 30.0;
    private static final double AIRBORNE_PURSUIT_MOUTH_HEIGHT = 8.0;
    private static final double GROUNDED_BITE_MOUTH_HEIGHT = 0.0;
    private static final double AIRBORNE_BITE_MOUTH_HEIGHT = 0.0;

    @Override
    public DragonAutonomousNavigation dragonNavigation() {
        return autonomousNavigation;
    }

    @Override
    public DragonAwareness dragonAwareness() {
        return awareness;
    }

    /**
     * Staff-tamed dragons follow orders, where sitting lands them and anything else follows. Wild
     * ones fight while they have a target and roam otherwise.
     */
    @Override
    public DragonNavigationSnapshot.Owner autonomousNavigationOwner() {
        if (isStaffTamed()) {
            return getCommand() == DragonCommand.SIT ? DragonNavigationSnapshot.Owner.COMMAND_LAND
                    : DragonNavigationSnapshot.Owner.FOLLOW;
        }
        return method_5968() != null ? DragonNavigationSnapshot.Owner.COMBAT : DragonNavigationSnapshot.Owner.ROAM;
    }

    private static final double PURSUIT_APPROACH_TURN_RADIANS = Math.toRadians(10.0);
    private static final double PURSUIT_MAX_ALTITUDE_ABOVE_TARGET = 56.0;
    /**
     * Recovery aims lower than the 56-block pursuit ceiling, so a climb that has been corrected
     * does not sit right at the limit and trigger again.
     */
    private static final double PURSUIT_RECOVERY_ALTITUDE_ABOVE_TARGET = 44.0;
    private static final double EMERGENCY_DESCENT_MARGIN = 8.0;
    private static final double EMERGENCY_DESCENT_SPEED = 1.25;
    private static final double PURSUIT_LEAD_TICKS = 6.0;
    private static final double PURSUIT_MAX_LEAD = 12.0;
    private static final double PURSUIT_FLANK_REACH = 42.0;
    private static final double PURSUIT_LEASH_MARGIN = 10.0;
    private static final double CRATER_EGRESS_TRIGGER_RADIUS = 90.0;
    /**
     * The release radius is larger than the trigger radius, which gives hysteresis so crater
     * egress does not switch on and off at a single boundary.
     */
    private static final double CRATER_EGRESS_RELEASE_RADIUS = 112.0;
    private static final double CRATER_EGRESS_ROOT_CLEARANCE = 8.0;
    private static final double CRATER_EGRESS_CLIMB_TOLERANCE = 3.0;
    private static final int PURSUIT_RECOVERY_ESCALATION_TICKS = 48;
    private static final int PURSUIT_RECOVERY_COMMIT_TICKS = 64;
    private static final int BLOCKED_LANE_REPLAN_TICKS = 18;

    private static final int FLANK_COMMIT_TICKS = 18;
    private static final double FLANK_DISTANCE = 40.0;
    private static final int COVER_ESCAPE_TICKS = 100;
    private static final double COVER_ESCAPE_ALTITUDE_ABOVE_TARGET = 96.0;
    private static final double STALL_RECOVERY_HORIZONTAL_STEP = 22.0;
    private static final double STALL_RECOVERY_VERTICAL_STEP = 26.0;
    private static final double STALL_RECOVERY_MINIMUM_CLEARANCE_GAIN = 4.0;
    private static final double LOCAL_ROUTE_HORIZON = 24.0;
    private static final double NAVIGATION_HULL_HALF_WIDTH = 20.0;
    private static final double TERRAIN_ROOT_CLEARANCE = 18.0;

    private static final double FIRE_AIM_TURN_RADIANS = Math.toRadians(10.0);
    /**
     * The lock angle is tighter than the turn step, so the aim locks only once it is within 8
     * degrees and does not overshoot past the target.
     */
    private static final double FIRE_AIM_LOCK_RADIANS = Math.toRadians(8.0);
    private static final double FIRE_START_MAX_ANGLE_RADIANS = Math.toRadians(80.0);
    private static final double COMMITTED_FACING_DISTANCE = 128.0;
    private static final double FIRE_TARGET_LEAD_TICKS = 4.0;
    private static final double FIRE_TARGET_MAXIMUM_LEAD = 8.0;
    private static final double OVERFLIGHT_ALTITUDE_TOLERANCE = 10.0;

    private static final double TAKEOFF_SPEED = 0.4829999849200248;
    private static final double CHASE_SPEED = 0.41999998688697815;
    private static final double ORBIT_SPEED = 0.41999998688697815;
    private static final double FIRE_RUN_SPEED = 0.41999998688697815;
    private static final double ROAR_CHASE_SPEED = 0.41999998688697815;
    private static final double SWOOP_SPEED = 0.6509999796748162;
    private static final double BITE_SPEED =
            0.4829999849200248;
    private static final double BITE_START_DISTANCE = 190.0;
    private static final double BITE_HIT_DISTANCE = 14.0;
    private static final double BITE_START_FACING_RADIANS = Math.toRadians(70.0);
    private static final float BITE_DAMAGE = 38.0F;
    private static final float BITE_MOUNT_DAMAGE = 28.0F;
    private static final double BITE_KNOCKBACK = 2.0;
    private static final double RECOVER_SPEED = 0.41999998688697815;
    private static final double RETURN_SPEED = 0.41999998688697815;
    /**
     * Going home uses the same speed as any other return; only the final descent is slower.
     */
    private static final double HOME_RETURN_SPEED = RETURN_SPEED;
    private static final double HOME_DESCENT_SPEED = 0.2729999914765358;
    private static final double HOME_APPROACH_HORIZONTAL_REACH = 28.0;
    private static final double HOME_APPROACH_VERTICAL_REACH = 18.0;
    private static final double HOME_SETTLE_REACH = 2.0;
    private static final int HOME_RETURN_TIMEOUT_TICKS = 1200;

    private static final int WAKE_TICKS = 90;
    private static final int TAKEOFF_PRESSURE_TICKS = 36;
    private static final int CHASE_TICKS = 180;
    private static final int FIRE_WINDUP_TICKS = 47;
    private static final int FIRE_BREATH_TICKS = 66;
    /**
     * The first lava shot goes out on breath tick 2 and then one every 4 ticks. Sixteen shots last
     * until tick 62, inside the 66-tick breath.
     */
    private static final int FIRE_SALVO_START_TICK = 2;
    private static final int FIRE_SALVO_INTERVAL_TICKS = 4;
    private static final int FIRE_SALVO_SHOTS = 16;
    private static final int FIRE_COOLDOWN_TICKS = 18;
    private static final int FIRE_RECOVER_TICKS = 10;
    private static final int MIN_CHASE_BEFORE_FIRE_TICKS = 8;
    static final int MIN_CHASE_BEFORE_BITE_TICKS = 12;
    private static final int SWOOP_TICKS = 48;
    static final int BITE_TICKS = 50;
    /**
     * After tick 30 the bite stops re-aiming, which gives the target about ten ticks to move out
     * of the locked line before the window opens.
     */
    private static final int BITE_AIM_LOCK_TICK = 30;
    /**
     * A bite can only land between ticks 38 and 42, a five-tick window centred on tick 40, and all
     * of it falls within the 50-tick bite.
     */
    private static final int BITE_HIT_WINDOW_START_TICK = 38;
    private static final int BITE_HIT_TICK = 40;
    private static final int BITE_HIT_WINDOW_END_TICK = 42;
    /**
     * The warning cue comes 12 ticks before the hit tick, so at tick 28 of the bite. The snap cue
     * comes 2 ticks before, at tick 38, the same tick the hit window opens.
     */
    private static final int BITE_WARNING_LEAD_TICKS = BITE_HIT_TICK - 28;
    private static final int BITE_SNAP_CUE_LEAD_TICKS = BITE_HIT_TICK - 38;
    private static final double BITE_MAXIMUM_AIM_LEAD = 24.0;
    static final int BITE_RETRY_COOLDOWN_TICKS = 44;
    private static final int BITE_CONNECTED_COOLDOWN_TICKS = 80;
    private static final int INITIAL_BITE_DELAY_TICKS = 80;
    static final int RECOVER_TICKS = 26;
    private static final int ROAR_TICKS = 92;
    private static final int MIN_ROAR_DELAY_TICKS = 300;
    /**
     * Roar delays run from 300 to 500 ticks when the variance is drawn as a bound of 201 on top of
     * the minimum.
     */
    private static final int ROAR_DELAY_VARIANCE_TICKS = 201;
    private static final int DISENGAGE_DELAY_TICKS = 6000;
    private static final int RENDER_TICK_TICKET_RADIUS = 2;
    private static final int RENDER_TICK_TICKET_TIMEOUT_TICKS = 40;
    /**
     * Tickets are keyed by the boss UUID and expire after 40 ticks unless renewed, so chunks that
     * stop being renewed are released without explicit cleanup.
     */
    private static final class_3230<UUID> RENDER_TICK_TICKET = class_3230.method_20628(
            "bda_red_death_render",
            UUID::compareTo,
            RENDER_TICK_TICKET_TIMEOUT_TICKS
    );
    /**
     * Radius 0 loads only the single chunk that holds a sampled sight point.
     */
    private static final int LINE_OF_SIGHT_TICKET_RADIUS = 0;
    private static final int LINE_OF_SIGHT_TICKET_TIMEOUT_TICKS = 40;
    private static final int MAX_LINE_OF_SIGHT_TICKET_CHUNKS = 64;
    /**
     * Radius 0 keeps only the ticketed chunk itself loaded. Line-of-sight requests are capped at
     * 64 chunks.
     */
    private static final class_3230<UUID> LINE_OF_SIGHT_TICKET = class_3230.method_20628(
            "bda_red_death_line_of_sight",
            UUID::compareTo,
            LINE_OF_SIGHT_TICKET_TIMEOUT_TICKS
    );

    /**
     * Registration order of these synced keys fixes their ids, so the order must match on client
     * and server. Adding or reordering keys shifts every id after them.
     */
    private static final class_2940<Boolean> ENGAGED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13323);
    private static final class_2940<Byte> COMBAT_PHASE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13319);
    private static final class_2940<Float> FIRE_YAW =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13320);
    private static final class_2940<Float> FIRE_PITCH =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> FIRE_POSE_TICK =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13327);

    // Synced base and action animation transitions with their start times, used to pose the hitboxes.
    private static final class_2940<String> HITBOX_BASE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    /**
     * The previous base animation and its start time are kept so the hitbox pose can blend out of
     * the old animation during a transition.
     */
    private static final class_2940<String> HITBOX_PREVIOUS_BASE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<Long> HITBOX_BASE_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_BASE_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<String> HITBOX_ACTION =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<String> HITBOX_PREVIOUS_ACTION =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<Long> HITBOX_ACTION_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_ACTION_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    // Last sampled hitbox pose and the inputs it was computed from.
    private RedDeathModelPose.Snapshot cachedHitboxPose;
    private RedDeathModelPose.State cachedHitboxState;
    /**
     * NaN never equals any sample time, so the first hitbox query always recomputes the pose.
     */
    private double cachedHitboxTime = Double.NaN;
    private class_243 cachedHitboxAim;
    private boolean cachedHitboxReleasing;

    private static final class_2940<Boolean> CLIMBING_POSE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13323);

    // ==================== Staff-tamed dragon ====================
    private static final class_2940<Optional<UUID>> STAFF_OWNER =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13313);
    private static final class_2940<String> STAFF_COMMAND =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);

    private @Nullable class_243 staffWanderDestination;
    private int staffWanderUntil;

    private static final class_2960 CONTROLLER =
            BDAResource.resource("controller/red_death.controller.json");

    private static final Animation SLEEP = Animation.begin()
            .thenLoop("animation.bda.red_death.sleep");
    private static final Animation IDLE = Animation.begin()
            .thenLoop("animation.bda.red_death.idle");
    private static final Animation ROAR = Animation.begin()
            .thenPlay("animation.bda.red_death.roar");
    private static final Animation FLY_UP = Animation.begin()
            .thenLoop("animation.bda.red_death.fly_up");
    private static final Animation FLY = Animation.begin()
            .thenLoop("animation.bda.red_death.fly");
    private static final Animation BREATH = Animation.begin()
            .thenPlay("animation.bda.red_death.breath");
    private static final Animation BITE = Animation.begin()
            .thenPlay("animation.bda.red_death.bite");

    private final class_3213 bossEvent;
    private final RedDeathFlightMoveControl flightMoveControl;
    private final Set<UUID> participants = new HashSet<>();
    @Nullable
    private UUID restoredCombatant;
    /**
     * Chunks currently holding sight tickets are tracked separately from those requested this
     * tick, so stale tickets can be worked out from the difference.
     */
    private final Set<class_1923> lineOfSightTicketChunks = new HashSet<>();
    private final Set<class_1923> requestedLineOfSightTicketChunks = new HashSet<>();
    /**
     * There is one slot for each part in RedDeathHitboxLayout, indexed in layout order.
     */
    private final RedDeathHitboxEntity[] hitboxParts = new RedDeathHitboxEntity[RedDeathHitboxLayout.size()];
    private class_2338 arenaCenter;
    private class_2338 beachAnchor;
    private int phaseTicks;
    private int phaseAge;
    private int fireBreathCooldown;
    private int biteCooldown;
    private RedDeathLavaProjectile.Breath dragonBreath = new RedDeathLavaProjectile.Breath();
    /**
     * The default does nothing, so flap cues stay silent until a sound hook is installed; the hook
     * is static and shared by every instance.
     */
    private static Consumer<RedDeathEntity> flapAudio = boss -> {};
    private long flapKeyframeCount;
    /**
     * Long.MIN_VALUE can never be a real start tick, so the first rendered frame is always treated
     * as a new animation.
     */
    private long renderedFlapStart = Long.MIN_VALUE;
    private long renderedFlapCycle = Long.MIN_VALUE;
    private final RedDeathFlapClock serverFlapClock = new RedDeathFlapClock();
    private BaseAnimationRoute serverFlapRoute;
    private final RedDeathFlightPose flightPose = new RedDeathFlightPose();
    @Nullable private class_243 lastFlightPosePosition;
    @Nullable private RedDeathModelPose.WorldFrame previousCombatFrame;
    @Nullable
    private RedDeathModelPose.WorldFrame capturedCombatFrame;
    private int roarCooldown;

    /**
     * The hook replaces any earlier one for all bosses, so installing it once is enough.
     */
    public static void installFlapAudio(Consumer<RedDeathEntity> pAudio) {
        flapAudio = pAudio;
    }

    /**
     * Counts only flaps passed by emitRenderedFlapCue, so it stays zero on the server.
     */
    public long flapKeyframeCount() { return flapKeyframeCount; }

    /** Client side: counts wing flap keyframes while rendering and plays the flap audio once per cycle. */
    public void emitRenderedFlapCue(float partialTick) {
        // Only the client renders, and only flying routes flap; on the server, or while sleeping
        // or idle, nothing is counted or heard.
        if (!method_37908().field_9236 || !hasFlappingAnimation()) return;
        long start = field_6011.method_12789(HITBOX_BASE_STARTED);
        boolean climb = field_6011.method_12789(HITBOX_BASE).equals("fly_up");
        // The climb loop and the level flight loop reach their flap keyframe at different offsets
        // in their cycles, so each gets its own cue time.
        double cue = climb ? 0.764716789493575 : 0.8187068587355576;
        // Age is measured in seconds from the synced base start tick; one tick is taken off so the
        // first rendered frame of a new base sits at zero, and 20 ticks make a second.
        double age = (method_37908().method_8510() + partialTick - 1.0F - start) / 20.0;
        // Flaps repeat on a fixed period of about 2.69 seconds after the first keyframe at cue;
        // before the cue the cycle is -1, which never plays audio. For example, an age of 6.2 s on
        // the fly loop with a cue of about 0.82 s gives floor(5.38 / 2.69) = cycle 2.
        long cycle = age < cue ? -1L : (long) Math.floor((age - cue) / 2.6875056689342403);
        // A change of start tick means the base animation was restarted or replaced, so the
        // remembered cycle from the old animation is no longer comparable.
        if (renderedFlapStart != start) {
            renderedFlapStart = start;
            renderedFlapCycle = cycle;
            // A newly seen animation only counts its current flap if the keyframe was just passed.
            if (cycle < 0L || age - cue - cycle * 2.6875056689342403
                    > 0.075) return;
        } else if (cycle == renderedFlapCycle) {
            return;
        }
        // The cycle is recorded before the check below, so a cycle of -1 is also remembered and
        // the first real flap of a new animation still counts once.
        renderedFlapCycle = cycle;
        if (cycle >= 0L) {
            flapKeyframeCount++;
            flapAudio.accept(this);
        }
    }

    /**
     * The non-flying routes map to an empty animation name, which leaves the flapping decision to
     * RedDeathFlapTiming together with the grounded and alive flags.
     */
    public boolean hasFlappingAnimation() {
        BaseAnimationRoute route = currentBaseAnimationRoute();
        return RedDeathFlapTiming.isFlapping(
                route == BaseAnimationRoute.FLY ? "animation.bda.red_death.fly"
                : route == BaseAnimationRoute.FLY_UP ? "animation.bda.red_death.fly_up" : "",
                method_24828(), method_5805());
    }
    private final RedDeathThreatTracker playerThreat = new RedDeathThreatTracker();
    private long nextPlayerSelectionTick;
    private long roarSoundCount;
    private double orbitAngle;
    private double orbitAltitudeOffset;
    private int orbitDirection = 1;
    private boolean combatDescentCommitted;
    private class_243 pursuitApproachDirection = class_243.field_1353;
    @Nullable private UUID pursuitApproachTargetId;
    private class_243 pursuitFlankDestination = class_243.field_1353;
    private int pursuitFlankTicks;
    @Nullable private UUID pursuitFlankTargetId;
    private int coverEscapeTicks;
    private class_243 coverEscapeStart = class_243.field_1353;
    private class_243 coverEscapeDestination = class_243.field_1353;
    private double coverEscapeCeiling;
    @Nullable private UUID coverEscapeTargetId;
    private int pursuitRecoveryTicks;
    private int pursuitRecoveryCommitTicks;
    private int pursuitRecoveryDirection;
    private boolean pursuitRecoveryDirectionReversed;
    @Nullable private UUID pursuitRecoveryTargetId;
    private boolean craterEgressActive;
    private class_243 craterEgressDirection = class_243.field_1353;
    private double craterEgressClearanceY;
    private int blockedAttackLaneTicks;
    private RedDeathBehaviorRules.Attack lastAttack = RedDeathBehaviorRules.Attack.NONE;
    private class_243 fireAimPoint = class_243.field_1353;
    private class_243 fireAimDirection = class_243.field_1353;
    private boolean fireAimLocked;
    private class_243 biteAimPoint = class_243.field_1353;
    private class_243 biteApproachDirection = class_243.field_1353;
    private boolean biteHitConsumed;
    private boolean biteConnected;
    private boolean biteSnapTelegraphed;
    /**
     * A value of -1 marks that no eligible combatant or home return has been seen yet.
     */
    private long lastEligibleCombatantGameTime = -1L;
    private long homeReturnStartedGameTime = -1L;
    private final Set<class_1923> renderTickTicketChunks = new HashSet<>();
    @Nullable
    private class_1923 pendingFlightTickChunk;
    private long lineOfSightTicketRequestGameTime = Long.MIN_VALUE;
    /**
     * No real tick matches the sentinel, so the first hitbox hit is never merged with an earlier
     * one.
     */
    private long lastHitboxDamageTick = Long.MIN_VALUE;
    @Nullable
    private class_1282 lastHitboxDamageSource;
    @Nullable
    private class_1297 lastHitboxDirectEntity;
    @Nullable
    private class_1297 lastHitboxCausingEntity;
    /**
     * The sentinel forces the first sight query to be computed. The cached sight results below are
     * valid only for this tick and the target UUID that goes with it.
     */
    private long lineOfSightCacheGameTime = Long.MIN_VALUE;
    private boolean combatSightPending;
    private int pendingCombatSightTicks;
    private final RedDeathRoarClock roarClock = new RedDeathRoarClock();
    @Nullable
    private UUID lineOfSightCacheTargetId;
    private boolean flameLineOfSightComputed;
    private boolean flameLineOfSightClear;
    private boolean attackLineOfSightComputed;
    private boolean attackLineOfSightClear;
    @Nullable
    private BaseAnimationRoute lastBaseAnimationRoute;
    private RedDeathActionAnimationRules.Route actionAnimationRoute = RedDeathActionAnimationRules.Route.NEUTRAL;
    private boolean actionAnimationResetPending;
    private boolean sandboxSpawn;
    private boolean islandReadinessQuarantined;
    /**
     * Each flag records whether quarantine itself set that state, so only those states are
     * restored when quarantine ends.
     */
    private boolean islandReadinessQuarantineSetNoAi;
    private boolean islandReadinessQuarantineSetInvulnerable;
    private boolean islandReadinessQuarantineSetInvisible;
    private boolean islandReadinessQuarantineSuppressedBossEvent;
    private AnimatableInstanceCache<?> entityAnimationCache;

}
