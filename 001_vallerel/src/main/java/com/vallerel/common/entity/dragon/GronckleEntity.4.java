package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import java.util.OptionalDouble;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1432;
import net.minecraft.class_1542;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321 implements
	BlueEntity,
	class_1432,
	class_1603,
	DragonThreat,
	DragonProfileHost,
	DragonLifeStageHost,
	HatchableDragon,
	MountedDragonHost,
	DragonAnimationDiagnosticSource,
	DragonBreathSource,
	BolaRecoveryHost,
	DragonNavigationAccess,
	DragonAwarenessAccess,
	NaturalDragonTamingHost,
	DragonTerritorialRetreatHost {
	private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
	private final DragonAwareness awareness = new DragonAwareness();
	private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
	private int offeringInspectTicks;
	private int naturalRefusalTicks;
	private static final class_2940<Byte> REST = class_2945.method_12791(
		GronckleEntity.class,
		class_2943.field_13319
	);
	@Nullable
	private class_1309 rivalWarningTarget;
	private static final class_2940<class_1799> EATING_ITEM = class_2945.method_12791(
		GronckleEntity.class,
		class_2943.field_13322
	);
	private int actionTicks;
	private int feedCooldownTicks;
	private int tamingSessionTicks;
	private int restTicks;
	private double lastPlayerDistance = Double.NaN;
	@Nullable
	private UUID lastDistancePlayer;
	@Nullable
	private UUID currentTamer;
	private int naturalCombatInterruptionTicks;
	@Nullable
	private UUID pendingFeedPlayer;
	@Nullable
	private UUID pendingFeedOffering;
	@Nullable
	private UUID pendingBondPlayer;
	@Nullable
	private UUID pendingInvitationPlayer;
	@Nullable
	private NaturalTamingApproach.Destination invitationDestination;
	private final NaturalTamingTerrain.RouteSelection invitationRoutes =
		new NaturalTamingTerrain.RouteSelection();
	private class_243 invitationDestinationPalm = class_243.field_1353;
	private class_243 invitationDestinationOutward = class_243.field_1353;
	private final NaturalTamingInvitation tamingInvitation = new NaturalTamingInvitation();
	private final NaturalTamingContactAdmission invitationContactAdmission =
		new NaturalTamingContactAdmission();
	private class_243 invitationPlayerOrigin = class_243.field_1353;
	private int invitationApproachTicks;
	private int feedApproachTicks;
	private int feedApproachBudgetTicks = 200;
	private boolean pendingFeedConsumed;
	@Nullable
	private class_243 mealInteractionPosition;
	@Nullable
	private UUID mealInteractionPlayer;
	private float mealInteractionYaw;
	private boolean usingOfferingGroundMovement;

	private enum Action { NONE, BITE, EAT, FIRE, BONDING }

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
}
