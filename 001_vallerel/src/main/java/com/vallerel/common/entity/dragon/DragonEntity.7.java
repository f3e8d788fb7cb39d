package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.advancement.BDAAdvancements;
import java.util.UUID;
import net.minecraft.class_1335;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1542;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
	private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
	private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
	private final NaturalTamingFeedback naturalTamingFeedback = new NaturalTamingFeedback();
	public enum BehaviorState {
		ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING
	}
	protected enum AiFlightLease {
		SPECIES_AERIAL_COMBAT, MANAGED_LANDING, TERRITORIAL_RETREAT
	}
	private enum ActionState {
		NONE, EAT, BONDING, BITE, PLASMA
	}
	private static final class_2940<class_1799> EATING_ITEM = class_2945.method_12791(DragonEntity.class, class_2943.field_13322);
	private static final class_2940<Boolean> HEAD_TRACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> AI_FLIGHT_ACTIVE = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
	private int feedCooldownTicks;
	private final DragonNavigationProgress feedReturnProgress = new DragonNavigationProgress(80, 400);
	private boolean feedReturnRecoveryAttempted;
	private int tamingTicks;

	private boolean suspicionFloorActive;
	private boolean lastObservedWeapon;

	private boolean managedLandingRequested;
	private double lastObservedDistance = Double.NaN;
	@Nullable
	private UUID pendingInvitationPlayer;
	@Nullable
	private class_243 mealInteractionPosition;
	private int naturalRefusalTicks;
	private int feedingWarningTicks;
	@Nullable
	private UUID currentTamer;
	@Nullable
	private UUID pendingFeedPlayer;
	@Nullable
	private UUID pendingFeedOffering;
	@Nullable
	private UUID pendingBondPlayer;
	private int feedApproachTicks;
	private final NaturalTamingTerrain.RouteSelection mealRoutes = new NaturalTamingTerrain.RouteSelection();
	private boolean pendingFeedConsumed;
	private NightFuryTamingRules.OfferingPhase feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
	private class_243 pendingFeedOrigin = class_243.field_1353;
	private float pendingFeedOriginYaw;
	private float pendingFeedOriginPitch;
	private final class_1408 flightNavigation;
	private final class_1335 flightMoveControl;
	private final class_1409 feedingNavigation;
	private final class_1335 feedingMoveControl;

	private void consumeClaimedCodAndAwardTrust(class_1657 pPlayer, class_1542 pOffering) {
		// When no more food is needed, the offering is left untouched and the interaction simply
		// ends.
		if (!naturalTaming.needsFood(naturalTamingSpecies())) {
			finishPendingInteraction();
			return;
		}
		class_1799 food = pOffering.method_6983();
		// The synced eating item gets a one-item copy before the offering shrinks, so clients
		// still see the food after the stack empties.
		field_6011.method_12778(EATING_ITEM, food.method_46651(1));
		food.method_7934(1);
		if (food.method_7960()) {
			pOffering.method_31472();
		} else {
			pOffering.method_6979(food);
			// A partly eaten stack gets a pickup delay 20 ticks longer than the eating action, so
			// it can't be collected while the dragon is still eating.
			pOffering.method_6982(eatingActionDurationTicks() + 20);
		}
		pendingFeedOffering = null;
		pendingFeedConsumed = true;
		feedingPhase = NightFuryTamingRules.OfferingPhase.EATING;
		method_5942().method_6340();
		// Only the first accepted meal sets the tamer and restarts the taming timer. Later meals
		// from another player do not change the tamer.
		boolean firstFeed = currentTamer == null;
		if (firstFeed) {
			currentTamer = pPlayer.method_5667();
			tamingTicks = 0;
		}
		naturalTaming.acceptConsumedStackMeal(naturalTamingSpecies());
		if (!method_6181() && pPlayer instanceof class_3222 serverPlayer) {
			BDAAdvancements.offeringAccepted(serverPlayer, this);
		}
		setTrust(naturalTaming.trust(naturalTamingSpecies()));
		method_5971();
		// Feeding lowers suspicion by 15 but never below the floor: 10 while the suspicion floor
		// is active, otherwise 0. For example, 18 drops to 10 with the floor active and to 3
		// without it.
		setSuspicion(Math.max(suspicionFloorActive ? 10.0F : 0.0F, getSuspicion() + -15.0F));
		feedCooldownTicks = eatingActionDurationTicks();
		setBehavior(BehaviorState.FEEDING);
		setAction(ActionState.EAT, eatingActionDurationTicks());
		field_6011.method_12778(HEAD_TRACKING, false);
		beginGroundEncounterPresentation(DragonOfferingMovementRules.stationaryBodyYaw(field_6283));
		holdStationaryPose();
		method_37908().method_43129(null, this, class_3417.field_20614, class_3419.field_15254, 1.0F, 0.8F);
		sendTamingProgress("eating");
	}

	private boolean canReachOfferingWithPlantedTurn(class_1542 offering) {
		if (reachableOfferingMouth(offering, field_6283) != null) {
			return true;
		}
		class_243 food = offering.method_19538();
		class_243 neutral = DragonSnoutLocator.neutralPosition(this);
		class_243 lowered = DragonSnoutLocator.eatingPosition(mouthLocatorProfile(), getDragonLifeStage(), method_19538(), field_6283, method_55693());
		// If neither the neutral nor the lowered snout could reach the food by turning, the
		// heading search below is skipped.
		if (!NaturalTamingInteractionPosition.foodReachableByTurning(method_19538(), neutral, food) && !NaturalTamingInteractionPosition.foodReachableByTurning(method_19538(), lowered, food)) {
			return false;
		}
		// Turn toward the food, then take the nearest heading the body can actually rotate into.
		float desired = (float) Math.toDegrees(Math.atan2(method_23317() - food.field_1352, food.field_1350 - method_23321()));
		float clear = DragonGroundCollision.clearHeading(this, desired);
		return reachableOfferingMouth(offering, clear) != null;
	}

	@Nullable
	private class_243 reachableOfferingMouth(class_1542 offering, float yaw) {
		class_243 neutral = DragonSnoutLocator.neutralPosition(mouthLocatorProfile(), getDragonLifeStage(), method_19538(), yaw, method_55693());
		if (NaturalTamingInteractionPosition.foodAtSnout(method_19538(), neutral, offering.method_19538()) && NaturalTamingTerrain.offeringIntakeClear(this, offering, neutral)) {
			return neutral;
		}
		class_243 lowered = DragonSnoutLocator.eatingPosition(mouthLocatorProfile(), getDragonLifeStage(), method_19538(), yaw, method_55693());
		return NaturalTamingInteractionPosition.foodAtSnout(method_19538(), lowered, offering.method_19538()) && NaturalTamingTerrain.offeringIntakeClear(this, offering, lowered) ? lowered : null;
	}

	@Nullable
	private class_243 supportedMealAnchor(class_1542 offering) {
		class_243 food = offering.method_19538();
		class_243 snout = DragonSnoutLocator.neutralPosition(this);
		class_243 primary = NaturalTamingInteractionPosition.foodAnchor(method_19538(), food, snout.method_1020(method_19538()));
		// Food within turning range that still can't be reached by turning in place means the
		// dragon has to step away before eating.
		boolean blockedTurn = NaturalTamingInteractionPosition.foodReachableByTurning(method_19538(), snout, food) && !canReachOfferingWithPlantedTurn(offering);
		class_243 offset = primary.method_1020(food);
		// Search rings around the food at slightly varied radii and angles for a reachable standing spot.
		for (double radiusAdjustment : new double[]{0.0, -0.75, 0.75}) {
			double radius = offset.method_37267() + radiusAdjustment;
			if (!(radius <= 0.0)) {
				class_243 ringOffset = radiusAdjustment == 0.0 ? offset : offset.method_1029().method_1021(radius);
				for (int degrees : new int[]{0, -45, 45, -90, 90, 180}) {
					class_243 candidate = food.method_1019(ringOffset.method_1024((float) Math.toRadians(degrees)));
					// When turning in place is blocked, the current position is not a valid stand.
					if (!blockedTurn || !(candidate.method_1020(method_19538()).method_37268() < 0.0625)) {
						if (mealStandCanReach(candidate, offering) && isWalkableGroundDestination(candidate)) {
							return candidate;
						}
						// If the candidate point itself isn't walkable, supported positions near
						// it at the food's height are tried instead.
						for (class_243 stand : NaturalTamingTerrain.supportingPositions(this, candidate, food.field_1351)) {
							if (mealStandCanReach(stand, offering) && NaturalTamingTerrain.supportedAndClear(this, stand)) {
								return stand;
							}
						}
					}
				}
			}
		}
		return null;
	}

	private boolean canWalkPreciseGroundApproach(class_243 destination) {
		// A precise approach is allowed only within max(2, body width) blocks, and only when the
		// body passage probe finds no obstruction within an 8192-probe budget.
		return destination.method_1020(method_19538()).method_37268() <= Math.pow(Math.max(2.0, method_17681()), 2.0) && DragonGroundNavigation.groundPassage(this, method_19538(), destination, new DragonBodyPassage.ProbeBudget(8192L)) == null;
	}

	private boolean mealStandCanReach(class_243 stand, class_1542 offering) {
		if (mealRoutes.permits(stand) && !dragonNavigation().landingBodyOccupied(stand)) {
			class_243 food = offering.method_19538();
			// The yaw faces from the stand toward the food, so the snout is placed as the dragon
			// would stand there.
			float yaw = (float) Math.toDegrees(Math.atan2(stand.field_1352 - food.field_1352, food.field_1350 - stand.field_1350));
			class_243 snout = DragonSnoutLocator.neutralPosition(mouthLocatorProfile(), getDragonLifeStage(), stand, yaw, method_55693());
			return NaturalTamingInteractionPosition.foodAtSnout(stand, snout, food) && NaturalTamingTerrain.offeringIntakeClear(this, offering, snout);
		}
		return false;
	}

	private boolean tickFeedingAwareness(@Nullable class_1657 player) {
		if (feedingWarningTicks > 0) {
			feedingWarningTicks--;
		}
		// 1156 is 34 squared, so the player is only watched within 34 blocks. A player who is
		// missing, dead or farther away ends the pending interaction.
		if (player != null && player.method_5805() && !(method_5858(player) > 1156.0)) {
			boolean moving = hasDeliberateOfferingMovement(player);
			boolean threatening = player.method_5624() || hasVisibleWeapon(player) || moving && !naturalTaming.interested();
			if (threatening) {
				naturalTaming.interrupt(field_6012 % 20 == 0);
				// Sprinting or a visible weapon adds 1.2 suspicion per tick. Deliberate movement
				// alone adds 0.55, so it takes longer to reach the 50 and 100 thresholds.
				setSuspicion(getSuspicion() + (!player.method_5624() && !hasVisibleWeapon(player) ? 0.55F : 1.2F));
				// The warning and refusal timers restart only after the previous 60-tick warning
				// has fully counted down, not on every threatening tick.
				if (feedingWarningTicks == 0) {
					feedingWarningTicks = 60;
					naturalRefusalTicks = 40;
				}
				if (getSuspicion() >= 100.0) {
					latchWildAggro(player);
					return true;
				}
				// The 50 threshold does not interrupt a meal already in progress. Only the 100
				// threshold, checked above, can turn an eating dragon aggressive.
				if (getSuspicion() >= 50.0F && feedingPhase != NightFuryTamingRules.OfferingPhase.EATING) {
					finishPendingInteraction();
					setBehavior(BehaviorState.WARNING);
					holdStationaryPose();
					return true;
				}
			} else {
				// Calm ticks lower suspicion by 0.25 each but never below 10, even when the floor
				// flag is off.
				setSuspicion(Math.max(10.0F, getSuspicion() - 0.25F));
				observeNaturalCalm(player);
			}
			return false;
		}
		finishPendingInteraction();
		return true;
	}

	private void finishMealInPlace() {
		mealInteractionPosition = method_19538();
		float facing = field_6283;
		// The facing is captured before the interaction ends, so the presentation keeps the eating
		// heading.
		finishPendingInteraction();
		useGroundFeedingNavigation();
		beginGroundEncounterPresentation(facing);
		holdStationaryPose();
		setBehavior(isBondable() ? BehaviorState.BONDABLE : BehaviorState.OBSERVE);
	}

	private void beginFeedReturn() {
		endGroundEncounterPresentation();
		feedingPhase = NightFuryTamingRules.OfferingPhase.RETURNING;
		feedApproachTicks = 0;
		feedReturnProgress.reset();
		setBehavior(BehaviorState.FEEDING);
		setAction(ActionState.NONE, 0);
		useGroundFeedingNavigation();
		method_5942().method_6340();
		sendTamingProgress("returning");
	}

	private void tickFeedReturn() {
		setBehavior(BehaviorState.FEEDING);
		useGroundFeedingNavigation();
		double deltaX = method_23317() - pendingFeedOrigin.field_1352;
		double deltaZ = method_23321() - pendingFeedOrigin.field_1350;
		double horizontalReturnDistanceSquared = deltaX * deltaX + deltaZ * deltaZ;
		// Arrival needs the horizontal check, a height within 0.25 of the origin, and solid
		// ground. Otherwise the dragon could finish mid-step or in the air.
		if (NightFuryTamingRules.hasReachedOfferingReturn(horizontalReturnDistanceSquared) && Math.abs(method_23318() - pendingFeedOrigin.field_1351) <= 0.25 && hasStableGroundSupport()) {
			completeFeedReturn();
			return;
		}
		// When the progress tracker reports a stall, it is treated as an interrupted return and
		// not retried here.
		if (feedReturnProgress.tick(method_19538().method_1022(pendingFeedOrigin))) {
			recoverInterruptedFeedReturn();
			return;
		}
		class_243 finalReturnDelta = pendingFeedOrigin.method_1020(method_19538());
		// The direct step is capped at 0.35 blocks per tick toward the origin.
		DragonOfferingMovementRules.PlanarStep returnStep = DragonOfferingMovementRules.stepTowards(method_23317(), method_23321(), pendingFeedOrigin.field_1352, pendingFeedOrigin.field_1350, 0.35);
		class_243 preciseReturnStep = new class_243(returnStep.deltaX(), 0.0, returnStep.deltaZ());
		boolean finalHandoffProgress = false;
		// Once the pathfinder has stopped close to the origin, finish with a direct ground step.
		if (hasStableGroundSupport() && (method_5942().method_6357() || method_5942().method_31267()) && NightFuryTamingRules.canAttemptFinalOfferingReturnStep(horizontalReturnDistanceSquared, Math.abs(finalReturnDelta.field_1351))) {
			// Arrival is checked again right after the direct step, so the return can finish on
			// the same tick.
			finalHandoffProgress = autonomousNavigation.executeGroundStep(DragonNavigationSnapshot.Owner.TAMING, preciseReturnStep);
			double remainingX = method_23317() - pendingFeedOrigin.field_1352;
			double remainingZ = method_23321() - pendingFeedOrigin.field_1350;
			if (NightFuryTamingRules.hasReachedOfferingReturn(remainingX * remainingX + remainingZ * remainingZ) && Math.abs(method_23318() - pendingFeedOrigin.field_1351) <= 0.25 && hasStableGroundSupport()) {
				completeFeedReturn();
				return;
			}
		}
		// The path is rebuilt every 240 ticks, even if the navigator still reports an active path.
		boolean rebuildRoute = ++feedApproachTicks >= 240;
		if (rebuildRoute) {
			feedApproachTicks = 0;
		}
		boolean nextStepClear = method_37908().method_8587(this, method_5829().method_18804(preciseReturnStep));
		// After a successful direct step, all navigation and movement input is cleared and upward
		// velocity is removed, so the step isn't undone by a stale path.
		if (finalHandoffProgress) {
			method_5942().method_6340();
			method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
			clearMovementControlInputs();
			method_6100(false);
			class_243 motion = method_18798();
			// Only downward velocity is kept, so the dragon can still settle onto the ground.
			method_18800(0.0, Math.min(motion.field_1351, 0.0), 0.0);
		} else if (NightFuryTamingRules.canUseDirectOfferingReturn(horizontalReturnDistanceSquared, Math.abs(method_23318() - pendingFeedOrigin.field_1351), nextStepClear)) {
			method_5942().method_6340();
			method_6100(false);
			method_5962().method_6239(method_23317() + preciseReturnStep.field_1352, method_23318(), method_23321() + preciseReturnStep.field_1350, offeringGroundMovementSpeed());
		} else if (rebuildRoute || method_5942().method_6357() || method_5942().method_31267()) {
			method_5942().method_6340();
			method_5942().method_6337(pendingFeedOrigin.field_1352, pendingFeedOrigin.field_1351, pendingFeedOrigin.field_1350, offeringGroundMovementSpeed());
		}
		faceFeedReturnOrigin();
		method_5988().method_6230(pendingFeedOrigin.field_1352, pendingFeedOrigin.field_1351 + method_5751() * 0.5, pendingFeedOrigin.field_1350, 30.0F, 30.0F);
	}

	private void recoverInterruptedFeedReturn() {
		// A single retry toward nearby walkable ground before abandoning the return.
		if (!feedReturnRecoveryAttempted && !hasStableGroundSupport()) {
			feedReturnRecoveryAttempted = true;
			for (class_2338 candidate : class_2338.method_25996(method_24515(), 3, 2, 3)) {
				class_243 safePoint = class_243.method_24955(candidate);
				if (!isWalkableGroundDestination(safePoint)) {
					continue;
				}
				pendingFeedOrigin = safePoint;
				feedReturnProgress.reset();
				method_5942().method_6337(safePoint.field_1352, safePoint.field_1351, safePoint.field_1350, offeringGroundMovementSpeed());
				return;
			}
		}
		class_1657 player = pendingFeedPlayer == null ? null : method_37908().method_18470(pendingFeedPlayer);
		if (player != null) {
			lastObservedDistance = method_5739(player);
		}
		sendTamingProgress("recovered");
		method_5942().method_6340();
		// Horizontal motion is zeroed and only falling is kept, so the abandoned return doesn't
		// carry the dragon on.
		method_18800(0.0, Math.min(0.0, method_18798().field_1351), 0.0);
		finishPendingInteraction();
		setBehavior(isBondable() ? BehaviorState.BONDABLE : BehaviorState.OBSERVE);
	}

	private void sendTamingProgress(String pPhase) {
		// Progress goes to the feeding player first, then the bonding player, then the tamer.
		UUID playerId = pendingFeedPlayer != null ? pendingFeedPlayer : pendingBondPlayer != null ? pendingBondPlayer : currentTamer;
		class_1657 player = playerId == null ? null : method_37908().method_18470(playerId);
		naturalTamingFeedback.send(player, pPhase);
	}

	private void faceFeedReturnOrigin() {
		double deltaX = pendingFeedOrigin.field_1352 - method_23317();
		double deltaZ = pendingFeedOrigin.field_1350 - method_23321();
		// Below 0.001 blocks horizontally the heading is undefined, so the yaw is left alone.
		if (deltaX * deltaX + deltaZ * deltaZ <= 1e-06) {
			return;
		}
		// The multiplier converts radians to degrees. The -90 turns the atan2 angle into entity
		// yaw.
		float targetYaw = (float) (class_3532.method_15349(deltaZ, deltaX) * 57.2957763671875) - 90.0F;
		float returnYaw = class_3532.method_17821(0.35F, method_36454(), targetYaw);
		method_36456(returnYaw);
		field_6283 = returnYaw;
	}

	private void completeFeedReturn() {
		class_1657 player = pendingFeedPlayer == null ? null : method_37908().method_18470(pendingFeedPlayer);
		if (player != null) {
			lastObservedDistance = method_5739(player);
			lastObservedWeapon = hasVisibleWeapon(player);
		}
		// Restore the exact pose the dragon held before it went for the offering.
		method_36456(pendingFeedOriginYaw);
		// Both current and previous rotations are set so that no interpolated turn shows on the
		// client.
		field_5982 = pendingFeedOriginYaw;
		field_6283 = pendingFeedOriginYaw;
		field_6220 = pendingFeedOriginYaw;
		field_6241 = pendingFeedOriginYaw;
		field_6259 = pendingFeedOriginYaw;
		method_36457(pendingFeedOriginPitch);
		field_6004 = pendingFeedOriginPitch;
		holdStationaryPose();
		finishPendingInteraction();
	}

	private void useGroundFeedingNavigation() {
		// A managed landing is released only while some player interaction is pending.
		if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null) {
			managedLandingRequested = false;
			releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
		}
		useGroundMovement(true);
	}

	private void useGroundWaterMovement() {
		useGroundMovement(false);
	}

	private void useGroundMovement(boolean pCancelUpwardMotion) {
		// The controllers are swapped only when they differ. Repeat calls keep the active path.
		boolean changingController = field_6189 != feedingNavigation || field_6207 != feedingMoveControl;
		setAiFlightActive(false);
		method_5875(false);
		field_6017 = 0.0F;
		class_243 motion = method_18798();
		// Upward motion is cancelled only on an actual switch to ground control, and never for
		// water movement.
		if (pCancelUpwardMotion && changingController) {
			method_6100(false);
			if (motion.field_1351 > 0.0) {
				method_18800(motion.field_1352, 0.0, motion.field_1350);
			}
		}
		if (!changingController) {
			return;
		}
		// The old controllers are stopped before the swap and the new ones after, so neither keeps
		// a stale target.
		field_6189.method_6340();
		field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
		field_6189 = feedingNavigation;
		field_6207 = feedingMoveControl;
		field_6189.method_6340();
		field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
		clearMovementControlInputs();
	}

	private boolean isGroundFeedingRouteActive() {
		// The ground feeding route counts only while the ground controllers are installed, AI
		// flight is off and gravity is enabled.
		return field_6189 == feedingNavigation && field_6207 == feedingMoveControl && !(Boolean) field_6011.method_12789(AI_FLIGHT_ACTIVE) && !method_5740();
	}

	private void restoreFlightNavigation() {
		field_6189.method_6340();
		field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
		field_6189 = flightNavigation;
		field_6207 = flightMoveControl;
		field_6189.method_6340();
		field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
		clearMovementControlInputs();
	}

	private void clearMovementControlInputs() {
		method_5938(0.0F);
		method_5976(0.0F);
		method_5930(0.0F);
	}
}
