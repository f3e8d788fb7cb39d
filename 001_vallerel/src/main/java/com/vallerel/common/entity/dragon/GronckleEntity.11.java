package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundPeerMotion;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.MountedDragonFlightServerService;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_1321;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321
		implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
	private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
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

	private static final class_2940<Float> SUSPICION =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
	private static final class_2940<Float> TRUST =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
	private static final class_2940<Byte> OFFERING_PHASE =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Boolean> AI_FLYING =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Byte> FLIGHT_PHASE =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
	private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
	private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y =
			class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);

	private int feedCooldownTicks;
	private int tamingSessionTicks;
	private boolean recoveringPartialLandingContact;
	private DragonFlightState mountedFlightPhysicsState =
			DragonFlightState.fromMotion(0.0, 0.0, 0.0, 0.0F);
	private DragonFlightTelemetry mountedFlightTelemetry = DragonFlightTelemetry.idle();
	@Nullable
	private UUID currentTamer;
	private int naturalCombatInterruptionTicks;
	@Nullable
	private UUID pendingFeedPlayer;
	@Nullable
	private UUID pendingBondPlayer;
	@Nullable
	private UUID pendingInvitationPlayer;

	public float getSuspicion() {
		return (Float) this.field_6011.method_12789(SUSPICION);
	}

	public float getTrust() {
		return (Float) this.field_6011.method_12789(TRUST);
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
		return GronckleFlightRules.phaseByOrdinal((Byte) this.field_6011.method_12789(FLIGHT_PHASE));
	}

	private void setFlightPhase(GronckleFlightRules.FlightPhase phase) {
		this.field_6011.method_12778(FLIGHT_PHASE, (byte) phase.ordinal());
	}

	private GronckleRules.OfferingPhase getOfferingPhase() {
		GronckleRules.OfferingPhase[] values = GronckleRules.OfferingPhase.values();
		// The synced byte is clamped into the enum range so an out-of-range value cannot index
		// past the array.
		int phase = class_3532.method_15340((Byte) this.field_6011.method_12789(OFFERING_PHASE), 0, values.length - 1);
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
					&& (Integer) this.field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) <= 0
					&& hasMountedTouchdownContact(motion)) {
				finishMountedTouchdown();
			}
			method_29242(true);
			return;
		}
		// Water flight is only for riderless AI flight in water while not in a hurt animation; its
		// vertical speed is recomputed after travel from the lift planned before it.
		boolean waterFlight = !method_5782()
				&& (Boolean) this.field_6011.method_12789(AI_FLYING)
				&& method_5816()
				&& this.field_6235 == 0;
		// Captured before travel because super.method_6091 changes the velocity; both the landing
		// checks and the water step need the planned value.
		double plannedWaterLift = method_18798().field_1351;
		boolean flying = !method_5782() && (Boolean) this.field_6011.method_12789(AI_FLYING);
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

}
