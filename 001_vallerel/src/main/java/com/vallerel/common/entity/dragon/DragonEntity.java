package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

/**
 * Entity class that implements every host and access interface listed here. All per-dragon state
 * is held in the fields below, with one separate instance of each helper object per dragon.
 */
public class DragonEntity extends class_1471
        implements BlueEntity, DragonThreat, class_1432, class_1603,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon,
        MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource,
        DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {

    /**
     * Immutable snapshot of the conditions seen at one touchdown. It records both the world game
     * time and the entity's own tick, so the two clocks can be compared later.
     */
    public record TouchdownObservation(
            long gameTime,
            int entityTick,
            boolean mounted,
            boolean belowCollision,
            boolean onGround,
            DragonGroundSupport.Snapshot support,
            float incomingPitch,
            boolean incomingNoGravity) {}

    /**
     * The helper objects below are final and created with the entity, so callers never see them as
     * null.
     */
    private final MountedLandingFrame mountedLandingFrame = new MountedLandingFrame();
    /**
     * Receives this entity while the constructor is still running, so it must not rely on subclass
     * state that is not yet set up.
     */
    private final DragonAutonomousNavigation autonomousNavigation =
            new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();
    private final DragonTerritorialRetreatState territorialRetreat =
            new DragonTerritorialRetreatState();
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
    private final NaturalTamingFeedback naturalTamingFeedback =
            new NaturalTamingFeedback();
    private final NaturalTamingInvitation tamingInvitation =
            new NaturalTamingInvitation();
    /**
     * Null when no invitation is pending. The UUID is stored instead of an entity reference.
     */
    @Nullable
    private UUID pendingInvitationPlayer;
    /**
     * Starts at class_243.field_1353 rather than null, so the field always holds a value even
     * before an invitation is recorded.
     */
    private class_243 invitationPlayerOrigin = class_243.field_1353;
    private int invitationApproachTicks;
    /**
     * Null until a player's invitation has been refused.
     */
    @Nullable
    private UUID refusedInvitationPlayer;
    /**
     * Null while no approach destination has been chosen.
     */
    @Nullable
    private NaturalTamingApproach.Destination invitationDestination;
    private final NaturalTamingTerrain.RouteSelection invitationRoutes =
            new NaturalTamingTerrain.RouteSelection();
    /**
     * This field and the next start at class_243.field_1353 rather than null, so they hold a value
     * even before a destination is chosen.
     */
    private class_243 invitationDestinationPalm = class_243.field_1353;
    private class_243 invitationDestinationOutward = class_243.field_1353;
    private final NaturalTamingContactAdmission invitationContactAdmission =
            new NaturalTamingContactAdmission();
    private boolean invitationContactAnnounced;
    /**
     * This field and the player UUID below are both null when no meal interaction is under way.
     */
    @Nullable
    private class_243 mealInteractionPosition;
    @Nullable
    private UUID mealInteractionPlayer;
    private class_243 mealInteractionPlayerOrigin = class_243.field_1353;
    private int encounterHeadLeadTicks;
    /**
     * Long.MIN_VALUE is lower than any real tick, so the first comparison behaves as if facing was
     * never recorded.
     */
    private long lastStationaryFacingTick = Long.MIN_VALUE;
    private int offeringInspectTicks;
    private int naturalRefusalTicks;
    private int feedingWarningTicks;
    private int dragonLifeStageTicks;
    private DragonJuvenilePanicGoal juvenilePanic;
    /**
     * Default stage used until a value is cached. Keep it a valid DragonLifeStage so reads made
     * before the first update do not see null.
     */
    private DragonLifeStage cachedLifeStage = DragonLifeStage.BROAD_WING;
    /**
     * This value counts only when hasHatchAppearanceSeed is true. A seed of zero is valid, so the
     * flag is what separates "unset" from zero.
     */
    private long hatchAppearanceSeed;
    private boolean hasHatchAppearanceSeed;
    private boolean profilePreviewMode;

    /**
     * Base animation routes. lastBaseAnimationRoute starts at STOP, so the first real route is
     * always a change.
     */
    private enum BaseAnimationRoute {
        STOP,
        DOWNED,
        SLEEP,
        SWIM,
        WALK,
        RUN,
        FLY,
        GLIDE,
        RECOVERY_GLIDE,
        HOVER,
        DIVE,
        SIT,
        IDLE;

        /**
         * Exactly FLY, GLIDE, RECOVERY_GLIDE, HOVER and DIVE count as flight. A new airborne route
         * must be added here, or it will be treated as non-flight.
         */
        private boolean isFlight() {
            return this == FLY
                    || this == GLIDE
                    || this == RECOVERY_GLIDE
                    || this == HOVER
                    || this == DIVE;
        }
    }

    /**
     * Behaviour animation routes. STOP is the starting value of lastBehaviorAnimationRoute.
     */
    private enum BehaviorAnimationRoute {
        STOP,
        EAT,
        BONDING,
        BITE,
        PLASMA,
        OBSERVE,
        WARNING
    }

    /**
     * Static keys are created once, at class initialization, in declaration order. Adding,
     * removing or reordering them changes that order.
     */
    private static final class_2940<class_1799> EATING_ITEM =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13322
            );
    private static final class_2940<class_2338> TAMING_FOOD_BLOCK =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13324
            );
    private static final class_2940<Float> TAMING_FOOD_X =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Float> TAMING_FOOD_Y =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Float> TAMING_FOOD_Z =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Integer> TAMING_PLAYER =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Integer> TAMING_PHASE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    /**
     * Long key, so the phase start can hold a full game-time value without narrowing.
     */
    private static final class_2940<Long> TAMING_PHASE_START =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_39965
            );

    /**
     * Stored as a Byte. Any code value written here must fit within -128..127.
     */
    private static final class_2940<Byte> BEHAVIOR =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );

    /**
     * This key and ACTION_SEQUENCE work together. The sequence lets a repeat of the same action be
     * told apart from the action simply continuing.
     */
    private static final class_2940<Byte> ACTION =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );

    private static final class_2940<Integer> ACTION_SEQUENCE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );

    private static final class_2940<Float> SUSPICION =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

    private static final class_2940<Float> TRUST =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

    private static final class_2940<Boolean> SADDLED =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> BLINKING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    /**
     * Paired with BLINKING. lastPresentedBlinkSequence starts at Integer.MIN_VALUE, so the first
     * synced sequence always reads as new.
     */
    private static final class_2940<Integer> BLINK_SEQUENCE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );

    private static final class_2940<Boolean> GROUND_ENCOUNTER =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Float> ENCOUNTER_BODY_YAW =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Boolean> HEAD_TRACKING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> AERIAL_ATTACKING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> AI_FLIGHT_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> GROUND_STEP_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> BOARDING_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    /**
     * Instance field placed among the static keys. It does not take part in the static
     * initialization order.
     */
    private final DragonMountedRest mountedRest = new DragonMountedRest();
    private static final class_2940<Boolean> MOUNTED_SIT_LANDING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> MOUNTED_RESTING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> MOUNTED_MOTION_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    /**
     * Both vectors start as null, not field_1353. Check them before use.
     */
    private class_243 mountedDepartureLift;
    private class_243 mountedDepartureExit;
    private int mountedDepartureTicks;
    private boolean mountedDepartureStanceLift;
    /**
     * NaN marks "no launch target". Any comparison with NaN is false, so test it with
     * Double.isNaN.
     */
    private double mountedDepartureLaunchTargetY = Double.NaN;
    private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Boolean> MOUNTED_WATER_LAUNCH =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Float> MOUNTED_AIM_YAW =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Float> MOUNTED_AIM_PITCH =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA_MAXIMUM =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Integer> MOUNTED_PLASMA_CHARGE_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    /**
     * Vector3f key. The stored vector holds single-precision components.
     */
    private static final class_2940<Vector3f> FIRING_AIM =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_42237
            );
    private static final class_2940<Boolean> MOUNTED_RANGED_ALIGNING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Integer> MOUNTED_RANGED_COOLDOWN_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Boolean> MOUNTED_BOOST_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Integer> MOUNTED_DIVE_RAMP_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Float> MOUNTED_DIVE_SPEED_MULTIPLIER =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Integer> MOUNTED_BOOST_SPEED_PERCENT =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Boolean> ALLOW_WATER_MOUNTING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Float> MOUNTED_BANK_TARGET_DEGREES =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    /**
     * Byte-valued roll direction, so it only needs a small signed code.
     */
    private static final class_2940<Byte> MOUNTED_BARREL_ROLL_DIRECTION =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );
    private static final class_2940<Float> MOUNTED_BARREL_ROLL_PROGRESS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

    private static final class_2940<Float> AUTONOMOUS_ROLL_DEGREES =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    /**
     * The "O" suffix marks the previous-tick value, kept next to the synced
     * AUTONOMOUS_ROLL_DEGREES.
     */
    private float autonomousRollDegreesO;
    private int autonomousRollElapsed;
    private int autonomousRollDuration;
    private int autonomousRollDirection;
    private int autonomousRollCooldown;
    private double autonomousRollHeading;
    private class_243 autonomousRollDisplacement = class_243.field_1353;
    /**
     * These three ticks start at Integer.MIN_VALUE, so no real entity tick can equal them until
     * they are set. That keeps per-tick work from being skipped on the first tick.
     */
    private int autonomousRollMotionTick = Integer.MIN_VALUE;
    private int autonomousRollAppliedTick = Integer.MIN_VALUE;
    private int autonomousRollInputTick = Integer.MIN_VALUE;
    /**
     * Both correction vectors start at field_1353 rather than null.
     */
    private class_243 autonomousRollInputCorrection = class_243.field_1353;
    private class_243 autonomousRollPreparedStep = class_243.field_1353;

    private static final class_2940<Byte> MOUNTED_FLIGHT_STATE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );

    private static final class_2940<Integer> MOUNTED_LANDING_ANIMATION_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );

    private static final class_2940<Float> MOUNTED_DIVE_ENERGY =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

    private static final class_2940<Float> MOUNTED_WING_OPENNESS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

    private static final class_2940<Boolean> DIVING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> GLIDING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> HOVERING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> WATER_EXITING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> BOLA_RESTRAINED =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Byte> COMMAND =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );

    private static final class_2940<Byte> LIFE_STAGE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );

    private static final class_2940<Integer> APPEARANCE_IDENTITY_HASH =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );

    /**
     * Constants for sit-landing and dismount assist. The tick constants are counts of entity
     * ticks.
     */
    private static final int SIT_LANDING_SEARCH_RADIUS = 32;
    private static final int SIT_LANDING_RETRY_TICKS = 20;
    private static final int STALLED_SIT_FALLBACK_DESCENT_TICKS = 40;
    private static final int LANDING_NO_PROGRESS_TIMEOUT_TICKS = 100;
    private static final int FAILED_LANDING_RETRY_TICKS = 200;
    /**
     * A landing approach counts as progress only when it gains at least 0.50 in distance.
     */
    private static final double LANDING_PROGRESS_DISTANCE = 0.50D;
    /**
     * Squared radius, meant for comparison with squared distances without a square root. 4.0
     * equals a radius of 2.0.
     */
    private static final double FAILED_LANDING_EXCLUSION_RADIUS_SQUARED = 4.0D;
    private static final int AIRBORNE_DISMOUNT_ASSIST_TICKS = 1200;
    /**
     * A negative value is a downward speed. The ascent cap of 0.08 limits upward motion during the
     * assist.
     */
    private static final double AIRBORNE_DISMOUNT_DESCENT_SPEED = -0.11D;
    private static final double AIRBORNE_DISMOUNT_ASCENT_CAP = 0.08D;
    private static final double AIRBORNE_DISMOUNT_HORIZONTAL_CAP = 0.58D;
    /**
     * Upper bound on mounted motion speed. It is larger than the 0.58 horizontal cap used only
     * during dismount assist.
     */
    private static final double MAXIMUM_MOUNTED_MOTION_SPEED = 3.40D;

    /**
     * Looping animations repeat. The playAndHold ones play once and hold their last frame.
     */
    private static final Animation FLY = loop("fly");
    private static final Animation GLIDE = loop("glide");
    private static final Animation BLINK = playAndHold("blink_overlay");
    private static final Animation PLASMA_BLAST = playAndHold("plasma_blast_overlay");
    private static final Animation BITE = playAndHold("bite_overlay");
    private static final Animation EAT = playAndHold("eat");
    private static final Animation EAT_OVERLAY = playAndHold("eat_overlay");
    private static final Animation TAMING_INSPECT = loop("taming_inspect");
    /**
     * Instance flag placed among the static animations. It is not part of their initialization.
     */
    private boolean presentingNaturalInspection;
    private static final Animation SLEEP = loop("sleep");
    private static final Animation SIT = loop("sit");
    private static final Animation DIVE = loop("dive");
    private static final Animation HOVER = loop("hover");
    private static final Animation OBSERVE = loop("observe");
    private static final Animation WARNING = loop("warning");
    private static final Animation BONDING = playAndHold("taming_contact");
    private static final Animation DOWNED = loop("downed");
    private static final Animation IDLE = loop("idle");
    private static final Animation WALK = loop("walk");
    private static final Animation SWIM = loop("swim");

    private static final Animation RUN = loop("run");

    private int actionTicks;

    private int blinkTicks;
    private int feedCooldownTicks;

    /**
     * Each dragon gets its own progress tracker, built with (80, 400). The takeoff tracker uses
     * (100, 400).
     */
    private final DragonNavigationProgress feedReturnProgress =
            new DragonNavigationProgress(80, 400);
    private boolean feedReturnRecoveryAttempted;
    private final DragonNavigationProgress autonomousTakeoffProgress =
            new DragonNavigationProgress(100, 400);
    private int autonomousAerialRecoveryTicks;
    private int rejectedFeedCooldownTicks;
    /**
     * A HashSet, so offering the same UUID twice stores one entry.
     */
    private final Set<UUID> rejectedFeedOfferings =
            new HashSet<>();

    private int ignoredCanceledFeedTicks;
    private int ignoredCanceledFeedCount;
    private int searchTicks;

    private int playerMemoryTicks;

    private int tamingTicks;
    private boolean legacyDefeatDeathPending;
    private int bolaRestraintTicks;
    private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();

    private int urgentFlightUntilTick;
    private boolean threatWarningActive;
    private int crowdBreathCooldownTicks;

    private int sleepTicks;

    private int combatLostSightTicks;

    private int wildAttentionTicks;

    private int wildAttentionCooldownTicks;

    private int wildHuntCooldownTicks;

    private int wildGroundActivityTicks;

    private int ordinaryActiveTicks;
    private final DragonCompanionIdle companionIdle =
            new DragonCompanionIdle();
    private long nextOrdinaryDecisionTick;

    private int wildGroundRestCooldownTicks;
    private int autonomousFlightMotionTick = Integer.MIN_VALUE;
    private int autonomousLandingMotionTick = Integer.MIN_VALUE;

    private int wildGroundHuntLockTicks;
    private final DragonGroundHuntCommitment groundHuntCommitment =
            new DragonGroundHuntCommitment();

    private int wildSitTicks;

    private int waterExitRecoveryTicks;
    @Nullable
    private class_243 waterBankExitTarget;
    private double waterBankExitSurface;
    private int waterBankExitStartedTick;
    @Nullable
    private class_243 rejectedWaterBank;
    private int rejectedWaterBankUntil;
    private int nextWaterBankSearchTick;

    private int mountedWaterBankHandoffTicks;

    private int forwardFlightAnimationTicks;
    private int mountedPlasmaCooldownTicks;
    private int mountedPlasmaReleaseTicks;
    private boolean mountedSecondaryRangedPending;

    /**
     * Long.MIN_VALUE means no ground shot turn has been taken yet.
     */
    private long lastMountedGroundShotTurnTick = Long.MIN_VALUE;

    private boolean mountedPlasmaPresentationPending;
    private int mountedPlasmaAlignmentWaitTicks;
    /**
     * Starts at -1, which is outside any count that starts at zero and goes up, so it is distinct
     * from a charge that has just begun.
     */
    private int mountedPlasmaChargeTicks = -1;
    private float mountedPlasmaReleaseChargeStrength;
    private int mountedBiteCooldownTicks;
    @Nullable
    private class_243 mountedBiteImpactPoint;

    private int mountedBoostInputLeaseTicks;
    private int mountedBoostInputCooldownTicks;
    private int mountedBoostRechargeDelayTicks;

    private int mountedBarrelRollDurationTicks;

    private int mountedBarrelRollTicksRemaining;
    private int mountedBarrelRollCooldownTicks;
    private int airborneDismountAssistTicks;
    private int unsupportedAirTicks;
    private float mountedBankDegrees;
    private float mountedBankDegreesO;
    private float mountedBankTurnRateDegrees;
    private float mountedBarrelRollProgressO;
    /**
     * Starts fully open at 1.0, so the first blend from the previous value does not sweep up from
     * zero.
     */
    private float mountedWingOpennessO = 1.0F;
    private float mountedDivePeakPitch;
    private float previousMountedRiderPitch;

    private int fireSuppressionTicks;

    private int waterBottleFireCooldownTicks;
    private int groundSupportPresentationTicks;

    private int sitLandingSearchCooldownTicks;
    private int sitLandingNoProgressTicks;

    private int sitLandingRejectedTicks;

    /**
     * Integer.MIN_VALUE makes the first synced sequence always differ from the last presented one.
     */
    private int lastPresentedActionSequence = Integer.MIN_VALUE;
    private int lastPresentedBlinkSequence = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE makes the first check always run. substantialSupportCached is valid only
     * for the tick recorded here.
     */
    private int substantialSupportCheckTick = Integer.MIN_VALUE;
    private BehaviorAnimationRoute lastBehaviorAnimationRoute = BehaviorAnimationRoute.STOP;
    private BaseAnimationRoute lastBaseAnimationRoute = BaseAnimationRoute.STOP;

    /**
     * Starts at GLIDE rather than null. The selection field below starts as null.
     */
    private NightFuryFlightAnimationRules.Route lastMountedFlightAnimationRoute =
            NightFuryFlightAnimationRules.Route.GLIDE;
    private NightFuryFlightAnimationRules.Selection mountedFlightAnimationSelection;
    /**
     * Long.MIN_VALUE matches no real pose epoch, so the first pose is always treated as new.
     */
    private long mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;
    private boolean suspicionFloorActive;
    private boolean lastObservedWeapon;
    private boolean wildLandingRestPending;
    private class_1309 rivalWarningTarget;
    private boolean rivalObservation;
    private double previousGroundTravelDistance;
    private boolean substantialSupportCached;

    /**
     * Starts as an empty snapshot (false, 0, 0.0, 0.0) rather than null.
     */
    private DragonGroundSupport.Snapshot physicalGroundSupport =
            new DragonGroundSupport.Snapshot(false, 0, 0.0D, 0.0D);
    private int autonomousTouchdownTick = Integer.MIN_VALUE;

    /**
     * Null until the first touchdown is recorded.
     */
    private TouchdownObservation lastTouchdownObservation;
    private boolean sitLandingDescending;
    private boolean mountedLandingFlare;
    private boolean waterEscapeGoalOwnsMovement;
    private boolean managedLandingRequested;
    private boolean autonomousRimRecoveryActive;
    private boolean mountedBankTurnActive;
    private boolean frameworkAiFlightActive;
    private boolean pendingUnsupportedReloadRecovery;
    /**
     * NaN in this field and the next means "not yet measured". Test it with Double.isNaN, because
     * ordinary comparisons with NaN are false.
     */
    private double lastObservedDistance = Double.NaN;
    private double aiTakeoffClearanceY = Double.NaN;
    private class_243 sitLandingTarget = class_243.field_1353;
    private class_243 sitLandingApproachTarget = class_243.field_1353;
    private class_243 sitLandingRejectedTarget = class_243.field_1353;
    /**
     * Null until a dry landing position is known.
     */
    @Nullable
    private class_243 lastDryLandingPosition;
    private class_243 mountedPlasmaAimPoint = class_243.field_1353;
    private class_243 mountedRangedReleaseAimDirection = class_243.field_1353;
    private long mountedRangedAimInputSequence;
    /**
     * Null when no rider is charging.
     */
    @Nullable
    private UUID mountedPlasmaChargingRider;
    /**
     * POSITIVE_INFINITY means any real measured distance counts as an improvement.
     */
    private double sitLandingBestDistance = Double.POSITIVE_INFINITY;
    /**
     * Starts from zero motion, not null.
     */
    private DragonFlightState mountedFlightPhysicsState =
            DragonFlightState.fromMotion(0.0D, 0.0D, 0.0D, 0.0F);
    private DragonFlightTelemetry mountedFlightTelemetry =
            DragonFlightTelemetry.idle();

    /**
     * These pose caches start as null. NaN as the cached partial means it never equals a real
     * partial tick, so the first lookup misses the cache.
     */
    private MountedAnatomyFrame mountedAnatomy;
    private MountedTerrainSupportSolver mountedSupportSolver;
    private MountedAnatomyFrame cachedMountedPoseFrame;
    private float cachedMountedPosePartial = Float.NaN;
    private MountedAuthoredPose cachedMountedPose;

}
