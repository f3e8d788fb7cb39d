package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.internal.BDAResource;

import java.util.ArrayDeque;
import java.util.UUID;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1335;
import net.minecraft.class_1407;
import net.minecraft.class_1409;
import net.minecraft.class_1429;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1799;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5819;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603, DragonThreat,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource,
        DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
	private static final double GROUND_WALK_MODIFIER = 0.85D;
	private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
	private final DragonAwareness awareness = new DragonAwareness();
	private final DragonTerritorialRetreatState territorialRetreat = new DragonTerritorialRetreatState();
	private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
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
	private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Byte> FLIGHT_PHASE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private final DragonMountedRest mountedRest = new DragonMountedRest();
	private static final class_2940<Boolean> MOUNTED_RESTING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y = class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
	private static final class_2940<Boolean> MOUNTED_LANDING_ACTIVE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA_MAXIMUM = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> MOUNTED_BOOST_ACTIVE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Byte> MOUNTED_BARREL_ROLL_DIRECTION = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Float> MOUNTED_BARREL_ROLL_PROGRESS = class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
	private static final class_2940<Boolean> BLINKING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> BLINK_SEQUENCE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> SADDLED = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> ALLOW_WATER_MOUNTING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Byte> COMMAND = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Byte> LIFE_STAGE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Integer> APPEARANCE_IDENTITY_HASH = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> BOLA_RESTRAINED = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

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
	/**
	 * Used as a cap on motion per tick, in blocks.
	 */
	private static final double MAXIMUM_SAFE_MOTION = 1.6D;
	/**
	 * Each probe distance doubles the one before, from half a block out to 8 blocks.
	 */
	private static final double[] MOUNTED_GROUND_CLEARANCE_PROBES = {0.5, 1.0, 2.0, 4.0, 8.0};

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
	private int unsupportedAirTicks;
	private boolean recoveringPartialLandingContact;
	/**
	 * Integer.MIN_VALUE stands for "never", so the first synced sequence differs from it and is
	 * presented.
	 */
	private int lastPresentedActionSequence = Integer.MIN_VALUE;
	private int lastPresentedBlinkSequence = Integer.MIN_VALUE;
	private float mountedBarrelRollProgressO;
	private DragonSpeciesFlightAnimationRules.Route lastMountedFlightAnimationRoute =
			DragonSpeciesFlightAnimationRules.Route.FLY;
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
	private int dragonLifeStageTicks;
	private DragonJuvenilePanicGoal juvenilePanic;
	private DragonLifeStage cachedLifeStage = DragonLifeStage.BROAD_WING;
	private long hatchAppearanceSeed;
	private boolean hasHatchAppearanceSeed;
	private boolean profilePreviewMode;
	/**
	 * NaN marks that no player distance has been measured yet; any comparison against NaN is
	 * false.
	 */
	private double lastPlayerDistance = Double.NaN;
	private @Nullable UUID lastDistancePlayer;
	private @Nullable UUID currentTamer;
	private @Nullable UUID wildEncounterPlayer;
	private int naturalCombatInterruptionTicks;
	private @Nullable UUID autonomousRangedTarget;
	private @Nullable UUID blockedCombatTarget;
	private int blockedCombatTargetTicks;
	private @Nullable UUID pendingFeedPlayer;
	private @Nullable UUID pendingFeedOffering;
	private @Nullable UUID ignoredCanceledFeedOffering;
	private @Nullable UUID pendingBondPlayer;
	private @Nullable UUID pendingInvitationPlayer;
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
	private @Nullable class_243 mealInteractionPosition;
	private @Nullable UUID mealInteractionPlayer;
	private float mealInteractionYaw;
	private boolean usingOfferingGroundMovement;
	private @Nullable class_1409 cachedGroundNavigation;
	private @Nullable class_1407 cachedFlyingNavigation;
	private @Nullable class_1335 cachedGroundMoveControl;
	private @Nullable GronckleFlightMoveControl cachedFlyingMoveControl;
	private @Nullable class_243 controlledLandingHint;
	private int poweredDescentMotionTick = Integer.MIN_VALUE;
	private boolean managedLandingGoalActive;
	private final ArrayDeque<String> autonomousLavaAttempts = new ArrayDeque<>();
	private AnimatableInstanceCache<?> entityAnimationCache;

	/**
	 * Snapshot of one lava release, stored in lastLavaRelease; target is null when the release had
	 * no target.
	 */
	public record LavaReleaseObservation(int entityTick, boolean mounted,
			class_243 mouth, class_243 aimPoint, class_243 velocity,
			class_243 aimOrigin, @Nullable UUID target) {
		@Override
		public @Nullable UUID target() {
			return target;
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
