package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.diagnostics.DragonExecutionTrace;
import com.vallerel.common.entity.StationaryBodyRotationControl;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;
import com.vallerel.common.entity.dragon.navigation.DragonGroundMoveControl;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundPeerMotion;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.dragon.perception.DragonDiscretionaryActivityPolicy;
import com.vallerel.common.entity.dragon.perception.DragonInvestigateSoundGoal;
import com.vallerel.common.entity.dragon.perception.PerceivedDragonTargetGoal;
import com.vallerel.common.entity.dragon.perception.RememberedDragonRetaliationGoal;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.entity.projectile.GronckleLavaProjectile;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.common.item.TameStaffItem;
import com.vallerel.common.network.dragon.TamingDiagnosticsPayload;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import com.vallerel.common.server.dragon.MountedDragonFlightServerService;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.UUID;
import net.minecraft.class_11;
import net.minecraft.class_1266;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1315;
import net.minecraft.class_1321;
import net.minecraft.class_1330;
import net.minecraft.class_1331;
import net.minecraft.class_1335;
import net.minecraft.class_1352;
import net.minecraft.class_1376;
import net.minecraft.class_1381;
import net.minecraft.class_1386;
import net.minecraft.class_1394;
import net.minecraft.class_1399;
import net.minecraft.class_1403;
import net.minecraft.class_1406;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1429;
import net.minecraft.class_1432;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1811;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_1924;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5425;
import net.minecraft.class_5535;
import net.minecraft.class_5819;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.cache.InstancedAnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

/**
 * Rideable, tameable Gronckle.
 */
public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603,
        DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost,
        DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
	private static final double GROUND_WALK_MODIFIER = 0.85D;
	private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
	private final DragonAwareness awareness = new DragonAwareness();
	private final DragonTerritorialRetreatState territorialRetreat = new DragonTerritorialRetreatState();

    /** Natural taming trust progress. */
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();

	/**
	 * The encounter ends when tamed, during combat interruption, while there is a target, or at
	 * full suspicion of 100; a pending feed, bond or invitation keeps it active without checking
	 * the tamer.
	 */
	public boolean hasActiveNaturalTamingEncounter() {
		if (method_6181() || this.naturalCombatInterruptionTicks > 0 || method_5968() != null) return false;
		if (getSuspicion() >= 100.0F) return false;
		if (this.pendingFeedPlayer != null || this.pendingBondPlayer != null || this.pendingInvitationPlayer != null) return true;
		class_1657 tamer = this.currentTamer == null ? null : method_37908().method_18470(this.currentTamer);
		// 576.0 is a squared distance, so the tamer must be within 24 blocks and in line of sight,
		// alive, and in neither creative nor spectator mode.
		return tamer != null
				&& tamer.method_5805()
				&& !tamer.method_7337()
				&& !tamer.method_7325()
				&& method_5858(tamer) <= 576.0
				&& method_6057(tamer);
	}

	public int getNaturalAcceptedOfferings() {
		return this.naturalTaming.acceptedOfferings();
	}

	public int getNaturalRequiredOfferings() {
		return this.naturalTaming.foodTarget(naturalTamingSpecies());
	}

	public int getNaturalCalmTicks() {
		return this.naturalTaming.calmTicks();
	}
	private final NaturalTamingFeedback naturalTamingFeedback = new NaturalTamingFeedback();
	private int offeringInspectTicks;
	private int naturalRefusalTicks;
	/**
	 * Every synced key below is registered against this class in declaration order. Adding,
	 * removing or reordering keys changes the ids both sides agree on, so client and server must
	 * share the same order.
	 */
	private static final class_2940<class_2338> TAMING_FOOD_BLOCK = class_2945.method_12791(GronckleEntity.class, class_2943.field_13324);
	private static final class_2940<Float> TAMING_FOOD_X = class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
	private static final class_2940<Float> TAMING_FOOD_Y = class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
	private static final class_2940<Float> TAMING_FOOD_Z = class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
	private static final class_2940<Integer> TAMING_PLAYER = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> TAMING_PHASE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Long> TAMING_PHASE_START = class_2945.method_12791(GronckleEntity.class, class_2943.field_39965);
	private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();
	private static final class_2940<Float> SUSPICION = class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
	private static final class_2940<Float> TRUST = class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
	private static final class_2940<Byte> REST = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Byte> RIVAL_ATTENTION = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	@Nullable private class_1309 rivalWarningTarget;
	/**
	 * Long.MIN_VALUE stands for "never", so any real tick compares as later than it.
	 */
	private long lastThreatFacingTick = Long.MIN_VALUE;
	private static final class_2940<class_1799> EATING_ITEM = class_2945.method_12791(GronckleEntity.class, class_2943.field_13322);
	private static final class_2940<Byte> ACTION = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Integer> ACTION_SEQUENCE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> RANGED_COOLDOWN = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> RANGED_WINDUP = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Vector3f> FIRING_AIM = class_2945.method_12791(GronckleEntity.class, class_2943.field_42237);
	private static final class_2940<Boolean> RANGED_ALIGNING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Byte> OFFERING_PHASE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);

	/**
	 * True while the AI itself, not a rider, controls flight.
	 * Autonomous-flight toggle, kept in tracked entity data.
	 */
	private static final class_2940<Boolean> AI_FLYING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Byte> FLIGHT_PHASE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private final DragonMountedRest mountedRest = new DragonMountedRest();
	private static final class_2940<Boolean> MOUNTED_RESTING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    /** Synced mounted flight state. */
    private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y = class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);

    /** Whether mounted flight has committed to landing. */
    private static final class_2940<Boolean> MOUNTED_LANDING_ACTIVE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA_MAXIMUM = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> MOUNTED_BOOST_ACTIVE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Byte> MOUNTED_BARREL_ROLL_DIRECTION = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Float> MOUNTED_BARREL_ROLL_PROGRESS = class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);

    /**
     * Every key declared above must get a default here. Fields that store enum ordinals as a byte
     * depend on the enum order, so reordering those enums changes what saved and synced values
     * mean.
     */
    @Override
    protected void method_5693(final class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(RIVAL_ATTENTION, (byte) 0);
        builder.method_56912(EATING_ITEM, class_1799.field_8037);
        // A taming player of -1 means no player is linked.
        builder.method_56912(TAMING_PLAYER, -1);
        builder.method_56912(TAMING_FOOD_BLOCK, class_2338.field_10980);
        builder.method_56912(TAMING_FOOD_X, 0F);
        builder.method_56912(TAMING_FOOD_Y, 0F);
        builder.method_56912(TAMING_FOOD_Z, 0F);
        builder.method_56912(TAMING_PHASE, 0);
        builder.method_56912(TAMING_PHASE_START, 0L);
        builder.method_56912(SUSPICION, 0F);
        builder.method_56912(TRUST, 0F);
        builder.method_56912(REST, (byte) 0);
        builder.method_56912(ACTION, (byte) 0);
        builder.method_56912(ACTION_SEQUENCE, 0);
        builder.method_56912(RANGED_COOLDOWN, 0);
        builder.method_56912(RANGED_WINDUP, 0);
        builder.method_56912(RANGED_ALIGNING, false);
        builder.method_56912(FIRING_AIM, new Vector3f());
        // The phase is stored as its ordinal in a byte, which only works while the enum has no
        // more than 127 constants.
        builder.method_56912(OFFERING_PHASE, (byte) GronckleRules.OfferingPhase.NONE.ordinal());
        builder.method_56912(AI_FLYING, false);
        builder.method_56912(FLIGHT_PHASE, (byte) GronckleFlightRules.FlightPhase.GROUNDED.ordinal());
        builder.method_56912(MOUNTED_FLIGHT_ACTIVE, false);
        builder.method_56912(MOUNTED_DEPARTURE_HOP, false);
        builder.method_56912(MOUNTED_RESTING, false);
        builder.method_56912(MOUNTED_TAKEOFF_TICKS, 0);
        builder.method_56912(MOUNTED_LAUNCH_HOVER, false);
        builder.method_56912(MOUNTED_LAUNCH_HOVER_Y, 0F);
        builder.method_56912(MOUNTED_LANDING_ACTIVE, false);
        // Stamina starts full, and its maximum starts at the same constant.
        builder.method_56912(MOUNTED_FLIGHT_STAMINA, GronckleMountedFlightRules.MAXIMUM_STAMINA);
        builder.method_56912(MOUNTED_FLIGHT_STAMINA_MAXIMUM, GronckleMountedFlightRules.MAXIMUM_STAMINA);
        builder.method_56912(MOUNTED_BOOST_ACTIVE, false);
        builder.method_56912(MOUNTED_BARREL_ROLL_DIRECTION, (byte) 0);
        builder.method_56912(MOUNTED_BARREL_ROLL_PROGRESS, 0F);
        builder.method_56912(BLINKING, false);
        builder.method_56912(BLINK_SEQUENCE, 0);
        builder.method_56912(SADDLED, false);
        // The configuration value is read once per entity when its data is built. A later config
        // change does not update dragons that already exist.
        builder.method_56912(ALLOW_WATER_MOUNTING, DragonConfigValues.allowWaterMounting());
        builder.method_56912(COMMAND, (byte) DragonCommand.FOLLOW.ordinal());
        builder.method_56912(LIFE_STAGE, (byte) DragonLifeStage.BROAD_WING.ordinal());
        builder.method_56912(APPEARANCE_IDENTITY_HASH, Integer.MIN_VALUE);
        builder.method_56912(BOLA_RESTRAINED, false);
    }

    public boolean isBolaRestrained() {
        return this.field_6011.method_12789(BOLA_RESTRAINED);
    }

    @Override
    public void method_5773() {
        // The previous barrel-roll progress is read before the superclass tick advances it, so the
        // client can interpolate between last tick's value and this tick's value.
        this.mountedBarrelRollProgressO = this.field_6011.method_12789(MOUNTED_BARREL_ROLL_PROGRESS);
        // Unsupported airborne state left over from loading is repaired before the superclass tick
        // runs. Movement and goals then see the corrected state on the very first tick.
        if (!this.method_37908().field_9236) {
            this.recoverUnsupportedAirborneStateAfterLoad();
        }
        super.method_5773();
        // Everything in this block is server-only. Clients read the results through the synced
        // fields.
        if (!this.method_37908().field_9236) {
            this.field_6011.method_12778(BOLA_RESTRAINED,
                    BdaDragonTargeting.isBolaRestrained(this));

            // The landing recovery ends once the body is mounted, dead, in a fluid or supported.
            if (this.recoveringPartialLandingContact
                    && (this.method_5782() || !this.method_5805()
                    || this.method_5816() || this.method_5771() || this.hasAutonomousLandingSupport())) {
                this.recoveringPartialLandingContact = false;
            }

            // Autonomous flight that has touched down on dry support hands back to the ground state.
            if (this.field_6011.method_12789(AI_FLYING)
                    && this.getFlightPhase() != GronckleFlightRules.FlightPhase.TAKEOFF
                    && !this.method_5816() && !this.method_5771()) {
                // Either flag counts as grounded, so a body resting on a partial edge still counts
                // as landed.
                final boolean grounded = this.method_24828() || this.field_36331;
                // Support is probed at the bottom of the bounding box, not at the entity's origin.
                if (grounded && this.hasDrySupportAt(
                        this.method_23317(), this.method_5829().field_1322, this.method_23321())) {
                    this.releaseAutonomousFlightOnGround();
                }
            }

            // This counter is refreshed every server tick. The damage-reaction gate below relies
            // on its value from the current tick.
            this.unsupportedAirTicks = DragonAirborneHandoffRules.nextUnsupportedTicks(
                    this.unsupportedAirTicks, this.method_24828() || this.field_36331,
                    this.method_5816(), this.method_5771());

            // This runs last, after the flight and landing state for the tick has settled.
            this.enforceMountedAdmission();
        }
    }

    protected void method_5959() {
        juvenilePanic = new DragonJuvenilePanicGoal(this, new DragonJuvenilePanicGoal.Movement() {
            @Override public boolean available() {
                return !BdaDragonTargeting.isBolaRestrained(GronckleEntity.this)
                        && !GronckleEntity.this.method_5816() && !GronckleEntity.this.method_5771();
            }
            @Override public boolean grounded() {
                return GronckleEntity.this.hasAutonomousLandingSupport();
            }
            @Override public void begin() { beginJuvenileEscape(); }
            @Override public void steer(final class_243 point, final boolean ground) {
                steerJuvenileEscape(point, ground);
            }
            @Override public void end() {
                GronckleEntity.this.method_5728(false);
                finishAutonomousMovement();
            }
        });
        // Priority -1 puts the juvenile panic goal ahead of every other movement goal.
        field_6201.method_6277(-1, juvenilePanic);
        field_6201.method_6277(0, new ControlledLandingGoal());
        field_6201.method_6277(0, new class_1386(this) {
            // The sit goal starts for a SIT command or the sitting flag. A rider, an active taming
            // session or a water escape blocks it.
            @Override public boolean method_6264() {
                return (getCommand() == DragonCommand.SIT || method_24345()) && !method_5782() && !hasActiveTamingSession()
                        && !emergencyWaterEscapeActive && super.method_6264();
            }
            // Continuing re-checks the start condition, so the goal drops on the tick the command
            // changes.
            @Override public boolean method_6266() { return method_6264() && super.method_6266(); }
        });
        field_6201.method_6277(0, new WildEncounterHoldGoal());
        field_6201.method_6277(1, new WaterEscapeGoal());
        field_6201.method_6277(1, new RestGoal());
        // Damage reactions need real support, or a small step. That step means at most 6
        // unsupported ticks, a downward speed slower than 0.35 and under 0.75 of fall distance. A
        // dragon falling off a ledge therefore does not react mid-fall.
        field_6201.method_6277(2, new DragonDamageReactionGoal(this, () -> !method_6581()
                && (hasAutonomousLandingSupport() || (isOrdinaryGroundStep()
                && unsupportedAirTicks <= 6
                && method_18798().field_1351 > -0.35
                && field_6017 < 0.75F)),
                target -> { beginRivalWarning(target); holdRivalAttention(); },
                target -> { if (rivalWarningTarget == target) endRivalWarning(); }));
        field_6201.method_6277(2, new DragonRivalRetreatMovementGoal(this));
        field_6201.method_6277(2, new DragonControlledRivalAttentionGoal(this,
                this::isEligibleRivalTarget));
        field_6201.method_6277(2, new HeavyBiteGoal());
        field_6201.method_6277(3, new MountedAwareRangedAttackGoal());
        // The false variant sits at priority 4 and the true variant at priority 0, so the true
        // variant can preempt combat and ranged goals.
        field_6201.method_6277(4, new CommandFollowOwnerGoal(false));
        field_6201.method_6277(0, new CommandFollowOwnerGoal(true));
        field_6201.method_6277(5, new GuardedBreedGoal());
        // Sound investigation is limited to a free, idle, untamed, grounded and unrestrained
        // dragon.
        field_6201.method_6277(6, new DragonInvestigateSoundGoal(this, () ->
                !method_5782() && !method_6181() && !method_24345() && !method_6479()
                        && !hasActiveTamingSession()
                        && !method_5816() && !field_6011.method_12789(AI_FLYING)
                        && !BdaDragonTargeting.isBolaRestrained(this),
                this::beginOfferingGroundMovement));
        field_6201.method_6277(6, new FlightRoamGoal());
        field_6201.method_6277(7, new GroundStrollGoal());
        field_6201.method_6277(8, new MountedAwareRandomLookGoal());
        field_6185.method_6277(0, new SittingTargetBlockerGoal());
        field_6185.method_6277(1, new DragonRivalDisengagementGoal(this));
        field_6185.method_6277(1, new RememberedDragonRetaliationGoal(this,
                new class_1403(this),
                80.0D,
                true));
        field_6185.method_6277(2, new RememberedDragonRetaliationGoal(this,
                new class_1406(this),
                80.0D,
                true));
        field_6185.method_6277(3, new RememberedDragonRetaliationGoal(this,
                new class_1399(this, new Class[0]), 80.0D, false));
        field_6185.method_6277(4, new PerceivedDragonTargetGoal<>(this, class_1588.class,
                this::isEligibleHostileTarget, 48.0D, 80.0D));
        field_6185.method_6277(4, new WildHooliganTargetGoal(this,
                this::isEligibleHooliganTarget));
        field_6185.method_6277(4, new DragonRivalTargetGoal(this, this::isEligibleRivalTarget));
        field_6185.method_6277(3, new DragonGroupDefenseGoal(this, this::isEligibleRivalTarget));
    }

    protected class_1408 method_5965(final class_1937 level) {
        final class_1407 navigation = new class_1407(this, level);
        // Both navigation flags are enabled before the navigation is returned.
        navigation.method_6354(true);
        navigation.method_6331(true);
        return navigation;
    }

    protected class_1330 method_5963() {
        return new StationaryBodyRotationControl(this, this::shouldLockStationaryBodyRotation,
                this::tickClientTamingHeading);
    }

    /** On the client, turns the body after the head while an inviting or contact taming phase holds it on the ground. */
    private boolean tickClientTamingHeading() {
        // The body is turned only for a living, riderless dragon with no target or threat
        // attention. It must also be unrestrained, not in water or lava, and on landing support.
        if (!this.method_37908().field_9236 || !this.method_5805() || this.method_5782()
                || this.method_5968() != null || this.isThreatAttentionActive()
                || this.isBolaRestrained() || this.method_6581()
                || this.method_5816() || this.method_5771()
                || !this.hasAutonomousLandingSupport()) {
            return false;
        }
        final var phase = this.getNaturalTamingPhase();
        if (phase != Phase.INVITING && phase != Phase.CONTACT) return false;
        // The body yaw eases toward the head yaw rather than snapping to it. The method returns
        // true to report that it steered the body this tick.
        this.field_6283 = NightFuryMountedLook.followHeading(this.field_6283, this.method_36454());
        return true;
    }

    @Override
    public boolean method_5810() {
        // Pushing by crowds needs both the life-stage rule and the superclass to allow it.
        return DragonBodyCombat.isCrowdPushable(this.getDragonLifeStage()) && super.method_5810();
    }

    private boolean shouldLockStationaryBodyRotation() {
        // && binds tighter than ||. A mounted dragon on the ground or a genuinely sitting dragon
        // locks the body rotation outright. For taming, CONTACT locks it whenever the dragon is
        // supported. INVITING locks it only when squared speed is below 1.0E-4, a speed under
        // 0.01, and the dragon is supported.
        return this.method_5782() && !isMountedFlightActive()
                || isGenuinelySittingPose()
                || (this.getNaturalTamingPhase() == Phase.CONTACT
                || this.getNaturalTamingPhase() == Phase.INVITING
                && this.method_18798().method_37268() < 1.0E-4D)
                && hasAutonomousLandingSupport();
    }

    @Override
    protected float method_6031(final float yaw, final float animationStep) {
        // A mounted dragon on the ground copies its body yaw straight from its yaw, so it turns
        // with the rider instead of lagging behind.
        if (this.method_5782() && !isMountedFlightActive()) {
            this.field_6283 = this.method_36454();
            return animationStep;
        }
        return super.method_6031(yaw, animationStep);
    }

    public boolean isRestPoseSelected() {
        // While mounted, only the mounted resting state selects the rest pose. The REST and
        // sitting flags are ignored.
        if (this.method_5782()) return this.isMountedResting();
        return this.field_6011.method_12789(REST) != 0 || this.method_24345() || getCommand() == DragonCommand.SIT;
    }

    public boolean isMountedResting() {
        // On the client, any rider input above 0.05 cancels resting at once, without waiting for
        // the server flag. So does a squared speed above 0.000625, which is a speed of 0.025.
        if (this.method_37908().field_9236 && this.method_5787()
                && this.method_5642() instanceof final class_1657 rider
                && (Math.abs(rider.field_6212) > 0.05F || Math.abs(rider.field_6250) > 0.05F
                || this.method_18798().method_37268() > 0.000625D)) {
            return false;
        }
        // Mounted flight and water both override the synced resting flag.
        return this.method_5782() && this.field_6011.method_12789(MOUNTED_RESTING)
                && !this.isMountedFlightActive() && !this.method_5816();
    }

    public boolean isGenuinelySittingPose() {
        // A sitting pose needs landing support and no water. It is also refused during mounted
        // flight, even when the rest flags are set.
        if (!this.hasAutonomousLandingSupport() || this.method_5816() || this.isMountedFlightActive()) return false;
        if (this.method_5782()) return this.isMountedResting();
        return this.field_6011.method_12789(REST) != 0 || this.method_24345()
                || this.getCommand() == DragonCommand.SIT;
    }

    @Override
    @Nullable
    public class_1315 method_5943(
            final class_5425 level, final class_1266 difficulty, final class_3730 spawnType,
            @Nullable final class_1315 spawnGroupData
    ) {
        final class_1315 result = super.method_5943(level, difficulty, spawnType, spawnGroupData);
        // The life stage from the spawn rules replaces whatever the superclass set up.
        this.setDragonLifeStage(DragonLifeStageRules.naturalSpawnStage());
        // The dwell time is 160 plus a bound of 161 on the random draw, which gives 160 to 320
        // ticks inclusive.
        this.autonomousGroundDwellTicks = 160 + this.field_5974.method_43048(161);
        return result;
    }
	private static final class_2940<Boolean> BLINKING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> BLINK_SEQUENCE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> SADDLED = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> ALLOW_WATER_MOUNTING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    private enum Action {
        NONE,
        BITE,
        EAT,
        FIRE,
        BONDING
    }

    private final class WildEncounterHoldGoal extends class_1352 {

        private WildEncounterHoldGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return hasAutonomousLandingSupport()
                    && !DragonControlledRivalAttentionGoal.isControlled(GronckleEntity.this)
                    && (getWildEncounterPlayer() != null
                    || rivalWarningTarget != null && method_5968() == null);
        }

        @Override
        public boolean method_6266() {
            return method_6264();
        }

        @Override
        public void method_6269() {
            // The first tick runs immediately on start, so the hold pose applies without a
            // one-tick gap.
            method_6268();
        }

        @Override
        public void method_6268() {
            // A rival warning takes priority over a wild encounter player, but only while there is
            // no attack target.
            if (rivalWarningTarget != null && method_5968() == null) {
                holdRivalAttention();
                return;
            }
            class_1657 player = getWildEncounterPlayer();
            if (player != null) {
                holdWildEncounterPose(player);
            }
        }

        @Override
        public boolean method_38846() {
            return true;
        }
    }

    private final class HeavyBiteGoal extends class_1352 {

        private HeavyBiteGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        @Override
        public boolean method_6264() {
            class_1309 target = method_5968();
            return canBiteTarget(target);
        }

        @Override
        public boolean method_6266() {
            return method_6264();
        }

        @Override
        public void method_6270() {
            // While mounted or during taming, navigation is left alone because another controller
            // is steering.
            if (method_5782() || hasActiveTamingSession()) {
                return;
            }
            method_5942().method_6340();
            restoreDefaultMovement();
        }

        @Override
        public void method_6269() {
            if (hasAutonomousLandingSupport()) {
                beginOfferingGroundMovement();
            }
        }

        @Override
        public void method_6268() {
            class_1309 target = method_5968();
            // When the target becomes invalid mid-goal, movement stops but the goal stays in
            // place. method_6266 ends it on its next check.
            if (!canBiteTarget(target)) {
                method_5942().method_6340();
                return;
            }

            method_5988().method_6226(target, 30.0F, 30.0F);
            method_5942().method_6335(target, 1.0D);

            // The bite needs the cooldown at zero and squared distance within the squared width
            // plus 5. canBiteTarget is checked again after looking and moving, so the bite uses
            // the current state.
            if (meleeCooldownTicks == 0
                    && method_5858(target) <= method_17681() * method_17681() + 5.0D
                    && canBiteTarget(target)) {
                method_6121(target);
                // 28 ticks pass between bites.
                meleeCooldownTicks = 28;
            }
        }

        private boolean canBiteTarget(@Nullable class_1309 pTarget) {
            // Biting is blocked while a ranged release is still counting down, and it needs
            // landing support or an ordinary ground step.
            return pTarget != null
                    && autonomousRangedReleaseTicks == 0
                    && (hasAutonomousLandingSupport() || isOrdinaryGroundStep())
                    && DragonCombatKnowledge.canAim(GronckleEntity.this, pTarget)
                    && !shouldUseCrowdLava(pTarget)
                    && method_6057(pTarget)
                    && GronckleRules.canUseHeavyBite(
                    DragonLifeStageRules.canUseCombat(getDragonLifeStage()),
                    method_5782(),
                    method_24345() || getCommand() == DragonCommand.SIT,
                    method_6479(),
                    hasActiveTamingSession(),
                    method_5816(),
                    pTarget.method_5816(),
                    pTarget.method_5805(),
                    admitsAutonomousCombat(pTarget),
                    method_5858(pTarget));
        }
    }

    private final class RestGoal extends class_1352 {
        private long nextDecisionTick;
        private DragonDiscretionaryActivityPolicy.Choice selected =
                DragonDiscretionaryActivityPolicy.Choice.NONE;

        private RestGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private boolean ordinaryAllowed() {
            return !method_5782()
                    && !hasActiveTamingSession()
                    && !method_24345()
                    && !DragonRecallServerService.isRecalling(GronckleEntity.this)
                    && !method_6479()
                    && method_5968() == null
                    && (!method_6181() || getCommand() == DragonCommand.WANDER
                    || getCommand() == DragonCommand.FOLLOW);
        }

        private boolean canRest() {
            return ordinaryAllowed()
                    && ownerAllowsRest()
                    && method_24828()
                    && !method_5816()
                    && !method_6581()
                    && method_5942().method_6357();
        }

        private boolean canCompanionSit() {
            return method_6181()
                    && ordinaryAllowed()
                    && ownerAllowsRest()
                    && rivalWarningTarget == null
                    && !juvenilePanic.running()
                    && getAction() == Action.NONE
                    && hasAutonomousLandingSupport()
                    && !method_5816()
                    && !method_6581()
                    && method_35057() != null
                    && !DragonAirborneFollow.isFlying(method_35057());
        }

        private boolean ownerAllowsRest() {
            return !method_6181() || companionIdle.ready() && (getCommand() == DragonCommand.WANDER
                    || method_35057() != null && method_5858(method_35057()) <= 324.0D);
        }

        private boolean recentStimulus(long now) {
            return awareness.memory().interestingSound(now, 0L).isPresent()
                    || awareness.memory().actors().stream()
                    .anyMatch(actor -> actor.hostile()
                            && awareness.memory().isVisible(actor.id(), now));
        }

        private DragonDiscretionaryActivityPolicy.Selection evaluate(
                DragonDiscretionaryActivityPolicy.Choice current,
                boolean restAllowed
        ) {
            long now = method_37908().method_8510();
            return DragonDiscretionaryActivityPolicy.evaluate(
                    DragonDiscretionaryActivityPolicy.Profile.GRONCKLE,
                    new DragonDiscretionaryActivityPolicy.Inputs(
                            now,
                            ordinaryAllowed(),
                            hasAutonomousLandingSupport()
                                    && !method_6581()
                                    && !method_5816(),
                            restAllowed,
                            !method_5942().method_6357(),
                            method_37908().method_23886(),
                            recentStimulus(now),
                            method_6032() / Math.max(1.0D, method_6063()),
                            getMountedFlightStamina()
                                    / Math.max(1.0D, getMountedFlightMaximumStamina()),
                            ordinaryActiveTicks,
                            current,
                            current == DragonDiscretionaryActivityPolicy.Choice.ROAM
                                    ? 0L : now + restTicks
                    )
            );
        }

        @Override
        public boolean method_6264() {
            if (method_6181()) {
                selected = DragonDiscretionaryActivityPolicy.Choice.SIT;
                return canCompanionSit();
            }
            long now = method_37908().method_8510();
            if (now < nextDecisionTick) {
                return false;
            }
            // Wild decisions are throttled to once every 20 ticks. Tamed dragons skip the throttle
            // and always request SIT.
            nextDecisionTick = now + 20L;
            DragonDiscretionaryActivityPolicy.Selection selection = evaluate(
                    DragonDiscretionaryActivityPolicy.Choice.ROAM,
                    ownerAllowsRest() && autonomousGroundDwellTicks <= 0
                            && ordinaryActiveTicks >= 160
            );
            awareness.decisions().recordUtility(selection);
            selected = selection.selected();
            return selected == DragonDiscretionaryActivityPolicy.Choice.SIT
                    || selected == DragonDiscretionaryActivityPolicy.Choice.SLEEP;
        }

        @Override
        public boolean method_6266() {
            if (method_6181()) {
                return canCompanionSit();
            }
            if (!canRest() || restTicks <= 0) {
                return false;
            }
            // A sleeping dragon re-evaluates when something stirs and may wake up or drop to sitting.
            if (selected == DragonDiscretionaryActivityPolicy.Choice.SLEEP
                    && recentStimulus(method_37908().method_8510())) {
                DragonDiscretionaryActivityPolicy.Selection selection =
                        evaluate(selected, true);
                selected = selection.selected();
                // The rest deadline is recorded only when the choice becomes SIT. Sleep and waking
                // choices record 0.
                awareness.decisions().recordUtility(
                        new DragonDiscretionaryActivityPolicy.Selection(
                                selection.tick(),
                                selected,
                                selection.reason(),
                                selected == DragonDiscretionaryActivityPolicy.Choice.SIT
                                        ? method_37908().method_8510() + restTicks : 0L,
                                selection.candidates()
                        )
                );
                if (selected != DragonDiscretionaryActivityPolicy.Choice.SIT
                        && selected != DragonDiscretionaryActivityPolicy.Choice.SLEEP) {
                    return false;
                }
                // REST encodes 0 for none, 1 for sitting and 2 for sleeping. It is rewritten here
                // so a sleeping dragon that drops to sitting changes pose right away.
                field_6011.method_12778(
                        REST,
                        (byte) (selected == DragonDiscretionaryActivityPolicy.Choice.SLEEP
                                ? 2 : 1)
                );
            }
            return true;
        }

        @Override
        public void method_6269() {
            // Wild rest lasts 240 to 720 ticks. Tamed dragons get 2 ticks, which method_6268 keeps
            // refreshing, so a companion sits exactly as long as canCompanionSit stays true.
            restTicks = method_6181() ? 2 : 240 + field_5974.method_43048(481);
            field_6011.method_12778(
                    REST,
                    (byte) (selected == DragonDiscretionaryActivityPolicy.Choice.SLEEP
                            ? 2 : 1)
            );
            method_5942().method_6340();
            DragonDiscretionaryActivityPolicy.Selection prior =
                    awareness.decisions().utility();
            // The latest decision is rewritten with the actual choice and end tick once resting
            // begins. When no decision was recorded yet, nothing is written.
            if (prior != null) {
                awareness.decisions().recordUtility(
                        new DragonDiscretionaryActivityPolicy.Selection(
                                prior.tick(),
                                selected,
                                prior.reason(),
                                method_37908().method_8510() + restTicks,
                                prior.candidates()
                        )
                );
            }
        }

        @Override
        public void method_6270() {
            restTicks = 0;
            // Clearing REST to 0 is what ends the sit or sleep pose when the goal stops.
            field_6011.method_12778(REST, (byte) 0);
        }

        @Override
        public void method_6268() {
            if (method_6181()) {
                restTicks = 2;
            }
            holdTamingPose(false);
        }
    }

    private final class GroundStrollGoal extends class_1394 {
        private int nextRouteTick;
        private class_243 previousHeading = class_243.field_1353;
        private class_243 routeStart = class_243.field_1353;
        private DragonNavigationProgress progress =
                new DragonNavigationProgress(80, 160, 400);
        private boolean exhausted;
        @Nullable
        private class_11 selectedPath;
        @Nullable
        private DragonGroundNavigation.GroundRouteReceipt groundReceipt;

        private GroundStrollGoal() {
            super(GronckleEntity.this, 0.85D);
            method_6303(60);
            method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18406));
        }

        @Override
        public boolean method_6264() {
            // Stroll attempts wait for nextRouteTick and are suppressed while an unclaimed
            // offering is ready.
            return field_6012 >= nextRouteTick
                    && canRoamOnGround()
                    && super.method_6264()
                    && !hasUnclaimedOfferingReady();
        }

        @Override
        public boolean method_6266() {
            class_11 path = currentOwnedPath();
            // The goal continues while the route is still awaiting a ground route, or while the
            // path is complete and not finished.
            return !exhausted && canRoamOnGround() && !hasUnclaimedOfferingReady()
                    && path != null && (groundNavigation().isAwaitingGroundRoute()
                    || path.method_21655() && !path.method_46());
        }

        private DragonGroundNavigation groundNavigation() {
            // The cast relies on cachedGroundNavigation always being created as a
            // DragonGroundNavigation in method_6302, which runs before any route is started.
            return (DragonGroundNavigation) cachedGroundNavigation;
        }

        @Nullable
        private class_11 currentOwnedPath() {
            // A path counts as owned only while the cached ground navigation is the active one. If
            // anything swaps navigation, the goal stops believing it controls the route.
            return method_5942() == cachedGroundNavigation
                    ? groundNavigation().groundRouteFor(groundReceipt) : null;
        }

        @Override
        @Nullable
        protected class_243 method_6302() {
            // The ground navigation is created lazily, once, and then reused. This keeps route
            // receipts tied to the same instance across attempts.
            if (cachedGroundNavigation == null) {
                cachedGroundNavigation = new DragonGroundNavigation(GronckleEntity.this, method_37908());
                cachedGroundNavigation.method_6354(true);
                cachedGroundNavigation.method_35139(true);
            }
            // Up to six candidates are tried. The first four also require heading continuity when
            // a previous heading exists, with squared length above 0.5. The last two relax that
            // rule so the dragon can turn around.
            for (int attempt = 0; attempt < 6; attempt++) {
                class_243 candidate = class_5535.method_31543(() -> {
                    class_2338 direction = class_5535.method_31541(field_5974, 20, 3);
                    class_2338 pos =
                            class_5535.method_31537(GronckleEntity.this, 20, field_5974, direction);
                    return method_37908().method_22340(pos)
                            && cachedGroundNavigation.method_6333(pos) ? pos : null;
                }, GronckleEntity.this::method_6149);
                if (candidate == null) {
                    continue;
                }
                class_243 offset = candidate.method_1020(method_19538())
                        .method_18805(1.0D, 0.0D, 1.0D);
                if (!NightFuryBehaviorRules.usefulGroundRoute(
                        offset.method_1027(),
                        offset.method_1029().method_1026(previousHeading),
                        attempt < 4 && previousHeading.method_1027() > 0.5D)) {
                    continue;
                }

                class_2338 feet = class_2338.method_49638(candidate);
                // A candidate is rejected if the feet block fails the checks at this line, holds
                // any fluid, or would make the shifted bounding box collide.
                if (!method_18407(feet)
                        || !method_37908().method_8316(feet).method_15769()
                        || !method_37908().method_8587(
                        GronckleEntity.this,
                        method_5829().method_997(candidate.method_1020(method_19538()))
                )) {
                    continue;
                }

                selectedPath = cachedGroundNavigation.method_6348(feet, 0);
                // A path is accepted if it is already complete or is still pending on the ground
                // navigation.
                if (selectedPath != null
                        && (selectedPath.method_21655()
                        || groundNavigation().isPendingGroundRoute(selectedPath))) {
                    return candidate;
                }
            }
            // When every attempt fails, route picking backs off for 40 ticks instead of searching
            // every tick.
            nextRouteTick = field_6012 + 40;
            return null;
        }

        @Override
        public void method_6269() {
            routeStart = method_19538();
            exhausted = false;
            if (selectedPath == null) {
                exhausted = true;
                return;
            }
            double pathLength = 0.0D;
            class_243 previous = routeStart;
            // Only the first 512 nodes are summed. Each leg is measured from the previous point,
            // starting at routeStart. The final leg to the goal is added after the loop, so a path
            // with zero nodes still gets the straight-line distance.
            for (int node = 0; node < Math.min(512, selectedPath.method_38()); node++) {
                class_243 point = selectedPath.method_47(GronckleEntity.this, node);
                pathLength += point.method_1022(previous);
                previous = point;
            }
            class_243 destination = new class_243(field_6563, field_6562, field_6561);
            pathLength += previous.method_1022(destination);
            // The execution allowance comes from the measured path length and the straight-line
            // distance. A pending route is passed along as well, so the timeout fits this route
            // rather than a fixed value. The 80 and 400 values match the goal's default progress
            // settings.
            progress = new DragonNavigationProgress(
                    80,
                    DragonGroundRouteAllowance.executionTicks(
                            pathLength,
                            routeStart.method_1022(destination),
                            groundNavigation().isPendingGroundRoute(selectedPath),
                            method_45325(class_5134.field_23719),
                            0.85D
                    ),
                    400
            );
            // The 0.85 speed must match the speed passed to the superclass constructor and to
            // executionTicks. If they differ, the allowance no longer fits how fast the dragon
            // actually walks.
            boolean accepted = groundNavigation().moveToCompleteGroundRoute(
                    selectedPath,
                    0.85D,
                    GronckleEntity.this::beginOfferingGroundMovement
            );
            // The receipt is kept only when the route is accepted. currentOwnedPath resolves
            // through the receipt, so a rejected route ends the goal at once through exhausted.
            groundReceipt = accepted ? groundNavigation().groundRouteReceipt() : null;
            exhausted = currentOwnedPath() == null;
        }

        @Override
        public void method_6268() {
            exhausted = progress.tickRoute(
                    autonomousNavigation.routeProgressThisTick(),
                    autonomousNavigation.isPlanningRoute()
            );
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        @Override
        public void method_6270() {
            // Only horizontal travel counts. The heading is updated only after at least 2 blocks
            // of movement, since the squared length must be at least 4. Short hops do not reset
            // the preferred direction.
            class_243 traveled = method_19538().method_1020(routeStart)
                    .method_18805(1.0D, 0.0D, 1.0D);
            if (traveled.method_1027() >= 4.0D) {
                previousHeading = traveled.method_1029();
            }
            // The next stroll may start 80 to 160 ticks later, because method_43048(81) yields
            // 0..80.
            nextRouteTick = field_6012 + 80 + field_5974.method_43048(81);
            boolean ownsPath = currentOwnedPath() != null;
            groundReceipt = null;
            selectedPath = null;
            // Navigation is stopped and default movement restored only when this goal still owns
            // the path. It is also skipped while mounted or during taming, so those controllers
            // are not overridden.
            if (!ownsPath || method_5782() || hasActiveTamingSession()) {
                return;
            }
            super.method_6270();
            restoreDefaultMovement();
        }

        private boolean canRoamOnGround() {
            return !method_5782()
                    && !BdaDragonTargeting.isBolaRestrained(GronckleEntity.this)
                    && !hasActiveTamingSession()
                    && (hasAutonomousLandingSupport()
                    || usingOfferingGroundMovement && !method_5942().method_6357())
                    && !field_6011.method_12789(AI_FLYING)
                    && getFlightPhase() == GronckleFlightRules.FlightPhase.GROUNDED
                    && !method_24345()
                    && method_5968() == null
                    && !method_6479()
                    && !method_5816()
                    && (!method_6181() || getCommand() == DragonCommand.WANDER);
        }
    }

    private final class MountedAwareRandomLookGoal extends class_1376 {
        private MountedAwareRandomLookGoal() {
            super(GronckleEntity.this);
        }

        @Override
        public boolean method_6264() {
            // Idle looking is suppressed while mounted or during taming so it does not fight rider
            // or taming head control.
            return !method_5782()
                    && !hasActiveTamingSession()
                    && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            return !method_5782()
                    && !hasActiveTamingSession()
                    && super.method_6266();
        }
    }

    @Override
    public DragonLifeStage getDragonLifeStage() {
        DragonLifeStage[] stages = DragonLifeStage.values();
        // Clamp the synced byte into the enum range so an out-of-range value picks the nearest
        // stage instead of throwing; reading also refreshes the cached stage.
        DragonLifeStage stage = stages[class_3532.method_15340(
                this.field_6011.method_12789(LIFE_STAGE), 0, stages.length - 1)];
        this.cachedLifeStage = stage;
        return stage;
    }

    @Override
    public void setDragonLifeStage(DragonLifeStage pStage) {
        if (pStage == null) throw new IllegalArgumentException("Dragon life stage cannot be null");
        // Capture the previous stage before the cache is overwritten; the transition check below
        // compares against it.
        DragonLifeStage previous = this.cachedLifeStage;
        this.cachedLifeStage = pStage;
        this.field_6011.method_12778(LIFE_STAGE, (byte) pStage.ordinal());
        // A stage change always restarts the stage clock, so callers that want a specific offset
        // must set the ticks afterwards.
        this.dragonLifeStageTicks = 0;
        // Juveniles get a negative vanilla age equal to the stage duration, so vanilla baby logic
        // sees them as young; adult stages store zero.
        super.method_5614(pStage.juvenile() ? -pStage.durationTicks() : 0);
        // Resize the hitbox for the new life stage.
        this.method_18382();
        // Attribute transitions run only on the server and only for a real stage change, so
        // setting the same stage again does not reapply them.
        if (!this.method_37908().field_9236 && previous != pStage) {
            DragonLifeStageAttributes.applyTransition(this, pStage);
        }
    }

    @Override
    public int getDragonLifeStageTicks() {
        return this.dragonLifeStageTicks;
    }

    @Override
    public void setDragonLifeStageTicks(int pTicks) {
        // Ticks are normalized against the current stage, so set the stage before the ticks when
        // both change.
        this.dragonLifeStageTicks = DragonLifeStageRules.normalizeTicks(this.getDragonLifeStage(), pTicks);
        // Only the server rewrites the vanilla age, and only for juvenile stages; adults keep
        // their zero age.
        if (!this.method_37908().field_9236 && this.getDragonLifeStage().juvenile()) {
            super.method_5614(DragonLifeStageRules.authoritativeVanillaAge(
                    this.getDragonLifeStage(), this.dragonLifeStageTicks, 0));
        }
    }

    /** Advance the life-stage age, grow into the next stage when it fits, and play feedback. */
    private void tickDragonLifeStage() {
        DragonLifeStageRules.Growth growth = DragonLifeStageRules.tick(this.getDragonLifeStage(), this.dragonLifeStageTicks);
        if (growth.changedStage()) {
            // If the grown hitbox would collide, hold the dragon one tick short of the stage end
            // so growth is retried on later ticks; for example, a 2400-tick stage is held at 2399.
            if (!this.canOccupyLifeStage(growth.stage())) {
                this.setDragonLifeStageTicks(Math.max(0, this.getDragonLifeStage().durationTicks() - 1));
                return;
            }
            this.setDragonLifeStage(growth.stage());
            // The advancement fires only when growth reaches a non-juvenile stage, not on each
            // juvenile step.
            if (!growth.stage().juvenile()) BDAAdvancements.grewUp(this);
            this.playGrowthFeedback();
        }
        else this.dragonLifeStageTicks = growth.stageTicks();
    }

    /** Require the stage's geometry to fit before publishing an automatic growth change. */
    private boolean canOccupyLifeStage(DragonLifeStage pStage) {
        net.minecraft.class_4048 dimensions = this.method_5864().method_18386()
                .method_19539(pStage.hitboxWidthScale(), pStage.hitboxHeightScale());
        // Tests the scaled dimensions at the current position against the world's collision space.
        return this.method_37908().method_8587(this, dimensions.method_30757(this.method_19538()));
    }

    /** Server-side growth feedback; clients observe the synced stage. */
    private void playGrowthFeedback() {
        if (this.method_37908() instanceof class_3218 level) {
            level.method_8396(null, this.method_24515(), class_3417.field_14709,
                    class_3419.field_15254, 0.8F, 0.9F);
            level.method_14199(class_2398.field_11211, this.method_23317(), this.method_23320(),
                    this.method_23321(), 18, this.method_17681() * 0.35, this.method_17682() * 0.3,
                    this.method_17681() * 0.35, 0.08);
        }
    }

    /**
     * Restore saved growth state and apply the loaded life-stage attributes.
     */
    private void restoreDragonLifeStage(DragonLifeStage pStage, int pStageTicks, int pLoadedAge, float pLoadedHealth) {
        this.cachedLifeStage = pStage;
        // Restoring writes the synced stage directly and skips the transition path, so loaded
        // health is not replaced by fresh-stage attributes.
        this.field_6011.method_12778(LIFE_STAGE, (byte) pStage.ordinal());
        this.dragonLifeStageTicks = DragonLifeStageRules.normalizeTicks(pStage, pStageTicks);
        // The saved vanilla age is passed in so the rules can reconcile it with the stage ticks on
        // load.
        super.method_5614(DragonLifeStageRules.authoritativeVanillaAge(pStage, this.dragonLifeStageTicks, pLoadedAge));
        this.method_18382();
        // Attributes are applied after the hitbox refresh, using the saved health.
        DragonLifeStageAttributes.applyLoaded(this, pStage, pLoadedHealth);
    }

    @Override
    public void method_7217(boolean pBaby) {
        // Vanilla baby toggling maps only to the first stage or the adult stage.
        this.setDragonLifeStage(pBaby ? DragonLifeStage.TINY_TOOTH : DragonLifeStage.BROAD_WING);
    }

    @Override
    public void method_5674(class_2940<?> pKey) {
        super.method_5674(pKey);
        // Clients rebuild the cached stage and hitbox when the synced stage arrives, keeping
        // dimensions in step with the server.
        if (LIFE_STAGE.equals(pKey)) {
            DragonLifeStage[] stages = DragonLifeStage.values();
            this.cachedLifeStage = stages[class_3532.method_15340(
                    this.field_6011.method_12789(LIFE_STAGE), 0, stages.length - 1)];
            this.method_18382();
        }
        if (MOUNTED_FLIGHT_ACTIVE.equals(pKey)) {
            // Only the client resets local flight physics; the server keeps its own velocity.
            if (this.method_37908().field_9236) this.resetMountedFlightPhysics(this.method_18798());
            this.invalidateMountedFlightAnimationPresentation();
            // When neither mounted nor AI flight remains active, gravity-free flight is turned
            // off.
            if (!this.isMountedFlightActive()
                    && !this.field_6011.method_12789(AI_FLYING)) {
                this.method_5875(false);
            }
        }
    }

    @Override
    public net.minecraft.class_4048 method_55694(class_4050 pPose) {
        // The null check covers dimension queries made during construction, before field
        // initializers have run.
        DragonLifeStage stage = this.cachedLifeStage == null ? DragonLifeStage.BROAD_WING : this.cachedLifeStage;
        return super.method_55694(pPose).method_19539(stage.hitboxWidthScale(), stage.hitboxHeightScale());
    }

    @Override
    public void setProfilePreviewMode(boolean pPreviewMode) {
        this.profilePreviewMode = pPreviewMode;
        if (pPreviewMode) {
            // Preview mode forces sitting and zeroes motion so the entity stays still.
            this.setCommand(DragonCommand.SIT);
            this.method_24346(true);
            this.method_18799(class_243.field_1353);
        }
    }

    @Override
    public boolean isProfilePreviewMode() {
        return this.profilePreviewMode;
    }

    @Override
    public class_1321 profileEntity() {
        return this;
    }

    @Override
    public void prepareRecallJourney() {
        // Stops every running goal that holds the movement control flag so none of them fights the
        // recall route.
        this.field_6201.method_35115().stream()
                .filter(goal -> goal.method_19056()
                        && goal.method_6271().contains(class_1352.class_4134.field_18405))
                .forEach(class_1352::method_6270);
        this.pendingUnsupportedReloadRecovery = false;
        this.finishTamingInteraction();
        this.method_6477();
        this.endRivalWarning();
        this.territorialRetreat.clear();
        this.method_5980(null);
        this.cancelAutonomousRangedAttack();
        this.autonomousNavigation.clear();
        this.setCommand(DragonCommand.FOLLOW);
        // Recall takes to the air only when there is no landing support, no ordinary step and no
        // water underneath.
        if (!this.hasAutonomousLandingSupport() && !this.isOrdinaryGroundStep() && !this.method_5816()) {
            this.beginRecallFlight();
        }
    }

    @Override
    public boolean supportsRecallFlight() {
        return this.canUseAutonomousFlight();
    }

    @Override
    public void beginRecallFlight() {
        // Species that cannot use autonomous flight keep walking on recall.
        if (!this.supportsRecallFlight()) {
            return;
        }
        this.method_24830(false);
        this.field_36331 = false;
        this.recoveringPartialLandingContact = false;
        this.controlledLandingHint = null;
        // Ground and landing state is cleared first so the cruise phase does not immediately
        // register a landing.
        this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
    }

    @Override
    @Nullable
    public class_243 recallLandingAt(int pX, int pZ) {
        class_2338 probe = new class_2338(pX, this.method_24515().method_10264(), pZ);
        // Returns null for unloaded positions so the probe never forces chunk loading.
        if (!this.method_37908().method_22340(probe)) {
            return null;
        }
        net.minecraft.class_2338 feet = DragonLandingSurface.feetAt(this.method_37908(), pX, pZ);
        return this.isLandingSite(feet)
                ? new class_243(pX + 0.5, DragonLandingSurface.surfaceY(this.method_37908(), feet), pZ + 0.5)
                : null;
    }

    @Override
    public String profileSpeciesName() {
        return "Gronckle";
    }

    /** Snapshot the current state for animation diagnostics. */
    @Override
    public DragonAnimationDiagnostics.EntityContext captureAnimationDiagnosticContext() {
        class_243 motion = this.method_18798();
        return new DragonAnimationDiagnostics.EntityContext(this.method_5667(), this.method_5628(), this.profileSpeciesName(),
                this.method_5477().getString(), this.mountedFlightPoseEpoch(), this.animationDiagnosticLocomotion(),
                this.getCommand().name(), this.getAction().name() + "/" + this.getOfferingPhase().name(),
                this.isFlightPresentationActive(), this.hasSubstantialGroundSupport(), this.method_24828(),
                this.method_5740(), motion.method_37267(), motion.field_1351);
    }

    /** Locomotion category reported to animation diagnostics. */
    private String animationDiagnosticLocomotion() {
        if (this.isMountedFlightActive()) {
            return "mounted-flight";
        }
        if (this.method_5816()) {
            return "water";
        }
        if (this.isFlightPresentationActive()) {
            return "ai-flight/" + this.getFlightPhase().name();
        }
        return this.hasSubstantialGroundSupport() ? "supported-ground" : "unsupported-ground-route";
    }

    @Override
    public String profileAppearanceSummary() {
        return GronckleAppearanceRules.name(this.profileAppearanceIdentityHash()) + " "
                + this.getDragonLifeStage().displayName();
    }

    @Override
    public DragonBreedingRules.Species dragonEggSpecies() {
        return DragonBreedingRules.Species.GRONCKLE;
    }

    @Override
    public boolean matchesHatchAppearanceSeed(long pAppearanceSeed) {
        // The flag is required because a seed of zero is a valid value and cannot mean absent.
        return this.hasHatchAppearanceSeed && this.hatchAppearanceSeed == pAppearanceSeed;
    }

    private void restoreHatchAppearanceSeed(boolean pHasAppearanceSeed, long pAppearanceSeed) {
        this.hasHatchAppearanceSeed = pHasAppearanceSeed;
        this.hatchAppearanceSeed = pHasAppearanceSeed ? pAppearanceSeed : 0L;
        this.field_6011.method_12778(APPEARANCE_IDENTITY_HASH,
                pHasAppearanceSeed ? DragonAppearanceIdentity.fromHatchSeed(pAppearanceSeed) : Integer.MIN_VALUE);
    }

    @Override
    public void initializeHatchling(UUID pOwner, long pAppearanceSeed) {
        // Hatchlings always have an owner; a null owner is rejected before any state changes.
        if (pOwner == null) {
            throw new IllegalArgumentException("A hatched dragon requires an owner");
        }
        this.restoreHatchAppearanceSeed(true, pAppearanceSeed);
        // Set the stage before the ticks, because setting the stage resets the clock.
        this.setDragonLifeStage(DragonLifeStage.TINY_TOOTH);
        this.setDragonLifeStageTicks(0);
        this.method_6174(pOwner);
        this.method_6173(true, true);
        this.setSaddled(false);
        this.setCommand(DragonCommand.FOLLOW);
        this.method_5980(null);
    }

    @Override
    public int profileAppearanceIdentityHash() {
        return DragonAppearanceIdentity.resolveSynced(
                this.field_6011.method_12789(APPEARANCE_IDENTITY_HASH), this.method_5667());
    }

    @Override
    public DragonCommand getCommand() {
        return DragonCommand.values()[class_3532.method_15340(this.field_6011.method_12789(COMMAND), 0, DragonCommand.values().length - 1)];
    }

    @Override
    public void setCommand(DragonCommand pCommand) {
        // A rider ordering SIT during mounted flight commits to landing; any other command clears
        // it.
        if (this.method_5782() && this.isMountedFlightActive()) {
            this.field_6011.method_12778(MOUNTED_LANDING_ACTIVE, pCommand == DragonCommand.SIT);
        }
        this.field_6011.method_12778(COMMAND, (byte) pCommand.ordinal());
        this.restTicks = 0;
        this.field_6011.method_12778(REST, (byte) 0);
        this.method_6179(false);
        this.mountedRest.wake();
        // Mounted rest applies only to a ridden dragon ordered to sit while grounded, dry and not
        // in mounted flight.
        this.field_6011.method_12778(MOUNTED_RESTING,
                this.method_5782()
                        && pCommand == DragonCommand.SIT
                        && this.mountedRest.mount(this.hasAutonomousLandingSupport()
                        && !this.method_5816()
                        && !this.isMountedFlightActive()));
        // Only an unridden dragon sits on the ground.
        this.method_24346(!this.method_5782() && pCommand == DragonCommand.SIT);
        // A landing hint belongs only to SIT and is dropped on any other command.
        if (pCommand != DragonCommand.SIT) this.controlledLandingHint = null;
    }

    /** Enforce sitting safety whenever the dragon is ordered to sit. */
    @Override
    public void method_24346(boolean pOrderedToSit) {
        super.method_24346(pOrderedToSit);
        if (pOrderedToSit) this.enforceSittingSafety();
    }

    /** Drop targets and attacks, then settle on the ground or begin a controlled descent. */
    private void enforceSittingSafety() {
        this.method_5980(null);
        this.cancelAutonomousRangedAttack();
        // A ridden dragon keeps its rider's controls.
        if (this.method_5782()) {
            return;
        }
        // During a water escape the dragon keeps moving while it is still wet or lacks support, so
        // sitting does not strand it.
        if (this.emergencyWaterEscapeActive
                && (this.method_5816() || !this.hasAutonomousLandingSupport())) {
            return;
        }
        this.setAction(Action.NONE);
        this.method_6100(false);
        this.method_5728(false);
        this.restTicks = 0;
        this.field_6011.method_12778(REST, (byte) 0);
        // Repeated check after the state resets; this returns early only if a rider has mounted
        // since the check above.
        if (this.method_5782()) {
            return;
        }

        if (this.hasAutonomousLandingSupport()) {
            this.method_5942().method_6340();
            this.method_5962().method_6239(this.method_23317(), this.method_23318(), this.method_23321(), 0.0);
            this.releaseAutonomousFlightOnGround();
            // Upward motion is removed but a fall continues, so the dragon settles rather than
            // hovering.
            this.method_18800(0.0, Math.min(0.0, this.method_18798().field_1351), 0.0);
        } else if (this.canUseManagedLanding() && (!this.field_6011.method_12789(AI_FLYING)
                || this.getFlightPhase() != GronckleFlightRules.FlightPhase.APPROACH
                && this.getFlightPhase() != GronckleFlightRules.FlightPhase.DESCEND)) {
            this.beginControlledDescent();
        }
    }

    @Override
    public boolean isSaddled() {
        return this.field_6011.method_12789(SADDLED);
    }

    @Override
    public void setSaddled(boolean pSaddled) {
        boolean wasSaddled = this.field_6011.method_12789(SADDLED);
        // A saddle is kept only at stages that allow riding; a request at other stages stores
        // false.
        boolean equipped = pSaddled && DragonLifeStageRules.canRideOrSaddle(this.getDragonLifeStage());
        this.field_6011.method_12778(SADDLED, equipped);
        // Only losing a saddle revokes riding, and only on the server.
        if (wasSaddled && !equipped && !this.method_37908().field_9236) {
            this.revokeMountedAuthorization(true);
        }
    }

    /** Remove every mounted authorization and hand the dragon back to autonomous movement. */
    private void revokeMountedAuthorization(boolean pEjectPassengers) {
        // Motion is sanitized before flight state is cleared, so a non-finite velocity is not
        // carried through the handoff.
        class_243 inheritedMotion = finiteMotion(this.method_18798());
        // Read every signal that decides the handoff before the mounted controls are cleared.
        boolean supported = this.hasAutonomousLandingSupport();
        boolean establishedAirborneOwner = this.isMountedFlightActive()
                || this.field_6011.method_12789(AI_FLYING)
                && this.getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED;
        boolean safeAirborneHandoff = DragonAirborneHandoffRules.shouldResumeMountedFlight(supported,
                this.method_5816(),
                this.method_5771(),
                establishedAirborneOwner,
                this.unsupportedAirTicks,
                this.mountedGroundClearance());
        this.cancelMountedRangedAttack();
        this.cancelAutonomousRangedAttack();
        this.mountedBiteCooldownTicks = 0;
        this.setAction(Action.NONE);
        this.method_5980(null);

        this.setMountedFlightActive(false);
        this.method_5875(false);
        this.method_6100(false);
        this.method_5728(false);
        // Passengers are ejected before the inherited motion is reapplied, so the dismount does
        // not cancel that motion.
        if (pEjectPassengers && this.method_5782()) this.method_5772();

        this.method_18799(inheritedMotion);
        // A managed descent is used for an established airborne handoff; supported dragons land,
        // and the rest simply drop autonomous flight.
        if (safeAirborneHandoff && this.canUseManagedLanding()) {
            this.beginControlledDescent();
        } else if (supported) {
            this.releaseAutonomousFlightOnGround();
        } else {
            this.clearAutonomousFlightWithoutLanding();
        }
    }

    @Override
    public void method_5652(class_2487 pTag) {
        super.method_5652(pTag);
        this.bolaRecovery.save(pTag);
        pTag.method_10582("DragonLifeStage", this.getDragonLifeStage().serializedName());
        pTag.method_10569("DragonLifeStageTicks", this.dragonLifeStageTicks);
        // The seed key is written only when a seed exists, matching the presence flag used on
        // restore.
        if (this.hasHatchAppearanceSeed) {
            pTag.method_10544("DragonHatchAppearanceSeed", this.hatchAppearanceSeed);
        }
        GronckleAppearanceRules.saveVariant(pTag, this.profileAppearanceIdentityHash());
        pTag.method_10548("GronckleSuspicion", this.getSuspicion());
        this.naturalTaming.save(pTag);
        pTag.method_10569("NaturalTamingInterruptionTicks", this.naturalCombatInterruptionTicks);
        class_2487 anchor = new class_2487();
        // The full-tick anchor position is saved as plain X, Y and Z doubles.
        class_243 offeringAnchor = this.getTamingOfferingAnchor(1.0F);
        anchor.method_10549("X", offeringAnchor.field_1352);
        anchor.method_10549("Y", offeringAnchor.field_1351);
        anchor.method_10549("Z", offeringAnchor.field_1350);
        pTag.method_10566("NaturalTamingFoodAnchor", anchor);
        pTag.method_10548("GronckleTrust", this.getTrust());
        if (this.currentTamer != null) pTag.method_25927("GronckleTamer", this.currentTamer);
        // The retry timer and item count are saved only together with the ignored offering id.
        if (this.ignoredCanceledFeedOffering != null) {
            pTag.method_25927("GronckleIgnoredCanceledOffering", this.ignoredCanceledFeedOffering);
            pTag.method_10569("GronckleCanceledOfferingRetry", this.canceledOfferingRetryTicks);
            pTag.method_10569("GronckleCanceledOfferingCount", this.canceledOfferingItemCount);
        }
        pTag.method_10569("GronckleFeedCooldown", this.feedCooldownTicks);
        pTag.method_10569("GronckleTamingSession", this.tamingSessionTicks);
        pTag.method_10556("GronckleSaddled", this.isSaddled());
        pTag.method_10569("GronckleFlightStamina", this.getMountedFlightStamina());
        pTag.method_10569("GronckleFlightStaminaMaximum", this.getMountedFlightMaximumStamina());
        pTag.method_10569("GronckleBoostRechargeDelay", this.mountedBoostRechargeDelayTicks);
        pTag.method_10582("GronckleCommand", this.getCommand().serializedName());
    }

	private void resetMountedFlightPhysics(class_243 pMotion) {
		class_243 motion = finiteMotion(pMotion);
		// Saturate rather than wrap, so the pose epoch never goes back to an older value after a
		// reset.
		long epoch = this.mountedFlightPhysicsState.poseEpoch() == Long.MAX_VALUE
				? Long.MAX_VALUE
				: this.mountedFlightPhysicsState.poseEpoch() + 1L;
		// At least 1 keeps the division finite when the maximum stamina is zero, and the ratio is
		// clamped to 0..1; for example 30 of 120 stamina gives an energy of 0.25.
		double maximumEnergy = Math.max(1, this.getMountedFlightMaximumStamina());
		double energy = Math.clamp(this.getMountedFlightStamina() / maximumEnergy, 0.0D, 1.0D);
		this.mountedFlightPhysicsState = this.mountedFlightPhysicsState.hardReset(
				new FlightVector(motion.field_1352, motion.field_1351, motion.field_1350),
				FlightQuaternion.fromHeadingDegrees(this.method_36454()),
				epoch).withEnergy(energy);
		// A hard reset throws away the cached aim sample and sequence, so the next attack aim is
		// resolved fresh instead of from the pre-reset pose.
		this.clearMountedRangedAimSample();
		this.mountedFlightTelemetry = DragonFlightTelemetry.idle();
		// The client keeps a session shaped by the flight metadata, while the server drops its
		// session for this dragon entirely.
		if (this.method_37908().field_9236) {
			MountedFlightSessionRegistry.resetForFlightMetadata(this, this.isMountedFlightActive());
		} else {
			MountedFlightSessionRegistry.clear(this);
		}
	}

	@Override
	public boolean tryStartMountedBite(class_3222 pRider) {
		return this.tryStartMountedBite(pRider, null);
	}

	@Override
	public boolean tryStartMountedBite(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
		if (this.canUseMountedCombat(pRider, false) && this.mountedBiteCooldownTicks <= 0
				&& this.getAction() == Action.NONE) {
			// The cooldown is spent before a target is looked up, so a miss or an unaligned flying
			// bite costs the same 28 ticks as a hit.
			this.mountedBiteCooldownTicks = 28;
			class_1309 target = this.findMountedBiteTarget(pRider, pAttackInput);
			if (target == null) {
				// A miss still turns toward the rider's aim and plays the bite.
				this.snapMountedRangedAttackReleaseHeading(this.mountedAuthoritativeLook(pRider, pAttackInput));
				this.setAction(Action.BITE);
				return true;
			}
			class_243 biteDirection = target.method_33571().method_1020(this.method_19538());
			this.snapMountedRangedAttackReleaseHeading(biteDirection);
			if (this.isMountedFlightActive()
					&& !DragonMountedGroundTravelRules.groundAttackAligned(this.method_36454(),
					biteDirection.field_1352, biteDirection.field_1350)) {
				// In flight and not yet facing the target: play the bite without hitting.
				this.setAction(Action.BITE);
				return true;
			}
			this.method_6121(target);
			return true;
		}
		return false;
	}

	@Override
	public boolean usesInstantMountedPrimaryAttack() {
		return true;
	}

	@Override
	public boolean tryStartMountedRangedAttack(class_3222 pRider) {
		return this.tryStartMountedRangedAttack(pRider, null);
	}

	@Override
	public boolean tryStartMountedRangedAttack(class_3222 pRider,
			@Nullable DragonFlightInput pAttackInput) {
		// Every gate here must pass: server side, authenticated owner, rideable life stage,
		// saddled, both alive, rider not a spectator, not in water or lava, no action running, and
		// the cooldown and pending-release counters checked by the rules.
		if (!GronckleArtilleryRules.canStartMountedAttack(
				!this.method_37908().field_9236,
				this.isAuthenticatedMountedOwner(pRider),
				this.canRideAtCurrentLifeStage(),
				this.isSaddled(),
				this.method_5805() && !this.method_31481(),
				pRider != null && pRider.method_5805(),
				pRider != null && pRider.method_7325(),
				this.method_6479(),
				this.method_5816(),
				this.method_5771(),
				this.getAction() == Action.NONE,
				this.mountedRangedCooldownTicks,
				this.mountedRangedReleaseTicks)) {
			return false;
		}

		class_243 look = this.mountedAuthoritativeLook(pRider, pAttackInput);
		// A non-finite or near-zero look would make normalization produce NaN, so the attack is
		// refused before any state changes.
		if (!this.isFiniteDirection(look)) {
			return false;
		}
		look = look.method_1029();
		this.mountedRangedAimPoint = this.resolveMountedLavaAimPoint(pRider, look);
		// The aim is captured into synced data right away so that clients can orient the breath
		// even before the release tick.
		this.captureFiringAim(this.mountedRangedAimPoint);

		// Firing wakes the dragon from mounted rest.
		this.mountedRest.wake();
		this.field_6011.method_12778(MOUNTED_RESTING, false);

		// On the ground or hovering, the dragon first turns into the aim before firing.
		this.field_6011.method_12778(RANGED_ALIGNING,
				(!this.isMountedFlightActive() || this.isMountedHoverActive())
						&& !DragonMountedGroundTravelRules.groundAttackAligned(this.method_36454(),
						look.field_1352, look.field_1350));
		// The alignment wait restarts with every new attack, so the 40-tick limit counts from this
		// request.
		this.mountedRangedAlignmentWaitTicks = 0;
		this.turnMountedArtilleryHeading(look);
		// Ten ticks of windup pass before the lava is released.
		this.mountedRangedReleaseTicks = 10;
		// Only an already aligned dragon enters FIRE now; an aligning one stays in NONE until the
		// tick loop finds it facing the aim.
		if (!this.field_6011.method_12789(RANGED_ALIGNING)) {
			this.setAction(Action.FIRE);
		}
		return true;
	}

	private void tickMountedRangedAttack() {
		if (this.mountedRangedReleaseTicks <= 0) {
			return;
		}

		// While aligning, NONE or FIRE are both allowed; once aligned, anything other than FIRE
		// means another action took over and the shot is dropped.
		if (!(this.method_31483() instanceof class_3222 rider)
				|| !this.canUseMountedCombat(rider, true)
				|| (this.field_6011.method_12789(RANGED_ALIGNING)
						? this.getAction() != Action.NONE && this.getAction() != Action.FIRE
						: this.getAction() != Action.FIRE)) {
			this.cancelMountedRangedAttack();
			return;
		}

		class_243 look = this.mountedAuthoritativeLook(rider);
		if (!this.isFiniteDirection(look)) {
			this.cancelMountedRangedAttack();
			return;
		}
		look = look.method_1029();
		// The aim point is recomputed every tick, so the shot follows the rider's look during the
		// windup.
		this.mountedRangedAimPoint = this.resolveMountedLavaAimPoint(rider, look);
		this.turnMountedArtilleryHeading(look);

		// An aligning attack waits here while the cooldown still runs or a previous FIRE animation
		// is still playing.
		if (this.field_6011.method_12789(RANGED_ALIGNING) && (this.mountedRangedCooldownTicks > 0
				|| this.getAction() == Action.FIRE)) {
			return;
		}

		if ((!this.isMountedFlightActive() || this.isMountedHoverActive())
				&& !DragonMountedGroundTravelRules.groundAttackAligned(this.method_36454(),
				look.field_1352, look.field_1350)) {
			// Losing alignment mid-windup goes back to aligning and restarts the full 10-tick
			// windup.
			if (!this.field_6011.method_12789(RANGED_ALIGNING)) {
				this.field_6011.method_12778(RANGED_ALIGNING, true);
				this.setAction(Action.NONE);
				this.mountedRangedReleaseTicks = 10;
			}
			// The wait is counted after the increment, so the attack is cancelled on the 41st tick
			// spent unaligned.
			if (++this.mountedRangedAlignmentWaitTicks > 40) {
				this.cancelMountedRangedAttack();
			}
			return;
		}

		// The tick that completes alignment only starts FIRE; the countdown begins on the next
		// tick.
		if (this.field_6011.method_12789(RANGED_ALIGNING)) {
			this.field_6011.method_12778(RANGED_ALIGNING, false);
			this.captureFiringAim(this.mountedRangedAimPoint);
			this.setAction(Action.FIRE);
			return;
		}

		this.captureFiringAim(this.mountedRangedAimPoint);
		if (--this.mountedRangedReleaseTicks <= 0) {
			// A cooldown of 64 ticks starts at release, and the check at the start of an attack
			// keeps a new one from starting until it expires.
			this.mountedRangedCooldownTicks = 64;
			class_243 origin = this.getBreathOrigin();
			this.method_37908().method_8649(new GronckleLavaProjectile(
					this.method_37908(), this, origin, this.mountedRangedAimPoint.method_1020(origin)));
			this.lastLavaReleaseTick = this.field_6012;
			this.lastLavaReleaseOrigin = origin;
			// The recorded velocity is the aim direction scaled to 1.6; the aim origin is the
			// first-person anchor while flying, and the rider's eyes otherwise, matching
			// resolveMountedLavaAimPoint.
			this.lastLavaRelease = new LavaReleaseObservation(this.field_6012, true, origin,
					this.mountedRangedAimPoint,
					this.mountedRangedAimPoint.method_1020(origin).method_1029().method_1021(1.6D),
					this.isMountedFlightActive() ? this.mountedAimOrigin() : rider.method_33571(),
					null);
			// Clearing the aim point marks that no release is pending.
			this.mountedRangedAimPoint = class_243.field_1353;
			this.method_37908().method_8396(null, this.method_24515(), class_3417.field_14970, class_3419.field_15254,
					1.25F, 0.68F + this.field_5974.method_43057() * 0.08F);
		}
	}

	private void cancelMountedRangedAttack() {
		this.mountedRangedReleaseTicks = 0;
		this.mountedRangedAlignmentWaitTicks = 0;
		this.field_6011.method_12778(RANGED_ALIGNING, false);
		this.mountedRangedAimPoint = class_243.field_1353;
		this.clearMountedRangedAimSample();
		// Only FIRE is cleared, so a bite or other action that took over keeps running.
		if (this.getAction() == Action.FIRE) {
			this.setAction(Action.NONE);
		}
	}

	private void turnMountedArtilleryHeading(class_243 pDirection) {
		if (this.isMountedFlightActive()) {
			this.snapMountedRangedAttackReleaseHeading(pDirection);
			return;
		}
		// On the ground the heading advances at most once per world tick, even when both the start
		// and the tick path ask for it.
		if (this.lastMountedRangedTurnTick == this.method_37908().method_8510()) {
			return;
		}
		this.lastMountedRangedTurnTick = this.method_37908().method_8510();
		float heading = DragonMountedGroundTravelRules.advanceGroundAttackHeading(
				this.method_36454(), pDirection.field_1352, pDirection.field_1350);
		this.method_36456(heading);
		this.field_6283 = heading;
		this.field_6241 = DragonMountedGroundTravelRules.groundedAttackHeading(
				heading, pDirection.field_1352, pDirection.field_1350);
	}

	private class_243 mountedAuthoritativeLook(class_3222 pRider) {
		return this.mountedAuthoritativeLook(pRider, null);
	}

	private class_243 mountedAuthoritativeLook(class_3222 pRider,
			@Nullable DragonFlightInput pAttackInput) {
		if (!this.isMountedFlightActive()) {
			return pRider.method_5720();
		}
		// An explicit attack input wins; otherwise the registry's latest aim for this tick is
		// used, with a negative game time clamped to 0.
		DragonFlightInput input = pAttackInput != null
				? pAttackInput
				: MountedFlightSessionRegistry.authoritativeAimInput(
				this, Math.max(0L, this.method_37908().method_8510()));
		MountedDragonAttackAimRules.WorldAimSample sample = MountedDragonAttackAimRules
				.resolveSequencedWorldAim(input, this.mountedFlightPhysicsState.bodyToWorld(),
						this.mountedRangedAimInputSequence,
						new FlightVector(this.mountedRangedReleaseAimDirection.field_1352,
								this.mountedRangedReleaseAimDirection.field_1351,
								this.mountedRangedReleaseAimDirection.field_1350));
		// The sequence and direction are stored back so that the next resolve can tell a repeated
		// input from a new one.
		this.mountedRangedAimInputSequence = sample.inputSequence();
		FlightVector aim = sample.worldDirection();
		this.mountedRangedReleaseAimDirection = new class_243(
				aim.x(), aim.y(), aim.z());
		return new class_243(aim.x(), aim.y(), aim.z());
	}

	private void clearMountedRangedAimSample() {
		this.mountedRangedReleaseAimDirection = class_243.field_1353;
		this.mountedRangedAimInputSequence = 0L;
	}

	private void snapMountedGroundAttackHeading(class_243 pDirection) {
		// Airborne dragons, null directions and locked stationary bodies keep their heading; the
		// previous and current yaw fields are all set so the snap does not interpolate.
		if (this.isMountedFlightActive() || pDirection == null
				|| this.shouldLockStationaryBodyRotation()) {
			return;
		}
		float heading = DragonMountedGroundTravelRules.groundedAttackHeading(
				this.method_36454(), pDirection.field_1352, pDirection.field_1350);
		this.method_36456(heading);
		this.field_5982 = heading;
		this.field_6283 = heading;
		this.field_6220 = heading;
		this.field_6241 = heading;
		this.field_6259 = heading;
	}

	private void snapMountedRangedAttackReleaseHeading(class_243 pDirection) {
		if (pDirection == null || this.shouldLockStationaryBodyRotation()) {
			return;
		}
		if (!this.isMountedFlightActive()) {
			if (!DragonMountedGroundTravelRules.groundAttackAligned(this.method_36454(),
					pDirection.field_1352, pDirection.field_1350)) {
				this.snapMountedGroundAttackHeading(pDirection);
			}
			return;
		}
		// In flight only a hovering dragon turns, and only for a finite direction.
		if (!this.isMountedHoverActive() || !Double.isFinite(pDirection.field_1352)
				|| !Double.isFinite(pDirection.field_1351) || !Double.isFinite(pDirection.field_1350)) {
			return;
		}

		if (this.lastMountedRangedTurnTick == this.method_37908().method_8510()) {
			// Turn at most once per tick.
			return;
		}
		this.lastMountedRangedTurnTick = this.method_37908().method_8510();
		// The hover attitude advances toward the target, up to 38 degrees at a time, and the
		// telemetry is reconciled so that it agrees with the new state.
		this.mountedFlightPhysicsState = MountedDragonAttackAimRules.advanceHoverAttitude(
				this.mountedFlightPhysicsState, pDirection.field_1352, pDirection.field_1350,
				38.0F);
		this.mountedFlightTelemetry = this.mountedFlightTelemetry
				.reconciledTo(this.mountedFlightPhysicsState);
		this.mountedRangedReleaseAimDirection = pDirection.method_1029();
		float heading = this.mountedFlightPhysicsState.headingDegrees();
		this.method_5710(heading, this.method_36455());
		this.field_5982 = heading;
		this.field_6283 = heading;
		this.field_6220 = heading;
		this.field_6241 = MountedDragonAttackAimRules.horizontalHeading(
				heading, pDirection.field_1352, pDirection.field_1350);
		this.field_6259 = this.field_6241;
	}

	private void teardownStaleMountedFlightSession() {
		if (!this.isMountedFlightActive()) {
			return;
		}
		class_1297 passenger = this.method_31483();
		// The session stays alive only while the passenger is the authenticated owner; any other
		// case ends mounted flight.
		if (passenger instanceof class_3222 rider && this.isAuthenticatedMountedOwner(rider)) {
			return;
		}

		this.setMountedFlightActive(false);
		// Non-finite velocity is replaced before the dragon moves on its own.
		this.method_18799(finiteMotion(this.method_18798()));
		// Without a valid rider: land if supported, otherwise descend unless in water or lava.
		if (this.hasAutonomousLandingSupport()) {
			this.releaseAutonomousFlightOnGround();
		} else if (!this.method_5816() && !this.method_5771()) {
			this.beginControlledDescent();
		} else {
			// In water or lava the dragon stops flying in place, with no landing hint and gravity
			// switched back on.
			this.controlledLandingHint = null;
			this.field_6011.method_12778(AI_FLYING, false);
			this.method_5875(false);
		}
	}

	private boolean canUseMountedCombat(class_3222 pRider, boolean pAllowBusyAction) {
		return this.isAuthenticatedMountedOwner(pRider)
				&& this.canRideAtCurrentLifeStage()
				&& this.isSaddled()
				&& this.method_5805()
				&& !this.method_31481()
				&& pRider.method_5805()
				&& !pRider.method_7325()
				&& !this.method_6479()
				&& !this.method_5816()
				&& !this.method_5771()
				&& (pAllowBusyAction || this.getAction() == Action.NONE);
	}

	private boolean isAuthenticatedMountedOwner(@Nullable class_3222 pRider) {
		// This is always false on the client, so mounted combat checks can pass only on the
		// server.
		return pRider != null
				&& !this.method_37908().field_9236
				&& this.method_31483() == pRider
				&& pRider.method_5854() == this
				&& this.method_6171(pRider);
	}

	private @Nullable class_1309 findMountedBiteTarget(class_3222 pRider,
			@Nullable DragonFlightInput pAttackInput) {
		class_243 look = this.mountedAuthoritativeLook(pRider, pAttackInput);
		if (!this.isFiniteDirection(look)) {
			return null;
		}
		look = look.method_1029();
		class_243 origin = this.mountedAimOrigin();
		double range = 5.25D;
		class_1309 closest = null;
		double closestDistanceSquared = Double.POSITIVE_INFINITY;
		for (class_1309 candidate : this.method_37908().method_18467(class_1309.class,
				this.method_5829().method_1014(range))) {
			class_243 offset = candidate.method_33571().method_1020(origin);
			double distanceSquared = offset.method_1027();
			// A candidate at the aim origin counts as straight ahead, so there is no division by a
			// near-zero length.
			double aimDot = distanceSquared < 1.0E-7D
					? 1.0D
					: look.method_1026(offset.method_1021(1.0D / Math.sqrt(distanceSquared)));
			boolean riderOrPassenger = candidate == pRider || this.method_5685().contains(candidate);
			// A target must be alive, not the dragon, rider, a passenger or an ally, attackable,
			// visible, within 5.25 blocks and with an aim cosine of at least 0.34 (about 70
			// degrees off the look); the closest such candidate wins, and a tie keeps the earlier
			// one.
			if (candidate.method_5805() && candidate != this && !riderOrPassenger && !this.method_5722(candidate)
					&& this.method_18395(candidate) && this.method_6057(candidate)
					&& !(distanceSquared > range * range) && !(aimDot < 0.34D)
					&& !(distanceSquared >= closestDistanceSquared)) {
				closest = candidate;
				closestDistanceSquared = distanceSquared;
			}
		}
		return closest;
	}

	private class_243 mountedAimOrigin() {
		DragonRiderAttachmentRules.WorldAnchor anchor = DragonRiderAttachmentRules.firstPersonAnchor(
				DragonRiderAttachmentRules.GRONCKLE, this.method_23317(), this.method_23318(),
				this.method_23321(), this.isMountedFlightActive() ? this.mountedFlightPhysicsState
						.bodyToWorld() : FlightQuaternion.fromHeadingDegrees(this.method_36454()));
		return new class_243(anchor.x(), anchor.y(), anchor.z());
	}

	private class_243 resolveMountedLavaAimPoint(class_3222 pRider, class_243 pDirection) {
		class_243 origin = this.isMountedFlightActive()
				? this.mountedAimOrigin()
				: pRider.method_33571();
		// Extend the aim ray only through loaded chunks, then stop at terrain and the nearest body.
		class_243 end = origin;
		// The ray is stepped in 0.5-block steps up to 56 blocks and stops at the first unloaded
		// block, so the raycast never reaches into chunks that are not loaded.
		for (double distance = 0.5D; distance <= 56.0D; distance += 0.5D) {
			class_243 next = origin.method_1019(pDirection.method_1021(distance));
			if (!this.method_37908().method_22340(class_2338.method_49638(next))) {
				break;
			}
			end = next;
		}

		class_243 terrainEnd = this.method_37908().method_17742(new class_3959(origin, end,
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this)).method_17784();
		// Candidate bodies come from the segment's bounding box widened by 1, skipping the rider,
		// this dragon's passengers, spectators and entities that cannot be hit; each hitbox is
		// grown by its own margin.
		List<class_238> bodies = this.method_37908().method_8333(this,
						new class_238(origin, terrainEnd).method_1014(1.0D),
						entity -> entity != pRider && !this.method_5626(entity)
								&& entity.method_5863() && !entity.method_7325())
				.stream()
				.map(entity -> entity.method_5829().method_1014(entity.method_5871()))
				.toList();
		return GronckleArtilleryAim.nearestBodyPoint(origin, terrainEnd, bodies);
	}

	@Override
	public class_243 firingAimDirection() {
		// Outside FIRE this returns the zero vector, so a stale synced aim is never exposed.
		return this.getAction() == Action.FIRE
				? new class_243(this.field_6011.method_12789(FIRING_AIM))
				: class_243.field_1353;
	}

	private void captureFiringAim(class_243 target) {
		this.field_6011.method_12778(FIRING_AIM, target.method_1020(this.getBreathOrigin())
				.method_1029().method_46409());
	}

	@Override
	public class_243 getBreathOrigin() {
		boolean inWater = this.method_5816();
		class_243 motion = this.method_18798();
		// In water the body pitches at a fixed -5 degrees; in flight the pitch follows the climb
		// angle, limited to 24 degrees either way, with a minimum horizontal speed of 0.08 so a
		// vertical climb stays bounded.
		double bodyPitch = inWater ? -5.0D : this.method_6581()
				? -Math.clamp(Math.toDegrees(Math.atan2(motion.field_1351,
						Math.max(0.08D, motion.method_37267()))), -24.0D, 24.0D)
				: 0.0D;
		FlightQuaternion bodyToWorld = this.isMountedFlightActive()
				? this.mountedFlightPhysicsState.bodyToWorld()
				: FlightQuaternion.fromHeadingDegrees(this.field_6283)
						.multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT, Math.toRadians(bodyPitch)));
		// The head offsets are ignored in water and during the eating presentation, so the mouth
		// follows the body alone.
		boolean tracking = !inWater && !this.isEatingPresentationActive();
		// In water the mouth is lowered by 0.34 blocks.
		class_243 root = inWater ? this.method_19538().method_1031(0.0D, -0.34D, 0.0D) : this.method_19538();
		return DragonMouthLocator.worldPosition(DragonMouthLocator.Profile.GRONCKLE,
				this.getDragonLifeStage(), root, bodyToWorld,
				tracking ? class_3532.method_15393(this.field_6283 - this.field_6241) : 0.0F,
				tracking ? this.proceduralHeadPitchDegrees(-this.method_36455()) : 0.0F,
				this.method_55693());
	}

	/**
	 * The 1.0E-7 threshold on the squared length rejects vectors too short to normalize.
	 */
	private static boolean isFiniteDirection(class_243 pDirection) {
		return pDirection != null && Double.isFinite(pDirection.field_1352)
				&& Double.isFinite(pDirection.field_1351) && Double.isFinite(pDirection.field_1350)
				&& pDirection.method_1027() >= 1.0E-7D;
	}

	@Override
	public boolean method_18395(class_1309 pTarget) {
		// Only combat-capable life stages may attack, and never a friendly tamed dragon.
		return DragonLifeStageRules.canUseCombat(this.getDragonLifeStage())
				&& !this.isFriendlyTamedDragon(pTarget)
				&& super.method_18395(pTarget);
	}

	public void retaliateAfterBolas(class_1309 pAttacker) {
		// Retaliation is server side only, and only for a wild, unowned, living combat-stage
		// dragon with no committed taming; the attacker must be alive, within 64 blocks, not in
		// creative or spectator mode, and attackable.
		if (this.method_37908().field_9236 || this.method_6181() || this.method_6139() != null
				|| !this.method_5805() || !pAttacker.method_5805()
				|| this.hasCommittedTamingSession()
				|| !DragonLifeStageRules.canUseCombat(this.getDragonLifeStage())
				|| this.method_5858(pAttacker) > 64.0D * 64.0D
				|| (pAttacker instanceof class_1657 player && (player.method_7337() || player.method_7325()))
				|| !this.method_18395(pAttacker)) {
			return;
		}
		// The wild encounter is cleared before the autonomous combat check, so it is dropped even
		// when that check refuses.
		this.wildEncounterPlayer = null;
		if (!this.admitsAutonomousCombat(pAttacker)) {
			return;
		}
		this.method_6015(pAttacker);
		this.awareness.acknowledgeRetaliation(this);
		this.method_5980(pAttacker);
		if (pAttacker instanceof class_1657) {
			// Only a player attacker raises suspicion, to 100.
			this.setSuspicion(100.0F);
		}
	}

    /**
     * Water mounting is allowed only when the synced flag is set; the dragon must be alive and not
     * removed.
     */
    private boolean canOwnerRide(class_1657 pPlayer) {
        return pPlayer.method_5805()
                && !pPlayer.method_7325()
                && method_5805()
                && !method_31481()
                && DragonFollowRules.canMount(
                        method_6171(pPlayer),
                        !canRideAtCurrentLifeStage(),
                        isSaddled(),
                        false,
                        method_6479(),
                        method_5816(),
                        field_6011.method_12789(ALLOW_WATER_MOUNTING).booleanValue()
                );
    }

    private boolean canOwnerControlGroundRide(class_1657 pPlayer) {
        return canOwnerRide(pPlayer);
    }

    /**
     * Clears rest, target, navigation and AI flight before the owner takes over; the flight
     * decision is taken first because clearing AI_FLYING would otherwise hide that the dragon was
     * airborne.
     */
    private void prepareForOwnerMount() {
        emergencyWaterEscapeActive = false;
        class_243 motion = GronckleEntity.finiteMotion(method_18798());
        boolean supported = hasAutonomousLandingSupport();
        boolean resumeMountedFlight = DragonAirborneHandoffRules.shouldResumeMountedFlight(
                supported,
                method_5816(),
                method_5771(),
                this.isMountedFlightActive()
                        || field_6011.method_12789(AI_FLYING)
                                && this.getFlightPhase()
                                        != GronckleFlightRules.FlightPhase.GROUNDED,
                unsupportedAirTicks,
                mountedGroundClearance()
        );
        method_24346(false);
        method_5980(null);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
        controlledLandingHint = null;
        field_6011.method_12778(AI_FLYING, false);
        this.setMountedFlightActive(false);
        this.setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        method_6100(false);
        method_5728(false);
        // Mounted flight resumes only when the handoff rules allow it and the life stage permits
        // mounted flight; fall distance is reset and the current motion is kept so the rider does
        // not drop.
        if (resumeMountedFlight
                && DragonLifeStageRules.canUseMountedFlight(this.getDragonLifeStage())) {
            this.setMountedFlightActive(true);
            field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
            field_6011.method_12778(MOUNTED_LANDING_ACTIVE, false);
            this.setFlightPhase(GronckleFlightRules.FlightPhase.CRUISE);
            method_5875(true);
            field_6017 = 0.0f;
            method_18799(motion);
        } else {
            method_5875(false);
            // On the ground all motion stops; in the air horizontal motion stops and the fall
            // speed is at least 0.1 downward, e.g. an upward 0.3 becomes -0.1.
            method_18800(
                    0.0,
                    method_24828() ? 0.0 : Math.min(motion.field_1351, -0.1),
                    0.0
            );
        }
    }

    private void enforceMountedAdmission() {
        class_1297 passenger = method_31483();
        if (passenger == null) {
            return;
        }
        // Exactly one passenger is allowed, and it must be a player who may ride; anything else
        // revokes the mount.
        if (method_5685().size() != 1
                || !(passenger instanceof class_1657 player)
                || !this.canOwnerRide(player)) {
            this.revokeMountedAuthorization(true);
        }
    }

    @Override
    public boolean method_5643(class_1282 pSource, float pAmount) {
        if (this.isFriendlyTamedDragon(pSource.method_5529())) {
            return false;
        }
        // Only server-side, untamed, positive damage interrupts natural taming; zero damage and
        // client calls go straight to the normal damage path.
        if (!method_37908().field_9236 && !method_6181() && pAmount > 0.0f) {
            if (pendingFeedPlayer == null && pendingBondPlayer == null
                    && pendingInvitationPlayer == null
                    && this.getOfferingPhase() == GronckleRules.OfferingPhase.NONE) {
                this.retireNaturalTamingInteractionPresentation();
            } else {
                this.finishTamingInteraction();
            }
            wildEncounterPlayer = null;
            naturalCombatInterruptionTicks = 100;
            // The flag tells the taming progress whether the attacker is the player currently
            // taming this dragon.
            naturalTaming.interrupt(
                    pSource.method_5529() instanceof class_1657 player
                            && currentTamer != null && currentTamer.equals(player.method_5667())
            );
            this.setTrust(naturalTaming.trust(this.naturalTamingSpecies()));
            if (pSource.method_5529() instanceof class_1657 player
                    && !player.method_7337() && !player.method_7325()) {
                // Creative and spectator attackers break taming but do not raise suspicion or
                // become the target.
                this.setSuspicion(100.0f);
                method_5980(player);
            }
        }
        float healthBefore = method_6032();
        // Resistance is applied to the amount before the base damage handling, so healthBefore
        // minus the new health is the damage actually taken.
        boolean accepted = super.method_5643(pSource, DragonDamageResistance.incoming(pSource, pAmount));
        if (accepted) {
            DragonTerritorialRetreat.acceptedDamage(this, pSource, healthBefore - method_6032());
            // Awareness is only told about attackers that actually lowered health and are not
            // allied.
            if (!method_37908().field_9236 && healthBefore > method_6032()
                    && pSource.method_5529() instanceof class_1309 attacker
                    && !this.method_5722(attacker)) {
                awareness.noticeProjectileHit(this, attacker);
            }
        }
        return accepted;
    }

    @Override
    public boolean method_6121(class_1297 pTarget) {
        // A melee hit cancels any pending lava windup first, so the bite action replaces FIRE
        // cleanly.
        if (!DragonLifeStageRules.canUseCombat(getDragonLifeStage())
                || isFriendlyTamedDragon(pTarget)
                || !method_6057(pTarget)) {
            return false;
        }
        cancelAutonomousRangedAttack();
        setAction(Action.BITE);
        return super.method_6121(pTarget);
    }

    /** Begins the lava windup against the target; the shot is released later by the tick. */
    public void method_7105(class_1309 pTarget, float pDistanceFactor) {
        if (!DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage())
                || method_37908().field_9236 || autonomousRangedReleaseTicks > 0
                || getAction() != Action.NONE
                || !admitsAutonomousCombat(pTarget) || !method_6057(pTarget)) {
            return;
        }
        double distance = method_5739(pTarget);
        // The firing band is 4 to 32 blocks; closer than 4 is allowed only when the crowd shot
        // applies, which itself requires 2.5 to 8 blocks.
        if (distance > 32.0 || (distance < 4.0 && !shouldUseCrowdLava(pTarget))) {
            return;
        }
        // While flying, a target that would cross inside the minimum range during the windup is
        // refused up front, and the tick is stored for the diagnostic.
        if (method_6581()
                && GronckleArtilleryPass.crossesMinimumRangeDuringWindup(
                        method_19538(), method_18798(), pTarget.method_19538(),
                        pTarget.method_18798()
                ) && !shouldUseCrowdLava(pTarget)) {
            lastAutonomousRangeRejectionTick = field_6012;
            return;
        }
        class_243 aimPoint = autonomousLavaAimPoint(pTarget);
        // Refuses targets outside the head's reach of 28 by 20 degrees from the body orientation
        // rather than starting a windup the tick would cancel.
        if (!canAimAutonomousLava(aimPoint)) { return; }
        method_5980(pTarget);
        autonomousRangedTarget = pTarget.method_5667();
        autonomousRangedReleaseTicks = 10;
        captureFiringAim(aimPoint);
        setAction(Action.FIRE);
        // The recorded sequence ties this windup to the current FIRE action; if another action
        // bumps the synced sequence, the tick cancels instead of firing a stale shot.
        autonomousRangedActionSequence = field_6011.method_12789(ACTION_SEQUENCE);
        observeAutonomousLava("windup started");
    }

    private void tickAutonomousRangedAttack() {
        if (autonomousRangedReleaseTicks <= 0) { return; }
        if (!(method_37908() instanceof class_3218 serverLevel)
                || !DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage())
                || autonomousRangedTarget == null
                || !(serverLevel.method_14190(autonomousRangedTarget)
                instanceof class_1309 target) || method_5968() != target) {
            cancelAutonomousRangedAttack("target/stage unavailable"); return;
        }
        // Action ownership is checked by both the FIRE action and the sequence snapshot, so a
        // later FIRE started by another path is not mistaken for this windup.
        if (getAction() != Action.FIRE
                || field_6011.method_12789(ACTION_SEQUENCE)
                != autonomousRangedActionSequence) {
            cancelAutonomousRangedAttack("action ownership changed"); return;
        }
        if (!admitsAutonomousCombat(target)) {
            cancelAutonomousRangedAttack("combat admission changed"); return;
        }
        if (!method_6057(target)) {
            cancelAutonomousRangedAttack("current target occluded"); return;
        }
        double distance = method_5739(target);
        if ((distance < 4.0 && !shouldUseCrowdLava(target)) || distance > 32.0) {
            cancelAutonomousRangedAttack("range left firing band"); return;
        }
        if (method_6581()) {
            class_243 firingAim = autonomousLavaAimPoint(target);
            method_5988().method_6230(
                    firingAim.field_1352,
                    firingAim.field_1351,
                    firingAim.field_1350,
                    30.0f,
                    30.0f
            );
        } else {
            method_5988().method_6226(
                    target,
                    30.0f,
                    30.0f
            );
        }
        captureFiringAim(autonomousLavaAimPoint(target));

        // The countdown starts at 10 when the windup begins and is advanced here; every check
        // above runs on each windup tick, so a shot can be dropped up to the release tick.
        autonomousRangedReleaseTicks = GronckleArtilleryRules.advanceReleaseTicks(
                autonomousRangedReleaseTicks);
        if (autonomousRangedReleaseTicks > 0) { return; }

        // Recheck that the target still admits combat before the final launch.
        if (!this.admitsAutonomousCombat(target)) {
            this.cancelAutonomousRangedAttack("release admission changed");
            return;
        }
        // Origin and aim are recomputed at release instead of reusing the windup values, because
        // both dragon and target have moved during the countdown.
        class_243 origin = this.getBreathOrigin();
        class_243 aimPoint = autonomousLavaAimPoint(target);
        if (!canAimAutonomousLava(aimPoint)) {
            cancelAutonomousRangedAttack("predicted ray outside head reach"); return;
        }
        // The corridor check uses the fresh release origin and aim, so a shot that was clear at
        // windup is still cancelled if someone has stepped into its path.
        if (!DragonCrowdCombat.hasSafeShot(this, target, origin, aimPoint, 3.75)) {
            cancelAutonomousRangedAttack("predicted release corridor unsafe"); return;
        }
        class_243 aim = aimPoint.method_1020(origin);
        captureFiringAim(aimPoint);
        GronckleLavaProjectile projectile = new GronckleLavaProjectile(
                method_37908(), this, origin, aim
        );
        projectile.observeAutonomousRelease(target);
        method_37908().method_8649(projectile);
        lastLavaReleaseTick = field_6012;
        lastLavaReleaseOrigin = origin;
        // The observation stores the velocity as the aim direction normalised and scaled by 1.6,
        // e.g. an aim of (0, 0, 10) is recorded as (0, 0, 1.6); it is recorded as not mounted
        // because this path is the autonomous one.
        lastLavaRelease = new LavaReleaseObservation(
                field_6012,
                false,
                origin,
                aimPoint,
                aim.method_1029().method_1021(1.6),
                method_33571(),
                target.method_5667()
        );
        observeAutonomousLava("projectile released");
        // Clearing the target and sequence marks the windup finished; the FIRE action is left set,
        // and a later cancel will not reset it because the sequence no longer matches.
        autonomousRangedTarget = null;
        autonomousRangedActionSequence = -1;
        method_37908().method_8396(
                null,
                method_24515(),
                class_3417.field_14970,
                class_3419.field_15254,
                1.25f,
                0.68f + field_5974.method_43057() * 0.08f
        );
    }

    private void cancelAutonomousRangedAttack() {
        cancelAutonomousRangedAttack("owner interrupted");
    }

    /**
     * Logs and counts a cancellation only while a windup was pending; the state reset below runs
     * every time, so repeated calls are harmless.
     */
    private void cancelAutonomousRangedAttack(String pReason) {
        if (autonomousRangedTarget != null) {
            observeAutonomousLava(pReason);
            ++autonomousRangedCancellationSequence;
        }
        autonomousRangedReleaseTicks = 0;
        autonomousRangedTarget = null;
        // Only resets the action if this windup still owns it; a FIRE begun elsewhere with a newer
        // sequence is left running.
        if (getAction() == Action.FIRE
                && autonomousRangedActionSequence
                == field_6011.method_12789(ACTION_SEQUENCE)) {
            setAction(Action.NONE);
        }
        autonomousRangedActionSequence = -1;
    }

    /**
     * Keeps only the latest 12 attempts so the log stays bounded; with no target the aim fields
     * fall back to the mouth position.
     */
    private void observeAutonomousLava(String pEvent) {
        class_1309 target = method_5968();
        class_243 mouth = getBreathOrigin();
        class_243 eye = target == null ? mouth : target.method_33571();
        class_243 predicted = target == null ? mouth : autonomousLavaAimPoint(target);
        autonomousLavaAttempts.addLast("tick=" + field_6012 + " event=" + pEvent
                + " remaining=" + autonomousRangedReleaseTicks + " action=" + getAction()
                + " sequence=" + field_6011.method_12789(ACTION_SEQUENCE) + "/"
                + autonomousRangedActionSequence
                + " position=" + method_19538() + " velocity=" + method_18798()
                + " mouth=" + mouth + " bodyYaw=" + field_6283 + " headYaw=" + field_6241
                + " pitch=" + method_36455() + " targetEye=" + eye
                + " predictedAim=" + predicted
                + " predictedReach=" + (target != null && canAimAutonomousLava(predicted))
                + " target=" + (target == null ? "none" : target.method_5667())
                + " range=" + (target == null ? "none" : method_5739(target))
                + " targetBody=" + (target == null ? "none" : target.method_5829())
                + " targetVelocity=" + (target == null ? "none" : target.method_18798()));
        while (autonomousLavaAttempts.size() > 12) { autonomousLavaAttempts.removeFirst(); }
    }

    /** A Red Death is aimed at its eye; other targets are aimed at their body box. */
    private class_243 autonomousLavaAimPoint(class_1309 pTarget) {
        class_243 mouth = this.getBreathOrigin();
        if (pTarget instanceof RedDeathEntity) {
            return GronckleArtilleryAim.autonomousIntercept(
                    mouth,
                    pTarget.method_33571(),
                    pTarget.method_18798()
            );
        }
        return GronckleArtilleryAim.autonomousBodyIntercept(
                mouth,
                pTarget.method_5829(),
                pTarget.method_18798(),
                this.autonomousLavaBodyOrientation()
        );
    }

    /**
     * In flight the body pitch follows the climb angle clamped to ±24 degrees; horizontal speed is
     * floored at 0.08 so a near-vertical motion does not spin the angle wildly. On the ground the
     * pitch is zero.
     */
    private FlightQuaternion autonomousLavaBodyOrientation() {
        class_243 motion = this.method_18798();
        double pitch = this.method_6581()
                ? -Math.clamp(
                Math.toDegrees(Math.atan2(
                        motion.field_1351,
                        Math.max(0.08, motion.method_37267())
                )),
                -24.0,
                24.0
        )
                : 0.0;
        return FlightQuaternion.fromHeadingDegrees(this.field_6283)
                .multiply(FlightQuaternion.fromAxisAngle(
                        FlightVector.BODY_RIGHT,
                        Math.toRadians(pitch)
                ));
    }

    private boolean canAimAutonomousLava(class_243 pAimPoint) {
        class_243 ray = pAimPoint.method_1020(this.getBreathOrigin());
        return DragonWeaponAimRules.canTrack(
                this.autonomousLavaBodyOrientation(),
                new FlightVector(ray.field_1352, ray.field_1351, ray.field_1350),
                28.0,
                20.0
        );
    }

    /**
     * The crowd shot needs ground support and a distance of 2.5 to 8 blocks; a null target fails
     * the admission check first.
     */
    private boolean shouldUseCrowdLava(@Nullable class_1309 pTarget) {
        if (!this.admitsAutonomousCombat(pTarget)
                || !DragonLifeStageRules.canUseRangedAttack(this.getDragonLifeStage())
                || !this.hasAutonomousLandingSupport()) {
            return false;
        }
        double distance = method_5739(pTarget);
        if (distance < 2.5 || distance > 8.0) {
            return false;
        }
        class_243 aim = pTarget.method_33571();
        // 14.0625 is 3.75 squared, so attackers count as clustered when their box lies within 3.75
        // blocks of the target's eye.
        long clustered = DragonCrowdCombat.closeAttackers(this, pTarget, 8.0).stream()
                .filter(attacker -> attacker.method_5829().method_49271(aim) <= 14.0625)
                .count();
        return GronckleArtilleryRules.prefersCrowdShot(distance, (int) clustered)
                && DragonCrowdCombat.hasSafeShot(
                this, pTarget, this.getBreathOrigin(), aim, 3.75);
    }

    @Override
    public class_1297 mountedDragonEntity() {
        return this;
    }

    @Override
    public int getMountedRangedCooldownTicks() {
        return field_6011.method_12789(RANGED_COOLDOWN);
    }

    @Override
    public int getMountedRangedWindupTicks() {
        return field_6011.method_12789(RANGED_WINDUP);
    }

    public int lastLavaReleaseTick() {
        return lastLavaReleaseTick;
    }

    public class_243 lastLavaReleaseOrigin() {
        return lastLavaReleaseOrigin;
    }

    @Nullable
    public LavaReleaseObservation lastLavaReleaseObservation() {
        return lastLavaRelease;
    }

    /**
     * Diagnostic only; it aims at the target's eye, so its reach and safety fields can differ from
     * the body intercept used for the real shot.
     */
    public String artilleryDiagnostic() {
        class_1309 target = method_5968();
        class_243 origin = getBreathOrigin();
        class_243 aim = target == null ? origin : target.method_33571();
        String rangedState = field_6201.method_35115().stream()
                .filter(wrapped -> wrapped.method_19058() instanceof MountedAwareRangedAttackGoal)
                .map(wrapped -> "running=" + wrapped.method_19056() + " "
                        + ((MountedAwareRangedAttackGoal) wrapped.method_19058()).diagnostic())
                .findFirst()
                .orElse("unavailable");
        return "tick=" + field_6012
                + " target=" + (target == null ? "none" : target.method_5667())
                + " health=" + method_6032()
                + " targetHealth=" + (target == null ? "none" : target.method_6032())
                + " targetPosition=" + (target == null ? "none" : target.method_19538())
                + " range=" + (target == null ? "none" : method_5739(target))
                + " perceivedVisible="
                + (target != null && awareness.visible(target, method_37908().method_8510()))
                + " rangedGoal={" + rangedState + "}"
                + " rangeAdmissionRejectedTick=" + lastAutonomousRangeRejectionTick
                + " lavaAttempts=" + autonomousLavaAttempts
                + " decisions=" + awareness.decisions().history().stream()
                        .skip(Math.max(0, awareness.decisions().history().size() - 3)).toList()
                + " action=" + getAction()
                + " windup=" + autonomousRangedReleaseTicks + "/" + mountedRangedReleaseTicks
                + " cooldown=" + mountedRangedCooldownTicks
                + " phase=" + getFlightPhase()
                + " position=" + method_19538() + " motion=" + method_18798()
                + " mouth=" + origin
                + " ground=" + method_24828() + " below=" + field_36331
                + " support=" + hasAutonomousLandingSupport()
                + " gravityOff=" + method_5740()
                + " bodyYaw=" + field_6283 + " headYaw=" + field_6241
                + " pitch=" + method_36455()
                + " admitted=" + admitsAutonomousCombat(target)
                + " aimReach=" + (target != null && canAimAutonomousLava(aim))
                + " visible=" + (target != null && method_6057(target))
                + " crowd=" + shouldUseCrowdLava(target)
                + " attackers="
                + (target == null ? 0 : DragonCrowdCombat.closeAttackers(this, target, 8.0).size())
                + " safe="
                + (target != null && DragonCrowdCombat.hasSafeShot(this, target, origin, aim, 3.75))
                + " release=" + lastLavaRelease
                + " " + autonomousNavigation.snapshot().summary();
    }

    public int lastPhysicalTouchdownTick() {
        return lastPhysicalTouchdownTick;
    }

    @Override
    public boolean isMountedFlightActive() {
        return field_6011.method_12789(MOUNTED_FLIGHT_ACTIVE);
    }

    /**
     * Movement is server-driven during mounted flight and during the departure hop, not only in
     * the air.
     */
    @Override
    public boolean isMountedMovementServerAuthoritative() {
        return isMountedFlightActive() || field_6011.method_12789(MOUNTED_DEPARTURE_HOP);
    }

    @Override
    public boolean isMountedLandingActive() {
        return field_6011.method_12789(MOUNTED_LANDING_ACTIVE);
    }

    @Override
    public boolean isMountedBoostActive() {
        return field_6011.method_12789(MOUNTED_BOOST_ACTIVE);
    }

    @Override
    public boolean isMountedBarrelRollActive() {
        return DragonBarrelRollRules.isDirection(getMountedBarrelRollDirection());
    }

    @Override
    public class_1269 method_5992(class_1657 pPlayer, class_1268 pHand) {
        // Dead dragons refuse every interaction. A recall in progress passes the interaction on
        // without handling it.
        if (!method_5805()) {
            return class_1269.field_5814;
        }
        if (DragonRecallServerService.isRecalling(this)) {
            return class_1269.field_5811;
        }
        if (pPlayer.method_5998(pHand).method_7909() instanceof TameStaffItem) {
            return pPlayer.method_5998(pHand).method_7920(pPlayer, this, pHand);
        }
        class_1799 stack = pPlayer.method_5998(pHand);
        // Owner branch: a book or sneaking opens the profile, then a saddle, then food, then
        // mounting. Each handled case returns the client-side result, with effects applied on the
        // server only.
        if (method_6181() && method_6171(pPlayer)) {
            if (stack.method_31574(class_1802.field_8529) || pPlayer.method_5715()) {
                if (pPlayer instanceof class_3222 serverPlayer) {
                    DragonProfileServerService.openProfile(serverPlayer, this);
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            if (DragonSaddleItem.isDragonSaddle(stack) && !isSaddled()
                    && DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())) {
                if (!method_37908().field_9236 && pPlayer instanceof class_3222 serverPlayer
                        && DragonProfileServerService.synchronizeSaddleEquipment(serverPlayer, this, true)) {
                    // The saddle is taken from the stack only after the server accepts the
                    // equipment sync, so a failed sync costs no item.
                    stack.method_57008(1, pPlayer);
                    method_37908().method_43129(null, this, class_3417.field_14704, class_3419.field_15254, 1.0F,
                            0.82F);
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            DragonBreedingRules.FeedOutcome feed = DragonBreedingRules.ownedFeed(DragonBreedingRules.Species.GRONCKLE,
                    method_6181(), method_6171(pPlayer),
                    DragonFoodRules.isOwnedFood(DragonBreedingRules.Species.GRONCKLE, stack),
                    DragonFoodRules.isBreedingFood(DragonBreedingRules.Species.GRONCKLE, stack),
                    DragonLifeStageRules.canBreed(getDragonLifeStage()), method_6482(),
                    DragonConfigValues.enableDragonBreeding());
            if (feed.accepted()) {
                if (!method_37908().field_9236) {
                    // The eaten item is recorded from a one-item copy before the stack shrinks, so
                    // the shown item survives even when the last one is used.
                    field_6011.method_12778(EATING_ITEM, stack.method_46651(1));
                    stack.method_57008(feed.itemsConsumed(), pPlayer);
                    method_6025(8.0F);
                    setAction(Action.EAT);
                    if (feed.entersLove()) {
                        method_6480(pPlayer);
                    }
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            if (DragonMountInteraction.canMount(pPlayer, pHand) && canOwnerRide(pPlayer)) {
                if (!method_37908().field_9236 && pPlayer.method_5804(this)) {
                    prepareForOwnerMount();
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
        }
        // A non-owner offering owned-only food is refused outright, before the wild taming paths
        // below.
        if (DragonBreedingRules.shouldRejectUnownedFeed(method_6181(), method_6171(pPlayer),
                DragonFoodRules.isOwnedFood(DragonBreedingRules.Species.GRONCKLE, stack))) {
            return class_1269.field_5814;
        }
        if (pHand == class_1268.field_5808 && canInviteTamingContact(pPlayer)) {
            if (!method_37908().field_9236) {
                setTamingInvitation(pPlayer, true);
            }
            return class_1269.method_29236(method_37908().field_9236);
        }
        // Only main-hand, non-creative, non-spectator players on an untamed dragon get the
        // feedback messages. Any other case falls through to the superclass.
        if (!method_6181()
                && pHand == class_1268.field_5808
                && !pPlayer.method_7337()
                && !pPlayer.method_7325()) {
            if (!method_37908().field_9236) {
                // With an empty hand, another player's running session takes priority. After that
                // comes bondable state, then waiting. With a full hand, only a wild gronckle
                // offering counts as food; anything else counts as wrong food.
                String feedback = stack.method_7960()
                        ? currentTamer != null && !currentTamer.equals(pPlayer.method_5667())
                                ? "other_player"
                                : isBondable() ? "come_to_head" : "wait_calmly"
                        : DragonFoodRules.isWildGronckleOffering(stack)
                                ? "offer_food" : "wrong_food";
                if (feedback.equals("wrong_food")) {
                    // Wrong food starts a 40-tick refusal and switches the presentation to WARY.
                    naturalRefusalTicks = 40;
                    setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.WARY);
                }
                naturalTamingFeedback.send(pPlayer, feedback);
            }
            return class_1269.method_29236(method_37908().field_9236);
        }
        return super.method_5992(pPlayer, pHand);
    }

    public boolean tameWithStaff(class_3222 pPlayer) {
        // A dragon owned by someone else is never re-tamed. Its own owner gets true at once, with
        // no side effects.
        if (!method_5805() || (method_6139() != null && !method_6139().equals(pPlayer.method_5667()))) {
            return false;
        }
        if (method_6181() && pPlayer.method_5667().equals(method_6139())) {
            return true;
        }
        completeSuccessfulTame(pPlayer);
        // The target, anger, awareness and autonomous navigation are cleared after taming, so no
        // pursuit from the wild state carries over.
        method_6015(null);
        method_35055();
        awareness.clear();
        autonomousNavigation.clear();
        return true;
    }

    private void finishTamingInteraction() {
        // A meal spot is kept only after the dragon has eaten at least once. If the walk-up is
        // abandoned before any offering was eaten, the spot and its player are forgotten.
        if (getOfferingPhase() == GronckleRules.OfferingPhase.APPROACH && !pendingFeedConsumed
                && naturalTaming.acceptedOfferings() == 0) {
            mealInteractionPosition = null;
            mealInteractionPlayer = null;
        }
        retireNaturalTamingInteractionPresentation();
        method_5942().method_6340();
        // Must run before the pending fields are cleared below, because it reads
        // pendingFeedOffering and pendingFeedPlayer to record which item to ignore.
        if (getOfferingPhase() == GronckleRules.OfferingPhase.APPROACH && pendingFeedOffering != null) {
            sendTamingFeedback(method_37908().method_18470(pendingFeedPlayer), "canceled");
            ignoredCanceledFeedOffering = pendingFeedOffering;
            canceledOfferingRetryTicks = 40;
            // The stack size at cancel time is the baseline. The same item entity is offered again
            // only if its count later grows past this number.
            canceledOfferingItemCount = method_37908()
                    instanceof class_3218 serverLevel
                    && serverLevel.method_14190(pendingFeedOffering)
                            instanceof class_1542 item
                    ? item.method_6983().method_7947()
                    : 0;
        }
        // Also has to run while pendingFeedOffering is still set. It looks the item up by that
        // UUID.
        releaseClaimedStoneOffering();
        pendingFeedPlayer = null;
        pendingFeedOffering = null;
        pendingFeedConsumed = false;
        pendingFeedOrigin = null;
        setOfferingPhase(GronckleRules.OfferingPhase.NONE);
        feedApproachTicks = 0;
        feedApproachBudgetTicks = 200;
        pendingBondPlayer = null;
        clearTamingInvitation();
        actionTicks = 0;
        setAction(Action.NONE);
        // The guard only touches restTicks when it is positive; zero and negative values stay as
        // they are.
        if (restTicks > 0) {
            restTicks = 0;
        }
        field_6011.method_12778(REST, (byte) 0);
        restoreDefaultMovement();
    }

    private void clearTamingInvitation() {
        pendingInvitationPlayer = null;
        tamingInvitation.clear();
        invitationContactAdmission.reset();
        invitationApproachTicks = 0;
        invitationPlayerOrigin = class_243.field_1353;
    }

    private void retireNaturalTamingInteractionPresentation() {
        NaturalDragonTamingHost.Phase phase = getNaturalTamingPhase();
        if (phase == NaturalDragonTamingHost.Phase.CONTACT
                || phase == NaturalDragonTamingHost.Phase.INVITING
                || phase == NaturalDragonTamingHost.Phase.OFFERING
                || phase == NaturalDragonTamingHost.Phase.INSPECTING
                || phase == NaturalDragonTamingHost.Phase.EATING) {
            setNaturalTamingPresentation(null, NaturalDragonTamingHost.Phase.NONE);
        }
    }

    private void sendTamingFeedback(@Nullable class_1657 pPlayer, String pState) {
        naturalTamingFeedback.send(pPlayer, pState);
    }

    private void releaseClaimedStoneOffering() {
        if (pendingFeedOffering == null || !(method_37908() instanceof class_3218 serverLevel)) {
            return;
        }
        if (serverLevel.method_14190(pendingFeedOffering)
                instanceof class_1542 item && item.method_5805()) {
            item.method_6975();
        }
    }

    private void clearStaleIgnoredCanceledFeedOffering() {
        if (ignoredCanceledFeedOffering == null || !(method_37908() instanceof class_3218 serverLevel)) {
            return;
        }
        class_1297 ignored = serverLevel.method_14190(ignoredCanceledFeedOffering);
        // The ignore mark is dropped once the canceled stack is gone, no longer a valid offering,
        // past its 40-tick retry window, or larger than when it was canceled. That last case lets
        // a player top up the same dropped stack and have it count as a new offering.
        if (!(ignored instanceof class_1542 item)
                || !item.method_5805()
                || !DragonFoodRules.isWildGronckleOffering(item.method_6983())
                || canceledOfferingRetryTicks <= 0
                || item.method_6983().method_7947() > canceledOfferingItemCount) {
            ignoredCanceledFeedOffering = null;
        }
    }

    private void tickTamingDiagnostics() {
        // Diagnostics run every 10 ticks, so at most two packets per second go to a player.
        if (field_6012 % 10 != 0) {
            return;
        }
        // The recipient is chosen in priority order: the pending feeder, then the pending bonder,
        // then the session tamer. With none of these, the nearest survival player is used, and
        // only if the dragon can see them.
        UUID recipientId = pendingFeedPlayer != null
                ? pendingFeedPlayer
                : pendingBondPlayer != null ? pendingBondPlayer : currentTamer;
        class_1657 player = recipientId == null
                ? selectNearestSurvivalPlayer()
                : method_37908().method_18470(recipientId);
        if (recipientId == null && player != null && method_5985().method_6369(player)) {
            recipientId = player.method_5667();
        }
        if (method_6181() || !(player instanceof class_3222 serverPlayer)
                || !player.method_5805() || player.method_7337()
                || player.method_7325() || recipientId == null
                || !method_5985().method_6369(player)) {
            clearTamingDiagnostics();
            return;
        }
        // Switching recipients sends a clear to the old player first, so a stale panel does not
        // stay on their screen.
        if (diagnosticsRecipient != null && !diagnosticsRecipient.equals(recipientId)) {
            clearTamingDiagnostics();
        }
        diagnosticsRecipient = recipientId;
        double distance = method_5739(player);
        boolean activeFeed = pendingFeedPlayer != null && pendingFeedPlayer.equals(player.method_5667());
        boolean moving = hasDeliberateOfferingMovement(player);
        boolean hasOffering = activeFeed || hasOwnedStoneOffering(player);
        TamingDiagnosticsPayload.FeedGates feedGates = new TamingDiagnosticsPayload.FeedGates(
                hasOffering,
                activeFeed || GronckleRules.isWithinOfferingRange(
                        distance,
                        naturalTaming.interested() && player.method_5667().equals(currentTamer)),
                !player.method_5624() && hasTamingGroundSupport(),
                !moving,
                !hasVisibleWeapon(player),
                getSuspicion() < 55.0F,
                feedCooldownTicks == 0);
        boolean ownedSession = currentTamer != null && currentTamer.equals(player.method_5667());
        TamingDiagnosticsPayload.BondGates bondGates = new TamingDiagnosticsPayload.BondGates(
                getTrust() >= 70.0F,
                getSuspicion() <= 39.0F,
                player.method_6047().method_7960(),
                ownedSession && tamingSessionTicks > 0);
        BDANetwork.sendPacketToPlayer(serverPlayer, new TamingDiagnosticsPayload(
                true,
                method_5667(),
                method_5628(),
                "Gronckle",
                method_5477().getString(),
                getTamingPhaseName(),
                getSuspicion(),
                getTrust(),
                (float) distance,
                true,
                feedCooldownTicks,
                ownedSession ? tamingSessionTicks : -1,
                pendingBondPlayer != null ? actionTicks : isBondable() ? tamingSessionTicks : -1,
                feedGates,
                bondGates));
    }

    private static double acceptedPlayerMovementSquared(class_1657 pPlayer) {
        return pPlayer instanceof class_3222 serverPlayer
                ? serverPlayer.method_60478().method_37268() : 0.0D;
    }

    private boolean hasDeliberateOfferingMovement(class_1657 pPlayer) {
        return pPlayer instanceof class_3222 serverPlayer
                && GronckleRules.hasDeliberateOfferingMovement(
                        acceptedPlayerMovementSquared(serverPlayer),
                        serverPlayer.method_5624());
    }

    private boolean hasOwnedStoneOffering(class_1657 pPlayer) {
        return !method_37908().method_8390(
                class_1542.class,
                method_5829().method_1014(21.0D),
                item -> isUsableStoneOffering(item, pPlayer)).isEmpty();
    }

    private boolean isUsableStoneOffering(class_1542 pItem, class_1657 pPlayer) {
        return pItem.method_5805()
                && DragonFoodRules.isWildGronckleOffering(pItem.method_6983())
                && pItem.method_24921() == pPlayer
                && pItem.method_5858(pPlayer) <= 25.0D
                && (!pItem.method_5667().equals(ignoredCanceledFeedOffering)
                        || canceledOfferingRetryTicks <= 0
                        || pItem.method_6983().method_7947() > canceledOfferingItemCount);
    }

    private void clearTamingDiagnostics() {
        if (diagnosticsRecipient == null) {
            return;
        }
        class_1657 previous = method_37908().method_18470(diagnosticsRecipient);
        if (previous instanceof class_3222 serverPlayer) {
            BDANetwork.sendPacketToPlayer(serverPlayer,
                    TamingDiagnosticsPayload.clear(method_5667(), method_5628()));
        }
        diagnosticsRecipient = null;
    }

    private void resetTamingSession() {
        naturalTaming.clear();
        // The diagnostics clear must run before finishTamingInteraction and before the tamer is
        // forgotten. It sends the clear to the player who is still recorded.
        clearTamingDiagnostics();
        finishTamingInteraction();
        currentTamer = null;
        mealInteractionPosition = null;
        mealInteractionPlayer = null;
        wildEncounterPlayer = null;
        tamingSessionTicks = 0;
        setTrust(0.0F);
        setSuspicion(0.0F);
        // NaN marks that no distance has been sampled yet for the next player.
        lastPlayerDistance = Double.NaN;
        lastDistancePlayer = null;
    }

    private void holdTamingPose(boolean pSitting) {
        if (!autonomousNavigation.holdPosition(
                DragonNavigationSnapshot.Owner.TAMING,
                DragonNavigationSnapshot.Mode.GROUND,
                DragonNavigationSnapshot.Phase.IDLE)) {
            return;
        }
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        // Taming holds stay grounded: a spare flight flag would let the hold lift the body off the
        // ground while it is supposed to stand still.
        method_5875(false);
        // Upward velocity is dropped and downward velocity kept, so a held dragon can settle onto
        // the ground but never rise.
        double verticalVelocity = Math.min(0.0D, method_18798().field_1351);
        if (pendingBondPlayer != null || pendingFeedPlayer != null || pendingInvitationPlayer != null) {
            // While a feed, bond or invitation is pending, a small downward push of at least -0.01
            // is forced even at rest, so the body keeps pressing on its support.
            verticalVelocity = Math.min(verticalVelocity, -0.01D);
        }
        method_18800(0.0D, verticalVelocity, 0.0D);
        if (pSitting) {
            field_6011.method_12778(REST, (byte) 1);
        }
    }

    private boolean hasTamingGroundSupport() {
        return (method_24828() || field_36331)
                && NaturalTamingTerrain.supportedAndClear(this, method_19538());
    }

    private void holdWildEncounterPose(class_1657 pPlayer) {
        if (!hasTamingGroundSupport()) {
            return;
        }
        if (!autonomousNavigation.holdPosition(
                DragonNavigationSnapshot.Owner.TAMING,
                DragonNavigationSnapshot.Mode.GROUND,
                DragonNavigationSnapshot.Phase.IDLE)) {
            return;
        }
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        method_6125(0.0F);
        method_5938(0.0F);
        method_5976(0.0F);
        method_5930(0.0F);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        field_6011.method_12778(AI_FLYING, false);
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        method_5875(false);
        field_6017 = 0.0F;
        method_18800(0.0D, Math.min(0.0D, method_18798().field_1351), 0.0D);
        // The meal heading is kept only while the same player stands beside the recorded meal
        // spot. 0.5625 is 0.75 squared, so drifting more than 0.75 blocks, a visible weapon or
        // suspicion of 50 or more turns the dragon back to facing the player.
        if (mealInteractionPosition == null
                || !pPlayer.method_5667().equals(mealInteractionPlayer)
                || method_19538().method_1025(mealInteractionPosition) >= 0.5625D
                || hasVisibleWeapon(pPlayer)
                || getSuspicion() >= 50.0F) {
            faceThreatAttention(pPlayer.method_33571());
            return;
        }
        holdMealHeading();
    }

    private @Nullable class_1657 getWildEncounterPlayer() {
        if (method_6181() || pendingFeedPlayer != null
                || pendingBondPlayer != null || pendingInvitationPlayer != null
                || getSuspicion() >= 100.0F
                || method_5968() != null) {
            // Every pending interaction, full suspicion or an active target blocks the
            // wild-encounter lock, and so does being tamed.
            return null;
        }
        class_1657 player = wildEncounterPlayer == null
                ? null : method_37908().method_18470(wildEncounterPlayer);
        if (player == null) {
            return null;
        }
        return GronckleRules.canLockWildEncounter(
                false, player.method_5805(), player.method_7325(),
                player.method_7337(), method_5985().method_6369(player),
                method_5739(player)) ? player : null;
    }

    private boolean hasWildEncounterLock() {
        return getWildEncounterPlayer() != null;
    }

    private void beginOfferingGroundMovement() {
        method_5942().method_6340();
        // The ground navigation and move control are built once and then reused. Switching again
        // only swaps the fields, so repeated offerings do not rebuild pathfinders.
        if (!usingOfferingGroundMovement) {
            if (cachedGroundNavigation == null) {
                cachedGroundNavigation = new DragonGroundNavigation(this, method_37908());
                cachedGroundNavigation.method_6354(true);
                cachedGroundNavigation.method_35139(true);
            }
            if (cachedGroundMoveControl == null) {
                cachedGroundMoveControl = new DragonGroundMoveControl(this);
            }
            field_6189 = cachedGroundNavigation;
            field_6207 = cachedGroundMoveControl;
            usingOfferingGroundMovement = true;
            method_6100(false);
            class_243 motion = method_18798();
            // Only upward motion is cancelled, so a dragon switching in mid-climb does not keep
            // rising on ground controls.
            if (motion.field_1351 > 0.0D) {
                method_18800(motion.field_1352, 0.0D, motion.field_1350);
            }
        }
        // The ground state is forced on every call, even when the controllers are already swapped,
        // because flight logic may have changed it in between.
        forceOfferingGroundState();
    }

    private void forceOfferingGroundState() {
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        field_6011.method_12778(AI_FLYING, false);
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        method_5875(false);
        field_6017 = 0.0F;
    }

    private boolean isOfferingGroundRouteActive() {
        return usingOfferingGroundMovement
                && !field_6011.method_12789(AI_FLYING)
                && getFlightPhase() == GronckleFlightRules.FlightPhase.GROUNDED;
    }

    private void restoreDefaultMovement() {
        // Nothing changes while the autonomous navigation does not own movement, or while the
        // default controllers are already in use.
        if (!ownsAutonomousMovement()) {
            return;
        }
        if (!usingOfferingGroundMovement) {
            return;
        }
        method_5942().method_6340();
        if (cachedFlyingNavigation == null) {
            class_1408 createNavigation = method_5965(method_37908());
            // The flying controllers are restored lazily, and only the default flying navigation
            // type is accepted. Any other type stops the swap with an exception rather than
            // leaving a ground navigator on a flier.
            if (!(createNavigation instanceof class_1407 navigation)) {
                throw new IllegalStateException(
                        "Gronckle default navigation must support flight");
            }
            cachedFlyingNavigation = navigation;
        }
        if (cachedFlyingMoveControl == null) {
            cachedFlyingMoveControl = new GronckleFlightMoveControl();
        }
        field_6189 = cachedFlyingNavigation;
        field_6207 = cachedFlyingMoveControl;
        usingOfferingGroundMovement = false;
    }

	private void tickFeedingInteraction() {
		class_1657 player = method_37908().method_18470(pendingFeedPlayer);
		// After the stone is eaten, only the meal phase is driven here. Losing the player, or the
		// dragon entering water or lava, ends the session at once.
		if (pendingFeedConsumed) {
			if (player == null || !player.method_5805() || method_5816() || method_5771()) {
				finishTamingInteraction();
				return;
			}
			if (getOfferingPhase() == GronckleRules.OfferingPhase.EATING) {
				holdTamingPose(false);
				holdMealHeading();
				if (actionTicks == 0) {
					completeStationaryMeal();
				}
			} else if (getOfferingPhase() == GronckleRules.OfferingPhase.RETURNING) {
				completeStationaryMeal();
			} else {
				finishTamingInteraction();
			}
			return;
		}
		if (getOfferingPhase() != GronckleRules.OfferingPhase.APPROACH) {
			finishTamingInteraction();
			return;
		}
		forceOfferingGroundState();
		double currentDistance = player == null ? Double.POSITIVE_INFINITY : method_5739(player);
		boolean moved = player != null && hasDeliberateOfferingMovement(player);
		// Deliberate movement by the feeder ends the offering. The distance is recorded first so
		// the next approach can compare against it.
		if (moved) {
			lastPlayerDistance = currentDistance;
			lastDistancePlayer = player.method_5667();
			finishTamingInteraction();
			return;
		}
		boolean sameSessionPlayer = player != null && (currentTamer == null
			|| currentTamer.equals(player.method_5667()));
		boolean valid = player != null
			&& getSuspicion() < 55.0F
			&& GronckleRules.canContinueOfferingApproach(
				player.method_5805(),
				player.method_7325(),
				player.method_7337(),
				sameSessionPlayer,
				isOfferingGroundRouteActive(),
				hasVisibleWeapon(player),
				feedCooldownTicks == 0
			);
		if (!valid) {
			finishTamingInteraction();
			return;
		}
		class_1542 offering = getClaimedStoneOffering(player);
		// The approach ends once the claimed item is gone or the tick budget is spent; the counter
		// only advances while the offering still exists.
		if (offering == null || ++feedApproachTicks > feedApproachBudgetTicks) {
			finishTamingInteraction();
			return;
		}
		// Horizontal gap between the offering and the nearest point of the body box
		class_238 bodyBox = method_5829();
		// Zero when the offering lies inside the body's X/Z span; otherwise the distance past the
		// nearer edge. With a box spanning 2.0 to 4.0 and the offering at 5.5, the clamp gives 4.0
		// and the clearance is 1.5.
		double bodyClearanceX = offering.method_23317()
			- class_3532.method_15350(offering.method_23317(), bodyBox.field_1323, bodyBox.field_1320);
		double bodyClearanceZ = offering.method_23321()
			- class_3532.method_15350(offering.method_23321(), bodyBox.field_1321, bodyBox.field_1324);
		double horizontalBodyClearanceSquared = bodyClearanceX * bodyClearanceX
			+ bodyClearanceZ * bodyClearanceZ;
		double verticalOfferingDistance = Math.abs(offering.method_23318() - method_23318());
		boolean reachedOffering = GronckleRules.hasReachedOffering(
			horizontalBodyClearanceSquared,
			verticalOfferingDistance
		);
		if (reachedOffering && NaturalTamingTerrain.offeringIntakeClear(this, offering)) {
			holdTamingPose(false);
			class_243 towardFood = offering.method_19538().method_1020(method_19538());
			// A near-zero offset would give an undefined heading, so the current body yaw is kept
			// instead.
			float desiredFoodYaw = towardFood.method_37268() < 1.0E-6D
				? field_6283
				: (float) Math.toDegrees(Math.atan2(-towardFood.field_1352, towardFood.field_1350));
			float foodYaw = DragonGroundTurning.contactHeading(field_6283, desiredFoodYaw);
			method_36456(foodYaw);
			field_6283 = foodYaw;
			method_5847(foodYaw);
			mealInteractionYaw = foodYaw;
			// Eating waits until the body faces the food within 4 degrees; the inspect counter
			// restarts so the turn does not count toward the wait.
			if (Math.abs(class_3532.method_15393(desiredFoodYaw - foodYaw)) > 4.0F) {
				offeringInspectTicks = 0;
				return;
			}
			if (mealInteractionPosition == null) {
				mealInteractionPosition = method_19538();
				mealInteractionPlayer = player.method_5667();
			}
			syncTamingOfferingAnchor(offering.method_19538());
			holdTamingPose(false);
			holdMealHeading();
			// Interest shortens the pause before eating from 20 ticks to 4.
			if (++offeringInspectTicks < (naturalTaming.interested() ? 4 : 20)) {
				return;
			}
			consumeClaimedStoneAndAwardTrust(player, offering);
			return;
		}
		offeringInspectTicks = 0;
		// Keeps the stack from being picked up while the approach budget lasts, plus 20 ticks of
		// slack, and never less than 20 ticks. With a budget of 200 and 150 ticks spent, the delay
		// is 70.
		offering.method_6982(Math.max(20, feedApproachBudgetTicks - feedApproachTicks + 20));
		forceOfferingGroundState();
		// Once a meal spot is fixed, the dragon stays there while the offering is still in reach,
		// so small drifts in the item do not restart the walk.
		if (mealInteractionPosition != null && reachedOffering) {
			holdTamingPose(false);
			holdMealHeading();
			return;
		}
		mealInteractionPosition = null;
		mealInteractionPlayer = null;
		DragonOfferingMovementRules.PlanarStep directStep = DragonOfferingMovementRules.stepTowards(
			method_23317(),
			method_23321(),
			offering.method_23317(),
			offering.method_23321(),
			0.35D
		);
		class_243 directStepVector = new class_243(directStep.deltaX(), 0.0D, directStep.deltaZ());
		boolean nextStepClear = method_37908().method_8587(this, method_5829().method_18804(directStepVector))
			&& NaturalTamingTerrain.directApproach(this, offering.method_19538());
		if (GronckleRules.canUseDirectOfferingApproach(
			horizontalBodyClearanceSquared,
			verticalOfferingDistance,
			nextStepClear
		)) {
			method_5942().method_6340();
			method_6100(false);
			method_5962().method_6239(
				offering.method_23317(),
				offering.method_23318(),
				offering.method_23321(),
				0.85D
			);
		} else if (feedApproachTicks % 20 == 1) {
			method_5942().method_6335(offering, 0.85D);
		}
		method_5988().method_6226(offering, 30.0F, 30.0F);
	}

	/**
	 * Returns the pending item only if it still exists, is still a wild offering and was thrown by
	 * this same player. Otherwise it returns null, which always happens on the client.
	 */
	@Nullable
	private class_1542 getClaimedStoneOffering(class_1657 pPlayer) {
		if (pendingFeedOffering == null
			|| !(method_37908() instanceof class_3218 serverLevel)) {
			return null;
		}
		class_1297 entity = serverLevel.method_14190(pendingFeedOffering);
		if (!(entity instanceof class_1542 item) || !item.method_5805()
			|| !DragonFoodRules.isWildGronckleOffering(item.method_6983())) {
			return null;
		}
		return item.method_24921() instanceof class_1657 owner
			&& owner.method_5667().equals(pPlayer.method_5667())
			? item
			: null;
	}

	/**
	 * The feeding is skipped when no more food is needed. Only one item of the stack is eaten, and
	 * any remainder stays on the ground with a fresh pickup delay.
	 */
	private void consumeClaimedStoneAndAwardTrust(class_1657 pPlayer, class_1542 pOffering) {
		if (!naturalTaming.needsFood(naturalTamingSpecies())) {
			finishTamingInteraction();
			return;
		}
		sendTamingFeedback(pPlayer, "eating");
		class_1799 offering = pOffering.method_6983();
		// The eaten copy is stored before the stack shrinks, because the shrink changes the same
		// stack object.
		field_6011.method_12778(EATING_ITEM, offering.method_46651(1));
		offering.method_7934(1);
		if (offering.method_7960()) {
			pOffering.method_31472();
		} else {
			pOffering.method_6979(offering);
			pOffering.method_6982(68);
		}
		pendingFeedOffering = null;
		pendingFeedConsumed = true;
		setOfferingPhase(GronckleRules.OfferingPhase.EATING);
		method_5942().method_6340();
		// The first feeder becomes the session player; later feeders must match that player to
		// keep feeding.
		boolean firstFeed = currentTamer == null;
		if (firstFeed) {
			currentTamer = pPlayer.method_5667();
		}
		naturalTaming.acceptConsumedStackMeal(naturalTamingSpecies());
		if (!method_6181() && pPlayer instanceof class_3222 serverPlayer) {
			BDAAdvancements.offeringAccepted(serverPlayer, this);
		}
		setTrust(naturalTaming.trust(naturalTamingSpecies()));
		method_5971();
		setSuspicion(getSuspicion() - 10.0F);
		feedCooldownTicks = 48;
		// 20 * 60 ticks is one minute.
		tamingSessionTicks = 20 * 60;
		setAction(Action.EAT);
		actionTicks = 48;
		holdTamingPose(false);
		method_37908().method_43129(
			null, this, class_3417.field_20614, class_3419.field_15254, 1.0F, 0.72F
		);
	}

	/**
	 * Does nothing until a meal position has been fixed.
	 */
	private void holdMealHeading() {
		if (mealInteractionPosition == null) {
			return;
		}
		method_36456(mealInteractionYaw);
		field_6283 = mealInteractionYaw;
		method_5847(mealInteractionYaw);
		method_36457(0.0F);
	}

	private void completeStationaryMeal() {
		holdTamingPose(false);
		holdMealHeading();
		class_1657 player = pendingFeedPlayer == null
			? null
			: method_37908().method_18470(pendingFeedPlayer);
		if (player != null) {
			lastPlayerDistance = method_5739(player);
			lastDistancePlayer = player.method_5667();
		}
		finishTamingInteraction();
		if (isBondable()) {
			sendTamingFeedback(player, "ready_to_bond");
		}
	}

	/**
	 * On the client the check relies on the synced phase. On the server it needs ground support,
	 * or an invitation that is still walking a continuing ground step. The player must be
	 * empty-handed, still and in sight, and must be the bonding participant.
	 */
	@Override
	public boolean canInviteTamingContact(class_1657 pPlayer) {
		// The check differs by side because the client lacks the server's terrain checks.
		boolean contactAllowed = method_37908().field_9236
			? (!method_6581() && !isMountedFlightActive() && switch (getNaturalTamingPhase()) {
				case READY, INVITING, CONTACT -> true;
				default -> false;
			})
			: hasTamingGroundSupport() || getNaturalTamingPhase()
				== NaturalDragonTamingHost.Phase.INVITING
				&& NaturalTamingTerrain.continuingGroundStep(this);
		boolean groundedInvitation = contactAllowed;
		if (pPlayer == null || !pPlayer.method_5805() || pPlayer.method_7337()
			|| pPlayer.method_7325() || method_6181() || !method_5805()
			|| method_5782() || method_5816() || method_5771()
			|| method_5968() != null
			|| rivalWarningTarget != null || naturalCombatInterruptionTicks > 0
			|| BdaDragonTargeting.isBolaRestrained(this) || pendingFeedPlayer != null
			|| !groundedInvitation || pPlayer.method_5765()
			|| pPlayer.method_5624() || pPlayer.method_5715()
			|| !pPlayer.method_6047().method_7960() || hasVisibleWeapon(pPlayer)
			|| !method_6057(pPlayer)) {
			return false;
		}
		boolean participant = isBondable()
			&& (method_37908().field_9236
				? getTamingEncounterPlayerId() == pPlayer.method_5628()
				: pPlayer.method_5667().equals(currentTamer));
		return participant
			&& NaturalTamingInvitation.withinRange(Math.min(
				method_5858(pPlayer),
				DragonSnoutLocator.neutralPosition(this).method_1025(
					NaturalTamingContact.handAnchor(pPlayer, 1.0F)
				)
			));
	}

	@Override
	public void setTamingInvitation(class_1657 pPlayer, boolean pHeld) {
		if (method_37908().field_9236) {
			return;
		}
		if (!pHeld) {
			tamingInvitation.release(pPlayer.method_5667());
			if (pPlayer.method_5667().equals(pendingInvitationPlayer)) {
				finishTamingInteraction();
			}
			return;
		}
		if (!canInviteTamingContact(pPlayer)
			|| !tamingInvitation.renew(
				pPlayer.method_5667(),
				method_37908().method_8510()
			)) {
			return;
		}
		// Approach state is reset only when a new invitation starts; renewals keep the current
		// route.
		if (pendingInvitationPlayer == null) {
			pendingInvitationPlayer = pPlayer.method_5667();
			invitationPlayerOrigin = pPlayer.method_19538();
			invitationApproachTicks = 0;
			invitationDestination = null;
			invitationRoutes.reset();
			invitationContactAdmission.reset();
			naturalRefusalTicks = 0;
			beginOfferingGroundMovement();
			setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.INVITING);
		}
	}

	private void tickTamingInvitation() {
		class_1657 player = method_37908().method_18470(pendingInvitationPlayer);
		if (player == null
			|| !tamingInvitation.heldBy(
				player.method_5667(),
				method_37908().method_8510()
			)
			|| !canInviteTamingContact(player)
			|| player.method_19538().method_1025(invitationPlayerOrigin) > 1.0
			|| ++invitationApproachTicks > 240) {
			finishTamingInteraction();
			return;
		}
		if (!usingOfferingGroundMovement) {
			beginOfferingGroundMovement();
		} else {
			forceOfferingGroundState();
		}
		class_243 palm = NaturalTamingContact.handAnchor(player, 1.0F);
		class_243 outward = NaturalTamingContact.outwardTowardPlayer(player, 1.0F);
		boolean physicallyReachable = NaturalTamingContact.canBeginContact(this, player);
		boolean settled = invitationContactAdmission.tick(physicallyReachable);
		if (physicallyReachable) {
			holdTamingPose(false);
			// Contact must be admitted as settled and at least 8 ticks into the approach before
			// bonding starts.
			if (settled && invitationApproachTicks >= 8) {
				beginBonding(player);
			}
			return;
		}
		// 0.0025 is a squared distance, so the hand frame counts as unchanged within 0.05 blocks.
		boolean stableHandFrame = invitationDestination != null
			&& palm.method_1025(invitationDestinationPalm) <= 0.0025D
			&& outward.method_1025(invitationDestinationOutward) <= 0.0025D;
		// A NaN heading means no retained yaw is supplied.
		float retainedHeading = stableHandFrame
			&& invitationDestination.position().method_1025(method_19538()) < 0.0025D
			? invitationDestination.yaw()
			: Float.NaN;
		OptionalDouble plantedHeading = NaturalTamingContact.plantedHeading(
			this,
			player,
			retainedHeading
		);
		if (plantedHeading.isPresent()) {
			float desiredContactYaw = (float) plantedHeading.getAsDouble();
			invitationDestination = new NaturalTamingApproach.Destination(
				method_19538(),
				desiredContactYaw
			);
			invitationDestinationPalm = palm;
			invitationDestinationOutward = outward;
			holdTamingPose(false);
			float yaw = DragonGroundTurning.contactHeading(
				method_36454(),
				desiredContactYaw
			);
			method_36456(yaw);
			field_6283 = yaw;
			field_6241 = yaw;
			return;
		}
		boolean handChanged = palm.method_1025(invitationDestinationPalm) > 0.0025D
			|| outward.method_1025(invitationDestinationOutward) > 0.0025D;
		if (handChanged) {
			invitationRoutes.reset();
		}
		// Routes are revalidated every 10 ticks, on ticks 1, 11, 21 and so on.
		if (invitationDestination != null
			&& invitationApproachTicks % 10 == 1
			&& invitationRoutes.invalidate(this, invitationDestination.position())) {
			invitationDestination = null;
		}
		if (invitationDestination == null || handChanged) {
			invitationDestination = NaturalTamingApproach.reachableTerrainDestination(
				DragonSnoutLocator.profile(this),
				getDragonLifeStage(),
				method_55693(),
				method_23318(),
				palm,
				outward,
				candidate -> NaturalTamingTerrain.supportingPositions(
					this,
					candidate,
					player.method_23318()
				),
				candidate -> invitationRoutes.permits(candidate)
					&& NaturalTamingTerrain.supportedAndClear(this, candidate)
			).orElse(null);
			// The selection is recorded even when no destination is found, and the interaction
			// then ends.
			invitationRoutes.selected();
			invitationDestinationPalm = palm;
			invitationDestinationOutward = outward;
			if (invitationDestination == null) {
				finishTamingInteraction();
				return;
			}
		}
		NaturalTamingApproach.Destination rendezvous = invitationDestination;
		class_243 destination = rendezvous.position();
		class_243 delta = destination.method_1020(method_19538());
		boolean arrived = NaturalTamingApproach.atRendezvous(
			delta,
			rendezvous.yaw()
		);
		// When ground support or a direct line is missing, pathfinding takes over, re-requested
		// every 10 ticks or once the path is done.
		if (!arrived && (!hasTamingGroundSupport()
			|| !hasDrySupportAt(method_23317(), method_5829().field_1322, method_23321())
			|| !NaturalTamingTerrain.directApproach(this, destination))) {
			if (invitationApproachTicks % 10 == 1 || method_5942().method_6357()) {
				method_5942().method_6334(
					method_5942().method_6348(class_2338.method_49638(destination), 0),
					0.85D
				);
				invitationRoutes.requested();
			}
			return;
		}
		float targetYaw = arrived
			? rendezvous.yaw()
			: (float) Math.toDegrees(Math.atan2(-delta.field_1352, delta.field_1350));
		if (NaturalTamingApproach.alignedForTravel(field_6283, targetYaw)
			&& !arrived) {
			method_5988().method_6230(
				palm.field_1352,
				palm.field_1351,
				palm.field_1350,
				8.0F,
				8.0F
			);
			// Probes a step of at most 0.20 blocks along the facing, and checks it is unobstructed
			// and has ground 0.15 below.
			class_243 step = class_243.method_1030(0.0F, method_36454())
				.method_1021(Math.min(0.20D, delta.method_37267()));
			boolean clear = method_37908().method_8587(
				this,
				method_5829().method_18804(step)
			);
			boolean supported = !method_37908().method_52569(
				this,
				method_5829().method_997(step).method_989(0.0D, -0.15D, 0.0D)
			);
			if (clear && supported) {
				method_5942().method_6340();
				method_5962().method_6239(
					destination.field_1352,
					destination.field_1351,
					destination.field_1350,
					0.85D
				);
			} else if (invitationApproachTicks % 10 == 1) {
				method_5942().method_6334(
					method_5942().method_6348(class_2338.method_49638(destination), 0),
					0.85D
				);
				invitationRoutes.requested();
			}
			return;
		}
		holdTamingPose(false);
		// Turns at most 8 degrees per tick toward the target heading.
		float yaw = class_3532.method_15388(method_36454(), targetYaw, 8.0F);
		method_36456(yaw);
		field_6283 = yaw;
		field_6241 = yaw;
	}

	private void beginBonding(class_1657 pPlayer) {
		naturalRefusalTicks = 0;
		setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.CONTACT);
		sendTamingFeedback(pPlayer, "bonding");
		pendingBondPlayer = pPlayer.method_5667();
		beginOfferingGroundMovement();
		setAction(Action.BONDING);
		actionTicks = GronckleRules.BOND_INTERACTION_TICKS;
		restTicks = 0;
		field_6011.method_12778(REST, (byte) 0);
		method_5942().method_6340();
	}

	private void tickBondingInteraction() {
		holdTamingPose(false);
		class_1657 player = method_37908().method_18470(pendingBondPlayer);
		if (!(player instanceof class_3222 serverPlayer)) {
			finishTamingInteraction();
			return;
		}
		method_5988().method_6226(player, 30.0F, 30.0F);
		boolean sameSessionPlayer = !method_6181()
			&& currentTamer != null
			&& currentTamer.equals(player.method_5667());
		boolean valid = GronckleRules.canContinueBonding(
			player.method_5805(),
			player.method_7325(),
			player.method_7337(),
			sameSessionPlayer
		)
			&& canInviteTamingContact(player)
			&& tamingInvitation.heldBy(
				player.method_5667(),
				method_37908().method_8510()
			)
			&& NaturalTamingContact.canContact(this, player);
		// A contact failure drops back to inviting only while the hold is still live and the
		// player has stayed within 1 block of the origin; otherwise the session ends.
		if (!valid) {
			if (canInviteTamingContact(player)
				&& tamingInvitation.heldBy(
					player.method_5667(),
					method_37908().method_8510()
				)
				&& player.method_19538().method_1025(invitationPlayerOrigin) <= 1.0) {
				pendingBondPlayer = null;
				actionTicks = 0;
				setAction(Action.NONE);
				invitationContactAdmission.reset();
				setNaturalTamingPresentation(player, NaturalDragonTamingHost.Phase.INVITING);
			} else {
				finishTamingInteraction();
			}
			return;
		}
		// The tame completes only after the bonding action ticks have run out.
		if (actionTicks > 0) {
			return;
		}
		completeSuccessfulTame(serverPlayer);
		BDAAdvancements.dragonTamed(serverPlayer, this);
	}

	/**
	 * Clears all wild-state tracking, including awareness, navigation, taming progress, trust,
	 * suspicion and targets, before assigning the owner and attaching the profile.
	 */
	private void completeSuccessfulTame(class_3222 serverPlayer) {
		clearTamingDiagnostics();
		method_6170(serverPlayer);
		method_6015(null);
		awareness.clear();
		autonomousNavigation.clear();
		naturalTaming.clear();
		method_5971();
		setTrust(0.0F);
		setSuspicion(0.0F);
		method_5980(null);
		setCommand(DragonCommand.FOLLOW);
		DragonProfileServerService.attachProfile(serverPlayer, this);
		method_37908().method_8421(this, (byte) 7);
		finishTamingInteraction();
		// Cleared after the interaction finishes, so the finish step still sees the tamer.
		currentTamer = null;
		tamingSessionTicks = 0;
		setNaturalTamingPresentation(serverPlayer, NaturalDragonTamingHost.Phase.FRIENDLY);
		serverPlayer.method_7353(
			class_2561.method_43469(
				"message.bda.dragon_tamed",
				method_5476()
			),
			false
		);
	}
	private static final class_2940<Byte> COMMAND = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Byte> LIFE_STAGE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Integer> APPEARANCE_IDENTITY_HASH = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> BOLA_RESTRAINED = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        bolaRecovery.load(tag);
        int loadedAge = method_5618();
        float loadedHealth = method_6032();
        DragonLifeStage lifeStage = DragonLifeStage.parse(
                tag.method_10573("DragonLifeStage", 8)
                        ? tag.method_10558("DragonLifeStage")
                        : null,
                method_6109());
        restoreDragonLifeStage(lifeStage,
                tag.method_10573("DragonLifeStageTicks", 3)
                        ? tag.method_10550("DragonLifeStageTicks")
                        : 0,
                loadedAge,
                loadedHealth);
        restoreHatchAppearanceSeed(
                tag.method_10573("DragonHatchAppearanceSeed", 4),
                tag.method_10537("DragonHatchAppearanceSeed"));
        int originalAppearanceIdentity = profileAppearanceIdentityHash();
        field_6011.method_12778(APPEARANCE_IDENTITY_HASH,
                GronckleAppearanceRules.appearanceIdentity(originalAppearanceIdentity,
                        GronckleAppearanceRules.readVariant(tag, originalAppearanceIdentity)));
        setSuspicion(tag.method_10583("GronckleSuspicion"));
        setTrust(tag.method_10583("GronckleTrust"));
        currentTamer = tag.method_25928("GronckleTamer") ? tag.method_25926("GronckleTamer") : null;
        naturalTaming.load(tag);
        // Limits the interruption countdown to 0..100 ticks, whatever value was stored.
        naturalCombatInterruptionTicks = Math.clamp(
                tag.method_10550("NaturalTamingInterruptionTicks"), 0, 100);
        class_2487 anchor = tag.method_10562("NaturalTamingFoodAnchor");
        class_243 offeringAnchor = new class_243(anchor.method_10574("X"), anchor.method_10574("Y"),
                anchor.method_10574("Z"));
        // The anchor is synced only when all three coordinates are finite, so NaN or infinite
        // values from a damaged tag never reach the offering logic.
        if (Double.isFinite(offeringAnchor.field_1352) && Double.isFinite(offeringAnchor.field_1351)
                && Double.isFinite(offeringAnchor.field_1350)) {
            syncTamingOfferingAnchor(offeringAnchor);
        }
        // Legacy taming data is migrated only when a tamer was saved, and after naturalTaming.load
        // so that migration sees the loaded progress.
        if (currentTamer != null) {
            naturalTaming.migrateLegacy(tag, getTrust(), naturalTamingSpecies());
        }
        ignoredCanceledFeedOffering = tag.method_25928("GronckleIgnoredCanceledOffering")
                ? tag.method_25926("GronckleIgnoredCanceledOffering")
                : null;
        // When the key is absent, the retry delay starts at its full 40 ticks. A stored value is
        // limited to 0..40.
        canceledOfferingRetryTicks = tag.method_10573("GronckleCanceledOfferingRetry", 3)
                ? class_3532.method_15340(tag.method_10550("GronckleCanceledOfferingRetry"), 0, 40)
                : 40;
        canceledOfferingItemCount = tag.method_10550("GronckleCanceledOfferingCount");
        feedCooldownTicks = tag.method_10573("GronckleFeedCooldown", 3)
                ? Math.max(0, tag.method_10550("GronckleFeedCooldown"))
                : 0;
        tamingSessionTicks = tag.method_10573("GronckleTamingSession", 3)
                ? Math.max(0, tag.method_10550("GronckleTamingSession"))
                : 0;
        if (currentTamer != null) {
            // A saved tamer means a taming session was in progress, so the session timer is forced
            // to 1200 and any stored value is overridden.
            tamingSessionTicks = 1200;
        }
        setSaddled(tag.method_10577("GronckleSaddled"));
        int persistedFlightStaminaMaximum = tag.method_10573("GronckleFlightStaminaMaximum", 3)
                ? tag.method_10550("GronckleFlightStaminaMaximum")
                : 160;
        // A zero or negative saved maximum would break that rescaling, so it falls back to the
        // species maximum.
        if (persistedFlightStaminaMaximum <= 0) {
            persistedFlightStaminaMaximum = GronckleMountedFlightRules.MAXIMUM_STAMINA;
        }
        int persistedFlightStamina = tag.method_10573("GronckleFlightStamina", 3)
                ? tag.method_10550("GronckleFlightStamina")
                : persistedFlightStaminaMaximum;
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA,
                MountedFlightEnergyRules.staminaOnLoad(persistedFlightStamina, persistedFlightStaminaMaximum,
                        GronckleMountedFlightRules.MAXIMUM_STAMINA));
        // The synced maximum is always reset to the current species constant. The persisted
        // maximum is used only to rescale the stored stamina in staminaOnLoad.
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA_MAXIMUM,
                GronckleMountedFlightRules.MAXIMUM_STAMINA);
        // The boost recharge delay is limited to 0..36 ticks. An absent key means no delay.
        mountedBoostRechargeDelayTicks = tag.method_10573("GronckleBoostRechargeDelay", 3)
                ? class_3532.method_15340(tag.method_10550("GronckleBoostRechargeDelay"), 0, 36)
                : 0;
        // The transient offering and flight resets run after every persisted field has been read,
        // because they overwrite phase, action, flight and movement state that the earlier steps
        // may have set.
        cancelTransientOfferingAfterLoad();
        resetTransientFlightStateAfterLoad();
        setCommand(DragonCommand.parse(tag.method_10558("GronckleCommand")));
        // Restraint is derived from server-side targeting state and pushed into synced data.
        // Clients receive it through sync instead of computing it.
        if (!method_37908().field_9236) {
            field_6011.method_12778(BOLA_RESTRAINED, BdaDragonTargeting.isBolaRestrained(this));
        }
    }
    private void cancelTransientOfferingAfterLoad() {
        // The resolution decides the offering phase after reload, and whether food taken before
        // the save still counts as consumed. Every other pending reference is dropped.
        GronckleRules.OfferingReloadResolution resolution = GronckleRules.cancelOfferingOnLoad(
                getOfferingPhase(), pendingFeedConsumed);
        pendingFeedPlayer = null;
        pendingFeedOffering = null;
        pendingFeedConsumed = resolution.pendingConsumed();
        pendingFeedOrigin = null;
        mealInteractionPosition = null;
        mealInteractionPlayer = null;
        pendingBondPlayer = null;
        clearTamingInvitation();
        retireNaturalTamingInteractionPresentation();
        feedApproachTicks = 0;
        // Same budget the field is initialized with, so a reloaded approach starts over with its
        // full 200 ticks.
        feedApproachBudgetTicks = 200;
        setOfferingPhase(resolution.phase());
        actionTicks = 0;
        setAction(Action.NONE);
        restoreDefaultMovement();
    }
    private void resetTransientFlightStateAfterLoad() {
        blockedCombatTarget = null;
        blockedCombatTargetTicks = 0;
        emergencyWaterEscapeActive = false;
        autonomousFlightProgress.reset();
        autonomousProgressTarget = class_243.field_1353;
        field_6011.method_12778(AI_FLYING, false);
        setMountedFlightActive(false);
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        mountedBoostInputCooldownTicks = 0;
        mountedBarrelRollCooldownTicks = 0;
        mountedBarrelRollProgressO = 0.0F;
        resetMountedFlightPhysics(method_18798());
        invalidateMountedFlightAnimationPresentation();
        method_5875(false);
        method_6100(false);
        method_5728(false);
        // Recovery is deferred to a later tick and never armed client-side.
        pendingUnsupportedReloadRecovery = !method_37908().field_9236;
    }

    /**
     * Runs once after a reload, on the first tick it is called, to settle a dragon that was saved
     * mid-air. The flag is only armed on the server side, in resetTransientFlightStateAfterLoad.
     */
    private void recoverUnsupportedAirborneStateAfterLoad() {
        if (!pendingUnsupportedReloadRecovery) {
            return;
        }
        if (method_5805()
                && !method_31481()
                && !hasAutonomousLandingSupport()
                && !method_5816()
                && !method_5771()) {
            if (method_5782()) {
                class_1297 passenger = method_31483();
                // Mounted flight resumes only when the sole passenger is a player riding this
                // entity, that player may ride it as owner, and the life stage allows mounted
                // flight. Any other rider setup loses its authorization.
                if (method_5685().size() == 1
                        && passenger instanceof class_1657 rider
                        && rider.method_5854() == this
                        && canOwnerRide(rider)
                        && DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())) {
                    pendingUnsupportedReloadRecovery = false;
                    field_6011.method_12778(AI_FLYING, false);
                    setMountedFlightActive(true);
                    field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
                    field_6011.method_12778(MOUNTED_LANDING_ACTIVE, false);
                    setFlightPhase(GronckleFlightRules.FlightPhase.CRUISE);
                    method_5875(true);
                    // Clears the fall distance built up before the save, so resuming cruise does
                    // not later count it as a fall.
                    field_6017 = 0.0F;
                    return;
                }
                revokeMountedAuthorization(true);
                // If revoking did not remove every passenger, the flag stays armed and recovery is
                // tried again on a later call, rather than descending with riders still on board.
                if (method_5782()) {
                    return;
                }
                pendingUnsupportedReloadRecovery = false;
                beginControlledDescent();
                return;
            }
            pendingUnsupportedReloadRecovery = false;
            beginControlledDescent();
            return;
        }
        // Alive, grounded, swimming or in-lava dragons need no recovery, so the flag is just
        // cleared.
        pendingUnsupportedReloadRecovery = false;
    }
    @Override
    public void method_6078(class_1282 source) {
        // Death side effects run only on the transition into the dead state, so a repeated call
        // does not revoke mounts or release the inventory twice.
        boolean wasDead = field_6272;
        super.method_6078(source);
        if (!wasDead && field_6272) {
            if (!method_37908().field_9236) {
                // Revoking the mount happens on the server only. Releasing the inventory needs a
                // server level.
                revokeMountedAuthorization(true);
            }
            if (method_37908() instanceof class_3218 serverLevel) {
                DragonProfileServerService.releaseInventoryOnDeath(serverLevel, this);
            }
        }
    }

	private static final class_2960 CONTROLLER = BDAResource.resource("controller/gronckle.controller.json");
	private static final Animation IDLE = loop("idle");
	private static final Animation ALERT_IDLE = loop("observe");
	private static final Animation WARNING = loop("warning");
	private static final Animation WALK = loop("walk");
	private static final Animation RUN = loop("run");
	private static final Animation FLY = loop("fly");
	private static final Animation HOVER = loop("hover");
	private static final Animation SWIM = loop("swim");
	private static final Animation SIT = loop("sit");
	private static final Animation SLEEP = loop("sleep");
	private static final Animation DOWNED = loop("downed");
	private static final Animation BITE = play("bite");
	private static final Animation BITE_OVERLAY = play("bite_overlay");
	private static final Animation EAT = play("eat");
	private static final Animation EAT_OVERLAY = play("eat_overlay");
	private static final Animation TAMING_INSPECT = loop("taming_inspect");
	private boolean presentingNaturalInspection;
	private static final Animation BONDING = play("taming_contact");
	private static final Animation FIRE = play("fire");
	private static final Animation FIRE_OVERLAY = play("fire_overlay");
	private static final Animation BLINK = play("blink_overlay");
public class_1924 method_48926() {
		return super.method_37908();
	}
	/**
	 * Used as a cap on motion per tick, in blocks.
	 */
	private static final double MAXIMUM_SAFE_MOTION = 1.6D;
	/**
	 * Each probe distance doubles the one before, from half a block out to 8 blocks.
	 */
	private static final double[] MOUNTED_GROUND_CLEARANCE_PROBES = {0.5, 1.0, 2.0, 4.0, 8.0};

    @Override
    protected void method_49481(class_1657 player, class_243 travelVector) {
        // Motion is sanitised before anything else so that non-finite or runaway velocity never
        // reaches the flight state below.
        this.method_18799(finiteMotion(this.method_18798()));

        // During the departure hop, even the base travel step is skipped, so the hop's own motion
        // is left untouched.
        if (this.field_6011.method_12789(MOUNTED_DEPARTURE_HOP)) {
            return;
        }

        super.method_49481(player, travelVector);

        // On a client that does not control this entity, only the base travel runs; all
        // rider-driven state below is left to the controlling side.
        if (this.method_37908().field_9236 && !this.method_5787()) {
            return;
        }

        // Passenger movement must cancel autonomy and ordinary ground pathing.
        this.method_5980(null);
        this.method_5942().method_6340();
        this.method_5962().method_6239(this.method_23317(), this.method_23318(), this.method_23321(), 0.0D);
        this.restTicks = 0;
        this.field_6011.method_12778(REST, (byte) 0);
        this.field_6011.method_12778(AI_FLYING, false);

        boolean flying = DragonLifeStageRules.canUseMountedFlight(this.getDragonLifeStage())
                && !this.method_5771();
        // The client skips the owner check and trusts its local session; only the server can
        // revoke mounted flight.
        boolean ownerFlightAuthorized = flying && (this.method_37908().field_9236 || this.canOwnerRide(player));
        if (!this.method_37908().field_9236 && this.isMountedFlightActive() && !ownerFlightAuthorized) {
            this.setMountedFlightActive(false);
        }

        if (this.isMountedFlightActive() && ownerFlightAuthorized) {
            boolean rangedRelease = this.getAction() == Action.FIRE;
            class_243 releaseAim = rangedRelease
                    ? this.mountedRangedReleaseAimDirection
                    : class_243.field_1353;
            if (!rangedRelease) {
                this.clearMountedRangedAimSample();
            }
            int takeoffTicks = this.field_6011.method_12789(MOUNTED_TAKEOFF_TICKS);
            DragonFlightProfile mountedProfile = this.mountedFlightProfile();
            class_243 currentMotion = finiteMotion(this.method_18798());
            // The physics state takes the live velocity first, so collisions and outside pushes
            // since the last step are not overwritten by stale values.
            this.mountedFlightPhysicsState = this.mountedFlightPhysicsState.withVelocity(
                    currentMotion.field_1352, currentMotion.field_1351, currentMotion.field_1350);
            DragonFlightEnvironment environment = new DragonFlightEnvironment(this.hasSubstantialGroundSupport()
                    || this.method_24828() || this.field_36331, this.method_5816(), this.field_5976,
                    this.field_5992, takeoffTicks > 0, this.mountedGroundClearance())
                    .withLaunchHover(this.isMountedLaunchHoverActive(),
                            this.field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y), this.method_23318());
            // The client reconciles with the session before integrating. A hard reset snaps the
            // position, while a soft correction moves through the world and may change the
            // corrected state.
            if (this.method_37908().field_9236) {
                var correction = MountedFlightSessionRegistry.reconcileLocal(this, mountedProfile,
                        this.method_37908().method_27983().method_29177().toString(),
                        new FlightVector(this.method_23317(), this.method_23318(), this.method_23321()),
                        this.mountedFlightPhysicsState, environment, 0.0D, true);
                DragonFlightState correctedState = correction.state();
                if (correction.hardReset()) {
                    this.method_5814(correction.position().x(), correction.position().y(), correction.position().z());
                } else {
                    MountedFlightReconciliationMover.Result corrected = MountedFlightReconciliationMover.moveTo(
                            this, correction.position(), correctedState);
                    correctedState = corrected.state();
                }
                this.mountedFlightPhysicsState = correctedState;
                this.mountedFlightTelemetry = this.mountedFlightTelemetry.reconciledTo(correctedState);
                currentMotion = new class_243(correctedState.velocityX(),
                        correctedState.velocityY(), correctedState.velocityZ());
                this.method_18799(currentMotion);
            }

            // Touchdown is ignored while the takeoff grace lasts.
            if (!this.method_37908().field_9236 && takeoffTicks <= 0
                    && this.hasMountedTouchdownContact(currentMotion)) {
                this.finishMountedTouchdown();
                return;
            }

            DragonFlightInput flightInput = this.method_37908().field_9236
                    ? MountedFlightSessionRegistry.localInput(this, DragonFlightInput.neutral(0L))
                    : MountedFlightSessionRegistry.serverMovementInput(this,
                    Math.max(0L, this.method_37908().method_8510()),
                    DragonFlightInput.neutral(0L), this.mountedFlightPhysicsState);
            // Jumping is a deliberate request to resume controlled height after a guided landing.
            if (flightInput.ascending()) {
                this.field_6011.method_12778(MOUNTED_LANDING_ACTIVE, false);
            }
            boolean launchHoverCommandPreserved = !this.isMountedLaunchHoverActive()
                    || com.vallerel.common.entity.dragon.NightFuryLaunchHover.retainTarget(true, flightInput,
                    this.method_23318(), this.field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y), false);
            // When the hover target is dropped, the flag is cleared before the environment is
            // rebuilt, so the integrator sees the updated hover and takeoff state.
            if (this.isMountedLaunchHoverActive() && !launchHoverCommandPreserved) {
                this.field_6011.method_12778(MOUNTED_LAUNCH_HOVER, false);
                // Without ground beneath, the takeoff grace ends together with the hover.
                if (!environment.substantialGroundSupport()) {
                    this.field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
                    takeoffTicks = 0;
                }
            }
            // The environment is rebuilt because the hover flag and takeoff ticks may have
            // changed; the ground support and clearance values from the first sampling are reused.
            environment = new DragonFlightEnvironment(environment.substantialGroundSupport(), this.method_5816(),
                    this.field_5976, this.field_5992, takeoffTicks > 0, environment.groundClearance())
                    .withLaunchHover(this.isMountedLaunchHoverActive(),
                            this.field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y), this.method_23318());
            this.method_5875(true);
            this.method_6100(false);
            this.method_5728(flightInput.sprinting());
            this.field_6017 = 0.0F;
            var flightStep = DragonFlightIntegrator.step(mountedProfile,
                    this.mountedFlightPhysicsState, flightInput, environment, 0.0D);
            DragonFlightState nextFlightState = flightStep.state();
            if (this.method_37908().field_9236) {
                MountedFlightSessionRegistry.completeLocalGazeStep(this, mountedProfile, flightInput, environment,
                        0.0D, nextFlightState);
            }
            // Only the server stamps the acknowledged input sequence, letting the client match
            // corrections to the inputs it sent.
            if (!this.method_37908().field_9236) {
                nextFlightState = nextFlightState.withAcknowledgedInputSequence(flightInput.sequence());
            }
            // A guided landing eases horizontal speed and shapes the vertical speed.
            if (this.field_6011.method_12789(MOUNTED_LANDING_ACTIVE) && takeoffTicks <= 0) {
                double guidedLandingVertical = GronckleMountedFlightRules
                        .landingVerticalVelocity(nextFlightState.velocityY());
                nextFlightState = nextFlightState.withVelocity(
                        nextFlightState.velocityX() * 0.985D, guidedLandingVertical,
                        nextFlightState.velocityZ() * 0.985D);
            }
            this.mountedFlightPhysicsState = nextFlightState;
            this.mountedFlightTelemetry = flightStep.telemetry().reconciledTo(nextFlightState);
            // The takeoff counter counts down only on the server; the client reads the synced
            // value.
            if (takeoffTicks > 0 && !this.method_37908().field_9236) {
                this.field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, takeoffTicks - 1);
            }
            class_243 stepMotion = new class_243(nextFlightState.velocityX(),
                    nextFlightState.velocityY(), nextFlightState.velocityZ());
            this.method_18799(stepMotion);

            // The && chain binds tighter than ||. Ascending or launch hover forces passive hover
            // on their own; otherwise it needs no takeoff, no guided landing and passive controls.
            boolean passiveHover = flightInput.ascending() || this.isMountedLaunchHoverActive()
                    || takeoffTicks <= 0 && !this.field_6011.method_12789(MOUNTED_LANDING_ACTIVE)
                    && GronckleMountedFlightRules.usesPassiveHoverControls(nextFlightState, flightInput);
            float rangedRenderPitch = 0.22F;
            // In passive hover the pitch is held level. Otherwise it moves 22% of the way toward
            // the rider pitch, clamped to -28..34 degrees.
            this.method_5710(nextFlightState.headingDegrees(), passiveHover ? 0.0F
                    : class_3532.method_16439(rangedRenderPitch, this.method_36455(),
                    class_3532.method_15363(flightInput.riderPitchDegrees(), -28.0F, 34.0F)));
            this.field_6283 = this.method_36454();

            // While hovering, the head follows the sampled ranged aim if there is one, else the rider's aim.
            if (passiveHover) {
                // A ranged aim sample shorter than about 3e-4 counts as absent.
                FlightVector hoverAim = releaseAim.method_1027() > 1.0E-7D
                        ? new FlightVector(releaseAim.field_1352, releaseAim.field_1351, releaseAim.field_1350)
                        : flightInput.worldAimDirection(nextFlightState.bodyToWorld());
                this.field_6259 = this.field_6241;
                this.field_6241 = DragonAirborneHandoffRules.headAimYawDegrees(this.method_36454(),
                        hoverAim.x(), hoverAim.z());
            } else {
                // Ordinary airborne steering gives the renderer a neutral body-relative gaze.
                this.field_6241 = this.method_36454();
            }
            // The first matching case wins, so ascending or launch hover shows HOVER even while
            // takeoff ticks remain.
            if (flightInput.ascending() || this.isMountedLaunchHoverActive()) {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.HOVER);
            } else if (takeoffTicks > 0) {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.TAKEOFF);
            } else if (this.field_6011.method_12789(MOUNTED_LANDING_ACTIVE)) {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.DESCEND);
            } else if (passiveHover) {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.HOVER);
            } else {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.CRUISE);
            }
            return;
        }

        this.setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        this.method_5875(false);
        this.method_6100(false);

        DragonMountedGroundTravelRules.GroundInput groundInput = DragonMountedGroundTravelRules.groundInput(
                player.field_6212, player.field_6250, player.method_5624());
        boolean rideMoving = groundInput.moving();
        boolean rangedRelease = this.field_6011.method_12789(RANGED_ALIGNING)
                || this.getAction() == Action.FIRE;
        // While aiming a ranged release, the body heading ignores rider movement and turning is
        // handled by the artillery heading instead.
        float targetYaw = DragonMountedGroundTravelRules.groundHeading(
                this.method_36454(), player.method_36454(), rideMoving && !rangedRelease);
        this.method_5710(targetYaw, 0.0F);
        this.field_6283 = this.method_36454();
        if (rangedRelease) {
            // The server uses the rider's authoritative look; the client uses the local player's
            // look.
            this.turnMountedArtilleryHeading(!this.method_37908().field_9236
                    && player instanceof class_3222 rider
                    ? mountedAuthoritativeLook(rider) : player.method_5720());
        } else if (rideMoving) {
            // Moving without aiming keeps the head in line with the body.
            this.field_6241 = this.method_36454();
        }

        this.method_24346(false);
        this.method_6179(false);
        boolean mountedTravelling = rideMoving || rangedRelease;
        if (!this.method_37908().field_9236) {
            if (rangedRelease) {
                this.mountedRest.wake();
            }
            // Rest is updated only on the server. Moving faster than 0.025 blocks per tick
            // (0.000625 squared) counts as motion.
            boolean resting = this.mountedRest.tick(this.hasAutonomousLandingSupport()
                            && !this.method_5816(), mountedTravelling,
                    this.method_18798().method_37268() > 0.000625D, this.getCommand());
            this.field_6011.method_12778(MOUNTED_RESTING, resting);
        }
        this.method_5728(this.isMountedGroundRunning(player));
        // On the ground a rider cannot make the dragon rise.
        class_243 groundMotion = this.method_18798();
        // Only upward motion is removed; falling is kept.
        if (groundMotion.field_1351 > 0.0D) {
            this.method_18800(groundMotion.field_1352, 0.0D, groundMotion.field_1350);
        }
    }

    protected class_243 method_49482(class_1657 player, class_243 fallback) {
        // The conditions match the flight branch of the travel step, so the input handed to the
        // base class agrees with the mode actually used.
        if (this.isMountedFlightActive() && !this.method_5771()
                && (this.method_37908().field_9236 || this.canOwnerRide(player))) {
            DragonFlightInput input = DragonFlightInput.fromRider(
                    this.mountedFlightProfile().controlPolicy(), player.method_36454(), player.method_36455(),
                    player.field_6212, player.field_6250, player.method_5624());
            // Forward is throttle minus reverse throttle; vertical input is always zero here and
            // comes from the flight step.
            return new class_243(input.lateralThrust(), 0.0D, input.throttle() - input.reverseThrottle());
        }
        DragonMountedGroundTravelRules.GroundInput input = DragonMountedGroundTravelRules.groundInput(
                player.field_6212, player.field_6250, player.method_5624());
        return new class_243(input.strafe(), 0.0D, input.forward());
    }

    protected float method_49485(class_1657 player) {
        // In flight the speed comes from the profile's cruise speed and ignores the movement
        // attribute.
        if (this.isMountedFlightActive()) {
            return (float) this.mountedFlightProfile().cruiseSpeed();
        }
        return DragonMountedGroundTravelRules.gronckleSpeed(
                this.method_45325(class_5134.field_23719),
                this.isMountedGroundRunning(player));
    }

    private boolean isMountedGroundRunning(class_1657 player) {
        return DragonMountedGroundTravelRules.groundInput(
                player.field_6212, player.field_6250, player.method_5624()).running();
    }

    public boolean method_48155() {
        return this.method_31483() instanceof class_1657 player && this.canOwnerControlGroundRide(player);
    }

    @Override
    @Nullable
    public class_1309 method_5642() {
        return this.method_31483() instanceof class_1657 player && this.canOwnerControlGroundRide(player)
                ? player : null;
    }

    @Override
    protected void method_5627(class_1297 passenger) {
        // This is read before the base call adds the passenger, so it is true only for the first
        // rider.
        boolean firstPassenger = !this.method_5782();
        // The sit pose is sampled before mounting, since the handling below clears it.
        boolean preservedGenuineSit = this.isGenuinelySittingPose();
        super.method_5627(passenger);
        // Later passengers, and clients without control, leave the rest and sit state unchanged.
        if (!firstPassenger || this.method_37908().field_9236 && !this.method_5787()) {
            return;
        }

        this.method_24346(false);
        this.method_6179(false);
        this.restTicks = 0;
        this.field_6011.method_12778(REST, (byte) 0);
        if (!this.method_37908().field_9236) {
            // A sitting-looking dragon only stays sitting if it already owned a safe command-AI sit.
            this.field_6011.method_12778(MOUNTED_RESTING, this.mountedRest.mount(
                    preservedGenuineSit && this.hasAutonomousLandingSupport()
                            && !this.method_5816() && !this.isMountedFlightActive(),
                    this.getCommand()));
        }
    }

    @Override
    protected void method_5793(class_1297 passenger) {
        // This is compared before the base call removes the passenger, while the controller is
        // still known.
        boolean controllerRemoved = this.method_31483() == passenger;
        boolean controlledAirDismount = controllerRemoved && this.isMountedFlightActive()
                && !this.hasSubstantialGroundSupport() && !this.method_24828()
                && !this.method_5816() && !this.method_5771();
        // The motion is captured before removal, because the base removal may change it.
        class_243 riderHandoffMotion = finiteMotion(this.method_18798());
        super.method_5793(passenger);
        if (this.method_37908().field_9236) {
            return;
        }

        if (controllerRemoved) {
            this.setMountedFlightActive(false);
        }
        // Removing a non-controlling passenger while others remain changes nothing else.
        if (!controllerRemoved && this.method_5782()) {
            return;
        }

        this.mountedRest.wake();
        this.field_6011.method_12778(MOUNTED_RESTING, false);
        this.method_5875(false);
        this.method_6100(false);
        this.method_5728(false);
        if (controlledAirDismount) {
            // Keep part of the flight momentum for the dragon and rider, then start a controlled descent.
            this.method_18800(riderHandoffMotion.field_1352 * 0.65D,
                    Math.max(-0.10D, Math.min(0.04D, riderHandoffMotion.field_1351)),
                    riderHandoffMotion.field_1350 * 0.65D);
            // The rider gets momentum only if still alive, present and in the same world. It keeps
            // 60% of horizontal speed and falls no faster than -0.08, with fall distance reset.
            if (passenger instanceof class_1309 dismounted && dismounted.method_5805()
                    && !dismounted.method_31481() && dismounted.method_37908() == this.method_37908()) {
                dismounted.field_6017 = 0.0F;
                dismounted.method_18800(riderHandoffMotion.field_1352 * 0.6D,
                        Math.max(-0.08D, riderHandoffMotion.field_1351),
                        riderHandoffMotion.field_1350 * 0.6D);
            }
            this.beginControlledDescent();
        }
        boolean finalGroundedSit = this.getCommand() == DragonCommand.SIT
                && DragonFollowRules.canEnterSitPose(this.hasAutonomousLandingSupport(), this.method_5816());
        this.method_24346(finalGroundedSit);
    }

    private void finishMountedTouchdown() {
        // The sit command survives only a guided landing; it is read before flight state is
        // cleared.
        boolean preserveSit = this.getCommand() == DragonCommand.SIT
                && this.field_6011.method_12789(MOUNTED_LANDING_ACTIVE);
        class_243 touchdownMotion = finiteMotion(this.method_18798());
        this.setMountedFlightActive(false);
        this.field_6011.method_12778(AI_FLYING, false);
        this.setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        this.method_5875(false);
        this.method_6100(false);
        this.method_5728(false);
        this.field_6017 = 0.0F;

        // Keep a fifth of the horizontal speed and ease the pitch back to level.
        this.method_18800(touchdownMotion.field_1352 * 0.20D, 0.0D,
                touchdownMotion.field_1350 * 0.20D);
        this.method_36457(class_3532.method_16439(0.30F, this.method_36455(), 0.0F));
        this.method_6179(false);
        this.method_24346(false);
        this.field_6011.method_12778(MOUNTED_RESTING,
                this.method_5782() && preserveSit && this.mountedRest.mount(
                        this.hasAutonomousLandingSupport() && !this.method_5816()));
    }

    private boolean hasMountedTouchdownContact(class_243 motion) {
        // Water counts as contact only when not rising, so ascending out of water keeps flight.
        return this.hasSubstantialGroundSupport() || this.method_24828() || this.field_36331
                || this.method_5816() && motion.field_1351 <= 0.0D;
    }

    private boolean hasMountedLaunchSurface() {
        return this.method_24828() || this.field_36331 || this.hasSubstantialGroundSupport();
    }

    private boolean hasMountedTakeoffClearance(class_1657 player) {
        class_238 launchCore = this.method_5829();
        // The footprint shrinks by 20% of the smaller horizontal size on each side, so grazing
        // walls do not block takeoff.
        double footprintInset = Math.min(launchCore.method_17939(), launchCore.method_17941()) * 0.20D;
        launchCore = launchCore.method_1009(-footprintInset, 0.0D, -footprintInset);
        // The space checked runs 0.24 above the feet and 2.8 blocks up.
        if (!this.method_37908().method_52569(this,
                launchCore.method_989(0.0D, 0.24D, 0.0D).method_1012(0.0D, 2.8D, 0.0D))) {
            return false;
        }
        return true;
    }

    private boolean hasSubstantialGroundSupport() {
        class_238 bounds = this.method_5829();
        // The inset is never below 0.35 blocks. For a width of 2.0 it is 0.80, so the 3 by 3 grid
        // reaches 0.8 blocks out on each side of the centre.
        double sampleInset = Math.max(0.35D, this.method_17681() * 0.40D);
        int columns = 3;
        int ready = 0;
        boolean center = false;
        for (int ix = 0; ix < columns; ix++) {
            // The three sample columns span from minus to plus sampleInset around the centre, so
            // ix and iz of 1 land exactly on the centre. With sampleInset 0.35 the x samples are
            // centre - 0.35, centre and centre + 0.35.
            double x = class_3532.method_16436((double) ix / (double) (columns - 1),
                    this.method_23317() - sampleInset, this.method_23317() + sampleInset);
            for (int iz = 0; iz < columns; iz++) {
                double z = class_3532.method_16436((double) iz / (double) (columns - 1),
                        this.method_23321() - sampleInset, this.method_23321() + sampleInset);
                boolean supported = this.hasDrySupportAt(x, bounds.field_1322, z);
                if (supported) {
                    ready++;
                }
                if (ix == 1 && iz == 1) {
                    center = supported;
                }
            }
        }
        // Nine samples are passed, and the centre is reported separately, so the rule can weigh
        // the middle column apart from the count.
        return DragonFollowRules.hasSubstantialGroundSupport(
                center, ready, columns * columns);
    }

    private boolean hasDrySupportAt(double x, double footY, double z) {
        // The probe sits 0.08 below the feet so a block the dragon stands on is sampled, rather
        // than the air it occupies.
        class_2338 support = class_2338.method_49637(x, footY - 0.08D, z);
        // On a server, an unloaded chunk counts as no support, and the block is never read. Chunk
        // coordinates are the block coordinates shifted right by 4.
        if (this.method_37908() instanceof class_3218 server
                && server.method_14178().method_21730(
                support.method_10263() >> 4, support.method_10260() >> 4) == null) {
            return false;
        }
        if (!this.method_37908().method_22340(support)
                || !this.method_37908().method_8316(support).method_15769()) {
            return false;
        }
        // Both the support block and the one below it are checked, for shapes whose top rises from
        // the lower block into the probe band.
        for (int y = 0; y <= 1; y++) {
            class_2338 pos = support.method_10087(y);
            // A position holding fluid is skipped, so only dry collision shapes can count as
            // support.
            if (!this.method_37908().method_8316(pos).method_15769()) {
                continue;
            }
            class_265 voxelShape = this.method_37908().method_8320(pos).method_26220(
                    this.method_37908(), pos);
            for (class_238 part : voxelShape.method_1090()) {
                double top = pos.method_10264() + part.field_1325;
                if (x >= pos.method_10263() + part.field_1323 && x <= pos.method_10263() + part.field_1320
                        && z >= pos.method_10260() + part.field_1321
                        && z <= pos.method_10260() + part.field_1324
                        && top >= footY - 0.24D && top <= footY + 0.18D) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns the first probed depth at which the lowered body is blocked, or 16 when no probe is. */
    private double mountedGroundClearance() {
        class_238 body = this.method_5829();
        // The probes are tried shallowest first. If nothing blocks within 8 blocks, 16 is
        // returned.
        for (double probe : MOUNTED_GROUND_CLEARANCE_PROBES) {
            if (!this.method_37908().method_8587(this, body.method_989(0.0D, -probe, 0.0D))) {
                return probe;
            }
        }
        return 16.0D;
    }

    private static class_243 finiteMotion(@Nullable class_243 source) {
        if (source == null || !Double.isFinite(source.field_1352)
                || !Double.isFinite(source.field_1351) || !Double.isFinite(source.field_1350)) {
            return class_243.field_1353;
        }
        // Caps the speed at 1.6 blocks per tick.
        double maxSpeed = MAXIMUM_SAFE_MOTION;
        double lengthSqr = source.method_1027();
        // A vector longer than 1.6 is scaled to exactly 1.6 in the same direction. For example,
        // (3, 0, 4), length 5, becomes (0.96, 0, 1.28).
        return lengthSqr > maxSpeed * maxSpeed
                ? source.method_1021(maxSpeed / Math.sqrt(lengthSqr)) : source;
    }

    protected class_243 method_52533(
            class_1297 passenger, class_4048 dimensions, float partialTick) {
        DragonRiderAttachmentRules.AttachmentProfile mountedSeat =
                DragonRiderAttachmentRules.GRONCKLE;
        class_243 localSeat = new class_243(mountedSeat.seatX(), mountedSeat.seatY(),
                mountedSeat.seatZ());
        // On the ground the seat turns only with yaw; in flight it follows the full body
        // orientation at the partial tick.
        if (!this.isMountedFlightActive()) {
            return localSeat.method_1024(-this.method_36454() * (float) (Math.PI / 180.0D));
        }
        FlightVector worldSeat = mountedBodyToWorld(partialTick).rotate(new FlightVector(
                localSeat.field_1352, localSeat.field_1351, localSeat.field_1350));
        return new class_243(worldSeat.x(), worldSeat.y(), worldSeat.z());
    }

	private int actionTicks;
	private int feedCooldownTicks;
	private int tamingSessionTicks;
	private int restTicks;
	private int ordinaryActiveTicks;
	private final DragonCompanionIdle companionIdle = new DragonCompanionIdle();
	private int blinkTicks;
	private int meleeCooldownTicks;
	private int mountedBiteCooldownTicks;
	private int mountedRangedCooldownTicks;
	private int mountedRangedReleaseTicks;
	private int mountedRangedAlignmentWaitTicks;
	/**
	 * Long.MIN_VALUE stands for "never", so the first mounted ranged turn always compares as later
	 * than it.
	 */
	private long lastMountedRangedTurnTick = Long.MIN_VALUE;
	private int autonomousRangedReleaseTicks;
	/**
	 * A value of -1 means no autonomous ranged action has been recorded yet, and it cannot match a
	 * real sequence number.
	 */
	private int autonomousRangedActionSequence = -1;
	private int autonomousRangedCancellationSequence;
	/**
	 * A value of -1 means no range rejection has been recorded yet.
	 */
	private int lastAutonomousRangeRejectionTick = -1;
	/**
	 * Integer.MIN_VALUE stands for "never", so the first real lava release tick always compares as
	 * later than it.
	 */
	private int lastLavaReleaseTick = Integer.MIN_VALUE;
	private class_243 lastLavaReleaseOrigin = class_243.field_1353;
	private @Nullable LavaReleaseObservation lastLavaRelease;
	private int lastPhysicalTouchdownTick = Integer.MIN_VALUE;
	private int mountedBoostInputLeaseTicks;
	private int mountedBoostInputCooldownTicks;
	private int mountedBoostRechargeDelayTicks;
	private int mountedBarrelRollDurationTicks;
	private int mountedBarrelRollTicksRemaining;
	private int mountedBarrelRollCooldownTicks;
	private int autonomousLandingGroundLockTicks;
	private int autonomousGroundDwellTicks;

    /**
     * Autonomous roaming flight: picks a landing spot, takes off, cruises toward it,
     * approaches and then descends.
     */
    private final class FlightRoamGoal extends class_1352 {
        private class_243 cruiseTarget = class_243.field_1353;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 approachTarget = class_243.field_1353;
        private int hoverTicks;
        private int takeoffTicks;
        private boolean landingForEncounter;

        private FlightRoamGoal() {
            // The goal claims move, look and jump so no other goal steers the dragon during
            // flight.
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return !GronckleEntity.this.method_5782() && GronckleEntity.this.canUseAutonomousFlight()
                    && GronckleEntity.this.hasAutonomousLandingSupport()
                    && GronckleEntity.this.autonomousLandingGroundLockTicks == 0
                    && GronckleEntity.this.autonomousGroundDwellTicks == 0
                    && GronckleEntity.this.method_5942().method_6357() && GronckleEntity.this.method_5968() == null
                    && !GronckleEntity.this.hasActiveTamingSession() && !GronckleEntity.this.method_24345()
                    && (!GronckleEntity.this.method_6181() || GronckleEntity.this.getCommand() == DragonCommand.WANDER)
                    && GronckleEntity.this.restTicks == 0
                    && !GronckleEntity.this.method_5816()
                    && GronckleEntity.this.field_5974.method_43048(420) == 0
                    && !GronckleEntity.this.hasUnclaimedOfferingReady()
                    && chooseDestination();
        }

        @Override
        public boolean method_6266() {
            // The first descent tick ends the goal, so the landing is completed by
            // finishAutonomousMovement in method_6270.
            if (!GronckleEntity.this.canUseAutonomousFlight() || GronckleEntity.this.hasUnclaimedOfferingReady()
                    || GronckleEntity.this.method_5782() || GronckleEntity.this.method_5816()
                    || GronckleEntity.this.getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND
                    || GronckleEntity.this.method_24345() || GronckleEntity.this.method_5968() != null
                    || GronckleEntity.this.method_6479()
                    || (GronckleEntity.this.method_6181()
                    && GronckleEntity.this.getCommand() != DragonCommand.WANDER)) {
                return false;
            }
            // During a wild encounter the flight keeps running, even with a taming session open,
            // until the dragon has landed on support.
            if (GronckleEntity.this.hasWildEncounterLock()) {
                return !GronckleEntity.this.hasAutonomousLandingSupport()
                        || GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED;
            }
            // Outside an encounter the flight ends on a taming session or once the dragon is
            // grounded on support.
            return !GronckleEntity.this.hasActiveTamingSession()
                    && (GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED
                    || !GronckleEntity.this.hasAutonomousLandingSupport());
        }

        @Override
        public void method_6269() {
            // A life stage that forbids flight can change between the check and the start; here
            // the flight gate is applied instead of taking off.
            if (!GronckleEntity.this.canUseAutonomousFlight()) {
                GronckleEntity.this.enforceLifeStageFlightGate();
                return;
            }
            this.takeoffTicks = 24;
            this.hoverTicks = 0;
            this.landingForEncounter = false;
            GronckleEntity.this.restoreDefaultMovement();
            // Any ground path is stopped so ground navigation does not pull against the takeoff.
            GronckleEntity.this.method_5942().method_6340();
            GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
        }

        @Override
        public void method_6268() {
            // Fall distance is cleared every flight tick so landing afterwards does no fall
            // damage.
            GronckleEntity.this.field_6017 = 0.0F;
            class_1657 encounterPlayer = GronckleEntity.this.getWildEncounterPlayer();
            if (encounterPlayer != null) {
                GronckleEntity.this.method_5988().method_6226(encounterPlayer, 30.0F, 30.0F);
                // An encounter player makes an airborne dragon land near its current position, and
                // this happens only once per run; a dragon still on landing support is not
                // redirected.
                if (!this.landingForEncounter && !GronckleEntity.this.hasAutonomousLandingSupport()) {
                    this.landingForEncounter = true;
                    this.chooseEncounterLandingTarget();
                    GronckleEntity.this.beginControlledDescent(this.landingTarget);
                }
            }
            switch (GronckleEntity.this.getFlightPhase()) {
                case TAKEOFF -> {
                    GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
                    GronckleEntity.this.flyDirectlyTo(this.cruiseTarget, 1.15D);
                    // While a departure is still running, or something else has already changed
                    // the phase, the takeoff counter is not spent.
                    if (GronckleEntity.this.autonomousNavigation.departureInProgress()
                            || GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.TAKEOFF) {
                        return;
                    }
                    // Takeoff also ends early once the dragon has left its landing support and is
                    // within 2 blocks below cruise height; otherwise it ends when the 24-tick
                    // counter runs out.
                    boolean airborne = !GronckleEntity.this.hasAutonomousLandingSupport()
                            && GronckleEntity.this.method_23318() >= this.cruiseTarget.field_1351 - 2.0D;
                    if (--this.takeoffTicks <= 0 || airborne) {
                        GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                    }
                }
                case CRUISE -> {
                    GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                    GronckleEntity.this.flyDirectlyTo(this.cruiseTarget, 1.15D);
                    if (GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.CRUISE) {
                        return;
                    }
                    // The radius for switching to APPROACH depends on the height left to lose
                    // above the landing spot, so a higher cruise begins its approach at a distance
                    // set by that height drop.
                    double approachDistance = GronckleAutonomousFlightRules.approachStartDistance(
                            GronckleEntity.this.method_23318() - this.landingTarget.field_1351);
                    if (horizontalDistanceSquared(GronckleEntity.this.method_23317(), GronckleEntity.this.method_23321(),
                            this.landingTarget.field_1352, this.landingTarget.field_1350)
                            <= approachDistance * approachDistance) {
                        GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
                    }
                }
                case APPROACH -> {
                    GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
                    GronckleEntity.this.flyDirectlyTo(this.approachTarget, 0.72D);
                    if (GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.APPROACH) {
                        return;
                    }
                    if (GronckleEntity.this.readyForControlledTouchdown(this.landingTarget, this.approachTarget)) {
                        GronckleEntity.this.beginControlledDescent(this.landingTarget);
                    }
                }
                // A hover phase is pushed back into APPROACH so the dragon keeps flying toward the
                // approach point instead of stalling in the air.
                case HOVER -> GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
                // The descent is restarted toward the stored landing target each tick the goal
                // still sees this phase.
                case DESCEND -> GronckleEntity.this.beginControlledDescent(this.landingTarget);
                default -> {
                }
            }
        }

        @Override
        public void method_6270() {
            GronckleEntity.this.finishAutonomousMovement();
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        /**
         * Only loaded columns are probed, at the dragon's own block height, and a failed probe
         * costs one of 32 tries; when all 32 fail, method_6264 is false and no flight starts.
         */
        private boolean chooseDestination() { // A flight is only chosen when a landing spot for it is found.
            for (int attempt = 0; attempt < 32; attempt++) {
                double angle = GronckleEntity.this.field_5974.method_43058() * Math.PI * 2.0D;
                double distance = GronckleFlightRules.cruiseDistance(GronckleEntity.this.field_5974.method_43058());
                int targetX = class_3532.method_15357(GronckleEntity.this.method_23317() + Math.cos(angle) * distance);
                int targetZ = class_3532.method_15357(GronckleEntity.this.method_23321() + Math.sin(angle) * distance);
                class_2338 probe = new class_2338(targetX, GronckleEntity.this.method_24515().method_10264(), targetZ);
                if (GronckleEntity.this.method_37908().method_22340(probe)) {
                    class_243 landing = GronckleEntity.this.tryNearbyLandingTarget(targetX, targetZ);
                    if (landing != null) {
                        double altitudeGain = GronckleFlightRules.cruiseAltitudeGain(
                                GronckleEntity.this.field_5974.method_43058());
                        // Cruise height is the same gain measured from whichever is higher, the
                        // dragon or the landing spot, so a flight toward higher ground still ends
                        // above it; the 0.12 offset slightly lowers the landing-relative option.
                        double cruiseY = Math.max(GronckleEntity.this.method_23318() + altitudeGain,
                                landing.field_1351 - 0.12D + altitudeGain);
                        this.landingTarget = landing;
                        this.cruiseTarget = new class_243(targetX + 0.5D, cruiseY, targetZ + 0.5D);
                        // The approach point hangs 6 blocks straight above the landing spot, so
                        // APPROACH slows down over the spot before the controlled descent starts.
                        this.approachTarget = new class_243(this.landingTarget.field_1352,
                                this.landingTarget.field_1351 + 6.0D,
                                this.landingTarget.field_1350);
                        return true;
                    }
                }
            }
            return false;
        }

        private void chooseEncounterLandingTarget() {
            int centerX = class_3532.method_15357(GronckleEntity.this.method_23317());
            int centerZ = class_3532.method_15357(GronckleEntity.this.method_23321());
            // Rings of growing radius up to 8 are searched, so the nearest usable column wins;
            // corner columns are tested twice. If nothing is found, landingTarget keeps its
            // previous value, which is the zero vector when no destination was ever chosen.
            for (int radius = 0; radius <= 8; radius++) {
                for (int offset = -radius; offset <= radius; offset++) {
                    if (tryEncounterLandingTarget(centerX + offset, centerZ - radius)
                            || tryEncounterLandingTarget(centerX + offset, centerZ + radius)
                            || tryEncounterLandingTarget(centerX - radius, centerZ + offset)
                            || tryEncounterLandingTarget(centerX + radius, centerZ + offset)) {
                        return;
                    }
                }
            }
        }

        private boolean tryEncounterLandingTarget(int pX, int pZ) {
            class_2338 probe = new class_2338(pX, GronckleEntity.this.method_24515().method_10264(), pZ);
            if (!GronckleEntity.this.method_37908().method_22340(probe)) {
                return false;
            }
            class_243 landing = GronckleEntity.this.tryNearbyLandingTarget(pX, pZ);
            if (landing == null) {
                return false;
            }
            this.landingTarget = landing;
            return true;
        }
    }
	private int unsupportedAirTicks;
	private boolean recoveringPartialLandingContact;
	/**
	 * MIN_VALUE makes the first observed sequence differ from it, so the first action clip always
	 * starts from its beginning.
	 */
	private int lastPresentedActionSequence = Integer.MIN_VALUE;
	private int lastPresentedBlinkSequence = Integer.MIN_VALUE;
	private float mountedBarrelRollProgressO;
	private DragonSpeciesFlightAnimationRules.Route lastMountedFlightAnimationRoute =
			DragonSpeciesFlightAnimationRules.Route.FLY;
    /**
     * MIN_VALUE forces the first mounted flight to reset its route and restart the clip.
     */
    private long mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;
	private boolean pendingUnsupportedReloadRecovery;
	@Nullable private class_243 mountedDepartureLift;
	@Nullable private class_243 mountedDepartureExit;
	private int mountedDepartureTicks;
	private class_243 mountedRangedAimPoint = class_243.field_1353;
	private class_243 mountedRangedReleaseAimDirection = class_243.field_1353;
	private long mountedRangedAimInputSequence;
	private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0D, 0.0D, 0.0D, 0.0F);
	private DragonFlightTelemetry mountedFlightTelemetry = DragonFlightTelemetry.idle();

	@Override
	public int getMountedBarrelRollDirection() {
		return field_6011.method_12789(MOUNTED_BARREL_ROLL_DIRECTION);
	}

	@Override
	public float getMountedBarrelRollProgress(float pPartialTick) {
		// With no active roll this returns 0 rather than a stale eased value.
		if (!isMountedBarrelRollActive()) {
			return 0;
		}
		return class_3532.method_16439(class_3532.method_15363(pPartialTick, 0, 1), mountedBarrelRollProgressO, field_6011.method_12789(MOUNTED_BARREL_ROLL_PROGRESS));
	}

	public int getMountedBarrelRollCooldownTicks() {
		return Math.max(0, mountedBarrelRollCooldownTicks);
	}

	@Override
	public int getMountedFlightStamina() {
		return field_6011.method_12789(MOUNTED_FLIGHT_STAMINA);
	}

	@Override
	public int getMountedFlightMaximumStamina() {
		return field_6011.method_12789(MOUNTED_FLIGHT_STAMINA_MAXIMUM);
	}

	@Override
	public DragonFlightTelemetry getMountedFlightTelemetry() {
		return isMountedFlightActive() ? mountedFlightTelemetry : DragonFlightTelemetry.idle();
	}

	@Override
	public MountedDragonCameraPose mountedCameraPose(float pPartialTick) {
		float partialTick = class_3532.method_15363(pPartialTick, 0, 1);
		double dragonX = class_3532.method_16436(partialTick, field_6014, method_23317());
		double dragonY = class_3532.method_16436(partialTick, field_6036, method_23318());
		double dragonZ = class_3532.method_16436(partialTick, field_5969, method_23321());
		float dragonYaw = class_3532.method_17821(partialTick, field_5982, method_36454());
		DragonRiderAttachmentRules.AttachmentProfile attachment = DragonRiderAttachmentRules.GRONCKLE;
		DragonRiderAttachmentRules.WorldAnchor anchor = DragonRiderAttachmentRules.firstPersonAnchor(attachment, dragonX, dragonY, dragonZ, dragonYaw);
		// The first value is the first-person anchor. The second is the orbit pivot, raised by the
		// profile's camera height. Both are interpolated with the partial tick clamped to 0..1.
		return new MountedDragonCameraPose(new class_243(anchor.x(), anchor.y(), anchor.z()), new class_243(dragonX, dragonY + attachment.cameraY(), dragonZ), dragonYaw);
	}

	@Override
	public float mountedThirdPersonCameraDistanceScale() {
		return 0.82F;
	}

	@Override
	public DragonFlightProfile mountedFlightProfile() {
		return DragonFlightProfile.gronckle(GronckleFlightRules.mountedCruiseInput(method_45325(class_5134.field_23720)));
	}

	@Override
	public DragonFlightControlPolicy mountedFlightControlPolicy() {
		return mountedFlightProfile().controlPolicy();
	}

	@Override
	public boolean tryStartMountedFlight(class_1657 pRider) {
		if (!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage()) || !(pRider instanceof class_3222 serverRider) || !isAuthenticatedMountedOwner(serverRider) || !canOwnerRide(serverRider) || !serverRider.method_5805() || !method_5805() || method_5771()) {
			return false;
		}
		// A departure hop already in progress counts as a started takeoff.
		if (field_6011.method_12789(MOUNTED_DEPARTURE_HOP)) return true;
		// A launch surface or a vehicle counts as support. Having neither marks the dragon as
		// airborne.
		if (!GronckleMountedFlightRules.canStartTakeoff(true, true, canRideAtCurrentLifeStage(), isSaddled(), method_5805() && !method_31481(), serverRider.method_5805(), serverRider.method_7325(), method_6479(), method_5771(), hasMountedLaunchSurface() || method_5816(), !hasMountedLaunchSurface() && !method_5816(), true, isMountedFlightActive())) return false;
		// When there is room to rise in place, flight starts at once. Otherwise the dragon first
		// hops sideways to open ground.
		if (hasMountedTakeoffClearance(serverRider) && hasMountedFullBodyLiftClearance()) {
			beginMountedFlight();
			return true;
		}
		return tryStartMountedDepartureHop(serverRider);
	}

	private boolean tryStartMountedDepartureHop(class_3222 pRider) {
		// There is no departure hop on a vehicle. In that case takeoff fails.
		if (method_5816()) return false;
		class_243 exit = MountedLaunchEscape.exitOffset(method_5829(), pRider.method_36454(), this::mountedEscapeSpaceClear);
		if (exit == null) return false;
		// The lift point is 0.35 blocks straight above the start. The exit is the start plus the
		// escape offset, so both targets are fixed at the moment the hop begins.
		mountedDepartureLift = method_19538().method_1031(0.0D, 0.35D, 0.0D);
		mountedDepartureExit = method_19538().method_1019(exit);
		// This 60-tick budget caps how long the hop may run before it is abandoned.
		mountedDepartureTicks = 60;
		mountedRest.wake();
		field_6011.method_12778(MOUNTED_RESTING, false);
		method_24346(false);
		method_6179(false);
		restTicks = 0;
		field_6011.method_12778(REST, (byte) 0);
		field_6011.method_12778(AI_FLYING, false);
		field_6011.method_12778(MOUNTED_DEPARTURE_HOP, true);
		// Stop navigation so no goal moves the dragon during the departure hop.
		method_5942().method_6340();
		method_5875(false);
		method_18799(class_243.field_1353);
		return true;
	}

	private boolean mountedEscapeSpaceClear(class_238 pBox) {
		// A box counts as free only when all of these hold: the chunks covering its corners are
		// loaded, it holds no liquid, and it does not collide with blocks or entities.
		return method_37908().method_22343(class_2338.method_49637(pBox.field_1323, pBox.field_1322, pBox.field_1321), class_2338.method_49637(pBox.field_1320, pBox.field_1325, pBox.field_1324)) && !method_37908().method_22345(pBox) && method_37908().method_52569(this, pBox);
	}

	private boolean hasMountedFullBodyLiftClearance() {
		// The box is shrunk by 1.0E-6 so faces touching neighbouring blocks do not count as
		// collisions. It is then shifted up 0.75 to test the space the body rises into.
		return method_37908().method_52569(this, method_5829().method_1011(1.0E-6D).method_1012(0.0D, 0.75D, 0.0D));
	}

	private void moveMountedDepartureHop() {
		// Each tick first decrements the hop budget, so a hop that starts at 60 ticks ends after
		// at most 59 moves. Losing the rider, owner authentication, the life stage or the targets
		// also ends the hop.
		if (!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage()) || !(method_31483() instanceof class_3222 rider) || !isAuthenticatedMountedOwner(rider) || !canOwnerRide(rider) || method_5771() || mountedDepartureExit == null || mountedDepartureLift == null || --mountedDepartureTicks <= 0) {
			clearMountedDepartureHop();
			return;
		}
		// The hop runs in two legs. It rises straight up until it is within 0.005 of the lift
		// point, then heads for the exit point.
		class_243 target = method_23318() < mountedDepartureLift.field_1351 - 0.005D ? mountedDepartureLift : mountedDepartureExit;
		class_243 offset = target.method_1020(method_19538());
		// The exit is reached when the squared distance is under 1.0E-4, that is within 0.01
		// blocks. Flight only begins if there is 3 blocks of headroom and both takeoff clearances
		// pass. Otherwise the hop simply ends with the dragon on the ground.
		if (offset.method_1027() < 1.0E-4D && target == mountedDepartureExit) {
			boolean clear = mountedEscapeSpaceClear(method_5829().method_1011(1.0E-6D).method_1012(0.0D, 3.0D, 0.0D)) && hasMountedTakeoffClearance(rider) && hasMountedFullBodyLiftClearance();
			clearMountedDepartureHop();
			if (clear) beginMountedFlight();
			return;
		}
		// Each step covers at most 0.28 blocks. For example, an offset 1.0 long becomes a 0.28
		// step, and anything shorter is taken whole so the dragon lands exactly on the target.
		class_243 step = offset.method_1033() <= 0.28D ? offset : offset.method_1029().method_1021(0.28D);
		// The destination box is checked before moving, so a blocked path ends the hop rather than
		// pushing the dragon into terrain.
		if (!mountedEscapeSpaceClear(method_5829().method_1011(1.0E-6D).method_18804(step))) {
			clearMountedDepartureHop();
			return;
		}
		class_243 before = method_19538();
		method_5784(class_1313.field_6308, step);
		class_243 moved = method_19538().method_1020(before);
		// Velocity is set to the distance actually moved, not the distance requested, so motion
		// matches any collision clipping.
		method_18799(moved);
		if (step.method_37268() > 1.0E-6D) {
			// The heading comes from atan2(-x, z) of the step, and the body turns toward it by at
			// most 6 degrees per tick.
			float heading = (float) Math.toDegrees(Math.atan2(-step.field_1352, step.field_1350));
			method_36456(class_3532.method_15388(method_36454(), heading, 6.0F));
			field_6283 = method_36454();
		}
		method_29242(true);
		// If the move was clipped by more than 1.0E-6 squared, the path is blocked and the hop
		// stops.
		if (moved.method_1025(step) > 1.0E-6D) clearMountedDepartureHop();
	}

	private void clearMountedDepartureHop() {
		field_6011.method_12778(MOUNTED_DEPARTURE_HOP, false);
		mountedDepartureLift = null;
		mountedDepartureExit = null;
		mountedDepartureTicks = 0;
	}

	private void beginMountedFlight() {
		field_6011.method_12778(AI_FLYING, false);
		setMountedFlightActive(true);
		boolean launchHover = !method_5816();
		field_6011.method_12778(MOUNTED_LAUNCH_HOVER, launchHover);
		field_6011.method_12778(MOUNTED_LAUNCH_HOVER_Y, (float) clearMountedLaunchHeight());
		// The 18 takeoff ticks also block barrel rolls until they run out.
		field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 18);
		setFlightPhase(launchHover ? GronckleFlightRules.FlightPhase.HOVER : GronckleFlightRules.FlightPhase.TAKEOFF);
		method_5875(true);
		field_6017 = 0.0F;
		class_243 motion = finiteMotion(method_18798());
		// Horizontal momentum is cut to 30%. Vertical speed is either the hover launch speed or at
		// least the profile's takeoff speed, keeping any faster upward motion the dragon already
		// has.
		method_18800(motion.field_1352 * 0.3D, launchHover ? NightFuryLaunchHover.launchSpeed(mountedFlightProfile()) : Math.max(mountedFlightProfile().takeoffVerticalSpeed(), motion.field_1351), motion.field_1350 * 0.3D);
	}

	private double clearMountedLaunchHeight() {
		double clear = 0.0D;
		// The headroom is probed in 0.25 steps up to 3.0 and stops at the first blocked step. For
		// example, if the boxes at 0.25 and 0.5 are clear but 0.75 is blocked, the hover height is
		// Y+0.5.
		for (double rise = 0.25D; rise <= 3.0D && mountedEscapeSpaceClear(method_5829().method_1011(1.0E-6D).method_1012(0.0D, rise, 0.0D)); rise += 0.25D) clear = rise;
		return method_23318() + clear;
	}

	public boolean isMountedLaunchHoverActive() {
		return isMountedFlightActive() && field_6011.method_12789(MOUNTED_LAUNCH_HOVER);
	}

	@Override
	public boolean tryToggleMountedLanding(class_1657 pRider) {
		if (pRider instanceof class_3222 serverRider && isAuthenticatedMountedOwner(serverRider) && canOwnerRide(serverRider) && serverRider.method_5805() && method_5805() && !method_5771() && isMountedFlightActive()) {
			// Each call toggles landing. Starting a landing cancels boost and launch hover.
			boolean landing = !field_6011.method_12789(MOUNTED_LANDING_ACTIVE);
			field_6011.method_12778(MOUNTED_LANDING_ACTIVE, landing);
			if (landing) {
				clearMountedBoostInput();
				field_6011.method_12778(MOUNTED_LAUNCH_HOVER, false);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean trySetMountedBoostInput(class_3222 pRider, boolean pRequested) {
		if (!isAuthenticatedMountedOwner(pRider)) return false;
		if (!pRequested) {
			clearMountedBoostInput();
			return true;
		}
		if (mountedBoostInputCooldownTicks > 0 || !canUseMountedCombat(pRider, true) || !isMountedFlightActive() || field_6011.method_12789(MOUNTED_LANDING_ACTIVE) || getMountedFlightStamina() <= 0) return false;
		// Boost input is held as a 15-tick lease with a 2-tick cooldown, so requests arriving
		// every tick are throttled.
		mountedBoostInputLeaseTicks = 15;
		mountedBoostInputCooldownTicks = 2;
		return true;
	}

	@Override
	public boolean tryStartMountedBarrelRoll(class_3222 pRider, int pDirection) {
		if (!DragonBarrelRollRules.isDirection(pDirection) || pRider == null) return false;
		DragonBarrelRollRules.Profile profile = DragonBarrelRollRules.GRONCKLE;
		class_243 motion = finiteMotion(method_18798());
		// A floor of 1.0E-6 prevents division by zero. Speed is normalized against cruise speed
		// and clamped to 0..2, so flying at twice cruise or faster reads as 2.
		double cruiseSpeed = Math.max(1.0E-6D, mountedFlightProfile().cruiseSpeed());
		double normalizedSpeed = Math.clamp(motion.method_37267() / cruiseSpeed, 0.0D, 2.0D);
		if (!DragonBarrelRollRules.canStart(profile, new DragonBarrelRollRules.Admission(!method_37908().field_9236, isAuthenticatedMountedOwner(pRider), canRideAtCurrentLifeStage(), isSaddled(), method_5805() && !method_31481(), pRider.method_5805(), pRider.method_7325(), false, method_6479(), isMountedFlightActive(), isMountedLandingActive(), field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) > 0, !method_24828() && !field_36331 && !hasSubstantialGroundSupport(), method_5816(), method_5771(), boundedMountedFlightTelemetry().stall() < 0.30D, mountedBarrelRollCooldownTicks <= 0 && !isMountedBarrelRollActive(), getMountedFlightStamina(), normalizedSpeed, hasMountedBarrelRollClearance(profile, pDirection)))) return false;
		DragonBarrelRollRules.Motion dodge = DragonBarrelRollRules.dodgeMotion(profile, pDirection, method_36454(), motion.field_1352, motion.field_1351, motion.field_1350, cruiseSpeed);
		method_18800(dodge.x(), dodge.y(), dodge.z());
		// The physics state must get the same dodge velocity, or the next flight tick would
		// overwrite it.
		mountedFlightPhysicsState = mountedFlightPhysicsState.withVelocity(dodge.x(), dodge.y(), dodge.z());
		field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, Math.max(0, getMountedFlightStamina() - profile.staminaCost()));
		// After a roll, stamina recharge is held off for at least 36 ticks, and a longer pending
		// delay is kept.
		mountedBoostRechargeDelayTicks = Math.max(mountedBoostRechargeDelayTicks, 36);
		mountedBarrelRollDurationTicks = profile.durationTicks();
		mountedBarrelRollTicksRemaining = profile.durationTicks();
		mountedBarrelRollCooldownTicks = profile.cooldownTicks();
		field_6011.method_12778(MOUNTED_BARREL_ROLL_DIRECTION, (byte) pDirection);
		field_6011.method_12778(MOUNTED_BARREL_ROLL_PROGRESS, 0.0F);
		return true;
	}

	private boolean hasMountedBarrelRollClearance(DragonBarrelRollRules.Profile pProfile, int pDirection) {
		// The right vector is (-cos yaw, -sin yaw), and the direction sign picks the side. The
		// body is shifted by the clearance distance and grown slightly before the collision test.
		double yawRadians = method_36454() * 0.017453292F;
		double rightX = -Math.cos(yawRadians) * pDirection;
		double rightZ = -Math.sin(yawRadians) * pDirection;
		class_238 sweptBody = method_5829().method_1012(rightX * pProfile.clearanceBlocks(), 0.0D, rightZ * pProfile.clearanceBlocks()).method_1009(0.08D, 0.12D, 0.08D);
		return method_37908().method_52569(this, sweptBody);
	}

	private void tickMountedBarrelRoll() {
		if (mountedBarrelRollCooldownTicks > 0) mountedBarrelRollCooldownTicks--;
		if (mountedBarrelRollTicksRemaining <= 0) {
			if (isMountedBarrelRollActive()) clearMountedBarrelRoll();
			return;
		}
		if (!isMountedFlightActive()) {
			clearMountedBarrelRoll();
			return;
		}
		// Elapsed starts at 1 on the first tick, so progress is never sampled at 0 while the roll
		// is active.
		int elapsed = mountedBarrelRollDurationTicks - mountedBarrelRollTicksRemaining + 1;
		field_6011.method_12778(MOUNTED_BARREL_ROLL_PROGRESS, DragonBarrelRollRules.easedProgress(elapsed, mountedBarrelRollDurationTicks));
		mountedBarrelRollTicksRemaining--;
	}

	private void clearMountedBarrelRoll() {
		mountedBarrelRollDurationTicks = 0;
		mountedBarrelRollTicksRemaining = 0;
		field_6011.method_12778(MOUNTED_BARREL_ROLL_DIRECTION, (byte) 0);
		field_6011.method_12778(MOUNTED_BARREL_ROLL_PROGRESS, 0.0F);
	}

	private void tickMountedBoostStamina() {
		if (isMountedFlightActive()) {
			mountedBoostInputLeaseTicks = 0;
			// In flight, stamina mirrors the physics energy, scaled to the maximum and clamped.
			// Any boost lease is dropped because sprinting drives boost instead.
			int stamina = Math.clamp((int) Math.round(mountedFlightPhysicsState.energy() * GronckleMountedFlightRules.MAXIMUM_STAMINA), 0, GronckleMountedFlightRules.MAXIMUM_STAMINA);
			field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, stamina);
			field_6011.method_12778(MOUNTED_FLIGHT_STAMINA_MAXIMUM, GronckleMountedFlightRules.MAXIMUM_STAMINA);
			boolean sprintOutput = method_5624() && !field_6011.method_12789(MOUNTED_LANDING_ACTIVE) && stamina > 0;
			field_6011.method_12778(MOUNTED_BOOST_ACTIVE, sprintOutput);
			return;
		}
		clearMountedBoostInput();
		// Outside flight, stamina recharges through the rules, following the pending recharge
		// delay.
		GronckleMountedFlightRules.StaminaTick boost = GronckleMountedFlightRules.tickStamina(getMountedFlightStamina(), mountedBoostRechargeDelayTicks, false, false);
		field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, boost.stamina());
		field_6011.method_12778(MOUNTED_FLIGHT_STAMINA_MAXIMUM, GronckleMountedFlightRules.MAXIMUM_STAMINA);
		mountedBoostRechargeDelayTicks = boost.rechargeDelayTicks();
		field_6011.method_12778(MOUNTED_BOOST_ACTIVE, false);
	}

	private void clearMountedBoostInput() {
		mountedBoostInputLeaseTicks = 0;
		field_6011.method_12778(MOUNTED_BOOST_ACTIVE, false);
	}

	private void setMountedFlightActive(boolean pActive) {
		// Flight can never turn on at a life stage that forbids mounted flight, whatever the
		// caller asks.
		pActive &= DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage());
		// Any departure hop is cleared on every flight change, whether flight is turning on or
		// off.
		clearMountedDepartureHop();
		if (pActive) {
			// Leave the mounted rest and sitting states before flight starts.
			mountedRest.wake();
			field_6011.method_12778(MOUNTED_RESTING, false);
			method_24346(false);
			method_6179(false);
		}
		boolean wasActive = field_6011.method_12789(MOUNTED_FLIGHT_ACTIVE);
		field_6011.method_12778(MOUNTED_FLIGHT_ACTIVE, pActive);
		// Physics is reset only on the transition into flight, so a repeat activation keeps the
		// current state.
		if (pActive && !wasActive) resetMountedFlightPhysics(method_18798());
		if (!pActive) {
			field_6011.method_12778(MOUNTED_LAUNCH_HOVER, false);
			// Ending flight resets the flight physics, so a later ride starts fresh.
			if (wasActive) resetMountedFlightPhysics(method_18798());
			// Ending flight also drops the cached flight animation pose.
			if (wasActive) invalidateMountedFlightAnimationPresentation();
			field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
			field_6011.method_12778(MOUNTED_LANDING_ACTIVE, false);
			clearMountedBoostInput();
			clearMountedBarrelRoll();
			mountedFlightTelemetry = DragonFlightTelemetry.idle();
			method_5875(false);
		}
	}

	private void invalidateMountedFlightAnimationPresentation() {
		lastMountedFlightAnimationRoute = DragonSpeciesFlightAnimationRules.Route.FLY;
		mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;
	}

    /** Authoritative growth age; the vanilla age is derived from it. */
    private int dragonLifeStageTicks;
	private DragonJuvenilePanicGoal juvenilePanic;
	private DragonLifeStage cachedLifeStage = DragonLifeStage.BROAD_WING;
    /**
     * Appearance seed from hatching; without one the synced appearance identity is left unset.
     */
    private long hatchAppearanceSeed;
	private boolean hasHatchAppearanceSeed;
	private boolean profilePreviewMode;
	/**
	 * NaN marks that no player distance has been measured yet; any comparison against NaN is
	 * false.
	 */
	private double lastPlayerDistance = Double.NaN;
	private @Nullable UUID lastDistancePlayer;
    @Nullable private UUID currentTamer;
    @Nullable private UUID wildEncounterPlayer;
	private int naturalCombatInterruptionTicks;
    @Nullable private UUID autonomousRangedTarget;
    @Nullable private UUID blockedCombatTarget;
	private int blockedCombatTargetTicks;
    @Nullable private UUID pendingFeedPlayer;
    @Nullable private UUID pendingFeedOffering;
    @Nullable private UUID ignoredCanceledFeedOffering;
    @Nullable private UUID pendingBondPlayer;
    @Nullable private UUID pendingInvitationPlayer;

	public float getSuspicion() {
		return this.field_6011.method_12789(SUSPICION);
	}

	public float getTrust() {
		return this.field_6011.method_12789(TRUST);
	}

	public boolean isBondable() {
		if (method_6181()) return false;
		// Clients do not have the tamer and offering counts, so they infer bondability from the
		// synced taming phase.
		if (method_37908().field_9236) {
			return getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.READY
					|| getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING
					|| getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT;
		}
		// The server requires a current tamer, enough offerings, trust of at least 70 and
		// suspicion of at most 39.
		return this.currentTamer != null
				&& this.naturalTaming.ready(naturalTamingSpecies())
				&& getTrust() >= 70.0F
				&& getSuspicion() <= 39.0F;
	}

	public int getFeedCooldownTicks() {
		return this.feedCooldownTicks;
	}

	public int getTamingSessionTicks() {
		return this.tamingSessionTicks;
	}

	@Nullable
	public UUID getCurrentTamerId() {
		return this.currentTamer;
	}

	/**
	 * Order matters: tamed wins, then pending bond, invitation and feeding, before any meter-based
	 * label.
	 */
	public String getTamingPhaseName() {
		if (method_6181()) return "Tamed";
		if (this.pendingBondPlayer != null) return "Bonding";
		if (this.pendingInvitationPlayer != null) return "Walking to Hand";
		if (this.pendingFeedPlayer != null) {
			return switch (getOfferingPhase()) {
				case APPROACH -> "Walking to Offering";
				case EATING -> "Eating";
				case RETURNING -> "Walking Back";
				case NONE -> "Feeding Interaction";
			};
		}
		if (method_6510() && getSuspicion() >= 100.0F) return "Aggro";
		if (hasWildAttentionTarget()) {
			if (isBondable()) return "Bondable";
			if (getSuspicion() >= 50.0F) return "Warning";
			if (this.currentTamer != null || getSuspicion() > 0.0F) return "Observe";
		}
		return "Roaming";
	}

	private void setSuspicion(float value) {
		this.field_6011.method_12778(SUSPICION, GronckleRules.clampMeter(value));
	}

	private void setTrust(float value) {
		this.field_6011.method_12778(TRUST, GronckleRules.clampMeter(value));
	}

	private GronckleFlightRules.FlightPhase getFlightPhase() {
		return GronckleFlightRules.phaseByOrdinal(this.field_6011.method_12789(FLIGHT_PHASE));
	}

	private void setFlightPhase(GronckleFlightRules.FlightPhase phase) {
		this.field_6011.method_12778(FLIGHT_PHASE, (byte) phase.ordinal());
	}

	private GronckleRules.OfferingPhase getOfferingPhase() {
		GronckleRules.OfferingPhase[] values = GronckleRules.OfferingPhase.values();
		// The synced byte is clamped into the enum range so an out-of-range value cannot index
		// past the array.
		int phase = class_3532.method_15340(this.field_6011.method_12789(OFFERING_PHASE), 0, values.length - 1);
		return values[phase];
	}

	private void setOfferingPhase(GronckleRules.OfferingPhase phase) {
		this.field_6011.method_12778(OFFERING_PHASE, (byte) phase.ordinal());
	}

	private boolean hasActiveTamingSession() {
		return hasCommittedTamingSession() || !method_6181() && hasWildEncounterLock();
	}

	private boolean hasCommittedTamingSession() {
		return hasActiveNaturalTamingEncounter();
	}

	/**
	 * Left empty, so fall distance is never applied to this dragon.
	 */
	protected void method_5623(double fallDistance, boolean onGround, class_2680 state, class_2338 position) {
	}

	@Override
	public void method_5784(class_1313 movementType, class_243 movement) {
		super.method_5784(movementType, DragonGroundPeerMotion.resolve(this, movementType, movement));
	}

	@Override
	public void method_6091(class_243 travelVector) {
		// While the departure hop runs, normal travel is fully bypassed; only the server moves the
		// body and clients wait for synced position.
		if (this.field_6011.method_12789(MOUNTED_DEPARTURE_HOP)) {
			if (!method_37908().field_9236) moveMountedDepartureHop();
			return;
		}
		if (method_5782() && isMountedFlightActive()) {
			class_243 before = finiteMotion(method_18798());
			MountedFlightCollisionMover.Result moved = MountedFlightCollisionMover.move(this, before);
			class_243 motion = finiteMotion(moved.resolvedVelocity());
			// If the launch hover was climbing and a collision cut the rise, the hover height is
			// pinned to the current Y and the takeoff countdown is zeroed, which lets the
			// touchdown check below run.
			if (isMountedLaunchHoverActive()
					&& before.field_1351 > 0.0
					&& motion.field_1351 < before.field_1351 - 1.0E-5
					&& this.field_5992) {
				this.field_6011.method_12778(MOUNTED_LAUNCH_HOVER_Y, (float) method_23318());
				this.field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
			}
			method_18799(motion);
			this.mountedFlightPhysicsState = this.mountedFlightPhysicsState.withVelocity(
					motion.field_1352,
					motion.field_1351,
					motion.field_1350);
			this.mountedFlightTelemetry = this.mountedFlightTelemetry.reconciledTo(this.mountedFlightPhysicsState);
			if (!method_37908().field_9236) {
				MountedDragonFlightServerService.broadcastSnapshot(this,
						this.mountedFlightPhysicsState);
			}
			// Touchdown is only checked on the server and only after the takeoff countdown reaches
			// zero, so a fresh launch is not mistaken for a landing.
			if (!method_37908().field_9236
					&& this.field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) <= 0
					&& hasMountedTouchdownContact(motion)) {
				finishMountedTouchdown();
			}
			method_29242(true);
			return;
		}
		// Water flight is only for riderless AI flight in water while not in a hurt animation; its
		// vertical speed is recomputed after travel from the lift planned before it.
		boolean waterFlight = !method_5782()
				&& this.field_6011.method_12789(AI_FLYING)
				&& method_5816()
				&& this.field_6235 == 0;
		// Captured before travel because super.method_6091 changes the velocity; both the landing
		// checks and the water step need the planned value.
		double plannedWaterLift = method_18798().field_1351;
		boolean flying = !method_5782() && this.field_6011.method_12789(AI_FLYING);
		// Airborne AI that touches ground, or collides horizontally, without dry support under its
		// centre starts a controlled descent and gets no travel input this tick.
		if (!method_37908().field_9236
				&& flying
				&& !waterFlight
				&& plannedWaterLift <= 0.0
				&& (method_24828() || this.field_36331)
				&& !hasDrySupportAt(method_23317(), method_5829().field_1322, method_23321())) {
			this.recoveringPartialLandingContact = true;
			beginControlledDescent();
			settlePartialGroundSupport(false);
			travelVector = class_243.field_1353;
		}
		// A grounded, nearly still dragon, with squared speed under 0.025, and no dry support
		// under its centre is slid toward a lower floor, unless it is already being steered
		// somewhere.
		if (!method_37908().field_9236
				&& !method_5782()
				&& !flying
				&& method_24828()
				&& !method_5816()
				&& !method_5771()
				&& method_18798().method_37268() < 0.025
				&& !hasDrySupportAt(method_23317(), method_5829().field_1322, method_23321())
				&& !DragonGroundSupport.hasDirectedGroundMotion(
				travelVector.method_37268(),
				method_5942() instanceof DragonGroundNavigation && !method_5942().method_6357(),
				this.autonomousNavigation.hasIntegratedMotionThisTick())) {
			settlePartialGroundSupport();
		}
		super.method_6091(travelVector);
		// After travel, horizontal contact while flying either ends flight where there is landing
		// support or falls back to a controlled descent.
		if (!method_37908().field_9236
				&& flying
				&& !waterFlight
				&& plannedWaterLift <= 0.0
				&& this.field_36331) {
			if (hasAutonomousLandingSupport()) releaseAutonomousFlightOnGround();
			else {
				this.recoveringPartialLandingContact = true;
				beginControlledDescent();
				settlePartialGroundSupport(false);
			}
		}
		if (waterFlight) {
			class_243 motion = method_18798();
			method_18800(
					motion.field_1352,
					GronckleAutonomousFlightRules.waterStepVerticalVelocity(
							plannedWaterLift, motion.field_1351, this.field_5976),
					motion.field_1350);
		}
	}

	private void settlePartialGroundSupport() {
		settlePartialGroundSupport(true);
	}

	private void settlePartialGroundSupport(boolean requireNearbyFloor) {
		// A 5x5 grid of support samples across the footprint, indexed x * 5 + z; reach stays just
		// inside half the width so edge samples do not land in the neighbouring block.
		boolean[] contacts = new boolean[25];
		double reach = method_17681() * 0.5 - 0.001;
		double supportY = method_5829().field_1322;
		for (int x = 0; x < 5; x++) {
			for (int z = 0; z < 5; z++) {
				// Sample offsets run from -reach to +reach in quarter steps; a width of 2.0 gives
				// reach 0.999 and offsets of about -1.0, -0.5, 0, 0.5 and 1.0.
				double sampleX = method_23317() + (x - 2) * reach / 2.0;
				double sampleZ = method_23321() + (z - 2) * reach / 2.0;
				contacts[x * 5 + z] = hasDrySupportAt(sampleX, supportY, sampleZ);
			}
		}
		DragonGroundSupport.Snapshot support = DragonGroundSupport.measure(contacts);
		// A zero descent vector means the snapshot found no direction to slide toward, so no nudge
		// is applied.
		if (support.descentX() == 0.0 && support.descentZ() == 0.0) return;
		if (requireNearbyFloor && DragonLandingContact.nearbyLowerFloor(
				this, support.descentX(), support.descentZ(), 2.0) == null) {
			return;
		}

		// The nudge is the descent direction scaled by 0.12 per tick, and only horizontal; the
		// downward part is set separately below.
		class_243 correction = new class_243(support.descentX() * 0.12, 0.0, support.descentZ() * 0.12);
		class_238 box = method_5829().method_18804(correction);
		// The nudge is skipped unless every block under the shifted box is loaded and the shifted
		// box has no collision, so it never pushes the body into unloaded chunks or solid blocks.
		if (!method_37908().method_22343(
				class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321),
				class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324))
				|| !method_37908().method_8587(this, box)) {
			return;
		}
		method_5875(false);
		// Vertical speed is held at -0.08 or lower so the body keeps dropping off the ledge it is
		// sliding from.
		method_18800(correction.field_1352, Math.min(-0.08, method_18798().field_1351), correction.field_1350);
	}

	@Override
	public boolean method_5787() {
		// During the departure hop, only the server reports control, and only for an authenticated
		// owner who may ride.
		if (this.field_6011.method_12789(MOUNTED_DEPARTURE_HOP)) {
			return !method_37908().field_9236
					&& method_31483() instanceof class_3222 player
					&& isAuthenticatedMountedOwner(player)
					&& canOwnerRide(player);
		}
		// In mounted flight the server lets the first passenger steer only if that player is still
		// riding this dragon and may ride it.
		if (!method_37908().field_9236 && isMountedFlightActive()) {
			class_1297 passenger = method_31483();
			return passenger instanceof class_1657 player
					&& player.method_5854() == this
					&& canOwnerRide(player);
		}
		return super.method_5787();
	}
	private NaturalTamingApproach.@Nullable Destination invitationDestination;
	private final NaturalTamingTerrain.RouteSelection invitationRoutes =
			new NaturalTamingTerrain.RouteSelection();
	private class_243 invitationDestinationPalm = class_243.field_1353;
	private class_243 invitationDestinationOutward = class_243.field_1353;
	private final NaturalTamingInvitation tamingInvitation = new NaturalTamingInvitation();
	private final NaturalTamingContactAdmission invitationContactAdmission =
			new NaturalTamingContactAdmission();
	private class_243 invitationPlayerOrigin = class_243.field_1353;
	private int invitationApproachTicks;
	private @Nullable UUID diagnosticsRecipient;
	private int feedApproachTicks;

	/**
	 * Walk-up budget for a pending offering, in ticks. It is reset to 200 whenever an interaction
	 * finishes.
	 * Starts at 200 ticks, which is ten seconds at 20 ticks per second.
	 */
	private int feedApproachBudgetTicks = 200;
	private int canceledOfferingRetryTicks;
	private int canceledOfferingItemCount;
	/**
	 * The two numbers are passed straight to the progress tracker, 80 and 400 ticks here.
	 */
	private final DragonNavigationProgress offeringReturnProgress = new DragonNavigationProgress(80, 400);
	/**
	 * Same tracker as for offering returns, with a longer second limit of 1200 ticks.
	 */
	private final DragonNavigationProgress autonomousFlightProgress = new DragonNavigationProgress(80, 1200);
	private final DragonPursuitProgress autonomousPursuitProgress = new DragonPursuitProgress(80);
	private class_243 autonomousProgressTarget = class_243.field_1353;
	private class_243 autonomousProgressPosition = class_243.field_1353;
	private @Nullable class_243 autonomousAvoidanceWaypoint;
	private int autonomousAvoidanceTicks;
	private boolean autonomousProgressPursuingOwner;
	private GronckleFlightRules.FlightPhase autonomousProgressPhase =
			GronckleFlightRules.FlightPhase.GROUNDED;
	private boolean emergencyWaterEscapeActive;
	private boolean pendingFeedConsumed;
	private @Nullable class_243 pendingFeedOrigin;
    @Nullable private class_243 mealInteractionPosition;
    @Nullable private UUID mealInteractionPlayer;
	private float mealInteractionYaw;
	private boolean usingOfferingGroundMovement;
	@Nullable
	private class_1409 cachedGroundNavigation;

	private PlayState blinkAnimation(final AnimationState<GronckleEntity> pState) {
		// Blinking is held back while eating or bonding and in profile preview, so the overlay
		// never fights those animations.
		if (!profilePreviewMode && getAction() != Action.EAT && getAction() != Action.BONDING
				&& field_6011.method_12789(BLINKING)) {
			final int sequence = field_6011.method_12789(BLINK_SEQUENCE);
			// Restarts the overlay only when the server has sent a new blink sequence. Repeated
			// frames with the same sequence keep the running animation going.
			if (sequence != lastPresentedBlinkSequence) {
				pState.resetCurrentAnimation();
				lastPresentedBlinkSequence = sequence;
			}
			return pState.setAndContinue(BLINK);
		}
		return PlayState.STOP;
	}

	private Action getAction() {
		// Clamps the synced byte into the enum's range, so an out-of-range value reads as NONE or
		// BONDING and never throws. Because the byte is the ordinal, reordering the Action
		// constants changes what existing values mean.
		return Action.values()[class_3532.method_15340(field_6011.method_12789(ACTION).byteValue(), 0,
				Action.values().length - 1)];
	}

	public boolean isEatingPresentationActive() {
		return getAction() == Action.EAT;
	}

	@Override
	public class_1799 getEatingItem() {
		return isEatingPresentationActive() ? (class_1799)field_6011.method_12789(EATING_ITEM)
				: class_1799.field_8037;
	}

	public @Nullable String exclusiveActionAnimationName() {
		// No exclusive action animation plays in the air, in water or without solid footing.
		if (isFlightPresentationActive() || method_5816() || !hasSubstantialGroundSupport()) return null;
		if (getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INSPECTING)
			return "animation.bda.gronckle.taming_inspect";
		final Action action = getAction();
		if (action == Action.EAT) return "animation.bda.gronckle.eat";
		if (action == Action.BONDING) return "animation.bda.gronckle.taming_contact";
		// Squared speed above 0.0025 (about 0.05 blocks per tick) means the dragon is moving. Bite
		// and fire then give way to locomotion, while eat and bonding above still play.
		if (method_18798().method_37268() > 0.0025) return null;
		return action == Action.BITE ? "animation.bda.gronckle.bite" : action == Action.FIRE ?
				"animation.bda.gronckle.fire" : null;
	}

	private void setAction(final Action pAction) {
		// Any action other than EAT clears the shown item, so a stale stack never stays behind
		// once eating ends.
		if (pAction != Action.EAT) field_6011.method_12778(EATING_ITEM, class_1799.field_8037);
		// The sequence only rises for a real action, so clients can tell two back-to-back actions
		// of the same kind apart. NONE leaves it unchanged.
		if (pAction != Action.NONE) field_6011.method_12778(
				ACTION_SEQUENCE, field_6011.method_12789(ACTION_SEQUENCE) + 1);
		field_6011.method_12778(ACTION, (byte)pAction.ordinal());
		// Sets the duration for the new action, for example 14 ticks for BITE and 31 for EAT. NONE
		// resets it to zero.
		actionTicks = switch (pAction) {
			case NONE -> 0;
			case BITE -> 14;
			case EAT -> 31;
			case FIRE -> 16;
			case BONDING -> GronckleRules.BOND_INTERACTION_TICKS;
		};
	}

	private static Animation loop(final String pName) {
		return Animation.begin().thenLoop("animation.bda.gronckle." + pName);
	}

	private static Animation play(final String pName) {
		return Animation.begin().thenPlayAndHold("animation.bda.gronckle." + pName);
	}

	private void flyDirectlyTo(class_243 pDestination, final double pMoveModifier) {
		final GronckleFlightRules.FlightPhase requestedPhase = getFlightPhase();
		final boolean autonomousPoweredFlight = requestedPhase != GronckleFlightRules.FlightPhase.GROUNDED
				&& requestedPhase != GronckleFlightRules.FlightPhase.DESCEND;
		// Only powered phases are steered here. GROUNDED and DESCEND are handled by other
		// movement.
		if (!autonomousPoweredFlight) return;
		if (!method_5782() && !method_5816() && (
				(hasAutonomousLandingSupport() && getFlightPhase() == GronckleFlightRules.FlightPhase.TAKEOFF) ||
						autonomousNavigation.departureInProgress())) {
			final boolean relocating = autonomousNavigation.departureInProgress();
			// A takeoff that is not clear here, or a relocation already under way, first walks to
			// a departure spot on ground navigation.
			if (relocating || !autonomousNavigation.departureClearHere()) {
				if (!usingOfferingGroundMovement) beginOfferingGroundMovement();
				setFlightPhase(GronckleFlightRules.FlightPhase.TAKEOFF);
				// While the departure is still being prepared, the flying flag follows whether a
				// powered departure has begun, and steering stops for this tick.
				if (!autonomousNavigation.prepareDeparture(
						autonomousNavigationOwner(), cachedGroundNavigation, pDestination)) {
					final boolean poweredDeparture =
							autonomousNavigation.poweredDepartureInProgress();
					field_6011.method_12778(AI_FLYING, poweredDeparture);
					method_5875(poweredDeparture);
					return;
				}
				restoreDefaultMovement();
				retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
			}
		}
		if (!retainPoweredAutonomousFlight(getFlightPhase())) return;
		final GronckleFlightRules.FlightPhase phase = getFlightPhase();
		if (phase == GronckleFlightRules.FlightPhase.APPROACH) {
			// The touchdown point is six blocks below the approach destination.
			final class_243 landing = pDestination.method_1031(0.0, -6.0, 0.0);
			if (readyForControlledTouchdown(landing, pDestination) && settleOnNearbyGround()) return;
		}
		final boolean slopedApproach = phase == GronckleFlightRules.FlightPhase.APPROACH && !method_5816();
		if (slopedApproach) {
			// On a sloped approach the target height is taken from the landing level, the current
			// height and the horizontal distance, so the dragon comes down gradually rather than
			// dropping at the end.
			final double landingY = pDestination.field_1351 - 6.0;
			final double horizontal = Math.hypot(pDestination.field_1352 - method_23317(),
					pDestination.field_1350 - method_23321());
			pDestination = new class_243(pDestination.field_1352, GronckleAutonomousFlightRules.approachHeight(
					landingY, method_23318(), horizontal), pDestination.field_1350);
		}
		final DragonNavigationSnapshot.Phase routePhase = switch (phase) {
			case TAKEOFF -> DragonNavigationSnapshot.Phase.DEPARTURE;
			case APPROACH -> DragonNavigationSnapshot.Phase.APPROACH;
			case DESCEND -> DragonNavigationSnapshot.Phase.DESCENT;
			default -> DragonNavigationSnapshot.Phase.CRUISE;
		};
		DragonAutonomousNavigation.SteeringTarget routeTarget = null;
		if (slopedApproach) {
			routeTarget = autonomousNavigation.contactDescent(
					autonomousNavigationOwner(), pDestination, 2.5);
		}
		// Falls back to normal routing when there is no sloped approach or the contact descent
		// gives no target.
		if (routeTarget == null) routeTarget = autonomousNavigation.steer(
				autonomousNavigationOwner(), method_5816() ? DragonNavigationSnapshot.Mode.WATER
						: DragonNavigationSnapshot.Mode.AIR, routePhase, pDestination, 0.35);
		if (!routeTarget.accepted()) return;
		final boolean exhaustedRouteStalled = autonomousNavigation.exhaustedRouteStalled();
		if (routeTarget.speedScale() == 0.0 || exhaustedRouteStalled) {
			// Decelerate in place; after repeated failed recoveries either hover
			// near a flying owner or start a controlled descent.
			method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
			method_18799(autonomousNavigation.brakingVelocity(slopedApproach));
			final DragonNavigationSnapshot snapshot = autonomousNavigation.snapshot();
			// After three or more failed recoveries, or when an exhausted route has stalled, the
			// dragon hovers if its owner is flying and lands otherwise.
			if ((snapshot.recoveryAttempts() >= 3 || exhaustedRouteStalled) && canUseManagedLanding()) {
				if (hasEligibleFollowOwner() && DragonAirborneFollow.isFlying(method_35057())) {
					// The owner is flying: stay airborne and hold position.
					retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.HOVER);
					autonomousNavigation.holdPosition(
							autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR,
							DragonNavigationSnapshot.Phase.RECOVERY);
				} else {
					beginControlledDescent();
				}
			}
			return;
		}
		pDestination = routeTarget.point();
		method_5962().method_6239(pDestination.field_1352, pDestination.field_1351, pDestination.field_1350,
				pMoveModifier);
		final class_243 offset = pDestination.method_1020(method_19538());
		final double remainingDistance = offset.method_1033();
		// If the dragon is already at the point, no steering is done, which also avoids a
		// zero-length direction.
		if (remainingDistance < 1.0E-5) return;

		final double effectiveModifier = GronckleFlightRules.effectiveMoveModifier(
				pMoveModifier, method_45325(class_5134.field_23720));
		final double rawAutonomousTarget = GronckleFlightRules.directFlightTargetSpeed(effectiveModifier,
				routeTarget.terminal() ? remainingDistance : Math.max(6.0, remainingDistance));
		// Follow and recall owners use the flying owner's airborne pace.
		final boolean airborneOwnerFollow = (phase == GronckleFlightRules.FlightPhase.CRUISE ||
				phase == GronckleFlightRules.FlightPhase.HOVER || phase == GronckleFlightRules.FlightPhase.TAKEOFF) &&
				(autonomousNavigationOwner() == DragonNavigationSnapshot.Owner.FOLLOW ||
						autonomousNavigationOwner() == DragonNavigationSnapshot.Owner.RECALL) &&
				!method_5816() && !emergencyWaterEscapeActive &&
				DragonAirborneFollow.isFlying(method_35057());
		final double autonomousTarget = airborneOwnerFollow
				? DragonAirborneFollow.speed(method_35057(), method_19538(), pDestination, rawAutonomousTarget)
				: rawAutonomousTarget;
		final double speed = autonomousTarget * routeTarget.speedScale();
		// Clearance steering is used in water, for a takeoff escaping water, or when there is
		// almost no horizontal offset (squared horizontal distance under 0.1).
		final boolean clearanceSteering = method_5816() ||
				(emergencyWaterEscapeActive && phase == GronckleFlightRules.FlightPhase.TAKEOFF) ||
				(!airborneOwnerFollow && (offset.method_37268() < 0.1));
		// A vertical escape is a pure climb on a cliff-escape route: the target is above and the
		// horizontal offset is effectively zero.
		final boolean verticalEscape = !method_5816() && !slopedApproach &&
				autonomousNavigation.isCliffEscapeRoute() &&
				offset.field_1351 > 0.0 && offset.method_37268() < 1.0E-10;
		final class_243 currentVelocity = autonomousNavigation.integrationVelocity();
		final FlightVector steeringInput = new FlightVector(
				currentVelocity.field_1352, currentVelocity.field_1351, currentVelocity.field_1350);
		// Limits are speed, acceleration, turn rate in degrees, climb limit and descent limit.
		// Outside owner follow the climb is capped at speed·sin35° and the descent at
		// speed·sin40°, for example about 0.57 and 0.64 of speed.
		autonomousNavigation.recordSteering(routeTarget, new DragonExecutionTrace.Limits(
				speed, verticalEscape ? 0.08 : clearanceSteering ? 0.02
				: airborneOwnerFollow && !hasAutonomousLandingSupport()
				? GronckleAutonomousFlightRules.airborneFollowAcceleration(steeringInput) : 0.035,
				airborneOwnerFollow ? 8.0 : phase == GronckleFlightRules.FlightPhase.APPROACH
				? 8.0
				: 5.0,
				verticalEscape ? Math.min(speed, 0.36)
						: (clearanceSteering ? (method_5816() ? 0.14 : 0.18)
						: airborneOwnerFollow ? speed : speed * Math.sin(Math.toRadians(35.0))),
				airborneOwnerFollow ? speed : speed * Math.sin(Math.toRadians(40.0))));
		class_243 rawCanonical;
		if (verticalEscape) {
			final FlightVector steering = GronckleAutonomousFlightRules.steerEscape(
					steeringInput, speed);
			rawCanonical = new class_243(steering.x(), steering.y(), steering.z());
		} else if (clearanceSteering) {
			final FlightVector steering = GronckleAutonomousFlightRules.steerClearance(
					steeringInput, new FlightVector(offset.field_1352, offset.field_1351, offset.field_1350),
					speed, method_5816());
			rawCanonical = new class_243(steering.x(), steering.y(), steering.z());
		} else {
			// Slow down at the end of a sloped approach.
			final double approachSpeed;
			if (slopedApproach && routeTarget.terminal()) {
				final double approachDist = offset.method_37267();
				// Near the end of a sloped approach the speed falls off with distance, for example
				// 0.08 + 2·0.08 = 0.24 at two blocks, but it never goes above the route speed.
				approachSpeed = Math.min(speed, 0.08 + approachDist * 0.08);
			} else {
				approachSpeed = speed;
			}
			final FlightVector steering = airborneOwnerFollow
					? GronckleAutonomousFlightRules.steerAirborneFollow(
							steeringInput, new FlightVector(offset.field_1352, offset.field_1351, offset.field_1350),
							method_36454(), approachSpeed, hasAutonomousLandingSupport())
					: GronckleAutonomousFlightRules.steer(
							steeringInput, new FlightVector(offset.field_1352, offset.field_1351, offset.field_1350),
							method_36454(), approachSpeed, phase, hasAutonomousLandingSupport());
			rawCanonical = new class_243(steering.x(), steering.y(), steering.z());
			if (!method_37908().method_8587(this, method_5829().method_18804(rawCanonical))) {
				// Blocked: turn toward the intended heading and keep only the
				// vertical part of the motion, if that part is clear.
				if (rawCanonical.method_37268() > 1.0E-12) {
					// Convert the velocity direction into a body yaw.
					final float blockedYaw = (float)(class_3532.method_15349(
							rawCanonical.field_1350, rawCanonical.field_1352) * (180.0F / (float)Math.PI)) - 90.0F;
					method_36456(class_3532.method_15388(method_36454(), blockedYaw,
							airborneOwnerFollow ? 8.0F : phase == GronckleFlightRules.FlightPhase.APPROACH
							? 8.0F
							: 5.0F));
					field_6283 = method_36454();
				}
				final class_243 vertical = new class_243(0.0, rawCanonical.field_1351, 0.0);
				// If the sideways move is blocked, only the vertical part is kept. A climb is kept
				// only when that space is free, while a descent or no vertical motion is always
				// kept.
				rawCanonical = vertical.field_1351 <= 0.0 || method_37908().method_52569(
						this, method_5829().method_18804(vertical))
						? vertical : class_243.field_1353;
			}
		}
		final class_243 canonical = autonomousNavigation.constrainVelocity(rawCanonical, true);
		method_18799(canonical);
		if (rawCanonical.method_37268() > 1.0E-12) {
			final float targetYaw = (float)(class_3532.method_15349(
					rawCanonical.field_1350, rawCanonical.field_1352) * (180.0F / (float)Math.PI)) - 90.0F;
			// Yaw turns at a fixed rate when body heading is needed, and otherwise blends smoothly
			// 14% of the way toward the target.
			method_36456(GronckleAutonomousFlightRules.needsBodyHeading(steeringInput)
					? class_3532.method_15388(method_36454(), targetYaw, airborneOwnerFollow ? 8.0F
					: phase == GronckleFlightRules.FlightPhase.APPROACH
					? 8.0F
					: 5.0F
					)
					: class_3532.method_17821(0.14F,
							method_36454(), targetYaw));
			field_6283 = method_36454();
		}
	}

	private boolean readyForControlledTouchdown(
			final class_243 pLandingTarget, final class_243 pApproachTarget) {
		final double horizontal = Math.hypot(
				pLandingTarget.field_1352 - method_23317(),
				pLandingTarget.field_1350 - method_23321());
		final double vertical = method_23318() - pLandingTarget.field_1351;
		return GronckleAutonomousFlightRules.readyForTouchdown(
				horizontal, vertical, hasEligibleFollowOwner());
	}

	private boolean hasClearRecoveryDescent(final class_243 pLandingTarget) {
		if (method_5816()) return false;
		if (hasEligibleFollowOwner()) return false;
		// A recovery descent only goes downward, within 2.5 blocks horizontally and outside water.
		// It is refused while a follow owner is eligible.
		if (pLandingTarget.field_1351 >= method_23318()) return false;
		final double horizontal = Math.hypot(
				pLandingTarget.field_1352 - method_23317(),
				pLandingTarget.field_1350 - method_23321());
		if (horizontal > 2.5) return false;
		final class_2338 feet = class_2338.method_49637(
				method_23317(), pLandingTarget.field_1351, method_23321());
		if (!isLandingSite(feet)) return false;
		final class_238 descent = method_5829()
				.method_1012(0.0, pLandingTarget.field_1351 - method_23318(), 0.0);
		// The swept box from the current height down to the landing height must be free of
		// collisions and liquid.
		return method_37908().method_8587(this, descent)
				&& !method_37908().method_22345(descent);
	}

	private boolean isLandingSite(final class_2338 pFeet) {
		final class_2338 landing = DragonLandingSurface.aboveCollidableSnow(
				method_37908(), pFeet);
		final double surfaceY = DragonLandingSurface.surfaceY(
				method_37908(), landing);
		// A non-finite surface height means no usable surface, so the site is rejected.
		if (!Double.isFinite(surfaceY)) return false;
		final class_243 candidate = new class_243(
				landing.method_10263() + 0.5, surfaceY, landing.method_10260() + 0.5);
		// Body volume moved onto the centred candidate slot.
		final class_238 body = method_5829().method_989(
				landing.method_10263() + 0.5 - method_23317(),
				surfaceY - method_23318(),
				landing.method_10260() + 0.5 - method_23321());
		// The area one block around the body must be loaded before collision checks; an unloaded
		// area counts as unavailable.
		if (!method_37908().method_22343(
				class_2338.method_49637(
						body.field_1323 - 1.0, body.field_1322 - 1.0, body.field_1321 - 1.0),
				class_2338.method_49637(
						body.field_1320 + 1.0, body.field_1325, body.field_1324 + 1.0))
				|| !method_37908().method_8587(this, body)
				|| autonomousNavigation.landingBodyOccupied(candidate)
				|| method_37908().method_22345(body)) {
			return autonomousNavigation.recordLandingCheck(
					candidate, false, "unavailable, occupied, obstructed or wet body volume");
		}
		// All nine floor blocks under the 3×3 footprint need a collision shape.
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				final class_2338 floor = landing.method_10069(x, -1, z);
				if (method_37908().method_8320(floor)
						.method_26220(method_37908(), floor).method_1110()) {
					return autonomousNavigation.recordLandingCheck(
							candidate, false, "unsupported landing footprint");
				}
			}
		}
		// The landing block and the two above it must be free of fluid and of collision shapes.
		for (int y = 0; y < 3; y++) {
			final class_2338 clearance = landing.method_10086(y);
			if (!method_37908().method_8316(clearance).method_15769()
					|| !method_37908().method_8320(clearance)
							.method_26220(method_37908(), clearance).method_1110()) {
				return autonomousNavigation.recordLandingCheck(
						candidate, false, "landing column obstructed");
			}
		}
		return autonomousNavigation.recordLandingCheck(
				candidate, true, "dry supported body-clear site");
	}

	private @Nullable class_243 findSitFlightLandingTarget() {
		final int floor = method_37908().method_8624(class_2902.class_2903.field_13203,
				method_24515().method_10263(), method_24515().method_10260());
		final double altitude = method_23318() - floor;
		// At five or more blocks above the heightmap floor, up to 36 offsets shaped by yaw and
		// altitude are tried first.
		if (altitude >= 5.0) {
			for (int attempt = 0; attempt < 36; attempt++) {
				final DragonPoweredLanding.Horizontal offset =
						DragonPoweredLanding.sitLandingOffset(method_36454(), altitude, attempt);
				final class_243 candidate = tryNearbyLandingTarget(
						class_3532.method_15357(method_23317() + offset.x()),
						class_3532.method_15357(method_23321() + offset.z()));
				if (candidate != null) return candidate;
			}
		}
		// Fall back to a search around the current position.
		return findNearbyLandingTarget(method_24515().method_10263(),
				method_24515().method_10260(), 8);
	}

	private @Nullable class_243 findNearbyLandingTarget(
			final int pCenterX, final int pCenterZ, final int pMaximumRadius) {
		for (final GronckleLandingSearch.Offset offset
				: GronckleLandingSearch.candidates(pMaximumRadius)) {
			final class_243 candidate = tryNearbyLandingTarget(
					pCenterX + offset.x(), pCenterZ + offset.z());
			if (candidate != null) return candidate;
		}
		return null;
	}

	private @Nullable class_243 tryNearbyLandingTarget(
			final int pX, final int pZ) {
		// Skip columns that are not loaded.
		final class_2338 probe = new class_2338(pX, method_24515().method_10264(), pZ);
		if (!method_37908().method_22340(probe)) return null;
		final class_2338 feet = DragonLandingSurface.feetAt(method_37908(), pX, pZ);
		return isLandingSite(feet) ? new class_243(pX + 0.5,
				DragonLandingSurface.surfaceY(method_37908(), feet) + 0.12, pZ + 0.5) : null;
	}

	private static double horizontalDistanceSquared(
			final double pX, final double pZ, final double pOtherX, final double pOtherZ) {
		final double x = pX - pOtherX;
		final double z = pZ - pOtherZ;
		return x * x + z * z;
	}

	private static boolean hasVisibleWeapon(final class_1657 pPlayer) {
		return isWeapon(pPlayer.method_6047()) || isWeapon(pPlayer.method_6079());
	}

	private static boolean isWeapon(final class_1799 pStack) {
		return pStack.method_7909() instanceof class_1829 || pStack.method_7909() instanceof class_1743
				|| pStack.method_7909() instanceof class_1811 || pStack.method_7909() instanceof class_1819;
	}
	private @Nullable class_1407 cachedFlyingNavigation;
	private @Nullable class_1335 cachedGroundMoveControl;
	private @Nullable GronckleFlightMoveControl cachedFlyingMoveControl;
    /** Landing target for a controlled descent; cleared when the command is no longer SIT. */
    @Nullable
    private class_243 controlledLandingHint;
    /**
     * This holds the tick of the last powered descent step taken well above its target, or
     * Integer.MIN_VALUE when the descent is not powered; descent only keeps gravity off on that
     * tick. MIN_VALUE never equals the age counter it is compared with, so no tick matches before
     * the first stamp.
     */
    private int poweredDescentMotionTick = Integer.MIN_VALUE;

    private void tickControlledDescent(@Nullable class_243 landingTarget)
    {
        if(!ownsAutonomousMovement())
            return;
        if(!autonomousNavigation.claim(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.DESCENT))
            return;
        if(landingTarget!=null)
            autonomousNavigation.selectLanding(landingTarget);
        autonomousNavigation.recordSteering(
                new DragonAutonomousNavigation.SteeringTarget(landingTarget==null
                        ? this.method_19538().method_1031(0.0,-1.0,0.0) : landingTarget,1.0,true,true),
                DragonExecutionTrace.Limits.UNAVAILABLE);
        // When managed landing is unavailable, the flight ends on the ground when dry support
        // exists, otherwise without recording a touchdown.
        if(!canUseManagedLanding())
        {
            if(hasAutonomousLandingSupport())
                releaseAutonomousFlightOnGround();
            else
                clearAutonomousFlightWithoutLanding();
            return;
        }
        if(hasAutonomousLandingSupport())
        {
            releaseAutonomousFlightOnGround();
            return;
        }
        /* Without a target, or once the target is ready for touchdown,
         * try to settle on nearby dry floor before powering the descent. */
        if((landingTarget==null || readyForControlledTouchdown(landingTarget,
                landingTarget.method_1031(0.0,6.0,0.0)))
                && settleOnNearbyGround())
        {
            return;
        }
        this.field_6011.method_12778(AI_FLYING,true);
        setFlightPhase(GronckleFlightRules.FlightPhase.DESCEND);
        // The descent counts as powered only while more than 2 blocks above the target; this tick
        // is stored so gravity stays off just for that step.
        poweredDescentMotionTick = landingTarget!=null
                && this.method_23318()-landingTarget.field_1351>2.0
                ? this.field_6012 : Integer.MIN_VALUE;
        // True only when the descent was marked powered on this very tick.
        this.method_5875(poweredDescentMotionTick==this.field_6012);
        this.field_6017=0.0f;
        final class_243 currentVelocity=finiteMotion(autonomousNavigation.integrationVelocity());
        double vertical=landingTarget==null
                ? GronckleFlightRules.landingVerticalVelocity(currentVelocity.field_1351)
                : GronckleAutonomousFlightRules.landingVerticalVelocity(currentVelocity.field_1351,
                        this.method_23318()-landingTarget.field_1351);
        if(landingTarget!=null)
        {
            final class_243 horizontalError=landingTarget.method_1020(this.method_19538());
            // In SIT, the initial descent altitude is the height above the target; otherwise it is
            // NaN and unused.
            final double initialDescentAltitude=getCommand()==DragonCommand.SIT
                    ? -horizontalError.field_1351 : Double.NaN;
            // A sitting descent from more than 2 blocks up may move sideways at 0.38 per tick,
            // otherwise at 0.24.
            final double maximumHorizontalSpeed=getCommand()==DragonCommand.SIT
                    && initialDescentAltitude>2.0
                    ? 0.38
                    : 0.24;
            if(getCommand()==DragonCommand.SIT)
                vertical=DragonPoweredLanding.diagonalDescent(
                        vertical,initialDescentAltitude,horizontalError.method_37267(),
                        maximumHorizontalSpeed);
            final FlightVector steered=GronckleAutonomousFlightRules.steer(
                    new FlightVector(currentVelocity.field_1352,0.0,currentVelocity.field_1350),
                    new FlightVector(horizontalError.field_1352,0.0,horizontalError.field_1350),
                    this.method_36454(),
                    Math.min(maximumHorizontalSpeed,horizontalError.method_37267()*0.18),
                    GronckleFlightRules.FlightPhase.DESCEND,false);
            final class_243 horizontalVelocity=new class_243(steered.x(),0.0,steered.z());
            // Steering is used only when the box moved two steps ahead is free of collisions;
            // otherwise it falls through to the damped landing.
            if(this.method_37908().method_8587(this,
                    method_5829().method_18804(horizontalVelocity.method_1021(2.0))))
            {
                this.method_18799(autonomousNavigation.constrainVelocity(
                        new class_243(horizontalVelocity.field_1352,vertical,horizontalVelocity.field_1350),true));
                // The squared horizontal speed must exceed 0.0025 (0.05 per tick) before yaw
                // turns, so near-hover does not spin the body.
                if(horizontalVelocity.method_37268()>0.0025)
                {
                    // The heading converts radians to degrees and subtracts 90, and turns only 20
                    // percent of the way each tick.
                    final float targetYaw=(float) (class_3532.method_15349(horizontalVelocity.field_1350,
                            horizontalVelocity.field_1352)*57.2957763671875)-90.0f;
                    this.method_36456(class_3532.method_17821(0.2f,this.method_36454(),targetYaw));
                    this.field_6283=this.method_36454();
                }
                return;
            }
        }
        /* Damp the remaining horizontal motion and nudge it toward the
         * centre of the landing target. */
        final double finalHorizontalX=GronckleFlightRules.dampedLandingHorizontalComponent(currentVelocity.field_1352);
        final double finalHorizontalZ=GronckleFlightRules.dampedLandingHorizontalComponent(currentVelocity.field_1350);
        final double finalLandingCorrectionX;
        final double finalLandingCorrectionZ;
        if(landingTarget!=null)
        {
            final class_243 centeringError=landingTarget.method_1020(this.method_19538());
            final double horizontalLength=Math.sqrt(centeringError.field_1352*centeringError.field_1352
                    + centeringError.field_1350*centeringError.field_1350);
            // Below 1e-05 blocks the direction is undefined, so no centring is applied; otherwise
            // a fixed 0.08 per tick pull toward the target.
            if(horizontalLength>=1e-05)
            {
                finalLandingCorrectionX=centeringError.field_1352/horizontalLength*0.08;
                finalLandingCorrectionZ=centeringError.field_1350/horizontalLength*0.08;
            }
            else
            {
                finalLandingCorrectionX=0.0;
                finalLandingCorrectionZ=0.0;
            }
        }
        else
        {
            finalLandingCorrectionX=0.0;
            finalLandingCorrectionZ=0.0;
        }
        this.method_18799(autonomousNavigation.constrainVelocity(new class_243(
                finalHorizontalX+finalLandingCorrectionX,
                vertical,
                finalHorizontalZ+finalLandingCorrectionZ),true));
    }

    /** Drop onto nearby dry floor with gravity restored; returns false when
     *  no such floor is usable or the navigation claim fails. */
    private boolean settleOnNearbyGround()
    {
        // Settling is refused in water, when already supported, or when no dry floor is nearby.
        if(this.method_5816()||hasAutonomousLandingSupport()
                ||DragonLandingContact.nearbyDryFloor(this)==null)
            return false;
        if(!autonomousNavigation.claim(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.DESCENT))
            return false;
        // Default movement and a stopped navigator with zero-speed movement target are restored
        // first so ground pathing does not fight the fall.
        restoreDefaultMovement();
        this.method_5942().method_6340();
        this.method_5962().method_6239(this.method_23317(),this.method_23318(),this.method_23321(),0.0);
        this.field_6011.method_12778(AI_FLYING,true);
        setFlightPhase(GronckleFlightRules.FlightPhase.DESCEND);
        poweredDescentMotionTick=Integer.MIN_VALUE;
        // Gravity is restored here so the drop onto the floor is real falling.
        this.method_5875(false);
        this.method_6100(false);
        this.field_6017=0.0f;
        final class_243 settling=finiteMotion(autonomousNavigation.integrationVelocity());
        this.method_18799(autonomousNavigation.constrainVelocity(new class_243(
                settling.field_1352*0.65,
                GronckleFlightRules.landingVerticalVelocity(settling.field_1351),
                settling.field_1350*0.65),true));
        return true;
    }

    private boolean hasAutonomousLandingSupport()
    {
        // Support needs ground contact plus dry collision at the bottom of the box, so standing in
        // fluid does not count.
        return (this.method_24828()||this.field_36331)
                && hasDrySupportAt(method_23317(),this.method_5829().field_1322,method_23321());
    }

    private boolean isOrdinaryGroundStep()
    {
        // Any flight, riding, fluid, a fall over 2.5, more than 16 unsupported ticks or falling
        // faster than 0.9 per tick rules out an ordinary ground step.
        if(this.method_5782()||isMountedFlightActive()||this.field_6011.method_12789(AI_FLYING)
                ||getFlightPhase()!=GronckleFlightRules.FlightPhase.GROUNDED
                ||this.method_5740()
                ||this.method_5816()||this.method_5771()
                ||this.field_6017>2.5f||unsupportedAirTicks>16
                ||this.method_18798().field_1351<-0.9)
            return false;
        if((this.method_24828()||this.field_36331)
                && DragonLandingContact.presentationClearance(this)<=0.08)
            return true;
        /* Sample a 3x3 footprint under the body for dry collision support. */
        final double bottom=this.method_5829().field_1322;
        final double halfWidth=Math.max(0.35,this.method_17681()*0.4);
        int supportedCells=0;
        boolean centerSupported=false;
        for(int dx=-1;dx<=1;dx++)
            for(int dz=-1;dz<=1;dz++)
            {
                boolean supported=false;
                final class_2338 cell=class_2338.method_49637(
                        method_23317()+dx*halfWidth,
                        bottom-0.08,
                        method_23321()+dz*halfWidth);
                // Each column is probed up to 3 blocks down; an unloaded or fluid-filled block
                // ends the probe unsupported, and an empty collision shape goes one deeper.
                for(int depth=0;depth<=3;depth++)
                {
                    final class_2338 candidate=cell.method_10087(depth);
                    if(!this.method_37908().method_22340(candidate)
                            ||!this.method_37908().method_8316(candidate).method_15769())
                        break;
                    final class_265 collision=this.method_37908().method_8320(candidate)
                            .method_26220(this.method_37908(),candidate);
                    if(collision.method_1110())
                        continue;
                    final double top=candidate.method_10264()+collision.method_1107().field_1325;
                    // A surface counts when its top lies from 2.5 below to 0.18 above the feet.
                    supported=top<=bottom+0.18
                            && top>=bottom-2.5;
                    break;
                }
                if(supported)
                    supportedCells++;
                if(dx==0&&dz==0)
                    centerSupported=supported;
            }
        return DragonFollowRules.hasSubstantialGroundSupport(centerSupported,supportedCells,9);
    }

    private void releaseAutonomousFlightOnGround()
    {
        if(!ownsAutonomousMovement())
            return;
        recoveringPartialLandingContact=false;
        // A touchdown is stamped only when leaving autonomous flight, not on every grounded call.
        if(this.field_6011.method_12789(AI_FLYING))
            lastPhysicalTouchdownTick=this.field_6012;
        if(this.field_6011.method_12789(AI_FLYING)&&getFlightPhase()!=GronckleFlightRules.FlightPhase.GROUNDED)
        {
            final var motion=finiteMotion(this.method_18798());
            // Upward motion is removed on touchdown so the body cannot bounce back up.
            this.method_18800(motion.field_1352,Math.min(0.0,motion.field_1351),motion.field_1350);
            this.method_6100(false);
            this.method_5976(0.0f);
            this.method_5962().method_6239(method_23317(),method_23318(),method_23321(),0.0);
            // Ground dwell is random from 160 to 320 ticks.
            autonomousGroundDwellTicks=160+field_5974.method_43048(161);
        }
        emergencyWaterEscapeActive=false;
        autonomousFlightProgress.reset();
        autonomousProgressTarget=class_243.field_1353;
        if(this.field_6011.method_12789(AI_FLYING)&&getFlightPhase()==GronckleFlightRules.FlightPhase.DESCEND)
            autonomousLandingGroundLockTicks=Math.max(autonomousLandingGroundLockTicks,100);
        controlledLandingHint=null;
        this.field_6011.method_12778(AI_FLYING,false);
        this.method_5875(false);
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        this.method_36457(0.0f);
        this.field_6004=0.0f;
        this.field_6017=0.0f;
    }

    /** Stop the managed route without recording a touchdown or starting a
     *  ground-dwell timer. */
    private void clearAutonomousFlightWithoutLanding()
    {
        if(!ownsAutonomousMovement())
            return;
        emergencyWaterEscapeActive=false;
        autonomousFlightProgress.reset();
        autonomousProgressTarget=class_243.field_1353;
        controlledLandingHint=null;
        this.field_6011.method_12778(AI_FLYING,false);
        this.method_5875(false);
        this.method_6100(false);
        this.field_6017=0.0f;
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
    }

    @Override protected boolean method_5818(class_1297 rider)
    {
        return DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())
                && super.method_5818(rider);
    }

    @Override public void method_5759(double x,double y,double z,float yaw,float pitch,int interpolationSteps)
    {
        // Client relocation is recorded before the base interpolation handles the move.
        DragonClientRelocation.receive(this,x,y,z,yaw,pitch);
        super.method_5759(x,y,z,yaw,pitch,interpolationSteps);
    }

    private void enforceLifeStageFlightGate()
    {
        // Stages that cannot ride lose the saddle and their passengers.
        if(!DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())&&isSaddled())
            setSaddled(false);
        if(!DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())&&method_5782())
            method_5772();

        if(!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage()))
        {
            clearMountedDepartureHop();
            if(isMountedFlightActive())
                setMountedFlightActive(false);
        }

        final DragonLifeStage stage=getDragonLifeStage();
        if(DragonLifeStageRules.canFly(stage))
            return;

        final boolean hadManagedFlightLease=isMountedFlightActive()||this.field_6011.method_12789(AI_FLYING);
        if(isMountedFlightActive())
            setMountedFlightActive(false);
        // A flightless stage that was still flying under management and has no support outside
        // water or lava is landed through the controlled descent instead of being dropped.
        if(hadManagedFlightLease&&!hasAutonomousLandingSupport()&&!this.method_5816()&&!this.method_5771())
        {
            /* Still airborne: bring it down through the managed descent. */
            beginControlledDescent();
            return;
        }
        if(this.field_6011.method_12789(AI_FLYING))
        {
            this.field_6011.method_12778(AI_FLYING,false);
            this.method_5942().method_6340();
        }
        controlledLandingHint=null;
        this.method_5875(false);
        this.field_6017=0.0f;
        // Without support it stays in DESCEND so the next tick can finish the landing.
        setFlightPhase(hasAutonomousLandingSupport()
                ? GronckleFlightRules.FlightPhase.GROUNDED
                : GronckleFlightRules.FlightPhase.DESCEND);

        /* Damp horizontal motion and keep only downward vertical motion. */
        final var motion=finiteMotion(this.method_18798());
        // Horizontal motion is damped by 8 percent and upward motion is removed.
        this.method_18800(motion.field_1352*0.92,Math.min(motion.field_1351,0.0),motion.field_1350*0.92);
    }

    private static boolean isFiniteLandingHint(@Nullable class_243 pLandingHint)
    {
        return pLandingHint!=null && Double.isFinite(pLandingHint.field_1352)
                && Double.isFinite(pLandingHint.field_1351) && Double.isFinite(pLandingHint.field_1350);
    }

    @Override
    public void method_5875(boolean pNoGravity)
    {
        // Gravity can be switched off only while the cached life stage can fly, or before a stage
        // is cached; other callers here pass true freely and rely on this gate.
        super.method_5875(pNoGravity
                && (cachedLifeStage==null || DragonLifeStageRules.canFly(cachedLifeStage)));
    }

    private NaturalTamingProgress.Species naturalTamingSpecies()
    {
        return NaturalTamingProgress.Species.GRONCKLE;
    }

    private void tickNaturalTamingPresentation()
    {
        // During the first 100 ticks of a tame FRIENDLY phase the synced presentation is left
        // untouched.
        final boolean inviting=this.method_6181()
                && getNaturalTamingPhase()==NaturalDragonTamingHost.Phase.FRIENDLY
                && getTamingPhaseElapsedTicks()<100;
        if(inviting)
            return;

        // The participant is chosen by priority: bond, then invitation, then feed, then the wild
        // encounter player.
        final UUID participant=pendingBondPlayer!=null ? pendingBondPlayer
                : pendingInvitationPlayer!=null ? pendingInvitationPlayer
                : pendingFeedPlayer!=null ? pendingFeedPlayer : wildEncounterPlayer;
        final class_1657 player=participant==null ? null
                : method_37908().method_18470(participant);
        NaturalDragonTamingHost.Phase phase=NaturalDragonTamingHost.Phase.NONE;
        // A tame dragon shows taming phases only while a bond is pending; otherwise it falls
        // through to NONE.
        if(player!=null && (!this.method_6181() || pendingBondPlayer!=null))
        {
            if(pendingBondPlayer!=null)
                phase=NaturalDragonTamingHost.Phase.CONTACT;
            else if(pendingInvitationPlayer!=null)
                phase=NaturalDragonTamingHost.Phase.INVITING;
            else if(pendingFeedPlayer!=null)
                phase=switch(getOfferingPhase())
                {
                    case APPROACH -> offeringInspectTicks>0
                            ? NaturalDragonTamingHost.Phase.INSPECTING
                            : NaturalDragonTamingHost.Phase.OFFERING;
                    case EATING -> NaturalDragonTamingHost.Phase.EATING;
                    case RETURNING -> NaturalDragonTamingHost.Phase.INTERESTED;
                    case NONE -> NaturalDragonTamingHost.Phase.NONE;
                };
            else
            {
                if(isBondable())
                    phase=NaturalDragonTamingHost.Phase.READY;
                else if(getSuspicion()>=50.0f
                        || !naturalTaming.interested() && !DragonFoodRules.isWildGronckleOffering(player.method_6047()))
                    phase=NaturalDragonTamingHost.Phase.WARY;
                else
                    phase=NaturalDragonTamingHost.Phase.INTERESTED;
            }
        }
        // A refusal countdown overrides any computed phase with WARY and runs down by one per
        // call.
        if(naturalRefusalTicks>0)
        {
            naturalRefusalTicks--;
            phase=NaturalDragonTamingHost.Phase.WARY;
        }
        setNaturalTamingPresentation(player,phase);
    }

    private void setNaturalTamingPresentation(@Nullable class_1657 player,
                                              NaturalDragonTamingHost.Phase phase)
    {
        final int playerId=player==null ? -1 : player.method_5628();
        // Only a change of phase or player rewrites the synced values and restarts the phase
        // clock, so repeated calls with the same state keep the elapsed time running.
        if(field_6011.method_12789(TAMING_PHASE)!=phase.ordinal()
                || field_6011.method_12789(TAMING_PLAYER)!=playerId)
        {
            field_6011.method_12778(TAMING_PLAYER,playerId);
            field_6011.method_12778(TAMING_PHASE,phase.ordinal());
            field_6011.method_12778(TAMING_PHASE_START,method_37908().method_8510());
            // The "ready" feedback is sent only on entering READY, not on every tick spent in it.
            if(phase==NaturalDragonTamingHost.Phase.READY)
                naturalTamingFeedback.send(player,"ready");
        }
    }

    private void observeNaturalCalm(class_1657 player)
    {
        // Only the current tamer's calm behaviour feeds trust.
        if(currentTamer==null||!currentTamer.equals(player.method_5667()))
            return;
        // Calm requires no pending feed or bond, no current target, suspicion below 40, distance
        // within 8, line of sight, no sprinting, no visible weapon, near-still movement and this
        // dragon on the ground.
        final boolean calm=pendingFeedPlayer==null&&pendingBondPlayer==null
                &&method_5968()==null&&getSuspicion()<40.0f
                &&method_5739(player)<=8.0f
                &&method_6057(player)&&!player.method_5624()&&!hasVisibleWeapon(player)
                &&acceptedPlayerMovementSquared(player)<0.01&&method_24828();
        naturalTaming.observeCalm(calm);
        setTrust(naturalTaming.trust(naturalTamingSpecies()));
    }

    @Override public int getTamingEncounterPlayerId() { return field_6011.method_12789(TAMING_PLAYER); }

    @Override
    public NaturalDragonTamingHost.Phase getNaturalTamingPhase()
    {
        // The synced ordinal is clamped into the enum range, so an out-of-range value reads as the
        // first or last phase instead of throwing.
        return NaturalDragonTamingHost.Phase.values()[Math.clamp(field_6011.method_12789(TAMING_PHASE),0,
                NaturalDragonTamingHost.Phase.values().length-1)];
    }

    @Override
    public int getTamingPhaseElapsedTicks()
    {
        // Elapsed time is clamped to 0..Integer.MAX_VALUE, so a start stamp later than the current
        // world time reads as zero and a very old one cannot overflow the int.
        return (int) Math.clamp(method_37908().method_8510()-field_6011.method_12789(TAMING_PHASE_START),0L,
                Integer.MAX_VALUE);
    }

    @Override
    public float getTamingHandBlend(float partialTick)
    {
        return getNaturalTamingPhase()==NaturalDragonTamingHost.Phase.CONTACT ? 1.0f
                : NaturalDragonTamingHost.super.getTamingHandBlend(partialTick);
    }

    @Override
    public float getTamingContactBlend(float partialTick)
    {
        return getNaturalTamingPhase()==NaturalDragonTamingHost.Phase.CONTACT
                ? NaturalTamingInvitation.contactBlend(getTamingPhaseElapsedTicks()+partialTick) : 0.0f;
    }

    @Override
    public class_243 getTamingContactAnchor(float partialTick)
    {
        final class_1297 participant=method_37908().method_8469(getTamingEncounterPlayerId());
        return participant instanceof class_1657 live
                ? NaturalTamingContact.handAnchor(live, partialTick) : getBreathOrigin();
    }

    private void syncTamingOfferingAnchor(class_243 anchor)
    {
        final class_2338 block=class_2338.method_49638(anchor);
        field_6011.method_12778(TAMING_FOOD_BLOCK,block);
        field_6011.method_12778(TAMING_FOOD_X,(float) (anchor.field_1352-block.method_10263()));
        field_6011.method_12778(TAMING_FOOD_Y,(float) (anchor.field_1351-block.method_10264()));
        field_6011.method_12778(TAMING_FOOD_Z,(float) (anchor.field_1350-block.method_10260()));
    }

    @Override
    public class_243 getTamingOfferingAnchor(float partialTick)
    {
        // Rebuilds the synced anchor as block corner plus stored offsets; partialTick is not used.
        return class_243.method_24954(field_6011.method_12789(TAMING_FOOD_BLOCK)).method_1031(
                field_6011.method_12789(TAMING_FOOD_X),field_6011.method_12789(TAMING_FOOD_Y),
                field_6011.method_12789(TAMING_FOOD_Z));
    }
    @Override
    protected void method_5958() {
        if (naturalCombatInterruptionTicks > 0) {
            naturalCombatInterruptionTicks--;
        }
        BdaDragonTargeting.tickBolaRecovery(this);
        // While restrained, every pending taming interaction ends, a 100-tick combat interruption
        // starts, and movement and rotation are zeroed before super.method_5958() runs, so no goal
        // can move the dragon this tick.
        if (BdaDragonTargeting.isBolaRestrained(this)) {
            if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null) {
                finishTamingInteraction();
            }
            naturalCombatInterruptionTicks = 100;
            cancelAutonomousRangedAttack();
            clearAutonomousFlightWithoutLanding();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
            method_6125(0.0F);
            method_5976(0.0F);
            method_5930(0.0F);
            return;
        }
        // The pre-decrement clears the blocked target on the tick the counter reaches zero; at
        // zero it stays untouched.
        if (blockedCombatTargetTicks > 0 && --blockedCombatTargetTicks == 0) {
            blockedCombatTarget = null;
        }
        super.method_5958();
        // The food target is set once, from a random value in 0..8, and kept from then on.
        if (!naturalTaming.hasNightFuryFoodTarget()) {
            naturalTaming.initializeFoodTarget(naturalTamingSpecies(), field_5974.method_43048(9));
        }
        if (field_6012 % 10 == 0) {
            DragonFearSystem.pulse(this);
        }
        tickDragonLifeStage();
        enforceLifeStageFlightGate();
        teardownStaleMountedFlightSession();
        field_6011.method_12778(ALLOW_WATER_MOUNTING, DragonConfigValues.allowWaterMounting());
        class_1309 target = method_5968();
        // A target that autonomous combat does not admit is dropped through super.method_5980, so
        // any rule in this class's own target setter is skipped.
        if (target != null && !admitsAutonomousCombat(target)) {
            super.method_5980(null);
        }
        method_19540(method_5968() != null);
        if (!juvenilePanic.running() && (method_24345() || getCommand() == DragonCommand.SIT)) {
            enforceSittingSafety();
        }
        // The action ends on expiry only when no feed or bond interaction is pending; otherwise it
        // stays active, since those interactions manage their own action.
        if (actionTicks > 0 && --actionTicks == 0 && pendingFeedPlayer == null && pendingBondPlayer == null) {
            setAction(Action.NONE);
        }
        if (feedCooldownTicks > 0) {
            feedCooldownTicks--;
        }
        if (canceledOfferingRetryTicks > 0) {
            canceledOfferingRetryTicks--;
        }
        if (meleeCooldownTicks > 0) {
            meleeCooldownTicks--;
        }
        if (mountedBiteCooldownTicks > 0) {
            mountedBiteCooldownTicks--;
        }
        if (mountedRangedCooldownTicks > 0) {
            mountedRangedCooldownTicks--;
        }
        if (mountedBoostInputCooldownTicks > 0) {
            mountedBoostInputCooldownTicks--;
        }
        if (mountedBoostInputLeaseTicks > 0) {
            --mountedBoostInputLeaseTicks;
        }
        if (autonomousLandingGroundLockTicks > 0) {
            autonomousLandingGroundLockTicks--;
        }
        if (autonomousGroundDwellTicks > 0 && hasAutonomousLandingSupport() && !method_5782()) {
            autonomousGroundDwellTicks--;
        }
        tickMountedBoostStamina();
        tickMountedBarrelRoll();
        tickMountedRangedAttack();
        tickAutonomousRangedAttack();
        field_6011.method_12778(RANGED_COOLDOWN, mountedRangedCooldownTicks);
        field_6011.method_12778(RANGED_WINDUP, mountedRangedReleaseTicks);
        companionIdle.observe(this, getCommand());

        // Resting resets the active counter. Otherwise the counter grows only while unmounted,
        // untargeted and outside taming, and is capped at 2,400 ticks.
        if (restTicks > 0) {
            ordinaryActiveTicks = 0;
            if (--restTicks == 0) {
                field_6011.method_12778(REST, (byte) 0);
            }
        } else if (!method_5782() && method_5968() == null && !hasActiveTamingSession()) {
            ordinaryActiveTicks = Math.min(2_400, ordinaryActiveTicks + 1);
        }

        tickNaturalTamingPresentation();
        tickTamingDiagnostics();
        GronckleFlightRules.FlightPhase flightPhase = getFlightPhase();
        // Flight is powered when AI_FLYING is set, the phase is not GROUNDED, and DESCEND has had
        // a powered step this tick; with method_5816() true, gravity is never switched off.
        boolean poweredAutonomousFlight = field_6011.method_12789(AI_FLYING)
                && flightPhase != GronckleFlightRules.FlightPhase.GROUNDED
                && (flightPhase != GronckleFlightRules.FlightPhase.DESCEND
                || poweredDescentMotionTick == field_6012);
        method_5875((poweredAutonomousFlight || isMountedFlightActive()) && !method_5816());
        // Grounded support with no AI or mounted flight forces the GROUNDED phase, so a stale
        // airborne phase cannot outlast a landing.
        if (hasAutonomousLandingSupport() && !field_6011.method_12789(AI_FLYING)
                && !isMountedFlightActive()) {
            setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        }
        tickBlink();
        // A running juvenile panic skips all rival, taming, feeding and encounter logic below for
        // this tick.
        if (juvenilePanic.running()) {
            return;
        }
        if (rivalWarningTarget != null && (!rivalWarningTarget.method_5805() || rivalWarningTarget.method_31481()
                || rivalWarningTarget.method_37908() != method_37908()
                || DragonCombatKnowledge.position(this, rivalWarningTarget).isEmpty())) {
            endRivalWarning();
        }
        // A controlled rival warning only turns the dragon's head and lets the rest of the tick
        // run. An uncontrolled one cancels a pending invitation and holds attention, which ends
        // the tick.
        if (rivalWarningTarget != null && method_5968() == null
                && DragonControlledRivalAttentionGoal.isControlled(this)) {
            if (!method_5782()) {
                DragonCombatKnowledge.position(this, rivalWarningTarget)
                        .ifPresent(point -> faceThreatAttention(point.method_1031(
                                0.0D,
                                rivalWarningTarget.method_5751(),
                                0.0D)));
            }
        } else if (rivalWarningTarget != null && method_5968() == null) {
            if (pendingInvitationPlayer != null) {
                finishTamingInteraction();
            }
            holdRivalAttention();
            return;
        }
        // Only one interaction runs per tick, in this order: bonding, invitation, then feeding for
        // untamed dragons, then the wild encounter; a tamed dragon stops before feeding.
        if (pendingBondPlayer != null) {
            tickBondingInteraction();
            return;
        }
        if (pendingInvitationPlayer != null) {
            tickTamingInvitation();
            return;
        }
        if (method_6181()) {
            return;
        }
        if (pendingFeedPlayer != null) {
            tickFeedingInteraction();
            return;
        }
        tickWildEncounter();
        // The stone scan runs on every fifth tick.
        if (field_6012 % 5 == 0) {
            scanForThrownStone();
        }
    }

    private void tickBlink() {
        if (blinkTicks > 0) {
            if (--blinkTicks == 0) {
                setBlinking(false);
            }
        } else if (field_5974.method_43048(110) == 0
                && field_6011.method_12789(REST) != 2) {
            blinkTicks = 18;
            setBlinking(true);
        }
    }

    private void setBlinking(boolean pBlinking) {
        boolean wasBlinking = field_6011.method_12789(BLINKING);
        // The sequence counter goes up only on a false-to-true change, so every new blink is
        // visible even when it starts right after the last one.
        if (pBlinking && !wasBlinking) {
            field_6011.method_12778(
                    BLINK_SEQUENCE,
                    field_6011.method_12789(BLINK_SEQUENCE) + 1);
        }
        field_6011.method_12778(BLINKING, pBlinking);
    }

    /**
     * Each tick, suspicion toward the nearest eligible player changes based on that player's
     * distance and movement; at 100 or more the player becomes the target.
     */
    private void tickWildEncounter() {
        if (naturalCombatInterruptionTicks > 0) {
            wildEncounterPlayer = null;
            if (method_5968() == null) {
                setSuspicion(getSuspicion() - 0.25F);
            }
            return;
        }
        class_1309 recentAttacker = method_5968();
        // During bola recovery grace, a player who recently attacked and is within 64 blocks keeps
        // the fight; the encounter is not renewed.
        if (bolaRecovery.graceTicks() > 0
                && recentAttacker instanceof class_1657
                && recentAttacker == method_6065()
                && admitsAutonomousCombat(recentAttacker)
                && method_5858(recentAttacker) <= 64.0D * 64.0D) {
            wildEncounterPlayer = null;
            return;
        }
        if (!GronckleRules.canAcquireWildEncounter(
                hasTamingGroundSupport(),
                field_6011.method_12789(AI_FLYING)
                        || getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED)) {
            wildEncounterPlayer = null;
            lastPlayerDistance = Double.NaN;
            lastDistancePlayer = null;
            return;
        }
        class_1657 player = currentTamer == null ? null
                : method_37908().method_18470(currentTamer);
        // A remembered tamer is kept only while alive, in survival, within 24 blocks and sensed;
        // otherwise the nearest visible survival player is chosen.
        if (player == null || !player.method_5805() || player.method_7337()
                || player.method_7325()
                || method_5739(player) > 24.0D
                || !method_5985().method_6369(player)) {
            player = selectNearestSurvivalPlayer();
        }
        if (player == null || !GronckleRules.canLockWildEncounter(
                method_6181(),
                player.method_5805(),
                player.method_7325(),
                player.method_7337(),
                method_5985().method_6369(player),
                method_5739(player))) {
            wildEncounterPlayer = null;
            lastPlayerDistance = Double.NaN;
            lastDistancePlayer = null;
            if (method_5968() instanceof class_1657) {
                method_5980(null);
            }
            setSuspicion(getSuspicion() - 0.25F);
            return;
        }
        // The distance history is reset when the tracked player changes, so one player's distance
        // never counts as another's approach or retreat.
        if (!player.method_5667().equals(lastDistancePlayer)) {
            lastPlayerDistance = Double.NaN;
        }
        lastDistancePlayer = player.method_5667();
        wildEncounterPlayer = player.method_5667();
        double distance = method_5739(player);
        // A fresh encounter starts suspicion at no less than 10.
        if (!Double.isFinite(lastPlayerDistance)) {
            setSuspicion(Math.max(10.0F, getSuspicion()));
        }
        if (distance > 30.0D) {
            if (method_5968() == player) {
                method_5980(null);
            }
            return;
        }
        // 0.0025 is a squared threshold, about 0.05 blocks of movement per tick. The 0.015 margins
        // keep jitter from counting as advancing or backing.
        boolean moving = acceptedPlayerMovementSquared(player) > 0.0025D;
        boolean advancing = moving && Double.isFinite(lastPlayerDistance)
                && distance < lastPlayerDistance - 0.015D;
        boolean backing = Double.isFinite(lastPlayerDistance)
                && distance > lastPlayerDistance + 0.015D;
        float delta = 0.0F;
        if (distance <= 14.0D) {
            // Per-tick rates out of 20: moving adds 0.5 a tick, or 0.25 when not sprinting, so
            // sprinting from 0 reaches 100 in 200 ticks. Standing still lowers suspicion by 0.25.
            delta += moving ? (player.method_5624() ? 10.0F : 5.0F) / 20.0F : -0.25F;
            if (player.method_5715()) {
                delta -= 0.30F;
            }
            if (backing) {
                delta -= 0.40F;
            }
            // Advancing adds extra suspicion only once suspicion is already 55 or higher.
            if (advancing && getSuspicion() >= 55.0F) {
                delta += 0.50F;
            }
            if (hasVisibleWeapon(player)) {
                delta += 0.40F;
            }
        } else if (!moving && !player.method_5624() && !hasVisibleWeapon(player)) {
            delta -= 0.25F;
        }
        // Hard threat range adds suspicion only when the dragon is not interested in taming.
        if (GronckleRules.isInsideHardThreatRange(distance)
                && !naturalTaming.interested()) {
            delta += 0.70F;
        }
        setSuspicion(getSuspicion() + delta);
        observeNaturalCalm(player);
        lastPlayerDistance = distance;

        if (getSuspicion() >= 100.0F) {
            wildEncounterPlayer = null;
            method_5980(player);
        } else {
            if (method_5968() == player) {
                method_5980(null);
            }
            if (method_5968() == null) {
                holdWildEncounterPose(player);
            } else {
                wildEncounterPlayer = null;
            }
        }
    }

    @Nullable
    private class_1657 selectNearestSurvivalPlayer() {
        class_1657 nearest = null;
        // The starting bound makes candidates more than 24 blocks away ineligible, even inside the
        // box; when distances tie, the later candidate replaces the earlier one.
        double nearestDistanceSquared = 24.0D * 24.0D;
        for (class_1657 candidate : method_37908().method_8390(
                class_1657.class,
                method_5829().method_1014(24.0D),
                pPlayer -> pPlayer.method_5805()
                        && !pPlayer.method_7337()
                        && !pPlayer.method_7325())) {
            double distanceSquared = method_5858(candidate);
            if (distanceSquared <= nearestDistanceSquared
                    && method_6057(candidate)) {
                nearest = candidate;
                nearestDistanceSquared = distanceSquared;
            }
        }
        return nearest;
    }

    private void scanForThrownStone() {
        clearStaleIgnoredCanceledFeedOffering();
        class_1542 offering = findReadyStoneOffering();
        if (offering != null && offering.method_24921() instanceof class_1657 player) {
            beginFeeding(player, offering);
        }
    }

    private boolean hasUnclaimedOfferingReady() {
        if (method_6181()
                || method_37908().method_18456().stream().noneMatch(player -> player.method_5805()
                        && !player.method_7337()
                        && !player.method_7325()
                        && method_5739(player) <= 16.0D)) {
            return false;
        }
        return findReadyStoneOffering() != null;
    }

    @Nullable
    private class_1542 findReadyStoneOffering() {
        // No offering counts while an interaction is pending, food is not needed, feeding is
        // cooling down, suspicion is 55 or more, or the dragon has no ground support.
        if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null
                || !naturalTaming.needsFood(naturalTamingSpecies()) || feedCooldownTicks > 0
                || getSuspicion() >= 55.0F || !hasTamingGroundSupport()) {
            return null;
        }
        List<class_1542> offerings = method_37908().method_8390(
                class_1542.class,
                method_5829().method_1014(21.0D),
                pItem -> pItem.method_5805() && DragonFoodRules.isWildGronckleOffering(pItem.method_6983())).stream()
                .sorted(Comparator.comparingInt(this::lockedTamerOfferingPriority)
                        .thenComparingDouble(this::method_5858)
                        .thenComparing(class_1297::method_5667))
                .toList();
        for (class_1542 item : offerings) {
            if (!(item.method_24921() instanceof class_1657 player) || !player.method_5805()
                    || player.method_7337() || player.method_7325()
                    || !isUsableStoneOffering(item, player)) {
                continue;
            }
            double playerDistance = method_5739(player);
            if (!GronckleRules.isWithinOfferingRange(playerDistance,
                            naturalTaming.interested()
                                    && player.method_5667().equals(currentTamer))
                    || item.method_5858(player) > 25.0D) {
                continue;
            }
            if (hasDeliberateOfferingMovement(player) || hasVisibleWeapon(player)) {
                continue;
            }
            // Once a tamer is locked, only that player's offerings are accepted; other players'
            // items are skipped.
            if (currentTamer == null || currentTamer.equals(player.method_5667())) {
                return item;
            }
        }
        return null;
    }

    private int lockedTamerOfferingPriority(class_1542 pItem) {
        if (currentTamer == null) {
            return 0;
        }
        return pItem.method_24921() instanceof class_1657 player
                        && currentTamer.equals(player.method_5667())
                ? 0 : 1;
    }

    private void beginFeeding(class_1657 pPlayer, class_1542 pItem) {
        // A stored meal position is kept only for the same player, with the dragon within 0.75
        // blocks of it, the item within 6 blocks, and ground support present.
        if (mealInteractionPosition != null
                && (!pPlayer.method_5667().equals(mealInteractionPlayer)
                || method_19538().method_1025(mealInteractionPosition) > 0.75D * 0.75D
                || pItem.method_19538().method_1025(method_19538()) > 6.0D * 6.0D
                || !hasTamingGroundSupport())) {
            mealInteractionPosition = null;
            mealInteractionPlayer = null;
        }
        syncTamingOfferingAnchor(pItem.method_19538());
        sendTamingFeedback(pPlayer, "offering_accepted");
        ignoredCanceledFeedOffering = null;
        offeringInspectTicks = 0;
        pendingFeedPlayer = pPlayer.method_5667();
        pendingFeedOffering = pItem.method_5667();
        feedApproachTicks = 0;
        pendingFeedConsumed = false;
        pendingFeedOrigin = method_19538();
        setOfferingPhase(GronckleRules.OfferingPhase.APPROACH);
        method_24346(false);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        beginOfferingGroundMovement();
        setAction(Action.NONE);
        // Without a meal position, the dragon paths to the item before the budget is computed, so
        // the budget is measured along the new path.
        if (mealInteractionPosition == null) {
            method_5942().method_6335(pItem, 0.85D);
        }
        feedApproachBudgetTicks = offeringGroundRouteBudget(pItem);
        // The pickup delay runs 20 ticks past the approach budget, so the item stays on the ground
        // for the whole approach.
        pItem.method_6982(feedApproachBudgetTicks + 20);
    }

    /**
     * Estimates approach time from the current path, capped at 512 nodes, plus the last stretch to
     * the item. The result is at least 200 ticks and includes 20 ticks of slack.
     */
    private int offeringGroundRouteBudget(class_1542 pOffering) {
        class_11 path = method_5942().method_6345();
        double pathLength = 0.0D;
        class_243 previous = method_19538();
        if (path != null) {
            for (int node = 0; node < Math.min(512, path.method_38()); node++) {
                class_243 point = path.method_47(this, node);
                pathLength += point.method_1022(previous);
                previous = point;
            }
        }
        pathLength += previous.method_1022(pOffering.method_19538());
        // A missing, unfinished or pending ground route is marked pending, and the allowance
        // helper uses that flag.
        boolean pending = path == null || !path.method_21655()
                || (method_5942() instanceof DragonGroundNavigation ground
                        && ground.isPendingGroundRoute(path));
        return Math.max(200, DragonGroundRouteAllowance.executionTicks(
                pathLength,
                method_5739(pOffering),
                pending,
                method_45325(class_5134.field_23719),
                0.85D) + 20);
    }
	private boolean managedLandingGoalActive;

    private final class GronckleFlightMoveControl extends class_1331 {
        private GronckleFlightMoveControl() {
            super(GronckleEntity.this, 14, true);
        }

        @Override
        public void method_6240() {
            GronckleFlightRules.FlightPhase phase = getFlightPhase();
            // The gravity lease holds while out of water and either ridden flight is active, or AI
            // flight is active in a non-grounded phase. A DESCEND phase counts only on the tick
            // its powered descent motion was stamped.
            boolean gravityLeaseActive = !method_5816()
                    && (isMountedFlightActive() || GronckleEntity.this.field_6011.method_12789(AI_FLYING)
                    && phase != GronckleFlightRules.FlightPhase.GROUNDED
                    && (phase != GronckleFlightRules.FlightPhase.DESCEND || poweredDescentMotionTick == field_6012));
            // Autonomous flight drives motion elsewhere, so this control only zeroes its own
            // speeds and applies the lease. The base move logic then does not fight the flight
            // rules.
            if (GronckleEntity.this.field_6011.method_12789(AI_FLYING) && !isMountedFlightActive()) {
                this.field_6374 = class_1335.class_1336.field_6377;
                method_6125(0.0F);
                method_5930(0.0F);
                method_5976(0.0F);
                method_5875(gravityLeaseActive);
                return;
            }
            super.method_6240();
            // After a normal move step, gravity is restored whenever no lease applies.
            if (!gravityLeaseActive) {
                method_5875(false);
            }
        }
    }

    private final class ControlledLandingGoal extends class_1352 {
        @Nullable
        private class_243 landingTarget;
        @Nullable
        private class_243 approachTarget;
        private int replanTicks;
        private int stalledTicks;
        private double bestTargetDistance;
        private boolean approaching;
        private boolean active;
        /**
         * These are the progress thresholds for a single landing attempt. When tickRoute reports
         * failure, the goal gives up routing and descends in place.
         */
        private final DragonNavigationProgress attemptProgress = new DragonNavigationProgress(80, 240);
        private boolean descendingWithoutReplan;

        private ControlledLandingGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return !method_5782()
                    && canUseManagedLanding()
                    && field_6011.method_12789(AI_FLYING)
                    && getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND
                    && !hasAutonomousLandingSupport()
                    && !method_5816();
        }

        @Override
        public boolean method_6266() {
            return active
                    && !method_5782()
                    && canUseManagedLanding()
                    && field_6011.method_12789(AI_FLYING)
                    && (getFlightPhase() == GronckleFlightRules.FlightPhase.APPROACH
                    || getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND)
                    && !hasAutonomousLandingSupport()
                    && !method_5816();
        }

        @Override
        public void method_6269() {
            active = true;
            managedLandingGoalActive = true;
            this.attemptProgress.reset();
            descendingWithoutReplan = false;
            restoreDefaultMovement();
            method_5942().method_6340();
            replanTicks = 0;
            stalledTicks = 0;
            bestTargetDistance = Double.POSITIVE_INFINITY;
            // While recovering from partial ground contact, no target is planned. The goal only
            // descends straight down.
            if (recoveringPartialLandingContact) {
                descendingWithoutReplan = true;
                approaching = false;
                landingTarget = null;
                approachTarget = null;
                return;
            }
            // A pending finite hint is used once and then cleared. Setting replanTicks to 20 keeps
            // it from being replaced right away.
            if (isFiniteLandingHint(controlledLandingHint)) {
                landingTarget = controlledLandingHint;
                controlledLandingHint = null;
                replanTicks = 20;
                configureApproach();
            } else {
                replanLandingTarget();
            }
        }

        @Override
        public void method_6268() {
            // Ticks where another system owns movement do nothing. This leaves that system's
            // steering untouched.
            if (!ownsAutonomousMovement()) {
                return;
            }
            if (hasAutonomousLandingSupport() && !method_5816()) {
                releaseAutonomousFlightOnGround();
                return;
            }
            class_1309 recallOwner = method_35057();
            boolean recalling = recallOwner != null
                    && DragonRecallServerService.isApproachingOwner(GronckleEntity.this, recallOwner);
            if (recalling) {
                class_243 current = DragonRecallServerService.recallLandingTarget(GronckleEntity.this, recallOwner);
                if (current == null) {
                    holdRecallLandingApproach();
                    return;
                }
                // A recall target that moves by more than 0.2 blocks (a squared distance of 0.04)
                // resets the attempt progress and re-aims the approach.
                if (landingTarget == null || current.method_1025(landingTarget) > 0.04) {
                    landingTarget = current;
                    descendingWithoutReplan = false;
                    this.attemptProgress.reset();
                    configureApproach();
                }
            }
            // Once the goal falls back to descending without a replan, it stays in that mode for
            // the rest of the run. Only a changed recall target clears it.
            if (descendingWithoutReplan || recoveringPartialLandingContact) {
                descendingWithoutReplan = true;
                approaching = false;
                tickControlledDescent(null);
                return;
            }
            boolean holdingApproach = approaching && landingTarget != null && approachTarget != null
                    && !readyForControlledTouchdown(landingTarget, approachTarget);
            // Settling on nearby ground is skipped while an approach is still being held above its
            // target, so the planned touchdown point wins.
            if (!holdingApproach && settleOnNearbyGround()) {
                return;
            }
            // A recall keeps its landing route even when route progress stalls.
            if (!recalling && this.attemptProgress.tickRoute(
                    autonomousNavigation.routeProgressThisTick(),
                    autonomousNavigation.isPlanningRoute())) {
                descendingWithoutReplan = true;
                approaching = false;
                beginControlledDescent();
                return;
            }
            // Replanning happens after 40 stalled ticks, or when the replan countdown runs out and
            // there is no target or the target is no longer a landing site. The countdown only
            // decrements when the stall check fails, because of short-circuit evaluation.
            if (stalledTicks >= 40
                    || (--replanTicks <= 0
                    && (landingTarget == null || !isLandingSite(class_2338.method_49638(landingTarget))))) {
                replanLandingTarget();
            }
            if (landingTarget == null) {
                tickControlledDescent(null);
                return;
            }
            if (!approaching || approachTarget == null) {
                tickControlledDescent(landingTarget);
                updateProgress();
                return;
            }
            field_6011.method_12778(AI_FLYING, true);
            setFlightPhase(GronckleFlightRules.FlightPhase.APPROACH);
            method_5875(true);
            GronckleEntity.this.field_6017 = 0.0F;
            restoreDefaultMovement();
            flyDirectlyTo(approachTarget, 0.72);
            // flyDirectlyTo can switch the phase to DESCEND itself. The approach state is then
            // dropped so the next tick takes the descent path.
            if (getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND) {
                approaching = false;
                bestTargetDistance = Double.POSITIVE_INFINITY;
                return;
            }
            // A sitting dragon with a clear drop under the target may descend before reaching the
            // approach point.
            if (readyForControlledTouchdown(landingTarget, approachTarget)
                    || (getCommand() == DragonCommand.SIT && hasClearRecoveryDescent(landingTarget))) {
                approaching = false;
                bestTargetDistance = Double.POSITIVE_INFINITY;
                beginControlledDescent(landingTarget);
            }
            updateProgress();
        }

        @Override
        public void method_6270() {
            active = false;
            managedLandingGoalActive = false;
            finishAutonomousMovement();
            landingTarget = null;
            approachTarget = null;
            approaching = false;
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private void replanLandingTarget() {
            replanTicks = 20;
            class_1309 recallOwner = method_35057();
            landingTarget = recallOwner != null && DragonRecallServerService.isApproachingOwner(GronckleEntity.this, recallOwner)
                    ? DragonRecallServerService.recallLandingTarget(GronckleEntity.this, recallOwner)
                    : getCommand() == DragonCommand.SIT ? findSitFlightLandingTarget() : findNearbyLandingTarget(method_24515().method_10263(), method_24515().method_10260(), 8);
            configureApproach();
        }

        private void configureApproach() {
            stalledTicks = 0;
            bestTargetDistance = Double.POSITIVE_INFINITY;
            // An approach from 6 blocks above the target is flown only when sitting, or when the
            // straight drop to the target is not clear. Otherwise the goal descends directly.
            approaching = landingTarget != null && (getCommand() == DragonCommand.SIT
                    || !hasClearRecoveryDescent(landingTarget));
            approachTarget = landingTarget == null ? null : landingTarget.method_1031(0.0, 6.0, 0.0);
        }

        private void updateProgress() {
            class_243 target = landingTarget;
            if (target == null) {
                return;
            }
            // Ticks spent planning a route are not counted as stalled.
            if (autonomousNavigation.isPlanningRoute()) {
                return;
            }
            double distance = method_19538().method_1022(target);
            // Progress counts when the route advanced more than 0.04 this tick, or when the
            // distance beat the best so far by at least 0.1. Any other tick adds to the stall
            // count.
            if (autonomousNavigation.routeProgressThisTick() > 0.04
                    || distance <= bestTargetDistance - 0.1) {
                bestTargetDistance = distance;
                stalledTicks = 0;
            } else {
                stalledTicks++;
            }
        }

    }

    private final class WaterEscapeGoal extends class_1352 {
        private class_243 exitTarget = class_243.field_1353;
        private class_243 cruiseTarget = class_243.field_1353;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 approachTarget = class_243.field_1353;
        private boolean hasDryLanding;
        private int escapeRetryTicks;
        private int escapeAttempts;
        private final List<class_243> rejectedBanks = new ArrayList<>();
        private int previousRecoveryAttempts;

        private WaterEscapeGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return GronckleRules.canUseIndependentWaterEscape(
                    DragonLifeStageRules.canFly(getDragonLifeStage()),
                    method_5782(),
                    method_5816(),
                    hasEligibleFollowOwner());
        }

        @Override
        public boolean method_6266() {
            return !method_5782()
                    && canUseAutonomousFlight()
                    && !hasEligibleFollowOwner()
                    && getFlightPhase() != GronckleFlightRules.FlightPhase.DESCEND
                    && (!hasAutonomousLandingSupport()
                    || method_5816());
        }

        @Override
        public void method_6269() {
            // A taming exchange still in progress is closed before escaping, so it does not stay
            // pending through the flight.
            if (pendingFeedPlayer != null || pendingBondPlayer != null
                    || pendingInvitationPlayer != null) {
                finishTamingInteraction();
            }
            restoreDefaultMovement();
            method_5942().method_6340();
            method_5980(null);
            restTicks = 0;
            field_6011.method_12778(REST, (byte) 0);
            emergencyWaterEscapeActive = true;
            escapeRetryTicks = 0;
            escapeAttempts = 0;
            rejectedBanks.clear();
            previousRecoveryAttempts = 0;
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
            planExitRoute();
        }

        @Override
        public void method_6268() {
            GronckleEntity.this.field_6017 = 0.0F;
            // If the dragon is stuck grounded in water, it floats upward and retries every 20
            // ticks. Each retry shifts the exit point, as computed in planExitRoute.
            if (getFlightPhase() == GronckleFlightRules.FlightPhase.GROUNDED && method_5816()) {
                class_243 motion = method_18798();
                FlightVector floating = GronckleAutonomousFlightRules.steerClearance(
                        new FlightVector(motion.field_1352, motion.field_1351, motion.field_1350),
                        FlightVector.BODY_UP, 0.14, true);
                method_18800(floating.x(), floating.y(), floating.z());
                if (++escapeRetryTicks < 20) {
                    return;
                }
                escapeRetryTicks = 0;
                ++escapeAttempts;
                planExitRoute();
                emergencyWaterEscapeActive = true;
                retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
            }
            switch (getFlightPhase()) {
                case GROUNDED -> { }
                case TAKEOFF -> {
                    flyDirectlyTo(exitTarget, 0.72);
                    // The phase may change inside flyDirectlyTo. The rest of this case then no
                    // longer applies.
                    if (getFlightPhase() != GronckleFlightRules.FlightPhase.TAKEOFF) return;
                    // The dragon has reached the planned exit height but is still in water. The
                    // surface is re-probed from the current position.
                    if (method_5816()
                            && method_23318() >= exitTarget.field_1351 - 0.75) {
                        planExitRoute();
                    }
                    if (!method_5816() && method_23318() >= exitTarget.field_1351 - 1.0) {
                        retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                    }
                }
                case CRUISE -> {
                    flyDirectlyTo(cruiseTarget, 1.15);
                    if (getFlightPhase() != GronckleFlightRules.FlightPhase.CRUISE) return;
                    int failures = autonomousNavigation.snapshot().recoveryAttempts();
                    if (failures > previousRecoveryAttempts) {
                        previousRecoveryAttempts = failures;
                        if (hasDryLanding) {
                            // Remember the unreachable bank so the next plan picks another one.
                            if (rejectedBanks.size() == 8) {
                                rejectedBanks.removeFirst();
                            }
                            rejectedBanks.add(landingTarget);
                            autonomousNavigation.recordLandingCheck(
                                    landingTarget, false, "approach search could not reach bank");
                        }
                        planDryLandingOrExploration();
                        return;
                    }
                    // Being within 4 blocks of the cruise point (a squared distance of 16) counts
                    // as arrival.
                    if (method_19538().method_1025(cruiseTarget) <= 16.0) {
                        if (hasDryLanding) {
                            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
                        } else planDryLandingOrExploration();
                    }
                }
                case APPROACH -> {
                    flyDirectlyTo(approachTarget, 0.72);
                    if (getFlightPhase() != GronckleFlightRules.FlightPhase.APPROACH) return;
                    if (readyForControlledTouchdown(landingTarget, approachTarget)) {
                        beginControlledDescent(landingTarget);
                    }
                }
                case DESCEND -> beginControlledDescent(landingTarget);
            }
        }

        @Override
        public void method_6270() {
            finishAutonomousMovement();
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private void planExitRoute() {
            int x = method_24515().method_10263();
            int z = method_24515().method_10260();
            int surfaceY = method_24515().method_10264();
            // The water column is scanned upward at most 32 blocks, and never past the world's top
            // build limit.
            int ceiling = Math.min(method_37908().method_31600() - 1, surfaceY + 32);
            while (surfaceY < ceiling
                    && method_37908().method_8316(new class_2338(x, surfaceY, z))
                    .method_15767(class_3486.field_15517)) {
                ++surfaceY;
            }
            // The exit point is at least 2 blocks over the first non-water block found, and always
            // at least half a block above the current height.
            double exitY = Math.max(method_23318() + 0.5, surfaceY + 2.0);
            exitTarget = new class_243(method_23317(), exitY, method_23321());
            // Retries rotate the exit 6 blocks around the compass by quarter turns. For example,
            // attempt 1 goes to +X, attempt 2 to +Z, attempt 3 to -X, and attempt 5 wraps back to
            // +X.
            if (escapeAttempts > 0) {
                double angle = (escapeAttempts % 4) * Math.PI / 2.0;
                exitTarget = exitTarget.method_1031(Math.cos(angle) * 6.0, 0.0, Math.sin(angle) * 6.0);
            }
            planDryLandingOrExploration();
        }

        private void planDryLandingOrExploration() {
            class_243 dryLanding = null;
            class_243 blockedAlternative = null;
            int passageChecks = 0;
            for (GronckleLandingSearch.Offset offset : GronckleLandingSearch.candidates(24)) {
                class_243 candidate = tryNearbyLandingTarget(
                        method_24515().method_10263() + offset.x(),
                        method_24515().method_10260() + offset.z());
                // Candidates within 10 blocks (a squared distance of 100) of a rejected bank are
                // skipped.
                if (candidate != null && rejectedBanks.stream().noneMatch(bank -> bank.method_1025(candidate) < 100.0)) {
                    // Once a bank has been rejected, at most 12 candidates get a passage probe.
                    if (rejectedBanks.isEmpty() || passageChecks++ < 12
                            && autonomousNavigation.hasClearPassage(
                            candidate.method_1031(0.0, 6.0, 0.0))) {
                        dryLanding = candidate;
                        break;
                    }
                    if (blockedAlternative == null) blockedAlternative = candidate;
                }
            }
            if (dryLanding == null) dryLanding = blockedAlternative;
            hasDryLanding = dryLanding != null;
            if (dryLanding != null) {
                landingTarget = dryLanding;
                autonomousNavigation.selectLanding(dryLanding);
                previousRecoveryAttempts = 0;
                approachTarget = landingTarget.method_1031(0.0, 6.0, 0.0);
                // The cruise altitude is the higher of the exit height and the approach point 6
                // blocks over the bank. This keeps the flight from dipping between them.
                cruiseTarget = new class_243(dryLanding.field_1352,
                        Math.max(exitTarget.field_1351, approachTarget.field_1351), dryLanding.field_1350);
                return;
            }
            // With no bank found, the dragon explores 18 blocks ahead along its facing, turned by
            // a random amount of up to 30 degrees either way.
            double angle = Math.toRadians(-method_36454()
                    + (field_5974.method_43058() - 0.5) * 60.0);
            double distance = 18.0;
            cruiseTarget = new class_243(method_23317() + Math.sin(angle) * distance,
                    Math.max(method_23318(), exitTarget.field_1351),
                    method_23321() + Math.cos(angle) * distance);
        }
    }

    private final class GuardedBreedGoal extends DragonBreedGoal {
        private GuardedBreedGoal() {
            super(GronckleEntity.this, 0.85);
        }

        @Override
        public boolean method_6264() {
            return DragonBreedingRules.canUseBreedGoal(
                    DragonBreedingRules.Species.GRONCKLE,
                    breedingGoalState(),
                    DragonConfigValues.enableDragonBreeding())
                    && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            // Continuing and breeding both re-check that the partner is a Gronckle that still
            // passes method_6474. Breeding is dropped if either changes mid-goal.
            return this.field_6406 instanceof GronckleEntity other
                    && method_6474(other)
                    && super.method_6266();
        }

        @Override
        protected void method_6249() {
            if (this.field_6406 instanceof GronckleEntity other && method_6474(other)) {
                super.method_6249();
            }
        }
    }

    private final class SittingTargetBlockerGoal extends class_1352 {
        private SittingTargetBlockerGoal() {
            // This goal claims only the targeting control. While sitting, it keeps other goals
            // that want that control from running.
            method_6265(EnumSet.of(class_1352.class_4134.field_18408));
        }

        @Override
        public boolean method_6264() {
            return method_24345() || getCommand() == DragonCommand.SIT;
        }

        @Override
        public boolean method_6266() {
            return method_6264();
        }

        @Override
        public void method_6269() {
            enforceSittingSafety();
        }

        @Override
        public void method_6268() {
            enforceSittingSafety();
        }
    }

    /**
     * Shared checks deciding whether this dragon may fight the given target on
     * its own. Red Death is never admitted.
     */
    private boolean admitsAutonomousCombat(@Nullable class_1309 pTarget) {
        return pTarget != null
                && DragonFollowDefense.permits(this, pTarget)
                && !BdaDragonTargeting.isBolaRestrained(this)
                && pTarget.method_5805()
                && (blockedCombatTarget == null || !blockedCombatTarget.equals(pTarget.method_5667()))
                && !(pTarget instanceof RedDeathEntity)
                && DragonLifeStageRules.canUseCombat(getDragonLifeStage())
                && !method_5782()
                && !method_24345()
                && getCommand() != DragonCommand.SIT
                && !method_6479()
                && (!(pTarget instanceof HooliganEntity) && !(pTarget instanceof DragonThreat)
                ? !hasActiveTamingSession()
                : !hasCommittedTamingSession())
                && !method_5816()
                && !pTarget.method_5816()
                && !isFriendlyTamedDragon(pTarget)
                && method_18395(pTarget);
    }

    @Override
    public void method_5980(@Nullable class_1309 pTarget) {
        // A target is admitted only when both the shared combat checks and the territorial retreat
        // allow it; otherwise the target is cleared by passing null to the superclass.
        class_1309 admitted = admitsAutonomousCombat(pTarget)
                && DragonTerritorialRetreat.permitsTarget(this, pTarget)
                ? pTarget : null;
        // A pending ranged attack is cancelled whenever the new target is absent or is a different
        // entity, compared by UUID, so it never fires at a target that was replaced.
        if (autonomousRangedTarget != null
                && (admitted == null || !autonomousRangedTarget.equals(admitted.method_5667()))) {
            cancelAutonomousRangedAttack();
        }
        super.method_5980(admitted);
        // The aggressive flag follows the admitted target, so a rejected target also clears the
        // aggressive state.
        method_19540(admitted != null);
        // Reads the target back after the superclass call, so the retreat state sees the value
        // actually stored rather than the requested one.
        DragonTerritorialRetreat.targetChanged(this, method_5968());
    }

    @Override
    public boolean method_5722(class_1297 pEntity) {
        return isFriendlyTamedDragon(pEntity) || super.method_5722(pEntity);
    }

    private boolean isFriendlyTamedDragon(@Nullable class_1297 pEntity) {
        boolean otherTame = pEntity instanceof class_1321 tamable
                && tamable.method_6181();
        return DragonAllegianceRules.areTamedDragonsAllied(
                method_6181(),
                pEntity instanceof DragonThreat,
                otherTame,
                DragonConfigValues.protectTamedDragons());
    }

    private boolean isEligibleHostileTarget(class_1309 pTarget) {
        return pTarget instanceof class_1588 && admitsAutonomousCombat(pTarget);
    }

    private boolean isEligibleHooliganTarget(class_1309 pTarget) {
        return pTarget instanceof HooliganEntity
                && !method_6181()
                && method_6139() == null
                && admitsAutonomousCombat(pTarget);
    }

    private boolean isEligibleRivalTarget(class_1309 pTarget) {
        // Controlled rival attention skips the usual combat admission checks, so a controlled
        // dragon can watch a rival it would not otherwise fight, while still requiring sight and
        // no water, lava, bola or committed taming.
        boolean controlledAttention = DragonControlledRivalAttentionGoal.isControlled(this)
                && !method_6479()
                && !method_5816()
                && !method_5771()
                && !BdaDragonTargeting.isBolaRestrained(this)
                && !hasCommittedTamingSession()
                && method_18395(pTarget);
        return DragonRivalTargetGoal.eligible(this, pTarget,
                controlledAttention || DragonRivalryRules.permitsEncounterStance(
                        admitsAutonomousCombat(pTarget),
                        hasCommittedTamingSession(),
                        method_5968() == pTarget,
                        hasAutonomousLandingSupport(),
                        field_6011.method_12789(AI_FLYING),
                        getAction() == Action.NONE));
    }

    public void beginRivalObservation(class_1309 pRival) {
        // A recalling dragon never starts watching a rival, so the recall is not interrupted.
        if (DragonRecallServerService.isRecalling(this)) {
            return;
        }
        rivalWarningTarget = pRival;
        // Attention values: 0 is none, 1 is observing and 2 is warning; threat attention treats
        // any non-zero value as active.
        field_6011.method_12778(RIVAL_ATTENTION, (byte) 1);
    }

    public void beginRivalWarning(class_1309 pRival) {
        if (DragonRecallServerService.isRecalling(this)) {
            return;
        }
        rivalWarningTarget = pRival;
        field_6011.method_12778(RIVAL_ATTENTION, (byte) 2);
    }

    public void endRivalWarning() {
        rivalWarningTarget = null;
        field_6011.method_12778(RIVAL_ATTENTION, (byte) 0);
    }

    public boolean isThreatAttentionActive() {
        return !method_5782()
                && !method_6581()
                && (field_6011.method_12789(RIVAL_ATTENTION) != 0
                || hasWildAttentionTarget() && getSuspicion() > 0.0F);
    }

    private boolean hasWildAttentionTarget() {
        return !method_6181()
                && (method_6510()
                || getTamingEncounterPlayerId() >= 0
                && getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.NONE);
    }

    /**
     * Looks at the given eye position and, when standing on the ground, turns
     * the body towards it at most once per tick.
     */
    private void faceThreatAttention(class_243 pEyes) {
        method_5988().method_6230(
                pEyes.field_1352,
                pEyes.field_1351,
                pEyes.field_1350,
                30.0F,
                24.0F);
        // Only the look control is updated while sitting, without ground support, or when the body
        // was already turned this tick; the body yaw changes at most once per game tick.
        if (isGenuinelySittingPose()
                || !hasTamingGroundSupport()
                || lastThreatFacingTick == method_37908().method_8510()) {
            return;
        }
        class_243 facing = pEyes.method_1020(method_19538());
        // A near-zero offset gives no usable direction from the arctangent, so turning is skipped.
        if (facing.method_37268() < 1.0E-5) {
            return;
        }
        lastThreatFacingTick = method_37908().method_8510();
        // Converts the arctangent angle to a yaw, shifted by 90 degrees; for example a target
        // straight along +z gives 90 - 90 = 0.
        float desired = (float) (class_3532.method_15349(facing.field_1350, facing.field_1352)
                * (double) (180.0F / (float) Math.PI)) - 90.0F;
        float heading = DragonGroundTurning.threatHeading(field_6283, desired);
        method_36456(heading);
        field_6283 = heading;
        float headTarget = heading
                + class_3532.method_15363(class_3532.method_15393(desired - heading), -40.0F, 40.0F);
        method_5847(class_3532.method_15388(method_5791(), headTarget, 30.0F));
    }

    /**
     * Stops all movement and resting, then faces the rival being watched.
     */
    private void holdRivalAttention() {
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
        method_6125(0.0F);
        method_5938(0.0F);
        method_5976(0.0F);
        method_5930(0.0F);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        method_5875(false);
        // Upward motion is removed while falling is kept, so the dragon can settle but cannot
        // drift upwards while watching.
        method_18800(0.0, Math.min(0.0, method_18798().field_1351), 0.0);
        // Facing happens only when a position for the rival is known; the point is raised by the
        // rival's eye height.
        DragonCombatKnowledge.position(this, rivalWarningTarget)
                .ifPresent(point -> faceThreatAttention(point.method_1031(0.0,
                        rivalWarningTarget.method_5751(), 0.0)));
    }

    @Override
    public boolean method_6481(@NotNull class_1799 pStack) {
        return method_6181()
                && getDragonLifeStage() == DragonLifeStage.BROAD_WING
                && DragonFoodRules.isBreedingFood(DragonBreedingRules.Species.GRONCKLE, pStack);
    }

    @Nullable
    public class_1296 method_5613(@NotNull class_3218 pLevel, @NotNull class_1296 pOtherParent) {
        // Only a self-pairing produces a child here; breeding between two different dragons goes
        // through the egg path instead.
        if (pOtherParent == this) {
            return createTinyToothFromSpawnEgg(pLevel);
        }
        return null;
    }

    public void method_24650(class_3218 pLevel, class_1429 pMate) {
        if (!(pMate instanceof GronckleEntity other) || !method_6474(other)) {
            return;
        }
        DragonBreedingService.tryCreateEgg(pLevel, this, other);
    }

    /**
     * Creates a newborn Gronckle in the tiny tooth stage when the life stage
     * rules allow it.
     */
    @Nullable
    private GronckleEntity createTinyToothFromSpawnEgg(class_3218 pLevel) {
        if (!DragonLifeStageRules.mayCreateTinyToothFromEgg(getDragonLifeStage(), true)) {
            return null;
        }
        class_1297 created = method_5864().method_5883(pLevel);
        // The created entity must have exactly this entity's type, so a subtype is not returned as
        // a child.
        if (created instanceof GronckleEntity child && child.method_5864() == method_5864()) {
            child.setDragonLifeStage(DragonLifeStage.TINY_TOOTH);
            return child;
        }
        return null;
    }

    @Override
    public boolean method_6474(class_1429 pOtherAnimal) {
        if (pOtherAnimal instanceof GronckleEntity other) {
            return DragonBreedingRules.canMate(
                    DragonBreedingRules.Species.GRONCKLE,
                    breedingGoalState(),
                    DragonBreedingRules.Species.GRONCKLE,
                    other.breedingGoalState(),
                    other != this,
                    method_6139(),
                    other.method_6139(),
                    DragonConfigValues.enableDragonBreeding())
                    && super.method_6474(pOtherAnimal);
        }
        return false;
    }

    private DragonBreedingRules.GoalState breedingGoalState() {
        return new DragonBreedingRules.GoalState(
                method_6181(),
                getDragonLifeStage() == DragonLifeStage.BROAD_WING,
                method_6479(),
                getCommand(),
                method_24345(),
                method_5968() != null,
                method_5782(),
                method_5816(),
                method_24828(),
                currentTamer != null
                        || pendingFeedPlayer != null
                        || pendingBondPlayer != null
                        || hasWildEncounterLock());
    }

    public boolean method_6581() {
        // During an offering this dragon never reports flying, and mounted flight takes priority
        // over every remaining check.
        if (getOfferingPhase() != GronckleRules.OfferingPhase.NONE) {
            return false;
        }
        if (isMountedFlightActive()) {
            return true;
        }
        if (method_5782()) {
            return false;
        }
        if (isOrdinaryGroundStep()) {
            return false;
        }
        // Outside the grounded phase the dragon counts as flying; when grounded it still counts as
        // flying if it has neither landing support nor water under it.
        return getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED
                || !hasAutonomousLandingSupport() && !method_5816();
    }

    private boolean isFlightPresentationActive() {
        if (isOrdinaryGroundStep()) {
            return false;
        }
        return DragonSpeciesFlightAnimationRules.usesAirborneLocomotion(
                isMountedFlightActive(),
                method_5782(),
                field_6011.method_12789(AI_FLYING),
                method_24828() && DragonLandingContact.presentationClearance(this) <= 0.08,
                field_36331 && DragonLandingContact.presentationClearance(this) <= 0.08,
                hasSubstantialGroundSupport(),
                method_5816());
    }

    @Override
    public boolean isMountedHoverActive() {
        return isMountedFlightActive() && getFlightPhase() == GronckleFlightRules.FlightPhase.HOVER;
    }

    /**
     * Uses the owning rider's pitch while hovering; otherwise the incoming
     * model pitch is returned.
     */
    public float proceduralHeadPitchDegrees(float pFallbackModelPitch) {
        class_1297 passenger = method_31483();
        if (isMountedHoverActive() && passenger instanceof class_1657 rider && method_6171(rider)) {
            return NightFuryFlightRules.modelPitchDegrees(rider.method_36455());
        }
        return pFallbackModelPitch;
    }

    private void beginJuvenileEscape() {
        // Open feed, bond or invitation interactions are closed before escaping, so no taming
        // state outlives the panic.
        if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null) {
            finishTamingInteraction();
        }
        wildEncounterPlayer = null;
        rivalWarningTarget = null;
        cancelAutonomousRangedAttack();
        method_24346(false);
        method_6179(false);
        method_5980(null);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        setAction(Action.NONE);
        // On solid ground the escape runs on foot; otherwise it switches to cruising flight.
        if (hasAutonomousLandingSupport()) {
            beginOfferingGroundMovement();
        } else {
            restoreDefaultMovement();
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
        }
    }

    private void steerJuvenileEscape(class_243 destination, boolean ground) {
        if (!juvenilePanic.running()) {
            return;
        }
        autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
        method_5728(ground);
        if (ground) {
            // Ground steering switches to offering ground movement only once, on the first ground
            // step.
            if (!usingOfferingGroundMovement) {
                beginOfferingGroundMovement();
            }
            method_5942().method_6337(destination.field_1352, destination.field_1351,
                    destination.field_1350, 1.35D);
        } else {
            restoreDefaultMovement();
            // Steering is applied only if powered flight was kept; otherwise the retain call has
            // already started landing or cleared flight.
            if (retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE)) {
                flyDirectlyTo(destination, 1.15D);
            }
        }
        method_5988().method_6230(destination.field_1352, destination.field_1351 + 1.0,
                destination.field_1350, 40.0F, 30.0F);
    }

    @Override
    public DragonTerritorialRetreatState territorialRetreat() {
        return territorialRetreat;
    }

    @Override
    public boolean canUseTerritorialRetreat() {
        return !method_5782()
                && !method_6181()
                && method_6139() == null
                && !method_24345()
                && !method_6479()
                && !method_5816()
                && !method_5771()
                && !BdaDragonTargeting.isBolaRestrained(this)
                && DragonLifeStageRules.canUseCombat(getDragonLifeStage())
                && !hasActiveTamingSession()
                && pendingFeedPlayer == null
                && pendingBondPlayer == null;
    }

    @Override
    public boolean territorialRetreatGrounded() {
        return hasAutonomousLandingSupport();
    }

    @Override
    public void beginTerritorialRetreatMovement() {
        if (!canUseTerritorialRetreat()) {
            return;
        }
        cancelAutonomousRangedAttack();
        if (territorialRetreatGrounded() && !usingOfferingGroundMovement) {
            beginOfferingGroundMovement();
        }
    }

    @Override
    public void steerTerritorialRetreat(class_243 destination, boolean ground) {
        // Steering stops as soon as retreat is no longer permitted or the escape window for the
        // current tick has ended.
        if (!canUseTerritorialRetreat() || !territorialRetreat.escaping(method_37908().method_8510())) {
            return;
        }
        autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
        if (ground) {
            // A ground destination is ignored while the dragon has no landing support, rather than
            // walking in mid-air.
            if (!territorialRetreatGrounded()) {
                return;
            }
            if (!usingOfferingGroundMovement) {
                beginOfferingGroundMovement();
            }
            method_5942().method_6337(destination.field_1352, destination.field_1351,
                    destination.field_1350, 1.25D);
        } else if (getFlightPhase() == GronckleFlightRules.FlightPhase.CRUISE
                || getFlightPhase() == GronckleFlightRules.FlightPhase.TAKEOFF) {
            flyDirectlyTo(destination, 1.15D);
        }
        method_5988().method_6230(destination.field_1352, destination.field_1351 + 1.0,
                destination.field_1350, 35.0F, 30.0F);
    }

    @Override
    public void endTerritorialRetreatMovement() {
        // Movement is released only when no target took over during the retreat.
        if (canUseTerritorialRetreat() && method_5968() == null) {
            finishAutonomousMovement();
        }
    }

    private boolean canUseAutonomousFlight() {
        return DragonLifeStageRules.canFly(getDragonLifeStage())
                && !method_5782()
                && !BdaDragonTargeting.isBolaRestrained(this);
    }

    private boolean ownsAutonomousMovement() {
        return GronckleActivityPolicy.permitsAutonomousMovement(
                GronckleActivityPolicy.owner(
                        method_5782() || isMountedFlightActive(),
                        pendingFeedPlayer != null,
                        pendingBondPlayer != null));
    }

    private void finishAutonomousMovement() {
        if (!ownsAutonomousMovement()) {
            return;
        }
        method_5942().method_6340();
        method_6100(false);
        // Landing order: release on the ground when supported, otherwise a managed descent, and
        // clear flight without landing only as a last resort.
        if (hasAutonomousLandingSupport()) {
            releaseAutonomousFlightOnGround();
        } else if (canUseManagedLanding()) {
            beginControlledDescent();
        } else {
            clearAutonomousFlightWithoutLanding();
        }
        restoreDefaultMovement();
    }

    private boolean canRetainPoweredAutonomousFlight() {
        return ownsAutonomousMovement()
                && canUseAutonomousFlight()
                && method_5805()
                && !method_31481()
                && ((emergencyWaterEscapeActive || juvenilePanic.running())
                || managedLandingGoalActive
                && getFlightPhase() == GronckleFlightRules.FlightPhase.APPROACH
                || (!method_24345()
                && getCommand() != DragonCommand.SIT
                && !method_6479()))
                && pendingFeedPlayer == null
                && pendingBondPlayer == null;
    }

    /**
     * Keeps the dragon in powered flight with the given phase, or lands or
     * clears flight when that is no longer allowed. Returns whether flight is
     * retained.
     */
    private boolean retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase pPhase) {
        if (!ownsAutonomousMovement()) {
            return false;
        }
        // A partial landing contact always continues the descent rather than re-entering powered
        // flight, so a half-touching dragon cannot bounce between landing and flying.
        if (recoveringPartialLandingContact) {
            beginControlledDescent();
            return false;
        }
        if (pPhase == GronckleFlightRules.FlightPhase.CRUISE
                && getFlightPhase() == GronckleFlightRules.FlightPhase.TAKEOFF
                && (method_24828() || field_36331)) {
            // Still touching the ground, so stay in takeoff.
            pPhase = GronckleFlightRules.FlightPhase.TAKEOFF;
        }
        // An in-progress departure counts as retained flight before any grounding or eligibility
        // check, so a dragon still lifting off is not dropped back to the ground mid-departure;
        // gravity is re-enabled while it runs.
        if (autonomousNavigation.departureInProgress()) {
            method_5875(false);
            return true;
        }
        // Any phase other than takeoff is ended as soon as the dragon has landing support out of
        // water, so cruise or hover requests made over solid ground release flight instead of
        // keeping it powered.
        if (pPhase != GronckleFlightRules.FlightPhase.TAKEOFF
                && !method_5816()
                && hasAutonomousLandingSupport()) {
            releaseAutonomousFlightOnGround();
            return false;
        }
        if (!canRetainPoweredAutonomousFlight()) {
            if (canUseManagedLanding()) {
                beginControlledDescent();
            } else if (hasAutonomousLandingSupport()) {
                releaseAutonomousFlightOnGround();
            } else {
                clearAutonomousFlightWithoutLanding();
            }
            return false;
        }
        // Grounded and descent are not powered phases; callers must use the landing paths for
        // them, and this check is reached only after ownership and eligibility have been
        // confirmed.
        if (pPhase == GronckleFlightRules.FlightPhase.GROUNDED
                || pPhase == GronckleFlightRules.FlightPhase.DESCEND) {
            throw new IllegalArgumentException("Powered flight cannot retain a grounded or descent phase");
        }
        field_6011.method_12778(AI_FLYING, true);
        setFlightPhase(pPhase);
        // Gravity is disabled in the air but kept on in water, and fall distance is reset so a
        // long flight never turns into fall damage on landing.
        method_5875(!method_5816());
        field_6017 = 0.0F;
        return true;
    }

    private boolean canUseManagedLanding() {
        return ownsAutonomousMovement()
                && !BdaDragonTargeting.isBolaRestrained(this)
                && !isOrdinaryGroundStep()
                && method_5805()
                && !method_31481()
                && !method_5816()
                && !method_5771()
                && !hasAutonomousLandingSupport();
    }

    private boolean hasEligibleFollowOwner() {
        class_1309 owner = method_35057();
        return owner != null
                && owner.method_5805()
                && (!(owner instanceof class_1657 player) || !player.method_7325())
                && getCommand() == DragonCommand.FOLLOW
                && !method_24345()
                && !method_5782()
                && !method_6479()
                && pendingFeedPlayer == null
                && pendingBondPlayer == null
                && method_5968() == null;
    }

    private void beginControlledDescent() {
        beginControlledDescent(null);
    }

    /**
     * Hovers in place with damped motion while a recall waits to land.
     */
    private void holdRecallLandingApproach() {
        if (retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH)
                && autonomousNavigation.holdPosition(DragonNavigationSnapshot.Owner.RECALL,
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.ARRIVAL)) {
            // Navigation and move control are stopped so that only the damped velocity below moves
            // the dragon.
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            class_243 motion = autonomousNavigation.integrationVelocity();
            method_18799(autonomousNavigation.constrainVelocity(
                    new class_243(motion.field_1352 * 0.55, class_3532.method_15350(
                            motion.field_1351 * 0.55, -0.03, 0.03), motion.field_1350 * 0.55), false));
        }
    }

    private void beginControlledDescent(@Nullable class_243 pLandingHint) {
        if (!ownsAutonomousMovement()) {
            return;
        }
        if (!canUseManagedLanding()) {
            if (hasAutonomousLandingSupport()) {
                releaseAutonomousFlightOnGround();
            } else {
                clearAutonomousFlightWithoutLanding();
            }
            return;
        }
        // Only a finite hint is stored and handed to navigation; a null or non-finite hint leaves
        // the current landing choice unchanged.
        if (isFiniteLandingHint(pLandingHint)) {
            controlledLandingHint = pLandingHint;
            autonomousNavigation.selectLanding(pLandingHint);
        }
        restoreDefaultMovement();
        method_5942().method_6340();
        field_6011.method_12778(AI_FLYING, true);
        setFlightPhase(GronckleFlightRules.FlightPhase.DESCEND);
        method_5875(false);
        method_6100(false);
        field_6017 = 0.0F;
        // Motion is made finite before damping, so a NaN or infinite velocity cannot carry into
        // the landing speed.
        class_243 motion = finiteMotion(method_18798());
        method_18800(GronckleFlightRules.dampedLandingHorizontalComponent(motion.field_1352),
                GronckleFlightRules.landingVerticalVelocity(motion.field_1351),
                GronckleFlightRules.dampedLandingHorizontalComponent(motion.field_1350));
    }
	private final ArrayDeque<String> autonomousLavaAttempts = new ArrayDeque<>();
	private AnimatableInstanceCache<?> entityAnimationCache;

    /**
     * The cache is created on first use rather than in a field initializer.
     */
    public AnimatableInstanceCache<?> useCustomCache() {
        if (entityAnimationCache == null) {
            entityAnimationCache = new InstancedAnimatableInstanceCache(this);
        }
        return entityAnimationCache;
    }

    @Override
    public class_2960 getControllerResource() {
        return CONTROLLER;
    }

    @Override
    public <T extends BlueAnimatable> void registerControllers(
            AnimatableManager.ControllerRegistrar<T> registrar) {
        // Drops the default "main" controller so only the base, action and blink controllers drive
        // the rig.
        registrar.remove("main");
        registrar.add(new AuthoredDragonAnimationController<>(this, "base", 4,
                DragonRigAssets.Species.GRONCKLE, this::baseAnimation));
        registrar.add(new NightFuryAnimationController<>(this, "action", 2, this::actionAnimation));
        registrar.add(new NightFuryAnimationController<>(this, "blink", 0, this::blinkAnimation));
    }

    private PlayState baseAnimation(AnimationState<GronckleEntity> animState) {
        if (profilePreviewMode) {
            animState.setControllerSpeed(getDragonLifeStage().animationCadence());
            return animState.setAndContinue(GronckleEntity.SIT);
        }
        double stageCadence = getDragonLifeStage().animationCadence();
        animState.setControllerSpeed(stageCadence);
        if (isBolaRestrained()) return animState.setAndContinue(DOWNED);
        // While an exclusive full-body action plays, the base layer stops so the two layers do not
        // fight over the same bones.
        if (exclusiveActionAnimationName() != null) return PlayState.STOP;
        if (isMountedFlightActive()) return mountedFlightAnimation(animState, stageCadence);
        if (field_6011.method_12789(MOUNTED_DEPARTURE_HOP)) return animState.setAndContinue(FLY);
        // Outside mounted flight the remembered route goes back to FLY, so the next mounted flight
        // selects its route from a clean start.
        lastMountedFlightAnimationRoute = DragonSpeciesFlightAnimationRules.Route.FLY;
        if (method_5816()) return animState.setAndContinue(SWIM);
        if (!method_5782()) {
            GronckleFlightRules.FlightPhase phase = getFlightPhase();
            if (isFlightPresentationActive()) {
                return animState.setAndContinue(switch (GronckleAutonomousFlightRules.animationRoute(
                        phase, method_18798().method_37267(), method_18798().field_1351)) {
                    case HOVER -> HOVER;
                    case FLY, GLIDE, DIVE -> FLY;
                });
            }
        }
        // A REST value of 2 means sleeping. It is ignored while anything is riding.
        if (!method_5782() && field_6011.method_12789(REST) == 2) {
            return animState.setAndContinue(SLEEP);
        }
        if (isGenuinelySittingPose()) return animState.setAndContinue(SIT);
        // Horizontal distance moved since the previous tick. Vertical motion does not affect the
        // gait choice.
        double groundDistance = Math.hypot(
                method_23317() - field_6014,
                method_23321() - field_5969);
        // && binds tighter than ||, so the entity's own sprint alone counts as running. A
        // sprinting rider counts only while pressing forward by more than 0.05.
        boolean running = method_5624()
                || method_5642() instanceof class_1657 rider && rider.method_5624()
                && rider.field_6250 > 0.05F;
        GronckleGroundAnimationRules.Gait gait = GronckleGroundAnimationRules.gait(
                groundDistance, animState.isMoving(), running);
        if (gait != GronckleGroundAnimationRules.Gait.IDLE) {
            animState.setControllerSpeed(GronckleGroundAnimationRules.cadence(
                    gait, groundDistance, stageCadence));
            return animState.setAndContinue(gait == GronckleGroundAnimationRules.Gait.RUN
                    ? RUN : WALK);
        }
        if (getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING) {
            return animState.setAndContinue(IDLE);
        }
        return animState.setAndContinue(idleAttentionAnimation());
    }

    private Animation idleAttentionAnimation() {
        // RIVAL_ATTENTION takes priority over suspicion: 2 gives the warning pose and 1 the alert
        // pose.
        if (field_6011.method_12789(RIVAL_ATTENTION) == 2) {
            return WARNING;
        }
        if (field_6011.method_12789(RIVAL_ATTENTION) == 1) {
            return ALERT_IDLE;
        }
        if (!hasWildAttentionTarget()) return IDLE;
        // With a wild attention target, suspicion of 50 or more warns, anything above 0 watches,
        // and exactly 0 stays idle.
        return getSuspicion() >= 50.0F ? WARNING
                : getSuspicion() > 0.0F ? ALERT_IDLE : IDLE;
    }

    private PlayState mountedFlightAnimation(
            AnimationState<GronckleEntity> animState, double stageCadence) {
        long poseEpoch = mountedFlightPoseEpoch();
        // A new pose epoch means mounted flight was restarted. The route history and the current
        // clip are reset so the hysteresis in selectRoute does not carry over.
        if (poseEpoch != mountedFlightAnimationPoseEpoch) {
            lastMountedFlightAnimationRoute = DragonSpeciesFlightAnimationRules.Route.FLY;
            mountedFlightAnimationPoseEpoch = poseEpoch;
            animState.resetCurrentAnimation();
        }
        DragonFlightTelemetry telemetry = boundedMountedFlightTelemetry();
        DragonSpeciesFlightAnimationRules.Route route =
                DragonSpeciesFlightAnimationRules.selectRoute(
                        DragonSpeciesFlightAnimationRules.Species.GRONCKLE,
                        telemetry,
                        lastMountedFlightAnimationRoute);
        lastMountedFlightAnimationRoute = route;
        // Overall speed is the life-stage cadence multiplied by the route's own cadence. That
        // route cadence also depends on the reduced-motion setting.
        animState.setControllerSpeed(stageCadence
                * DragonSpeciesFlightAnimationRules.cadence(
                        DragonSpeciesFlightAnimationRules.Species.GRONCKLE,
                        route,
                        telemetry,
                        DragonConfigValues.reducedMotion()));
        return animState.setAndContinue(GronckleEntity.FLY);
    }

    private PlayState actionAnimation(AnimationState<GronckleEntity> animState) {
        if (profilePreviewMode || isBolaRestrained()) return PlayState.STOP;
        if (getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INSPECTING
                && exclusiveActionAnimationName() != null) {
            // The inspect loop restarts only when inspection begins, not on every frame that it
            // continues.
            if (!presentingNaturalInspection) animState.resetCurrentAnimation();
            presentingNaturalInspection = true;
            animState.getController().transitionLength(2);
            animState.setControllerSpeed(1.0);
            return animState.setAndContinue(TAMING_INSPECT);
        }
        presentingNaturalInspection = false;
        Action action = getAction();
        if (action == Action.NONE) return PlayState.STOP;
        boolean fullBody = exclusiveActionAnimationName() != null;
        // Bonding has no overlay clip, so it only plays as a full-body action.
        if (action == Action.BONDING && !fullBody) return PlayState.STOP;
        // Eat and bonding cut in with no blend. Other actions blend over 2 ticks.
        int blendTicks = action == Action.EAT || action == Action.BONDING ? 0 : 2;
        animState.getController().transitionLength(blendTicks);
        String clip = switch (action) {
            // Unreachable, because NONE already returned STOP above.
            case NONE -> throw new IllegalStateException(
                    "No action was handled before clip selection");
            case BITE -> fullBody ? "bite" : "bite_overlay";
            case EAT -> fullBody ? "eat" : "eat_overlay";
            case FIRE -> fullBody ? "fire" : "fire_overlay";
            case BONDING -> "taming_contact";
        };
        // Tick window each clip is stretched or squeezed to fill, taking the blend into account.
        // EAT gets 48 ticks in the EATING offering phase and 31 otherwise.
        int window = switch (action) {
            case NONE -> 1;
            case BITE -> 14;
            case EAT -> getOfferingPhase() == GronckleRules.OfferingPhase.EATING ? 48 : 31;
            case FIRE -> 16;
            case BONDING -> GronckleRules.BOND_INTERACTION_TICKS;
        };
        animState.setControllerSpeed(DragonRigAssets.playbackSpeed(
                DragonRigAssets.Species.GRONCKLE, clip, window, blendTicks));
        int sequence = field_6011.method_12789(ACTION_SEQUENCE);
        // A new action sequence number restarts the clip even when the same action repeats back to
        // back.
        if (sequence != lastPresentedActionSequence) {
            animState.resetCurrentAnimation();
            lastPresentedActionSequence = sequence;
        }
        return switch (action) {
            case NONE -> PlayState.STOP;
            case BITE -> animState.setAndContinue(fullBody ? BITE : BITE_OVERLAY);
            case EAT -> animState.setAndContinue(fullBody ? EAT : EAT_OVERLAY);
            case FIRE -> animState.setAndContinue(fullBody ? FIRE : FIRE_OVERLAY);
            case BONDING -> animState.setAndContinue(BONDING);
        };
    }

	/**
	 * Snapshot of one lava release, stored in lastLavaRelease; target is null when the release had
	 * no target.
	 */
	public record LavaReleaseObservation(int entityTick, boolean mounted,
			class_243 mouth, class_243 aimPoint, class_243 velocity,
			class_243 aimOrigin, @Nullable UUID target) {
		public @Nullable UUID target() {
			return this.target;
		}
	}

	private enum OwnerFollowPhase { GROUND, DEPARTURE, FLIGHT, APPROACH, DESCEND }

    private final class MountedAwareRangedAttackGoal extends class_1381 {
        private static final int MAX_REJECTED_FIRING_POSITIONS = 3;
        private static final double VISIBLE_AIM_RANGE = 24.0;
        private static final double SUPPORTED_SHOT_MINIMUM_RANGE = 10.0;
        private static final double ORDINARY_GROUND_STEP_HEIGHT = 1.5;

        private final GronckleArtilleryPass aimingPass = new GronckleArtilleryPass();
        private class_243 aerialLeg;
        private class_243 aerialAnchor = class_243.field_1353;
        private double combatLaunchY;
        private int aerialLegTicks;
        private int ticksWithoutShot;
        private int attackCooldown;
        private int observedCancellationSequence;
        private boolean lastAimPermission;
        private int lastAimPermissionTick = -1;
        @Nullable private UUID lastAimPermissionTarget;
        private int repositionTicks;
        private final DragonPursuitProgress pursuitProgress = new DragonPursuitProgress(8 * 10);
        private class_243 previousPursuitPosition = class_243.field_1353;
        private class_243 pursuitWaypoint = class_243.field_1353;
        private class_243 repositionedFor = class_243.field_1353;
        private boolean repositioning;
        private int rejectedFiringPositions;
        private boolean aerialReposition;
        private int unknownKnowledgeTicks;
        @Nullable private UUID pursuitTarget;
        private int pursuitTicks;

        private MountedAwareRangedAttackGoal() {
            super(GronckleEntity.this, 1.0, 64, 24.0F);
        }

        @Override
        public boolean method_6264() {
            return admitsAutonomousCombat(method_5968()) && DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage());
        }

        @Override public boolean method_6266() { return method_6264(); }

        @Override
        public void method_6269() {
            repositionTicks = 0;
            resetPursuit();
            aerialLeg = null;
            ticksWithoutShot = 0;
            aerialReposition = false;
            combatLaunchY = method_23318();
            class_243 known = DragonCombatKnowledge.positionOrHold(GronckleEntity.this, method_5968());
            if (!aerialReposition && settleForGroundArtillery(known)) {
                aimingPass.clear();
                return;
            }
            // The guard already requires landing support, so the inner check always takes the
            // ground branch and the controlled-descent branch never runs.
            if (!(known.field_1351 > method_23318() + 4.0) && hasAutonomousLandingSupport()) {
                if (hasAutonomousLandingSupport()) {
                    beginOfferingGroundMovement();
                } else {
                    beginControlledDescent();
                }
            } else {
                restoreDefaultMovement();
                retainPoweredAutonomousFlight(hasAutonomousLandingSupport() ? GronckleFlightRules.FlightPhase.TAKEOFF : GronckleFlightRules.FlightPhase.CRUISE);
            }
        }

        @Override
        public void method_6270() {
            aimingPass.clear();
            cancelAutonomousRangedAttack();
            if (method_5782() || hasActiveTamingSession()) return;
            class_1309 current = method_5968();
            if (pursuitTicks > 0 && pursuitTarget != null && method_5805() && !method_31481()
                    && getCommand() != DragonCommand.SIT && (current == null || current.method_5667().equals(pursuitTarget))
                    && awareness.memory().location(pursuitTarget, method_37908().method_8510(), awareness.profile().locationMemoryTicks()).isEmpty()) {
                // When the goal stops while a pursuit is under way and memory of the target has
                // expired, the target is blocked so the goal does not restart on it at once.
                rejectPursuit(pursuitTarget, "target memory expired before a firing lane was found");
            }
            finishAutonomousMovement();
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private boolean settleForGroundArtillery(class_243 pKnown) {
            // Settling is only for a dragon that is neither supported nor on an ordinary step and
            // whose target is no more than 1.5 blocks above it; higher targets are handled by
            // aerial artillery instead.
            if (hasAutonomousLandingSupport() || isOrdinaryGroundStep() || pKnown.field_1351 > method_23318() + ORDINARY_GROUND_STEP_HEIGHT) {
                return false;
            }
            class_243 floor = DragonLandingContact.nearbyDryFloor(GronckleEntity.this);
            if (floor == null) return false;
            beginControlledDescent(floor);
            return true;
        }

        private void resetPursuit() {
            aimingPass.clear();
            pursuitProgress.reset();
            previousPursuitPosition = method_19538();
            pursuitWaypoint = previousPursuitPosition;
            class_1309 target = method_5968();
            pursuitTarget = target == null ? null : target.method_5667();
            pursuitTicks = 0;
            repositionTicks = 0;
            repositioning = false;
            repositionedFor = class_243.field_1353;
            rejectedFiringPositions = 0;
            unknownKnowledgeTicks = 0;
        }

        @Override
        public void method_6268() {
            class_1309 target = method_5968();
            if (!admitsAutonomousCombat(target)) return;
            class_243 known = DragonCombatKnowledge.position(GronckleEntity.this, target).orElse(null);
            if (known == null) {
                aimingPass.clear();
                method_5942().method_6340();
                // The target may stay unlocatable for 20 ticks before the pursuit is given up; the
                // counter resets as soon as a position is known again.
                if (++unknownKnowledgeTicks > 20) rejectPursuit(target, "no usable target information after sensing allowance");
                return;
            }
            unknownKnowledgeTicks = 0;
            // While airborne for an aerial reposition the ground-settling check is skipped,
            // otherwise the dragon would keep trying to land under the target it just took off to
            // reach.
            if (!aerialReposition && settleForGroundArtillery(known)) {
                aimingPass.clear();
                return;
            }
            if (!target.method_5667().equals(pursuitTarget)) resetPursuit();
            if (attackCooldown > 0) attackCooldown--;
            // A cancelled windup shortens any pending cooldown to at most 8 ticks, so an
            // interrupted shot is retried quickly instead of waiting the full 64-tick cooldown set
            // after a release.
            if (observedCancellationSequence != autonomousRangedCancellationSequence) {
                observedCancellationSequence = autonomousRangedCancellationSequence;
                attackCooldown = Math.min(attackCooldown, 8);
            }

            // A lava release recorded on the previous tick counts as a real shot, so the 400-tick
            // no-shot deadline restarts only when lava was actually released, not when an attack
            // was merely attempted.
            if (lastLavaReleaseTick == field_6012 - 1) ticksWithoutShot = 0;
            // Combat is abandoned after 400 ticks, about 20 seconds at 20 ticks per second,
            // without a release; the target is then blocked for 100 ticks by rejectPursuit.
            if (++ticksWithoutShot > 400) {
                rejectPursuit(target, "no real lava release before combat deadline");
                return;
            }

            if (aerialReposition || known.field_1351 > method_23318() + 4.0
                    || (field_6011.method_12789(AI_FLYING) && !hasAutonomousLandingSupport())) {
                tickAerialArtillery(target, known);
                return;
            }
            aimingPass.clear();
            if (!hasAutonomousLandingSupport()) return;
            if (!usingOfferingGroundMovement) beginOfferingGroundMovement();
            method_5988().method_6230(known.field_1352, known.field_1351 + 1.0, known.field_1350, 30.0F, 30.0F);
            double distance = method_19538().method_1022(known);
            boolean visible = observeAimPermission(target);
            class_243 predictedAim = visible ? autonomousLavaAimPoint(target) : known;
            boolean clearShot = visible && DragonCrowdCombat.hasSafeShot(GronckleEntity.this, target, getBreathOrigin(), predictedAim, 3.75);
            dragonAwareness().decisions().choose("artillery", visible ? "visible firing lane" : "reposition toward remembered target", method_37908().method_8510());
            // During a windup the dragon stands still and no new shot or reposition is chosen
            // until the release finishes.
            if (autonomousRangedReleaseTicks > 0) {
                method_5942().method_6340();
                return;
            }
            // A ground shot needs a clear lane and a distance between 10 and 24 blocks, unless
            // crowd lava is allowed, which overrides the range limits.
            if (clearShot && ((distance >= SUPPORTED_SHOT_MINIMUM_RANGE && distance <= VISIBLE_AIM_RANGE) || shouldUseCrowdLava(target))) {
                faceThreatAttention(predictedAim);
                method_5942().method_6340();
                resetPursuit();
                if (attackCooldown <= 0) {
                    method_7105(target, 1.0F);
                    // The cooldown is armed only if method_7105 actually started a windup, so a
                    // refused attack may be tried again on the next tick.
                    if (autonomousRangedReleaseTicks > 0) attackCooldown = 64;
                }
                return;
            }

            double forwardTravel = autonomousNavigation.routeProgressThisTick();
            previousPursuitPosition = method_19538();
            DragonNavigationSnapshot.Status routeStatus = autonomousNavigation.status();
            boolean planning = autonomousNavigation.isPlanningRoute();
            // A reposition counts as rejected when the region has no route or the dragon has
            // stopped within 1.5 blocks of its waypoint (squared distance 2.25) and still has no
            // clear shot; three rejections switch to flight or give up.
            if (repositioning && !clearShot && !planning && (routeStatus == DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION
                    || method_5942().method_6357() && method_19538().method_1025(pursuitWaypoint) <= 2.25)) {
                repositioning = false;
                repositionTicks = 0;
                if (++rejectedFiringPositions >= MAX_REJECTED_FIRING_POSITIONS) {
                    if (beginAerialReposition()) tickAerialArtillery(target, known);
                    else rejectPursuit(target, "no ground firing lane and flight unavailable");
                    return;
                }
            }
            // A new firing position is chosen every 20 ticks, or sooner when navigation is idle or
            // the target has moved more than 4 blocks (squared 16) from where the last position
            // was planned.
            if (--repositionTicks <= 0 && (!repositioning || method_5942().method_6357() || repositionedFor.method_1025(known) > 16.0)) {
                repositionTicks = 20;
                repositionedFor = known;
                repositioning = true;
                class_243 away = method_19538().method_1020(known);
                class_243 direction = new class_243(away.field_1352, 0.0, away.field_1350).method_1029();
                // Too close: step 4 blocks straight away from the target. In range but blocked:
                // sidestep 4 blocks perpendicular, e.g. direction (1,0,0) gives offset (0,0,4).
                // Otherwise walk toward the target.
                class_243 candidate = distance < SUPPORTED_SHOT_MINIMUM_RANGE
                        ? method_19538().method_1019(direction.method_1021(4.0))
                        : !clearShot && distance <= VISIBLE_AIM_RANGE
                                ? method_19538().method_1031(-direction.field_1350 * 4.0, 0.0, direction.field_1352 * 4.0)
                                : known;
                // Candidates that are not landing sites fall back to pathing straight at the known
                // target position.
                if (isLandingSite(class_2338.method_49638(candidate))) {
                    pursuitWaypoint = candidate;
                    method_5942().method_6337(candidate.field_1352, candidate.field_1351, candidate.field_1350, 1.0);
                } else {
                    pursuitWaypoint = known;
                    method_5942().method_6337(known.field_1352, known.field_1351, known.field_1350, 1.0);
                }
            }
            // The pursuit fails when progress tracking reports a stall or after 400 ticks; flight
            // is tried first and the target is rejected only if flight cannot start.
            if (pursuitProgress.tickRoute(forwardTravel, autonomousNavigation.isPlanningRoute()) || ++pursuitTicks >= 400) {
                if (beginAerialReposition()) tickAerialArtillery(target, known);
                else rejectPursuit(target, "pursuit exhausted its progress allowance");
            }
        }

        private boolean beginAerialReposition() {
            // Aerial reposition starts at most once per pursuit; the flag stays set until the goal
            // restarts, and it is undone if takeoff is refused.
            if (aerialReposition || !canUseAutonomousFlight()) return false;
            aerialReposition = true;
            ticksWithoutShot = 0;
            aerialLeg = null;
            combatLaunchY = method_23318();
            method_5942().method_6340();
            restoreDefaultMovement();
            if (!retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF)) {
                aerialReposition = false;
                return false;
            }
            return true;
        }

        private void tickAerialArtillery(class_1309 pTarget, class_243 pKnown) {
            GronckleEntity dragon = GronckleEntity.this;
            // A grounded or descending dragon first relaunches, measuring climb height from its
            // current Y.
            if (dragon.getFlightPhase() == GronckleFlightRules.FlightPhase.GROUNDED
                    || dragon.getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND) {
                combatLaunchY = dragon.method_23318();
                dragon.restoreDefaultMovement();
                if (!dragon.retainPoweredAutonomousFlight(dragon.hasAutonomousLandingSupport()
                        ? GronckleFlightRules.FlightPhase.TAKEOFF : GronckleFlightRules.FlightPhase.CRUISE)) return;
            }
            if (dragon.getFlightPhase() == GronckleFlightRules.FlightPhase.TAKEOFF) {
                // Takeoff climbs vertically to at least 5 blocks above launch height and 2 above
                // the target, switching to cruise once 4 blocks up with no ground beneath.
                dragon.flyDirectlyTo(new class_243(dragon.method_23317(), Math.max(combatLaunchY + 5.0, pKnown.field_1351 + 2.0), dragon.method_23321()), 1.15);
                if (dragon.method_23318() >= combatLaunchY + 4.0 && !dragon.hasAutonomousLandingSupport()) dragon.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                return;
            }
            // A new flight leg is picked when the old one is within 3 blocks (squared 9), has run
            // over 70 ticks, or the target has moved more than 10 blocks (squared 100) from the
            // leg's anchor.
            if (aerialLeg == null || dragon.method_19538().method_1025(aerialLeg) < 9.0
                    || ++aerialLegTicks > 70
                    || pKnown.method_1025(aerialAnchor) > 100.0) {
                class_243 toward = pKnown.method_1020(dragon.method_19538()).method_18805(1.0, 0.0, 1.0).method_1029();
                // Directly above the target the horizontal direction has no length, so a fixed +Z
                // direction stands in to avoid normalizing a zero vector.
                if (toward.method_1027() < 1.0e-6) toward = new class_243(0.0, 0.0, 1.0);
                double distance = dragon.method_19538().method_1022(pKnown);
                class_243 carry = dragon.method_18798().method_18805(1.0, 0.0, 1.0).method_1029();
                if (carry.method_1027() < 0.1) carry = toward;
                // Beyond 24 blocks the leg ends 14 blocks short of the target and 3 above it;
                // closer, the dragon keeps its heading for 18 blocks with height correction
                // clamped to ±4.
                aerialLeg = distance > 24.0
                        ? pKnown.method_1020(toward.method_1021(14.0)).method_1031(0.0, 3.0, 0.0)
                        : dragon.method_19538().method_1019(carry.method_1021(18.0))
                                .method_1031(0.0, Math.clamp(pKnown.field_1351 + 3.0 - dragon.method_23318(),
                                        -4.0, 4.0), 0.0);
                aerialAnchor = pKnown;
                aerialLegTicks = 0;
            }
            // The windup counts as this goal's own only if the FIRE action, the synced sequence
            // number and the target all match the release it started; any mismatch means another
            // action replaced it.
            boolean ownedWindup = autonomousRangedReleaseTicks > 0 && dragon.getAction() == Action.FIRE
                    && autonomousRangedActionSequence == field_6011.method_12789(ACTION_SEQUENCE)
                    && pTarget.method_5667().equals(autonomousRangedTarget);
            boolean preparing = attackCooldown <= 0 && dragon.getAction() == Action.NONE;
            // Aim permission is sampled only when a shot is possible, and each sample updates the
            // diagnostic fields.
            boolean canAim = (preparing || ownedWindup) && observeAimPermission(pTarget);
            class_243 alignedLeg = null;
            if (canAim && GronckleArtilleryPass.shouldAlign(preparing, ownedWindup, canAim, dragon.method_5739(pTarget))) {
                class_243 mouth = dragon.getBreathOrigin();
                class_243 firingAim = dragon.autonomousLavaAimPoint(pTarget);
                alignedLeg = aimingPass.destination(pTarget.method_5667(), dragon.field_6011.method_12789(ACTION_SEQUENCE),
                        dragon.field_6012, dragon.method_19538(), mouth, firingAim);
            } else {
                aimingPass.clear();
            }
            dragon.flyDirectlyTo(alignedLeg == null ? aerialLeg : alignedLeg, 1.15);
            if (alignedLeg != null) {
                class_243 firingAim = dragon.autonomousLavaAimPoint(pTarget);
                dragon.method_5988().method_6230(firingAim.field_1352, firingAim.field_1351, firingAim.field_1350, 30.0F, 30.0F);
            } else {
                dragon.method_5988().method_6230(pKnown.field_1352, pKnown.field_1351 + 1.0, pKnown.field_1350, 30.0F, 30.0F);
            }
            if (attackCooldown <= 0 && dragon.autonomousRangedReleaseTicks == 0 && canAim) {
                dragon.method_7105(pTarget, 1.0F);
                if (dragon.autonomousRangedReleaseTicks > 0) attackCooldown = 64;
            }
        }

        private void rejectPursuit(class_1309 pTarget, String pReason) {
            rejectPursuit(pTarget.method_5667(), pReason);
        }

        private boolean observeAimPermission(class_1309 pTarget) {
            lastAimPermission = DragonCombatKnowledge.canAim(GronckleEntity.this, pTarget);
            lastAimPermissionTick = field_6012;
            lastAimPermissionTarget = pTarget.method_5667();
            return lastAimPermission;
        }

        private String diagnostic() {
            return "attackCooldown=" + attackCooldown
                    + " withoutShot=" + ticksWithoutShot
                    + " canAim=" + lastAimPermission
                    + " canAimTick=" + lastAimPermissionTick
                    + " canAimTarget=" + lastAimPermissionTarget
                    + " pursuit=" + pursuitTicks
                    + " unknown=" + unknownKnowledgeTicks
                    + " legTicks=" + aerialLegTicks
                    + " leg=" + aerialLeg
                    + " " + aimingPass.diagnostic();
        }

        private void rejectPursuit(UUID pTargetId, String pReason) {
            // The rejected target stays blocked for 100 ticks and is cleared as attack target only
            // if it is still the current one.
            blockedCombatTarget = pTargetId;
            blockedCombatTargetTicks = 100;
            awareness.decisions().choose("artillery/recover", pReason, method_37908().method_8510());
            class_1309 current = method_5968();
            if (current != null && current.method_5667().equals(pTargetId)) method_5980(null);
        }

    }

    private final class CommandFollowOwnerGoal extends class_1352 {
        private final boolean recallJourney;
        private final DragonFollowHover airborneHover = new DragonFollowHover();
        private final DragonGroundFollowRecovery groundRecovery = new DragonGroundFollowRecovery();
        @Nullable private class_1309 owner;
        private OwnerFollowPhase phase = OwnerFollowPhase.GROUND;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 landingApproachTarget = class_243.field_1353;
        private class_243 terrainCheckPocket = class_243.field_1353;
        private int groundRetargetTicks;
        private int terrainCheckTicks;
        private boolean cachedTerrainObstruction;
        private class_243 lastOwnerPosition = class_243.field_1353;
        private float pocketYaw;
        private DragonFollowRules.FollowSlot followSlot = DragonFollowRules.followSlot(0);
        private boolean holdingPocket;
        private boolean restingNearOwner;
        private int ownerMovementGraceTicks;

        private boolean tickAirborneHover(class_243 pPocket) {
            // Any failed precondition releases the held pocket, so the next successful tick
            // re-runs the reachability check at once.
            if (!DragonAirborneFollow.isFlying(owner) || !canUseAutonomousFlight()
                    || method_24828() || method_5816()
                    || autonomousNavigation.departureInProgress()
                    || !airborneHover.canSettle(method_19538(), pPocket)) {
                airborneHover.releasePocket();
                return false;
            }
            // While already holding the pocket, reachability is only re-checked every 20 ticks.
            if (!airborneHover.holdingPocket() || field_6012 % 20 == 0) {
                if (!autonomousNavigation.canReachHoverPocket(pPocket)) {
                    airborneHover.releasePocket();
                    return false;
                }
            }
            if (!retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.HOVER)) {
                return false;
            }
            if (!autonomousNavigation.holdPosition(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR,
                    DragonNavigationSnapshot.Phase.ARRIVAL)) {
                return false;
            }
            // Ground pathing is stopped and the move target is set to the current position at zero
            // speed, so that only the hover velocity below moves the dragon.
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            method_5875(true);
            // Fall distance is cleared every hovering tick, so time spent in the air never adds up
            // to fall damage.
            field_6017 = 0.0f;
            // Pitch is eased toward level by at most 3 degrees per tick.
            method_36457(class_3532.method_15388(method_36455(), 0.0f, 3.0f));
            class_243 hoverMotion = airborneHover.settle(method_19538(), autonomousNavigation.integrationVelocity(), pPocket);
            method_18799(autonomousNavigation.constrainVelocity(hoverMotion, false));
            return true;
        }

        private boolean beginLandingNearFollowPocket() {
            class_243 landing = findFollowLandingTarget();
            if (landing == null) return false;
            landingTarget = landing;
            // The approach point is 6 blocks straight above the landing spot, matching the recall
            // path in the landing approach.
            landingApproachTarget = landing.method_1031(0.0, 6.0, 0.0);
            phase = OwnerFollowPhase.APPROACH;
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
            return true;
        }

        private boolean beginLandingNearOwnerBank() {
            if (owner == null) return false;
            class_243 landing = findLandingAround(class_3532.method_15357(owner.method_23317()),
                    class_3532.method_15357(owner.method_23321()));
            if (landing == null) return false;
            landingTarget = landing;
            landingApproachTarget = landing.method_1031(0.0, 6.0, 0.0);
            phase = OwnerFollowPhase.APPROACH;
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
            return true;
        }

        private void tickLandingApproach() {
            if (recallJourney && owner != null) {
                class_243 current = DragonRecallServerService.recallLandingTarget(GronckleEntity.this, owner);
                if (current == null) {
                    holdRecallLandingApproach();
                    return;
                }
                // 0.04 is a squared distance, so the landing target is only replaced once the
                // recall target has moved more than 0.2 blocks.
                if (current.method_1025(landingTarget) > 0.04) {
                    landingTarget = current;
                    landingApproachTarget = current.method_1031(0.0, 6.0, 0.0);
                }
            }
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
            // The dragon flies to the point 6 blocks above the landing spot, while arrival is
            // judged horizontally against the landing spot itself.
            flyDirectlyTo(landingApproachTarget, 0.72);
            double horizontalLandingDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), landingTarget.field_1352, landingTarget.field_1350);
            if (DragonFollowRules.hasReachedLandingApproach(horizontalLandingDistanceSquared)
                    && readyForControlledTouchdown(landingTarget, landingApproachTarget)) {
                // The phase is set before the descent begins, so the next tick handles this goal
                // as descending.
                phase = OwnerFollowPhase.DESCEND;
                beginControlledDescent(landingTarget);
            }
        }

        @Nullable
        private class_243 followPocket() {
            if (owner == null) return null;
            if (recallJourney) {
                return DragonRecallServerService.recallLandingTarget(GronckleEntity.this, owner);
            }
            // The pocket offset follows the smoothed owner heading and this dragon's follow slot,
            // and is then reserved within a radius of 8.
            DragonFollowRules.HorizontalOffset offset = DragonFollowRules.followPocketOffset(pocketYaw, followSlot);
            return DragonAirborneFollow.reservePocket(owner, autonomousNavigation,
                    new class_243(owner.method_23317() + offset.x(), owner.method_23318(), owner.method_23321() + offset.z()), 8.0,
                    phase != OwnerFollowPhase.GROUND && phase != OwnerFollowPhase.DEPARTURE);
        }

        private void updatePocketHeading() {
            if (owner == null) return;
            class_243 currentOwnerPosition = owner.method_19538();
            double deltaX = currentOwnerPosition.field_1352 - lastOwnerPosition.field_1352;
            double deltaZ = currentOwnerPosition.field_1350 - lastOwnerPosition.field_1350;
            boolean meaningfulMovement = DragonFollowRules.hasMeaningfulOwnerMovement(deltaX, deltaZ);
            ownerMovementGraceTicks = DragonFollowRules.nextOwnerMovementGraceTicks(
                    ownerMovementGraceTicks, meaningfulMovement);
            if (meaningfulMovement) {
                // The yaw is only steered while the owner moves meaningfully, so small jitter
                // keeps the current pocket heading.
                pocketYaw = DragonFollowRules.smoothPocketYaw(pocketYaw,
                        DragonFollowRules.movementYawDegrees(deltaX, deltaZ));
            }
            // The last position is updated on every call, so each delta covers only one tick of
            // owner movement.
            lastOwnerPosition = currentOwnerPosition;
        }

        private boolean hasClearDirectGroundRoute(class_243 pPocket) {
            if (!DragonFollowRules.isLevelGroundFollowTarget(pPocket.field_1351 - method_23318())) {
                return false;
            }
            class_243 planarOffset = new class_243(pPocket.field_1352 - method_23317(), 0.0, pPocket.field_1350 - method_23321());
            // Routes longer than 48 blocks on the horizontal plane are never treated as direct
            // ground routes; this compares squared lengths, 2304.
            if (planarOffset.method_1027() > 48.0 * 48.0) return false;
            return method_37908().method_8587(GronckleEntity.this,
                    method_5829().method_18804(planarOffset))
                    && DragonGroundNavigation.groundPassage(GronckleEntity.this, method_19538(), pPocket,
                    new DragonBodyPassage.ProbeBudget(8_192L)) == null;
        }

        // Terrain is re-sampled every 20 ticks, or sooner once the pocket has moved 8 or more blocks.
        private boolean cachedTerrainObstruction(class_243 pPocket) {
            // An unset pocket is detected by reference identity with the shared zero vector, so
            // the first call always samples. 64.0 is a squared distance, so a pocket shift of 8 or
            // more blocks forces a fresh sample.
            boolean movedSubstantially = terrainCheckPocket == class_243.field_1353 || terrainCheckPocket.method_1025(pPocket) >= 64.0;
            if (terrainCheckTicks > 0 && !movedSubstantially) {
                terrainCheckTicks--;
            } else {
                cachedTerrainObstruction = hasGenuineTerrainObstruction(pPocket);
                terrainCheckPocket = pPocket;
                terrainCheckTicks = 20;
            }
            return cachedTerrainObstruction;
        }

        private boolean hasGenuineTerrainObstruction(class_243 pPocket) {
            double horizontalDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), pPocket.field_1352, pPocket.field_1350);
            // Nearby targets are never treated as obstructed: under 8 blocks of height difference
            // and under 24 blocks horizontally, 576 squared, the scan is skipped.
            if (Math.abs(pPocket.field_1351 - method_23318()) < 8.0 && horizontalDistanceSquared < 24.0 * 24.0) {
                return false;
            }
            double horizontalDistance = Math.sqrt(horizontalDistanceSquared);
            // One sample per 4 blocks, rounded up, with at least two, so a 30-block route takes 8
            // samples and a 5-block route takes 2.
            int samples = Math.max(2, class_3532.method_15384(horizontalDistance / 4.0));
            double previousTerrainY = method_37908().method_8624(
                    net.minecraft.class_2902.class_2903.field_13203, method_24515().method_10263(), method_24515().method_10260());
            // The starting terrain height is raised to the dragon's own Y, so the first step is
            // measured from wherever is higher.
            previousTerrainY = Math.max(previousTerrainY, method_23318());
            double maximumRiseAboveRoute = 0.0;
            double maximumTerrainStep = 0.0;
            for (int sample = 1; sample <= samples; sample++) {
                double progress = (double) sample / samples;
                int x = class_3532.method_15357(class_3532.method_16436(progress, method_23317(), pPocket.field_1352));
                int z = class_3532.method_15357(class_3532.method_16436(progress, method_23321(), pPocket.field_1350));
                class_2338 probe = new class_2338(x, method_24515().method_10264(), z);
                // Unloaded columns are skipped, so they add nothing to either maximum and do not
                // move the previous height forward.
                if (!method_37908().method_22340(probe)) continue;
                double terrainY = method_37908().method_8624(
                        net.minecraft.class_2902.class_2903.field_13203, x, z);
                // This is the height of the straight line from the dragon to the pocket at this
                // sample; a positive rise means terrain stands above that line.
                double directRouteY = class_3532.method_16436(progress, method_23318(), pPocket.field_1351);
                maximumRiseAboveRoute = Math.max(maximumRiseAboveRoute, terrainY - directRouteY);
                maximumTerrainStep = Math.max(maximumTerrainStep, Math.abs(terrainY - previousTerrainY));
                previousTerrainY = terrainY;
            }
            return DragonFollowRules.isGenuineTerrainObstruction(horizontalDistanceSquared,
                    maximumRiseAboveRoute, maximumTerrainStep, pPocket.field_1351 - method_23318());
        }

        @Nullable
        private class_243 findFollowLandingTarget() {
            class_243 pocket = followPocket();
            if (pocket == null || owner == null) return null;
            // During a recall the recall target is used as is, without searching nearby.
            if (recallJourney) return pocket;
            class_243 target = findLandingAround(class_3532.method_15357(pocket.field_1352),
                    class_3532.method_15357(pocket.field_1350));
            if (target != null) return target;
            // As a fallback the search is repeated around the dragon's own block column.
            return findLandingAround(method_24515().method_10263(), method_24515().method_10260());
        }

        @Nullable
        private class_243 findLandingAround(int pCenterX, int pCenterZ) {
            class_243 comparableHeight = findLandingAround(pCenterX, pCenterZ, true);
            // Spots at a height comparable to the owner are tried first, and any reachable height
            // is accepted only if none is found.
            return comparableHeight != null ? comparableHeight : findLandingAround(pCenterX, pCenterZ, false);
        }

        @Nullable
        private class_243 findLandingAround(int pCenterX, int pCenterZ, boolean pComparableHeight) {
            for (GronckleLandingSearch.Offset offset
                    : GronckleLandingSearch.candidates(16)) {
                class_243 candidate = tryFollowLanding(pCenterX + offset.x(), pCenterZ + offset.z(), pComparableHeight);
                if (candidate != null) return candidate;
            }
            return null;
        }

        @Nullable
        private class_243 tryFollowLanding(int pX, int pZ, boolean pComparableHeight) {
            if (owner == null) return null;
            // The probe uses the dragon's own Y, so loading is checked only for that column.
            class_2338 probe = new class_2338(pX, method_24515().method_10264(), pZ);
            if (!GronckleEntity.this.method_37908().method_22340(probe)) return null;
            // Spots whose block centre is within 5.5 blocks of the owner horizontally are refused,
            // so the dragon never lands on top of the owner.
            if (horizontalDistanceSquared(pX + 0.5, pZ + 0.5, owner.method_23317(), owner.method_23321()) < 5.5 * 5.5) {
                return null;
            }
            class_243 candidate = tryNearbyLandingTarget(pX, pZ);
            return candidate == null || (pComparableHeight
                    && !DragonFollowRules.isGroundFollowHeight(candidate.field_1351 - owner.method_23318()))
                    ? null : candidate;
        }
        private int groundPursuitTicks;
        private boolean groundRunning;
        private int groundRunMinimumTicks;
        private boolean waterEscapeToOwnerBank;

        private CommandFollowOwnerGoal(boolean pRecallJourney) {
            recallJourney = pRecallJourney;
            method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406, class_4134.field_18407));
        }

        public boolean method_6266() {
            // Stop following once a descent has begun.
            if (phase == OwnerFollowPhase.DESCEND
                    || getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND) return false;
            if (!canFollow(owner)) return false;
            // On the ground, following ends when the owner is not flying, the dragon stands on
            // supported dry ground with no water escape pending, and the follow rules say ground
            // pursuit should not go on.
            if (phase == OwnerFollowPhase.GROUND && !DragonAirborneFollow.isFlying(owner)
                    && hasAutonomousLandingSupport() && !method_5816()
                    && !waterEscapeToOwnerBank && !DragonFollowRules.shouldContinueGroundFollow(
                            method_5858(owner),
                            DragonRecallServerService.isApproachingOwner(GronckleEntity.this, owner),
                            owner.method_23318() - method_23318(),
                            owner.method_24828())) return false;
            // Airborne phases continue only while autonomous flight is allowed and the flight
            // phase is not grounded; ground and departure always continue once the checks above
            // pass.
            return phase == OwnerFollowPhase.GROUND
                    || phase == OwnerFollowPhase.DEPARTURE
                    || (canUseAutonomousFlight() && getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED);
        }

        @Override
        public void method_6269() {
            airborneHover.reset();
            groundRecovery.reset();
            groundRetargetTicks = 0; terrainCheckTicks = 0; cachedTerrainObstruction = false;
            // With no owner yet the last known position falls back to the origin and the pocket
            // heading to the dragon's own yaw.
            lastOwnerPosition = owner == null ? class_243.field_1353 : owner.method_19538();
            pocketYaw = owner == null ? method_36454() : owner.method_36454();
            // The slot depends on the dragon's UUID hash, so each dragon keeps the same slot each
            // time the goal starts.
            followSlot = DragonFollowRules.followSlot(method_5667().hashCode());
            holdingPocket = false;
            restingNearOwner = false;
            waterEscapeToOwnerBank = false;
            ownerMovementGraceTicks = 0;
            groundPursuitTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;

            // A dragon already flagged as flying, or one recalled with no landing support beneath
            // it, starts straight in catch-up flight rather than walking first.
            if (field_6011.method_12789(AI_FLYING) || (recallJourney && !hasAutonomousLandingSupport())) {
                beginCatchUpFlight();
                return;
            }
            if (DragonAirborneFollow.shouldTakeOff(owner, method_23318())
                    || shouldTakeImmediateWaterFollowFlight(owner)) { beginCatchUpFlight(); return; }
            phase = OwnerFollowPhase.GROUND;
            beginOfferingGroundMovement();
        }

        @Override
        public void method_6268() {
            // A recall renews its navigation ownership every tick.
            if (recallJourney) autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RECALL, 4);
            owner = method_35057();
            if (owner == null) return;
            airborneHover.observeOwner(DragonAirborneFollow.isFlying(owner), owner.method_19538(), DragonAirborneFollow.velocity(owner));
            updatePocketHeading();

            // An owner who takes off while the dragon is approaching to land cancels the landing
            // and sends it back into catch-up flight.
            if (DragonAirborneFollow.isFlying(owner) && phase == OwnerFollowPhase.APPROACH) {
                beginCatchUpFlight();
            }

            switch (phase) {
                case GROUND -> tickGroundFollow();
                case DEPARTURE -> tickGroundDeparture();
                case FLIGHT -> tickCatchUpFlight();
                case APPROACH -> tickLandingApproach();
                // While descending, the descent is re-issued every tick toward the stored landing
                // target.
                case DESCEND -> beginControlledDescent(landingTarget);
            }
        }

        @Override
        public void method_6270() {
            airborneHover.reset();
            groundRecovery.reset();
            // Every follow field is reset to its starting value so the next start cannot reuse an
            // old target, pocket or run state.
            finishAutonomousMovement();
            owner = null;
            phase = OwnerFollowPhase.GROUND;
            landingTarget = class_243.field_1353; landingApproachTarget = class_243.field_1353;
            terrainCheckPocket = class_243.field_1353; terrainCheckTicks = 0;
            cachedTerrainObstruction = false;
            lastOwnerPosition = class_243.field_1353;
            holdingPocket = false;
            restingNearOwner = false;
            waterEscapeToOwnerBank = false;
            ownerMovementGraceTicks = 0;
            groundPursuitTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;
        }

        @Override
        public boolean method_38846() { return true; }

        private boolean canFollow(@Nullable class_1309 pOwner) {
            // The goal's recall flag must match the server's recall state, so the recall goal and
            // the ordinary follow goal never run at the same time.
            return pOwner != null && recallJourney == DragonRecallServerService.isApproachingOwner(GronckleEntity.this, pOwner)
                && !BdaDragonTargeting.isBolaRestrained(GronckleEntity.this) && pOwner.method_5805() && (!(pOwner instanceof class_1657 player) || !player.method_7325())
                && getCommand() == DragonCommand.FOLLOW
                && !method_24345() && !method_5782() && !method_6479()
                && pendingFeedPlayer == null && pendingBondPlayer == null
                && method_5968() == null;
        }

        private boolean shouldTakeImmediateWaterFollowFlight(@Nullable class_1309 pOwner) {
            return canUseAutonomousFlight()
                    && (method_5816() || pOwner != null
                    && DragonFollowRules.shouldTakeImmediateWaterFollowFlight(
                            pOwner.method_5816(),
                            pOwner.method_24828(),
                            pOwner.method_37908().method_8316(pOwner.method_24515().method_10074()).method_15767(class_3486.field_15517),
                            pOwner.method_37908().method_8316(pOwner.method_24515().method_10084()).method_15767(class_3486.field_15517),
                            DragonConfigValues.oceanFollowFlight()
                    ));
        }

        private void tickGroundFollow() {
            if (owner == null) return;
            if (DragonAirborneFollow.shouldTakeOff(owner, method_23318()) && canUseAutonomousFlight()
                    && !autonomousNavigation.departureFailed()) {
                beginCatchUpFlight();
                return;
            }
            boolean immediateWaterFlight = shouldTakeImmediateWaterFollowFlight(owner);
            if (immediateWaterFlight) {
                beginCatchUpFlight();
                return;
            }
            // Without landing support the dragon cannot walk, so the flying flag is cleared and it
            // stops there for this tick.
            if (!hasAutonomousLandingSupport()) {
                field_6011.method_12778(AI_FLYING, false);
                method_5875(false);
                return;
            }
            if (!usingOfferingGroundMovement) beginOfferingGroundMovement();
            class_243 pocket = followPocket();
            if (pocket == null) return;
            double ownerDistanceSquared = method_5858(owner);
            double pocketDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), pocket.field_1352, pocket.field_1350);

            boolean recalling = DragonRecallServerService.isApproachingOwner(
                    GronckleEntity.this, owner);
            // Resting is hysteretic: the previous resting state is passed back in, so the dragon
            // does not flip between stopping and moving at the edge of range.
            restingNearOwner = DragonFollowRules.shouldRestNearOwner(
                    restingNearOwner, ownerDistanceSquared,
                    owner.method_23318() - method_23318(),
                    ownerMovementGraceTicks > 0, recalling, method_6057(owner));
            if (restingNearOwner) {
                stopAtFollowPocket();
                return;
            }

            // 200 blocks is compared squared so no square root is needed; beyond this range the
            // terrain-obstruction probe is skipped and the distance alone decides flight.
            boolean beyondCatchUpRange = ownerDistanceSquared >= 200.0 * 200.0;
            // The terrain probe uses a cached result and runs only in range and when no landing
            // ground-lock is active.
            boolean terrainObstruction = !beyondCatchUpRange
                    && autonomousLandingGroundLockTicks == 0
                    && cachedTerrainObstruction(pocket);
            if (autonomousLandingGroundLockTicks == 0 && !autonomousNavigation.departureFailed()
                    && ((recallJourney && DragonFollowRules.shouldTakeRecallFlight(ownerDistanceSquared))
                    || DragonFollowRules.shouldTakeCatchUpFlight(ownerDistanceSquared, terrainObstruction))) {
                beginCatchUpFlight();
                return;
            }

            boolean recallArrived = recallJourney
                    && DragonRecallServerService.hasReachedOwner(GronckleEntity.this, owner);
            boolean pocketAtGroundHeight = DragonFollowRules.isGroundFollowHeight(
                    pocket.field_1351 - method_23318());
            // Holding a reached pocket stops the dragon until, for a recall, the owner is no
            // longer reached, or otherwise the pocket leaves ground height or moves far enough to
            // resume; this gap between reach and resume keeps it from jittering.
            if (holdingPocket) {
                if (recallJourney ? recallArrived
                        : pocketAtGroundHeight
                                && !DragonFollowRules.shouldResumeGroundFollow(pocketDistanceSquared)) {
                    stopAtFollowPocket();
                    return;
                }
                holdingPocket = false;
                restingNearOwner = false;
            } else if (recallJourney ? recallArrived
                    : pocketAtGroundHeight && DragonFollowRules.hasReachedFollowPocket(pocketDistanceSquared)) {
                holdingPocket = true;
                stopAtFollowPocket();
                return;
            }

            // A dragon stuck on the ground while the owner stands on the ground may lift off to
            // recover, but not during a landing ground-lock or after a failed departure.
            if (canUseAutonomousFlight() && autonomousLandingGroundLockTicks == 0
                    && !autonomousNavigation.departureFailed() && owner.method_24828()
                    && groundRecovery.shouldRecover(GronckleEntity.this, pocket)) {
                beginCatchUpFlight();
                return;
            }
            ++groundPursuitTicks;
            DragonFollowRules.GroundRunIntent runIntent =
                    DragonFollowRules.nextGroundRunIntent(groundRunning,
                            groundRunMinimumTicks, owner.method_5624(), ownerDistanceSquared,
                            groundPursuitTicks);
            // On a recall the dragon runs whenever it is more than 4 blocks from the pocket,
            // ignoring the run intent, while the intent's minimum-tick countdown is still carried
            // forward.
            groundRunning = recallJourney ? pocketDistanceSquared > 4.0 * 4.0 : runIntent.running();
            groundRunMinimumTicks = runIntent.minimumTicksRemaining();
            double speed = groundRunning ? 1.05 : 0.70;

            // A clear straight route is steered to directly at the dragon's own height and resets
            // the repath timer; otherwise the pathfinder is asked again only every 14 ticks.
            if (hasClearDirectGroundRoute(pocket)) {
                method_5942().method_6340();
                method_5962().method_6239(
                        pocket.field_1352, method_23318(), pocket.field_1350, speed);
                groundRetargetTicks = 14;
            } else if (--groundRetargetTicks <= 0) {
                groundRetargetTicks = 14;
                method_5942().method_6337(
                        pocket.field_1352, pocket.field_1351, pocket.field_1350, speed);
            }
            // Radians to degrees, float precision.
            float ownerYaw = (float) (class_3532.method_15349(
                    owner.method_23321() - method_23321(),
                    owner.method_23317() - method_23317()) * 57.2957763671875) - 90.0F;
            // Glancing is gated by the tick count and the UUID hash, so dragons glance at
            // different moments instead of together.
            if (DragonFollowRules.shouldGlanceAtOwner(field_6012, method_5667().hashCode(),
                    ownerYaw - method_36454())) {
                method_5988().method_6226(owner, 10.0F, 10.0F);
            }
        }

        private void stopAtFollowPocket() {
            groundRecovery.reset();
            groundPursuitTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;
            // Stopping only takes place when the navigation grants a ground hold; if not, movement
            // this tick is left as it was.
            if (!autonomousNavigation.holdPosition(
                    DragonNavigationSnapshot.Owner.FOLLOW,
                    DragonNavigationSnapshot.Mode.GROUND,
                    DragonNavigationSnapshot.Phase.ARRIVAL)) return;
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            class_243 motion = autonomousNavigation.integrationVelocity();
            // Horizontal momentum is damped to 55% per tick so the dragon eases to a stop;
            // vertical motion is kept so gravity still applies.
            method_18800(motion.field_1352 * 0.55, motion.field_1351, motion.field_1350 * 0.55);
        }

        private void beginCatchUpFlight() {
            groundRecovery.reset();
            if (!canUseAutonomousFlight()) {
                phase = OwnerFollowPhase.GROUND;
                enforceLifeStageFlightGate();
                return;
            }
            // Taking off from dry, supported ground needs a clear departure; when the spot is not
            // clear the goal runs a departure phase first, which calls back into this method once
            // the departure is prepared.
            if (!method_5816() && hasAutonomousLandingSupport()
                    && !autonomousNavigation.departureClearHere()) {
                phase = OwnerFollowPhase.DEPARTURE;
                tickGroundDeparture();
                return;
            }
            restoreDefaultMovement();
            phase = OwnerFollowPhase.FLIGHT;
            landingTarget = class_243.field_1353; landingApproachTarget = class_243.field_1353;
            // Flight that starts from water is remembered so the dragon heads for the owner's bank
            // instead of landing back in the water.
            if (method_5816()) waterEscapeToOwnerBank = true;
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
            class_243 motion = method_18798();
            // Downward motion is zeroed at takeoff so the first flight tick does not keep sinking;
            // horizontal motion is kept.
            method_18800(motion.field_1352, Math.max(motion.field_1351, 0.0), motion.field_1350);
        }

        private void tickGroundDeparture() {
            class_243 pocket = followPocket();
            if (pocket == null) return;
            if (!usingOfferingGroundMovement) beginOfferingGroundMovement();
            if (autonomousNavigation.prepareDeparture(
                    DragonNavigationSnapshot.Owner.FOLLOW, cachedGroundNavigation, pocket)) {
                beginCatchUpFlight();
            } else if (autonomousNavigation.poweredDepartureInProgress()) {
                field_6011.method_12778(AI_FLYING, true);
                setFlightPhase(GronckleFlightRules.FlightPhase.TAKEOFF);
                method_5875(true);
            } else if (autonomousNavigation.departureFailed()) {
                phase = OwnerFollowPhase.GROUND;
                groundRetargetTicks = 0;
            }
        }

        private void tickCatchUpFlight() {
            if (owner == null) return;
            // The water escape flag is kept according to the rules and dropped as soon as the
            // owner is flying and the dragon is out of the water.
            waterEscapeToOwnerBank = GronckleRules.retainsWaterFollowEscape(
                    waterEscapeToOwnerBank, method_5816());
            if (DragonAirborneFollow.isFlying(owner) && !method_5816()) {
                waterEscapeToOwnerBank = false;
            }
            double horizontalOwnerDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(),
                    owner.method_23317(), owner.method_23321());

            if (waterEscapeToOwnerBank) {
                if (GronckleRules.shouldHandoffWaterFollowToOwnerBank(
                                waterEscapeToOwnerBank, method_5816())
                        && DragonFollowRules.shouldBeginLanding(horizontalOwnerDistanceSquared)
                        && beginLandingNearOwnerBank()) {
                    waterEscapeToOwnerBank = false;
                    return;
                }
                int ownerX = class_3532.method_15357(owner.method_23317());
                int ownerZ = class_3532.method_15357(owner.method_23321());
                int ownerSurfaceY = method_37908().method_8624(
                        class_2902.class_2903.field_13203, ownerX, ownerZ);
                // Cruise height over the owner's bank is at least 8 blocks above both the owner
                // and the highest surface in that column, so the approach clears the terrain.
                double ownerCruiseY = Math.max(
                        owner.method_23318() + 8.0, ownerSurfaceY + 8.0);
                retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                flyDirectlyTo(new class_243(owner.method_23317(), ownerCruiseY,
                        owner.method_23321()), 1.15);
                return;
            }

            // Only an owner on the ground, with no water flight needed and no landing support
            // under the dragon, within landing range starts a landing near the pocket.
            if (!DragonAirborneFollow.isFlying(owner)
                    && !shouldTakeImmediateWaterFollowFlight(owner)
                    && !hasAutonomousLandingSupport()
                    && DragonFollowRules.shouldBeginLanding(horizontalOwnerDistanceSquared)
                    && beginLandingNearFollowPocket()) {
                return;
            }

            class_243 pocket = followPocket();
            if (pocket == null) {
                // With no pocket and the owner flying, the dragon hovers in place at 65% of its
                // current velocity, constrained by the navigation.
                if (DragonAirborneFollow.isFlying(owner) && !method_24828()
                        && !method_5816() && !autonomousNavigation.departureInProgress()
                        && retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.HOVER)
                        && autonomousNavigation.holdPosition(
                                autonomousNavigationOwner(),
                        DragonNavigationSnapshot.Mode.AIR,
                        DragonNavigationSnapshot.Phase.ARRIVAL)) {
                    method_5942().method_6340();
                    method_5962().method_6239(method_23317(), method_23318(),
                            method_23321(), 0.0);
                    method_18799(autonomousNavigation.constrainVelocity(
                            autonomousNavigation.integrationVelocity().method_1021(0.65), false));
                }
                return;
            }

            if (recallJourney && DragonAirborneFollow.isFlying(owner)) {
                // A recalled dragon aims 2 blocks above the pocket while the owner flies.
                pocket = pocket.method_1031(0.0, 2.0, 0.0);
            }

            pocket = DragonAirborneFollow.target(owner, pocket);
            int targetX = class_3532.method_15357(pocket.field_1352);
            int targetZ = class_3532.method_15357(pocket.field_1350);
            int surfaceY = method_37908().method_8624(
                    class_2902.class_2903.field_13203, targetX, targetZ);
            // The cruise height follows a flying owner's pocket, or is 8 blocks above a grounded
            // owner, and never below 8 above the target's surface.
            double cruiseY = Math.max(DragonAirborneFollow.isFlying(owner)
                    ? pocket.field_1351 : owner.method_23318() + 8.0, surfaceY + 8.0);

            // Hover handling near the target takes this tick over when it applies; otherwise the
            // dragon cruises toward the target.
            if (tickAirborneHover(new class_243(
                    pocket.field_1352, cruiseY, pocket.field_1350))) {
                return;
            }
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
            flyDirectlyTo(new class_243(
                    pocket.field_1352, cruiseY, pocket.field_1350), 1.15);
        }

        @Override
        public boolean method_6264() {
            class_1309 candidate = method_35057();
            if (!canFollow(candidate) || getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND) return false;
            boolean activeFlight = field_6011.method_12789(AI_FLYING);
            boolean immediateWaterFlight = shouldTakeImmediateWaterFollowFlight(candidate);
            // Outside recall, a dragon that is on the ground, not flying, and not escaping water
            // does not start this airborne follow.
            if (!recallJourney && !activeFlight && !hasAutonomousLandingSupport() && !immediateWaterFlight) return false;
            if (!activeFlight && !immediateWaterFlight && !DragonAirborneFollow.shouldTakeOff(candidate, method_23318())
                    && !recallJourney && !DragonFollowRules.shouldStartFollow(method_5858(candidate),
                            candidate.method_23318() - method_23318(), candidate.method_24828())) return false;
            owner = candidate;
            return true;
        }

    }

	@Override public DragonAutonomousNavigation dragonNavigation() { return autonomousNavigation; }

	@Override public DragonAwareness dragonAwareness() { return awareness; }

	// Picks which behaviour currently owns navigation, in priority order.
	@Override
	public DragonNavigationSnapshot.Owner autonomousNavigationOwner() {
		// Order decides ownership when several states hold at once: a rider beats everything,
		// juvenile panic beats water escape, and a sit command on a tamed dragon beats an active
		// combat target. Roaming is the fallback when nothing else claims navigation.
		if (method_5782()) return DragonNavigationSnapshot.Owner.MOUNTED;
		if (juvenilePanic != null && juvenilePanic.running()) return DragonNavigationSnapshot.Owner.RETREAT;
		// Being in water claims navigation even when the emergency escape flag is not set.
		if (emergencyWaterEscapeActive || method_5816()) return DragonNavigationSnapshot.Owner.WATER_ESCAPE;
		// SIT and FOLLOW only count for tamed dragons; a wild dragon holding either command value
		// falls through to the later checks.
		if (method_6181() && getCommand() == DragonCommand.SIT) return DragonNavigationSnapshot.Owner.COMMAND_LAND;
		// Any current target puts combat ahead of taming, so a taming session cannot steer the
		// dragon while it has a target.
		if (method_5968() != null) return DragonNavigationSnapshot.Owner.COMBAT;
		if (hasActiveTamingSession()) return DragonNavigationSnapshot.Owner.TAMING;
		// The retreat state is asked with the world's current time, so escaping ends once that
		// time passes whatever window the state holds.
		if (territorialRetreat != null && territorialRetreat.escaping(method_37908().method_8510())) return DragonNavigationSnapshot.Owner.RETREAT;
		if (method_6181() && getCommand() == DragonCommand.FOLLOW) return DragonNavigationSnapshot.Owner.FOLLOW;
		return DragonNavigationSnapshot.Owner.ROAM;
	}

	@Override public DragonBolaRecovery bolaRecovery() { return bolaRecovery; }

	/**
	 * The ground-only fields stay null here; only the flying navigation, if the superclass built
	 * one, and a new flight move control are cached. The flight move control replaces the default
	 * one before any goal or tick runs, so the entity always starts with flight movement steering
	 * it.
	 */
	public GronckleEntity(class_1299<? extends GronckleEntity> type, class_1937 world) { super(type, world); if (field_6189 instanceof class_1407 flyingNavigation) cachedFlyingNavigation = flyingNavigation; cachedFlyingMoveControl = new GronckleFlightMoveControl(); field_6207 = cachedFlyingMoveControl; }

	/**
	 * Base mob attributes; health is 90 and follow range 32, with ground movement speed 0.23 next
	 * to flying speed 0.34.
	 */
	public static class_5132.class_5133 createAttributes() { return class_1308.method_26828().method_26868(class_5134.field_23716, 90.0D).method_26868(class_5134.field_23717, 32.0D).method_26868(class_5134.field_23719, 0.23D).method_26868(class_5134.field_23720, 0.34D).method_26868(class_5134.field_47761, 1.25D).method_26868(class_5134.field_23721, 9.0D).method_26868(class_5134.field_23722, 1.65D).method_26868(class_5134.field_23724, 16.0D).method_26868(class_5134.field_23725, 8.0D).method_26868(class_5134.field_23718, 0.55D).method_26868(class_5134.field_49079, 64.0D); }

	public static boolean checkSpawnRules(class_1299<? extends class_1429> type, class_1936 world, class_3730 reason, class_2338 pos, class_5819 random) {
		// The configured natural-spawn setting is checked first, so no block lookups happen when
		// spawns are turned off for this reason.
		if (!DragonEntity.allowsConfiguredNaturalSpawn(DragonConfigValues.naturalGronckleSpawns(), reason)) return false;
		// The height band is inclusive at both ends: y 62 and y 319 both pass, while 61 and 320
		// are rejected.
		if (pos.method_10264() < 62 || pos.method_10264() > 319) return false;
		// The block below is the supporting ground for the spawn.
		class_2338 groundPos = pos.method_10074();
		class_2680 ground = world.method_8320(groundPos);
		// Either the spawn reason passes the check on the reason alone, or the sky light at the
		// position must be above 8. In both cases the block below must hold no fluid and have a
		// non-empty collision shape. The spawn block must hold no fluid, and the spawn block and
		// the one above it must both have empty collision shapes, leaving two clear blocks of
		// headroom.
		return (class_3730.method_54987(reason) || world.method_22335(pos, 0) > 8) && ground.method_26227().method_15769() && !ground.method_26220(world, groundPos).method_1110() && world.method_8316(pos).method_15769() && world.method_8320(pos).method_26220(world, pos).method_1110() && world.method_8320(pos.method_10084()).method_26220(world, pos.method_10084()).method_1110();
	}

}
