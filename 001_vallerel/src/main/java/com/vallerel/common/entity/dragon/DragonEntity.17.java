package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1335;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    public enum BehaviorState {
        ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING
    }
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonTerritorialRetreatState territorialRetreat = new DragonTerritorialRetreatState();

    private static final class_2940<Boolean> HEAD_TRACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> AERIAL_ATTACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> AI_FLIGHT_ACTIVE = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    /** Synchronized bank angle of the autonomous combat roll, in degrees. */
    private static final class_2940<Float> AUTONOMOUS_ROLL_DEGREES = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private float autonomousRollDegreesO;
    private int autonomousRollElapsed, autonomousRollDuration, autonomousRollDirection, autonomousRollCooldown;
    private double autonomousRollHeading;
    private class_243 autonomousRollDisplacement = class_243.field_1353;
    private int autonomousRollMotionTick = Integer.MIN_VALUE;
    /** Roll step computed for the current tick; reapplied when the velocity is adjusted again in the same tick. */
    private class_243 autonomousRollPreparedStep = class_243.field_1353;
    private final DragonNavigationProgress autonomousTakeoffProgress = new DragonNavigationProgress(100, 400);
    private int autonomousAerialRecoveryTicks, forwardFlightAnimationTicks;
    private DragonJuvenilePanicGoal juvenilePanic;
    private class_1309 rivalWarningTarget;
    private int autonomousTouchdownTick = Integer.MIN_VALUE;
    private boolean managedLandingRequested;
    /** While set, only the managed-landing lease can be acquired. */
    private boolean autonomousRimRecoveryActive;
    private boolean frameworkAiFlightActive;
    /** Minimum Y the takeoff climbs to; NaN when unset. */
    private double aiTakeoffClearanceY = Double.NaN;
    @Nullable private UUID observedPlayer, pendingFeedPlayer, pendingBondPlayer, pendingInvitationPlayer;

    private enum ActionState { NONE, EAT, BONDING, BITE, PLASMA }
    private final class_1408 flightNavigation;
    private final class_1335 flightMoveControl;
    private final class_1409 feedingNavigation;
    private final EnumSet<AiFlightLease> aiFlightLeases = EnumSet.noneOf(AiFlightLease.class);
    protected enum AiFlightLease { SPECIES_AERIAL_COMBAT, MANAGED_LANDING, TERRITORIAL_RETREAT }
    private enum FlightPresentation { NONE, FLY, GLIDE, RECOVERY_GLIDE, HOVER, DIVE }

    private void tryStartAutonomousCombatRoll(class_243 pTurnTarget) {
        // A roll starts only while airborne under the species aerial-combat lease, with enough
        // forward speed, and with no roll active or cooling down.
        if (autonomousRollCooldown > 0 || autonomousRollDuration > 0 || method_5782() || method_5816() || method_5771() || hasSubstantialGroundSupport() || !hasAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT) || !NightFuryCombatRoll.hasSufficientForwardSpeed(method_18798().method_37267())) {
            return;
        }
        class_243 velocity = method_18798();
        class_243 toward = pTurnTarget.method_1020(method_19538());
        // Horizontal cross product of velocity and the direction to the target; its sign gives the
        // turn side, and a near-zero value means no turn, so no roll.
        double groundTurn = velocity.field_1352 * toward.field_1350 - velocity.field_1350 * toward.field_1352;
        // Targets closer than about 4.9 blocks, since 24 is a squared length, are too near to
        // justify a roll.
        if (toward.method_37267() < 24.0 || Math.abs(groundTurn) < 1.0E-4) return;
        int direction = NightFuryCombatRoll.directionToward(groundTurn);
        class_243 ahead = velocity.method_1029().method_1021(12.0);
        // The corridor is the bounding box swept 12 blocks ahead along the current heading and
        // inflated by 1.6 on every side; it must be loaded, free of collisions and reachable
        // before the roll commits.
        class_238 corridor = method_5829().method_18804(ahead).method_1014(1.6);
        if (!method_37908().method_22343(class_2338.method_49637(corridor.field_1323, corridor.field_1322, corridor.field_1321), class_2338.method_49637(corridor.field_1320, corridor.field_1325, corridor.field_1324)) || !method_37908().method_52569(this, corridor) || !autonomousNavigation.hasClearPassage(method_19538().method_1019(ahead))) return;
        autonomousRollDuration = NightFuryCombatRoll.duration(mountedFlightProfile());
        autonomousRollElapsed = 0;
        autonomousRollHeading = method_36454();
        autonomousRollDirection = direction;
        // 180 ticks of cooldown keep rolls apart even when each one finishes early.
        autonomousRollCooldown = 180;
        dragonAwareness().decisions().choose("combat/roll", "clear turning corridor", method_37908().method_8510());
    }

    private class_243 applyAutonomousCombatRoll(class_243 pVelocity) {
        // Velocity can be adjusted more than once per tick; a second call reuses the step prepared
        // earlier this tick instead of advancing the roll again, so the displacement is never
        // applied twice for one elapsed step.
        if (autonomousRollMotionTick == field_6012) return pVelocity.method_1019(autonomousRollPreparedStep);
        autonomousRollMotionTick = field_6012;
        autonomousRollPreparedStep = class_243.field_1353;
        // Losing the combat lease, being ridden, in water or lava, on solid support, or too slow
        // for the roll cancels a roll already in progress.
        if (!hasAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT) || method_5782() || method_5816() || method_5771() || hasSubstantialGroundSupport() || !NightFuryCombatRoll.hasSufficientForwardSpeed(pVelocity.method_37267())) autonomousRollDuration = 0;
        if (autonomousRollDuration <= 0) {
            // With no roll running, a nonzero synced angle is eased back toward zero by at most
            // one roll-rate step per tick.
            if (field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES) == 0.0F) return pVelocity;
            float level = class_3532.method_15388(field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES), 0.0F, (float) Math.toDegrees(mountedFlightProfile().rollRateRadians()));
            field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, class_3532.method_15393(level));
            return pVelocity;
        }
        // The per-tick displacement is the difference between the eased offsets after and before
        // this step, so the summed steps equal the full roll offset at progress 1.
        float before = DragonBarrelRollRules.easedProgress(autonomousRollElapsed, autonomousRollDuration);
        float after = DragonBarrelRollRules.easedProgress(++autonomousRollElapsed, autonomousRollDuration);
        FlightVector step = NightFuryCombatRoll.offset(autonomousRollHeading, autonomousRollDirection, after).subtract(NightFuryCombatRoll.offset(autonomousRollHeading, autonomousRollDirection, before));
        class_243 extra = new class_243(step.x(), step.y(), step.z());
        class_243 next = pVelocity.method_1019(extra);
        // If the rolled velocity would lead into blocked space, the roll is aborted and the plain
        // velocity is kept for this tick.
        if (!autonomousNavigation.hasClearPassage(method_19538().method_1019(next))) {
            autonomousRollDuration = 0;
            return pVelocity;
        }
        autonomousRollPreparedStep = extra;
        field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, NightFuryCombatRoll.rotationDegrees(autonomousRollDirection, after));
        // Ending the roll here leaves the synced angle at its final value; later ticks ease it
        // back to zero through the no-roll branch.
        if (autonomousRollElapsed >= autonomousRollDuration) autonomousRollDuration = 0;
        return next;
    }

    public float autonomousCombatRollDegrees(float pPartialTick) {
        // The partial tick is clamped so render interpolation never overshoots between the
        // previous and synced angle.
        return class_3532.method_17821(class_3532.method_15363(pPartialTick, 0.0F, 1.0F), autonomousRollDegreesO, field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES));
    }

    /**
     * Run after motion each tick: on the ground, ridden, in fluid or dead, the roll and its synced
     * angle reset at once; otherwise a tick that did not pass through the roll motion step cancels
     * the roll and eases the angle down.
     */
    private void updateAutonomousRollLifecycle() {
        if (method_5782() || method_24828() || method_5816() || method_5771() || !method_5805()) {
            autonomousRollDuration = 0;
            autonomousRollDisplacement = class_243.field_1353;
            field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, 0.0F);
            return;
        }
        if (!hasAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT) || autonomousRollMotionTick != field_6012) {
            autonomousRollDuration = 0;
            float angle = field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES);
            if (autonomousRollMotionTick != field_6012 && Math.abs(angle) > 0.001F) {
                field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, class_3532.method_15393(class_3532.method_15388(angle, 0.0F, (float) Math.toDegrees(mountedFlightProfile().rollRateRadians()))));
            }
        }
    }

    @Nullable
    private class_243 findAutonomousRecoveryPoint(int pAttempt) { return findAutonomousRecoveryPoint(pAttempt, true); }

    @Nullable private class_243 findAutonomousRecoveryPoint(int pAttempt, boolean pClimb) {
        // Each attempt turns the search heading by another 60 degrees, so six attempts cover a
        // full circle.
        double yaw = Math.toRadians(method_36454() + pAttempt % 6 * 60.0);
        // The climb grows with the attempt number and is capped: attempt 0 rises 4 blocks, attempt
        // 4 and later rise 12.
        double rise = pClimb ? 4.0 + Math.min(8.0, pAttempt * 2.0) : 0.0;
        class_243 forward = new class_243(-Math.sin(yaw) * 16.0, rise, Math.cos(yaw) * 16.0);
        // Candidates are straight ahead, 60 degrees to one side, and then either straight up 4
        // blocks above the climb or 60 degrees to the other side when not climbing.
        for (class_243 offset : new class_243[] { forward, forward.method_1024((float) Math.toRadians(60.0)), pClimb ? new class_243(0.0, rise + 4.0, 0.0) : forward.method_1024((float) Math.toRadians(-60.0)) }) {
            class_243 point = method_19538().method_1019(offset);
            // A point whose top would reach the world height limit is rejected even if the passage
            // is clear.
            if (point.field_1351 + method_17682() < method_37908().method_31600() && autonomousNavigation.hasClearPassage(point)) return point;
        }
        return null;
    }

    /** True for a tamed, following dragon without a target once route recovery has failed three times. */
    private boolean consumeFlightRecoveryHandoffRequest() {
        return method_6181() && getCommand() == DragonCommand.FOLLOW && !method_5782() && method_5968() == null && !autonomousNavigation.isPlanningRoute() && autonomousNavigation.snapshot().recoveryAttempts() >= 3;
    }

    private void setAiFlightActive(boolean pActive) {
        // Framework flight stays off for 4 ticks after an autonomous touchdown so the dragon does
        // not take off again immediately.
        frameworkAiFlightActive = pActive && (autonomousTouchdownTick == Integer.MIN_VALUE || field_6012 - autonomousTouchdownTick >= 4);
        syncAiFlightLeaseState();
    }

    /** Framework flight is only switched on while no lease is held; leases keep the flight state themselves. */
    private void sustainAiFlightActivity() {
        if (aiFlightLeases.isEmpty()) {
            setAiFlightActive(true);
        } else {
            syncAiFlightLeaseState();
        }
    }

    /**
     * Single place where the flight flag, its synced copy and the presentation follow the leases;
     * losing the ability to fly autonomously drops every lease and the no-gravity flag together.
     */
    private void syncAiFlightLeaseState() {
        boolean active = frameworkAiFlightActive || !aiFlightLeases.isEmpty();
        if (active && !canUseAutonomousFlight()) {
            frameworkAiFlightActive = false;
            aiFlightLeases.clear();
            active = false;
            method_5875(false);
        }
        boolean wasActive = field_6011.method_12789(AI_FLIGHT_ACTIVE);
        field_6011.method_12778(AI_FLIGHT_ACTIVE, active);
        if (active) {
            // The forward-flight animation counter restarts only on a real off-to-on transition
            // that is not mounted flight.
            if (!wasActive && !isMountedFlightActive()) {
                forwardFlightAnimationTicks = 0;
            }
            setFlightPresentation(FlightPresentation.FLY);
        } else {
            if (!isMountedFlightActive()) setFlightPresentation(FlightPresentation.NONE);
            // Leaving flight clears the takeoff clearance so the next takeoff computes a new one.
            aiTakeoffClearanceY = Double.NaN;
        }
    }

    protected final boolean acquireAiFlightLease(AiFlightLease pLease) {
        // During rim recovery only the managed-landing lease can be taken, so combat and retreat
        // cannot take back control mid-recovery.
        if (autonomousRimRecoveryActive && pLease != AiFlightLease.MANAGED_LANDING) return false;
        // The same 4-tick post-touchdown hold as framework flight applies to leases.
        if (pLease == null || !canUseAutonomousFlight() || (autonomousTouchdownTick != Integer.MIN_VALUE && field_6012 - autonomousTouchdownTick < 4)) {
            return false;
        }
        aiFlightLeases.add(pLease);
        syncAiFlightLeaseState();
        // The result reflects the synced state, which can be false if the sync step just revoked
        // every lease.
        return isAiFlightActive();
    }

    protected final boolean retainAiFlightLease(AiFlightLease pLease) {
        if (!aiFlightLeases.contains(pLease) && !acquireAiFlightLease(pLease)) return false;
        if (!canUseAutonomousFlight()) {
            releaseAiFlightLease(pLease);
            return false;
        }
        // While a departure is in progress, gravity stays on and navigation is left to the
        // departure.
        if (autonomousNavigation.departureInProgress()) {
            method_5875(false);
            return true;
        }
        if (field_6189 != flightNavigation || field_6207 != flightMoveControl) {
            restoreFlightNavigation();
        }
        method_5875(true);
        // Fall distance is reset every held tick so a long flight never turns into fall damage on
        // landing.
        field_6017 = 0.0F;
        setFlightPresentation(FlightPresentation.FLY);
        return true;
    }

    protected final boolean hasAiFlightLease(AiFlightLease pLease) { return pLease != null && aiFlightLeases.contains(pLease); }

    protected final void releaseAiFlightLease(AiFlightLease pLease) {
        if (pLease == null) return;
        aiFlightLeases.remove(pLease);
        syncAiFlightLeaseState();
        if (!isAiFlightActive() && !isMountedFlightActive()) method_5875(false);
    }

    /** Acquires the lease, switches to flight navigation and starts the takeoff. */
    protected final boolean beginAutonomousAerialCombat(AiFlightLease pLease) {
        if (!acquireAiFlightLease(pLease)) return false;
        autonomousTakeoffProgress.reset();
        managedLandingRequested = false;
        // Starting combat cancels any pending managed landing so the two leases do not compete.
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        endGroundEncounterPresentation();
        restoreFlightNavigation();
        method_5942().method_6340();
        field_6011.method_12778(AERIAL_ATTACKING, true);
        beginTakeoff();
        // Retaining right away applies flight navigation and no-gravity in the same tick, and
        // reports false if flight was revoked meanwhile.
        return retainAiFlightLease(pLease);
    }

    /** Climbs straight up above the known target position, at least to the takeoff clearance. */
    protected final boolean steerAutonomousAerialTakeoff(AiFlightLease pLease, @Nullable class_1309 pTarget, double pSpeedModifier) {
        if (pTarget == null) return false;
        class_243 knownTarget = DragonCombatKnowledge.positionOrHold(this, pTarget).method_1031(0.0, 1.0, 0.0);
        double clearanceY = Double.isFinite(aiTakeoffClearanceY) ? aiTakeoffClearanceY : method_23318() + 12.0;
        // The climb target is the higher of the clearance, which defaults to 12 blocks above the
        // current Y, and 3.5 blocks above the target's head, capped 2 blocks below the world
        // height limit.
        double destinationY = Math.min(method_37908().method_31600() - 2.0, Math.max(clearanceY, knownTarget.field_1351 + 3.5));
        return steerAutonomousAerialTakeoffTo(pLease, pTarget, new class_243(method_23317(), destinationY, method_23321()), knownTarget, pSpeedModifier, 70.0F, 55.0F);
    }

    /** Returns true while airborne with takeoff clearance; a stalled takeoff hands over to aerial recovery. */
    protected final boolean steerAutonomousAerialTakeoffTo(
            AiFlightLease pLease, @Nullable class_1309 pTarget, class_243 pDestination, class_243 pLookAt,
            double pSpeedModifier, float pYawSpeed, float pPitchSpeed) {
        // Non-finite points, speeds or turn rates, or a failed lease, stop steering before any
        // state changes.
        if (pTarget == null || !isFiniteAutonomousFlightPoint(pDestination) || !isFiniteAutonomousFlightPoint(pLookAt)
                || !Double.isFinite(pSpeedModifier) || pSpeedModifier <= 0.0
                || !Float.isFinite(pYawSpeed) || !Float.isFinite(pPitchSpeed)
                || !retainAiFlightLease(pLease)) { return false; }
        beginTakeoff();
        if (!autonomousNavigation.departureInProgress()) {
            method_5942().method_6340();
        }
        field_6011.method_12778(HEAD_TRACKING, false);
        setFlightPresentation(FlightPresentation.FLY);
        method_5988().method_6230(pLookAt.field_1352, pLookAt.field_1351, pLookAt.field_1350, pYawSpeed, pPitchSpeed);
        class_243 takeoffDestination = Double.isFinite(aiTakeoffClearanceY)
                ? new class_243(pDestination.field_1352, Math.max(pDestination.field_1351, aiTakeoffClearanceY), pDestination.field_1350)
                : pDestination;
        // Progress is tracked against the remaining climb; when it reports a stall, the takeoff
        // gives way to 100 ticks of aerial recovery and the combat lease ends.
        if (!autonomousNavigation.departureInProgress() && autonomousTakeoffProgress.tick(
                Math.max(0.0, takeoffDestination.field_1351 - method_23318()))) {
            autonomousAerialRecoveryTicks = 100;
            beginAutonomousAerialRecovery(pLease);
            finishAutonomousAerialCombat(pLease);
            return false;
        }
        flyDirectlyTo(takeoffDestination, pSpeedModifier, false, true);
        // Only true once off the ground and above clearance, so callers can hold the attack until
        // then.
        return !method_24828() && hasTakeoffClearance();
    }

    private void beginJuvenileEscape() {
        // Panic abandons any pending feed, bond or invitation before clearing targets and
        // behaviour.
        if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null) finishPendingInteraction();
        endGroundEncounterPresentation();
        observedPlayer = null; rivalWarningTarget = null;
        method_24346(false); method_6179(false); method_5980(null); setBehavior(BehaviorState.ROAMING); setAction(ActionState.NONE, 0);
        // On stable ground the escape runs with ground navigation; otherwise it keeps flying under
        // the retreat lease.
        if (hasStableGroundSupport()) useGroundFeedingNavigation();
        else retainAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT);
    }

    private void steerJuvenileEscape(class_243 destination, boolean ground) {
        if (!juvenilePanic.running()) return;
        // The retreat takes navigation ownership with priority 2 on every steered tick.
        autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
        method_5728(ground);
        if (ground) {
            if (field_6189 != feedingNavigation) useGroundFeedingNavigation();
            // A ground leg drops the retreat flight lease so gravity and ground pathing take over.
            releaseAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT);
            method_5942().method_6337(destination.field_1352, destination.field_1351, destination.field_1350, 1.35);
        } else if (retainAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) flyDirectlyTo(destination, 1.85);
        method_5988().method_6230(destination.field_1352, destination.field_1351 + 1.0, destination.field_1350, 45.0F, 35.0F);
    }

    private void endJuvenileEscape() {
        method_5728(false);
        method_5942().method_6340();
        if (hasAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) finishAutonomousAerialCombat(AiFlightLease.TERRITORIAL_RETREAT);
    }

    @Override public DragonTerritorialRetreatState territorialRetreat() { return territorialRetreat; }
    /**
     * Retreat is only for untamed, unridden, unleashed, standing, healthy-state dragons of a
     * combat-capable life stage with no taming or feeding encounter underway.
     */
    @Override public boolean canUseTerritorialRetreat() { return !method_5782() && !method_6181() && method_6139() == null && !isVisuallyDowned() && !method_24345() && !method_6479() && !method_5816() && !method_5771() && !BdaDragonTargeting.isBolaRestrained(this) && DragonLifeStageRules.canUseCombat(getDragonLifeStage()) && !hasActiveNaturalTamingEncounter() && pendingFeedPlayer == null && pendingBondPlayer == null; }
    @Override public boolean territorialRetreatGrounded() { return hasStableGroundSupport(); }

    @Override public void beginTerritorialRetreatMovement() {
        if (!canUseTerritorialRetreat()) return;
        if (territorialRetreatGrounded()) useGroundFeedingNavigation();
        else if (acquireAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) { managedLandingRequested = false; releaseAiFlightLease(AiFlightLease.MANAGED_LANDING); releaseAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT); }
    }

    @Override public void steerTerritorialRetreat(class_243 destination, boolean ground) {
        if (!canUseTerritorialRetreat() || !territorialRetreat.escaping(method_37908().method_8510())) return;
        autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
        if (ground) {
            // A ground request while still airborne is ignored until the dragon has landed.
            if (!territorialRetreatGrounded()) return;
            if (field_6189 != feedingNavigation) useGroundFeedingNavigation();
            releaseAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT);
            method_5942().method_6337(destination.field_1352, destination.field_1351, destination.field_1350, 1.25);
        } else if (!territorialRetreatGrounded() && retainAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) flyDirectlyTo(destination, 1.85);
        method_5988().method_6230(destination.field_1352, destination.field_1351 + 1.0, destination.field_1350, 45.0F, 35.0F);
    }

    @Override public void endTerritorialRetreatMovement() {
        if (hasAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) {
            // With no target left the retreat ends through the normal aerial-combat finish;
            // otherwise the lease is only released, so other flight state stays as it is.
            if (canUseTerritorialRetreat() && method_5968() == null) finishAutonomousAerialCombat(AiFlightLease.TERRITORIAL_RETREAT);
            else releaseAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT);
        } else if (canUseTerritorialRetreat() && method_5968() == null) method_5942().method_6340();
    }

    protected final void steerAutonomousGroundCombat(@Nullable class_1309 pTarget, class_243 pDestination, double pSpeed) {
        if (!canAdmitAutonomousCombatTarget(pTarget) || !hasStableGroundSupport()
                || !isFiniteAutonomousFlightPoint(pDestination) || !Double.isFinite(pSpeed) || pSpeed <= 0.0) { return; }
        useGroundFeedingNavigation();
        method_5942().method_6337(pDestination.field_1352, pDestination.field_1351, pDestination.field_1350, pSpeed);
        class_243 knownTarget = DragonCombatKnowledge.positionOrHold(this, pTarget).method_1031(0.0, 1.0, 0.0);
        method_5988().method_6230(knownTarget.field_1352, knownTarget.field_1351, knownTarget.field_1350, 45.0F, 45.0F);
    }

}
