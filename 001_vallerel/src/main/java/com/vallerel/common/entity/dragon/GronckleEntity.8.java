package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.projectile.GronckleLavaProjectile;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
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
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603,
		DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost,
		DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
		DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {

	private final DragonAwareness awareness = new DragonAwareness();
	private static final class_2940<Vector3f> FIRING_AIM = class_2945.method_12791(
			GronckleEntity.class, class_2943.field_42237);
	private static final class_2940<Boolean> RANGED_ALIGNING = class_2945.method_12791(
			GronckleEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(
			GronckleEntity.class, class_2943.field_13323);
	private final DragonMountedRest mountedRest = new DragonMountedRest();
	private static final class_2940<Boolean> MOUNTED_RESTING = class_2945.method_12791(
			GronckleEntity.class, class_2943.field_13323);

	private int mountedBiteCooldownTicks;
	private int mountedRangedCooldownTicks;
	private int mountedRangedReleaseTicks;
	private int mountedRangedAlignmentWaitTicks;
	private long lastMountedRangedTurnTick = Long.MIN_VALUE;
	private int lastLavaReleaseTick = Integer.MIN_VALUE;
	private class_243 lastLavaReleaseOrigin = class_243.field_1353;
	private @Nullable LavaReleaseObservation lastLavaRelease;
	private class_243 mountedRangedAimPoint = class_243.field_1353;
	private class_243 mountedRangedReleaseAimDirection = class_243.field_1353;
	private long mountedRangedAimInputSequence;
	private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(
			0.0D, 0.0D, 0.0D, 0.0F);
	private DragonFlightTelemetry mountedFlightTelemetry = DragonFlightTelemetry.idle();
	private @Nullable UUID wildEncounterPlayer;
	private @Nullable class_243 controlledLandingHint;

	public record LavaReleaseObservation(int entityTick, boolean mounted, class_243 mouth,
			class_243 aimPoint, class_243 velocity, class_243 aimOrigin, @Nullable UUID target) {
		public @Nullable UUID target() {
			return this.target;
		}
	}

	private enum Action {
		NONE, BITE, EAT, FIRE, BONDING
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
}
