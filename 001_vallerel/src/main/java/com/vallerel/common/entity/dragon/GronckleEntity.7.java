package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import net.minecraft.class_1313;
import net.minecraft.class_1321;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
	private static final class_2940<Byte> REST = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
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
	private int restTicks;
	private int mountedBoostInputLeaseTicks;
	private int mountedBoostInputCooldownTicks;
	private int mountedBoostRechargeDelayTicks;
	private int mountedBarrelRollDurationTicks;
	private int mountedBarrelRollTicksRemaining;
	private int mountedBarrelRollCooldownTicks;
	private float mountedBarrelRollProgressO;
	private DragonSpeciesFlightAnimationRules.Route lastMountedFlightAnimationRoute = DragonSpeciesFlightAnimationRules.Route.FLY;
	private long mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;
	@Nullable
	private class_243 mountedDepartureLift;
	@Nullable
	private class_243 mountedDepartureExit;
	private int mountedDepartureTicks;
	private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0, 0.0, 0.0, 0.0F);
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

}
