package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603,
		DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
		DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
		DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
	private final DragonMountedRest mountedRest = new DragonMountedRest();
	private static final class_2940<Boolean> MOUNTED_SIT_LANDING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> MOUNTED_RESTING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> MOUNTED_MOTION_ACTIVE = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
	private class_243 mountedDepartureLift;
	private class_243 mountedDepartureExit;
	private int mountedDepartureTicks;
	private boolean mountedDepartureStanceLift;
	private double mountedDepartureLaunchTargetY = Double.NaN;
	private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
	private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
	private static final class_2940<Boolean> MOUNTED_WATER_LAUNCH = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
	private static final class_2940<Float> MOUNTED_BANK_TARGET_DEGREES = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
	private static final class_2940<Integer> MOUNTED_LANDING_ANIMATION_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
	private int substantialSupportCheckTick = Integer.MIN_VALUE;
	private boolean sitLandingDescending;
	private class_243 sitLandingTarget = class_243.field_1353;
	private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0D, 0.0D, 0.0D, 0.0F);

	public record MountedTakeoffReadiness(boolean serverSide, boolean riderPresent, boolean correctVehicle,
			boolean primaryPassenger, boolean ownerControlReady, boolean riderAlive, boolean dragonAlive,
			boolean clearOfLava, boolean launchSurface, boolean inWater, boolean airborne, boolean alreadyFlying,
			int takeoffTicksRemaining, boolean verticalDepartureClear, boolean forwardDepartureClear) {
		public boolean authorized() {
			return serverSide && riderPresent && correctVehicle && primaryPassenger && ownerControlReady && riderAlive
					&& dragonAlive && clearOfLava;
		}

		public boolean ready() {
			return serverSide && riderPresent && correctVehicle && primaryPassenger && ownerControlReady && riderAlive
					&& dragonAlive && clearOfLava && NightFuryFlightRules.canAcceptMountedTakeoff(launchSurface,
							inWater, airborne, alreadyFlying, verticalDepartureClear);
		}
	}

	private record MountedDepartureClearance(boolean verticalClear, boolean forwardClear) {}

	private enum FlightPresentation {
		NONE,
		FLY,
		GLIDE,
		RECOVERY_GLIDE,
		HOVER,
		DIVE
	}

	@Override
	public boolean method_5787() {
		// During a departure hop only the server controls movement, and only for a player riding
		// this dragon who may control it; the mounted-flight check below is skipped.
		if ((Boolean) method_5841().method_12789(MOUNTED_DEPARTURE_HOP)) {
			return !method_37908().field_9236
					&& method_31483() instanceof class_1657 player
					&& player.method_5854() == this
					&& canOwnerControlRide(player);
		}
		if (!method_37908().field_9236 && isMountedFlightActive()) {
			class_1297 passenger = method_31483();
			return passenger instanceof class_1657 player
					&& player.method_5854() == this
					&& canOwnerControlRide(player);
		}
		return super.method_5787();
	}

	@Override
	public boolean tryStartMountedFlight(class_1657 player) {
		return tryStartMountedFlight(player, Double.NaN);
	}

	private boolean tryStartMountedFlight(class_1657 player, double groundedLaunchTargetY) {
		if (!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())) return false;
		// While a hop is in progress, a repeated takeoff request only reports whether the rider is
		// authorized and does not start flight or a second hop.
		if ((Boolean) method_5841().method_12789(MOUNTED_DEPARTURE_HOP)) {
			return mountedTakeoffReadiness(player).authorized();
		}
		MountedTakeoffReadiness readiness = mountedTakeoffReadiness(player);
		// When an ordinary takeoff is not allowed, a short hop out of the blocking space is tried
		// instead.
		if (!readiness.ready()) return tryStartMountedDepartureHop(player);
		method_5841().method_12778(MOUNTED_SIT_LANDING, false);
		// A finite target height comes only from a finished hop, which always launches in hover; a
		// grounded dragon also launches in hover.
		boolean hover = Double.isFinite(groundedLaunchTargetY) || !readiness.airborne();
		double hoverY = hover ? clearMountedLaunchHeight() : method_23318();
		// Example: a hop started at y=64 passes a target of 71, so the hover height never exceeds
		// 71 even if more space is clear.
		if (Double.isFinite(groundedLaunchTargetY)) hoverY = Math.min(hoverY, groundedLaunchTargetY);
		// If the hover would rise less than 0.75 blocks, flight would start without room to climb,
		// so a hop is tried instead.
		if (hover && hoverY < method_23318() + 0.75D) {
			return tryStartMountedDepartureHop(player);
		}
		clearMountedWaterBankExit();
		setAiFlightActive(false);
		setMountedFlightActive(true);
		method_5841().method_12778(MOUNTED_LAUNCH_HOVER, hover);
		// The water flag is stored so mountedWaterExitProtected can keep protecting the launch
		// after the dragon leaves the water.
		method_5841().method_12778(MOUNTED_WATER_LAUNCH, hover && method_5816());
		method_5841().method_12778(MOUNTED_LAUNCH_HOVER_Y, (float) hoverY);
		if (hover) setFlightPresentation(FlightPresentation.HOVER);
		method_5841().method_12778(MOUNTED_TAKEOFF_TICKS, 8);
		method_5875(true);
		field_6017 = 0.0F;
		class_243 motion = finiteMountedMotion(method_18798());
		// Horizontal speed is cut to 35% at takeoff; a non-hover takeoff keeps the current
		// vertical speed if it is already above the profile's takeoff speed.
		method_18800(motion.field_1352 * 0.35D,
				hover
						? NightFuryLaunchHover.launchSpeed(mountedFlightProfile())
						: Math.max(mountedFlightProfile().takeoffVerticalSpeed(), motion.field_1351),
				motion.field_1350 * 0.35D);
		return true;
	}

	private boolean tryStartMountedDepartureHop(class_1657 player) {
		MountedTakeoffReadiness readiness = mountedTakeoffReadiness(player);
		// A hop starts only on a launch surface, out of water and not already flying, so it cannot
		// begin mid-air.
		if (!readiness.authorized() || readiness.alreadyFlying() || readiness.inWater()
				|| !readiness.launchSurface()) return false;
		if (readiness.verticalDepartureClear() && clearMountedLaunchHeight() >= method_23318() + 0.75D) {
			// There is already room to rise straight up, so an ordinary takeoff is used instead.
			return false;
		}
		double stanceRise = DragonStanceLift.rise(this);
		class_243 rise = stanceRise > 0.0D
				? new class_243(0.0D, stanceRise, 0.0D)
				: MountedLaunchEscape.exitOffset(method_5829(), player.method_36454(), this::mountedEscapeSpaceClear);
		if (rise == null) return false;
		mountedDepartureStanceLift = stanceRise > 0.0D;
		// Launch height for the flight that starts once the hop reaches its exit point.
		mountedDepartureLaunchTargetY = method_23318() + 7.0D;
		// The lift point is the stance rise, or 0.35 blocks when the exit offset is used, so the
		// body first clears the ground before moving toward the exit.
		mountedDepartureLift = method_19538().method_1031(0.0D, stanceRise > 0.0D ? stanceRise : 0.35D, 0.0D);
		mountedDepartureExit = method_19538().method_1019(rise);
		// The hop gives up after 60 ticks even if the exit is never reached.
		mountedDepartureTicks = 60;
		mountedRest.wake();
		method_24346(false);
		method_6179(false);
		method_5841().method_12778(MOUNTED_RESTING, false);
		method_5841().method_12778(MOUNTED_MOTION_ACTIVE, true);
		method_5841().method_12778(MOUNTED_DEPARTURE_HOP, true);
		method_5942().method_6340();
		method_5875(false);
		method_18799(class_243.field_1353);
		return true;
	}

	private boolean mountedEscapeSpaceClear(class_238 body) {
		// The body's block range must be loaded, contain no liquid and have no collisions with
		// this entity.
		return method_37908().method_22343(class_2338.method_49637(
				body.field_1323, body.field_1322, body.field_1321), class_2338.method_49637(
				body.field_1320, body.field_1325, body.field_1324))
				&& !method_37908().method_22345(body)
				&& method_37908().method_52569(this, body);
	}

	// Moves the grounded dragon in capped steps to the lift point, then to the exit
	// point, and starts mounted flight once the exit is reached.
	private void moveMountedDepartureHop() {
		if (!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())
				|| !(method_31483() instanceof class_1657 player)
				|| !canOwnerControlRide(player) || !method_5805()
				|| mountedDepartureExit == null || mountedDepartureLift == null
				|| --mountedDepartureTicks <= 0) {
			clearMountedDepartureHop();
			return;
		}
		// The 0.005 tolerance stops small vertical errors from sending the dragon back to the lift
		// point after it has risen.
		class_243 target = method_23318() < mountedDepartureLift.field_1351 - 0.005D
				? mountedDepartureLift
				: mountedDepartureExit;
		class_243 delta = target.method_1020(method_19538());
		// Flight starts only at the exit point, never at the lift point; the target height is read
		// before clearing the hop resets it to NaN.
		if (delta.method_1027() < 0.0001D && target == mountedDepartureExit) {
			double launchTargetY = mountedDepartureLaunchTargetY;
			clearMountedDepartureHop();
			tryStartMountedFlight(player, launchTargetY);
			return;
		}
		// Each tick moves at most 0.28 blocks along the path.
		class_243 movement = delta.method_1033() <= 0.28D ? delta : delta.method_1029().method_1021(0.28D);
		boolean attemptedClear = mountedDepartureStanceLift
				? DragonStanceLift.clearStep(this, movement)
				: mountedEscapeSpaceClear(method_5829().method_1011(1.0E-6D).method_18804(movement));
		if (!attemptedClear) {
			clearMountedDepartureHop();
			return;
		}
		class_243 before = method_19538();
		method_5784(class_1313.field_6308, movement);
		// The velocity is set to the distance actually moved after collision, not the requested
		// step.
		class_243 actual = method_19538().method_1020(before);
		method_18799(actual);
		// Resetting this tick forces the next ground support check to run again after the dragon
		// has moved.
		substantialSupportCheckTick = Integer.MIN_VALUE;
		if (movement.method_37268() > 1.0E-6D) {
			float mountedDepartureYaw = (float) Math.toDegrees(Math.atan2(-movement.field_1352, movement.field_1350));
			// Yaw turns at most 6 degrees a tick toward the direction of movement.
			method_36456(class_3532.method_15388(method_36454(), mountedDepartureYaw, 6.0F));
			field_6283 = method_36454();
		}
		method_29242(true);
		// Stop the hop once the movement was blocked.
		if (actual.method_1025(movement) > 1.0E-6D) clearMountedDepartureHop();
	}

	private void clearMountedDepartureHop() {
		method_5841().method_12778(MOUNTED_DEPARTURE_HOP, false);
		mountedDepartureStanceLift = false;
		mountedDepartureLaunchTargetY = Double.NaN;
		mountedDepartureLift = null;
		mountedDepartureExit = null;
		mountedDepartureTicks = 0;
	}

	private double clearMountedLaunchHeight() {
		double desired = 7.0D;
		if (method_5816()) {
			class_2338 surface = method_24515();
			// The scan stops after 32 blocks or one below the world's top height.
			for (int i = 0; i < 32 && surface.method_10264() < method_37908().method_31600() - 1
					&& method_37908().method_8316(surface).method_15767(class_3486.field_15517); i++) {
				surface = surface.method_10084();
			}
			if (method_37908().method_8316(surface).method_15767(class_3486.field_15517)) {
				// No water surface found within the scanned column.
				return method_23318();
			}
			// In water the target rise is 7 blocks above the water surface, or 7 blocks total if
			// that is higher.
			desired = Math.max(desired, surface.method_10264() - method_23318() + 7.0D);
		}
		double clear = 0.0D;
		// The space above is probed in 0.25 block steps and stops at the first collision, so clear
		// is the last free height.
		for (double step = 0.25D; step <= desired; step += 0.25D) {
			if (!method_37908().method_52569(this, method_5829().method_989(0.0D, step, 0.0D))) break;
			clear = step;
		}
		// In water, launch only when the full requested rise is clear.
		if (method_5816() && clear + 0.25D < desired) return method_23318();
		return method_23318() + clear;
	}

	private boolean mountedWaterExitProtected() {
		if (!isMountedLaunchHoverActive() || !((Boolean) method_5841().method_12789(MOUNTED_WATER_LAUNCH))) {
			return false;
		}
		// The water launch stays protected while in water or until the dragon is within 5 blocks
		// of the hover height, which was set 7 blocks above the launch surface.
		return method_5816()
				|| method_23318() < ((Float) method_5841().method_12789(MOUNTED_LAUNCH_HOVER_Y)).floatValue()
						- 7.0D + 2.0D;
	}

	public boolean isMountedLaunchHoverActive() {
		return isMountedFlightActive() && ((Boolean) method_5841().method_12789(MOUNTED_LAUNCH_HOVER));
	}

	public MountedTakeoffReadiness mountedTakeoffReadiness(@Nullable class_1657 player) {
		boolean playerPresent = player != null;
		MountedDepartureClearance departure = playerPresent
				? mountedDepartureClearance(player)
				: new MountedDepartureClearance(false, false);
		boolean substantialSupport = hasSubstantialGroundSupport();
		boolean launchSurface = NightFuryFlightRules.hasMountedLaunchSurface(method_24828(),
				field_36331, substantialSupport);
		boolean inWater = method_5816();
		boolean airborneLaunch = NightFuryFlightRules.isAirborneMountedLaunch(launchSurface, inWater);
		return new MountedTakeoffReadiness(
				!method_37908().field_9236,
				playerPresent,
				playerPresent && player.method_5854() == this,
				playerPresent && method_31483() == player,
				playerPresent && canOwnerControlRide(player)
						&& DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage()),
				playerPresent && player.method_5805(),
				method_5805(),
				!method_5771(),
				launchSurface,
				inWater,
				airborneLaunch,
				isMountedFlightActive(),
				(Integer) method_5841().method_12789(MOUNTED_TAKEOFF_TICKS),
				departure.verticalClear(),
				departure.forwardClear());
	}

	private MountedDepartureClearance mountedDepartureClearance(class_1657 player) {
		class_238 footprint = method_5829();
		// Inset the footprint so terrain at the body's edges does not block the checks.
		double shrink = Math.min(footprint.method_17939(), footprint.method_17941()) * 0.20D;
		class_238 core = footprint.method_1009(-shrink, 0.0D, -shrink);
		// The vertical check starts 0.24 above the feet and extends 2.75 blocks upward.
		class_238 vertical = core.method_989(0.0D, 0.24D, 0.0D).method_1012(0.0D, 2.75D, 0.0D);
		boolean verticalClear = method_37908().method_52569(this, vertical);
		// Check the space ahead in the rider's facing direction.
		double yawRadians = player.method_36454() * 0.017453292F;
		class_243 forward = new class_243(
				-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians)).method_1021(0.90D);
		class_238 horizontal = core.method_989(0.0D, 0.55D, 0.0D)
				.method_1012(forward.field_1352, 1.15D, forward.field_1350);
		boolean forwardClear = method_37908().method_52569(this, horizontal);
		return new MountedDepartureClearance(verticalClear, forwardClear);
	}

	private void tickMountedSitLanding() {
		clearMountedBoostInput();
		clearMountedRecoveryState();
		resetMountedBankTracking();
		method_5841().method_12778(MOUNTED_BANK_TARGET_DEGREES, 0.0F);
		method_5841().method_12778(MOUNTED_MOTION_ACTIVE, false);
		if (method_24828() || field_36331) {
			finishMountedSitLanding();
			return;
		}
		// Pick a new target when none is set or the current one is no longer a substantial site.
		if (sitLandingTarget == net.minecraft.class_243.field_1353
				|| !isSubstantialSitLandingSite(class_2338.method_49637(
				sitLandingTarget.field_1352, sitLandingTarget.field_1351, sitLandingTarget.field_1350))) {
			sitLandingTarget = findSitLandingTarget();
		}
		// With no landing target, the dragon keeps descending under forced grounding velocity
		// until touchdown.
		if (sitLandingTarget == null
				|| sitLandingTarget == net.minecraft.class_243.field_1353) {
			sitLandingTarget = net.minecraft.class_243.field_1353;
			forceSitGroundingDescent();
			return;
		}
		if (snapToSitLandingIfSafe(sitLandingTarget)
				|| driveControlledLanding(sitLandingTarget)) {
			finishMountedSitLanding();
		}
	}

	private void finishMountedSitLanding() {
		if (method_37908().field_9236) return;
		finishMountedTouchdown(true);
		clearSitLandingTransition();
	}

	private void finishMountedTouchdown(boolean allowLandingGrace) {
		if (method_37908().field_9236) return;
		class_243 touchdown = finiteMountedMotion(method_18798());
		// Without ground or water contact, nothing changes and the landing is tried again on a
		// later tick.
		if (!hasMountedTouchdownContact(touchdown)) return;
		captureMountedLandingFrame();
		recordTouchdown(true);
		// The four-tick landing animation plays only for a sit landing that allowed grace.
		boolean sitLanding = allowLandingGrace && sitLandingDescending;
		float targetYaw = MountedLandingAttitude.touchdownHeadingDegrees(
				mountedFlightPhysicsState, new FlightVector(touchdown.field_1352,
						touchdown.field_1351, touchdown.field_1350), method_36454());
		synchronizeMountedTouchdownYaw(targetYaw);
		// Flight is cleared and the landing animation ticks are set before the presentation is reset.
		setMountedFlightActive(false);
		method_5841().method_12778(MOUNTED_LANDING_ANIMATION_TICKS, sitLanding ? 4 : 0);
		setAiFlightActive(false);
		method_5875(false);
		method_6100(false);
		method_5728(false);
		field_6017 = 0.0F;
		setFlightPresentation(FlightPresentation.NONE);
		// A sit landing stops horizontal motion; any other touchdown keeps 32% of it.
		double damp = allowLandingGrace ? 0.0D : 0.32D;
		method_18800(touchdown.field_1352 * damp, 0.0D, touchdown.field_1350 * damp);
		// A ground landing settles into a neutral body pitch.
		method_36457(0.0F);
		field_6004 = 0.0F;
		useGroundFeedingNavigation();
		method_6179(false);
		// The dragon sits only when unridden; a ridden dragon rests instead, using the flag below.
		method_24346(!method_5782() && allowLandingGrace);
		// Rest only when ridden, sitting after landing and the mounted rest accepts it.
		method_5841().method_12778(MOUNTED_RESTING,
				method_5782() && allowLandingGrace && mountedRest.mount(hasSubstantialGroundSupport() && !method_5816()));
	}

	private void synchronizeMountedTouchdownYaw(float targetYaw) {
		// Every yaw field is set to one finite value so a non-finite heading never reaches the
		// body or head rotation.
		float stableYaw = Float.isFinite(targetYaw) ? targetYaw : 0.0F;
		method_36456(stableYaw);
		field_5982 = stableYaw;
		field_6283 = stableYaw;
		field_6220 = stableYaw;
		field_6241 = stableYaw;
		field_6259 = stableYaw;
	}

	private void forceSitGroundingDescent() {
		useLandingMovement();
		setAiFlightActive(false);
		method_5875(false);
		// Keep the flight presentation while descending without a landing target.
		setFlightPresentation(FlightPresentation.FLY);
		class_243 motion = finiteMountedMotion(method_18798());
		NightFuryFlightRules.WaterVelocity descent = NightFuryFlightRules.forcedSitDescentVelocity(
				motion.field_1352, motion.field_1351, motion.field_1350);
		method_18800(descent.x(), descent.y(), descent.z());
		method_36457(class_3532.method_16439(0.2F, method_36455(), 0.0F));
	}

	private double mountedGroundClearance() {
		return DragonLandingContact.mountedApproachClearance(this);
	}

	/**
	 * Touchdown needs ground support or contact with water while not rising.
	 */
	private boolean hasMountedTouchdownContact(class_243 motion) {
		boolean terrainSupport = method_24828() || field_36331;
		boolean breathableWaterContact = method_5816() && motion.field_1351 <= 0.0D;
		return terrainSupport || breathableWaterContact;
	}

	private static class_243 finiteMountedMotion(class_243 motion) {
		// A null or non-finite motion becomes zero rather than propagating NaN or infinity into
		// the velocity.
		if (motion == null || !Double.isFinite(motion.field_1352) || !Double.isFinite(motion.field_1351)
				|| !Double.isFinite(motion.field_1350)) {
			return class_243.field_1353;
		}
		double maxComponent = 3.4D;
		// 11.56 is 3.4 squared, so a vector within this speed is returned unchanged without the
		// per-component clamp.
		double maxSpeedSquared = 11.559999999999999D;
		double speedSquared = motion.method_1027();
		if (Double.isFinite(speedSquared) && speedSquared <= maxSpeedSquared) return motion;
		// Clamp each component, then scale the vector down to the speed cap.
		double x = Math.clamp(motion.field_1352, -maxComponent, maxComponent);
		double y = Math.clamp(motion.field_1351, -maxComponent, maxComponent);
		double z = Math.clamp(motion.field_1350, -maxComponent, maxComponent);
		double length = Math.sqrt(x * x + y * y + z * z);
		// After clamping each component to 3.4 the length can reach about 5.9 (3.4 times the
		// square root of 3), so only a vector longer than 3.4 is scaled; a near-zero length is
		// returned as is to avoid dividing by it.
		if (length <= maxComponent || length < 1.0E-9D) return new class_243(x, y, z);
		double scale = maxComponent / length;
		return new class_243(x * scale, y * scale, z * scale);
	}

	private static class_243 boundedRiderDismountMotion(class_243 motion) {
		class_243 stable = finiteMountedMotion(motion);
		// Keep part of the horizontal motion, capped, and limit the vertical motion.
		double horizontalX = stable.field_1352 * 0.65D;
		double horizontalZ = stable.field_1350 * 0.65D;
		double horizontalSpeed = Math.hypot(horizontalX, horizontalZ);
		// Example: a stable motion of (1.0, y, 0) keeps 0.65 horizontally, which exceeds 0.58 and
		// is scaled by about 0.89 down to 0.58.
		double horizontalScale = horizontalSpeed > 0.58D ? 0.58D / horizontalSpeed : 1.0D;
		return new class_243(horizontalX * horizontalScale,
				Math.clamp(stable.field_1351, -0.08D, 0.08D),
				horizontalZ * horizontalScale);
	}

}
