package com.vallerel.common.entity.dragon;
import com.vallerel.common.diagnostics.DragonExecutionTrace;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.UUID;
import net.minecraft.class_1321;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_1924;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

public final class GronckleEntity extends class_1321
		implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost,
		HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost,
			DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
			DragonTerritorialRetreatHost {

	private static final Animation BITE = play("bite");
	private static final Animation EAT = play("eat");
	private static final Animation BONDING = play("taming_contact");
	private static final Animation FIRE = play("fire");
	private static final Animation BLINK = play("blink_overlay");
public class_1924 method_48926() {
		return super.method_37908();
	}

	private static final class_2940<class_1799> EATING_ITEM =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13322);
	private static final class_2940<Byte> ACTION = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Integer> ACTION_SEQUENCE = class_2945.method_12791(
			GronckleEntity.class, class_2943.field_13327);

	/** Autonomous-flight toggle, kept in tracked entity data. */
	private static final class_2940<Boolean> AI_FLYING =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> BLINKING = class_2945.method_12791(
			GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> BLINK_SEQUENCE = class_2945.method_12791(
			GronckleEntity.class, class_2943.field_13327);

	private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);

	private int lastPresentedBlinkSequence = Integer.MIN_VALUE;
	private int actionTicks;

	private boolean profilePreviewMode;
	private boolean emergencyWaterEscapeActive;
	private boolean usingOfferingGroundMovement;
	@Nullable
	private class_1409 cachedGroundNavigation;

	private PlayState blinkAnimation(final AnimationState<GronckleEntity> pState) {
		// Blinking is held back while eating or bonding and in profile preview, so the overlay
		// never fights those animations.
		if (!profilePreviewMode && getAction() != Action.EAT && getAction() != Action.BONDING
				&& (Boolean)field_6011.method_12789(BLINKING)) {
			final int sequence = (Integer)field_6011.method_12789(BLINK_SEQUENCE);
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
		return Action.values()[class_3532.method_15340(((Byte)field_6011.method_12789(ACTION)).byteValue(), 0,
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
				ACTION_SEQUENCE, (Integer)field_6011.method_12789(ACTION_SEQUENCE) + 1);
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

	public record LavaReleaseObservation(
			int entityTick, boolean mounted, class_243 mouth, class_243 aimPoint,
			class_243 velocity, class_243 aimOrigin, @Nullable UUID target) {
		public @Nullable UUID target() { return this.target; }
	}

	private enum OwnerFollowPhase { GROUND, DEPARTURE, FLIGHT, APPROACH, DESCEND }

	private enum Action {
		NONE,
		BITE,
		EAT,
		FIRE,
		BONDING
	}
}
