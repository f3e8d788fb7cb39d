package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import java.util.UUID;
import net.minecraft.class_1266;
import net.minecraft.class_1309;
import net.minecraft.class_1315;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {

    private final DragonAwareness awareness = new DragonAwareness();
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();

    private static final class_2940<Boolean> GROUND_ENCOUNTER =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> HEAD_TRACKING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> MOUNTED_RANGED_ALIGNING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final class_2940<Integer> MOUNTED_RANGED_COOLDOWN_TICKS =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);

    private static final Animation WARNING = loop("warning");

    private int actionTicks;
    private int blinkTicks;
    private int feedCooldownTicks;
    private int autonomousAerialRecoveryTicks;
    private int rejectedFeedCooldownTicks;
    private int ignoredCanceledFeedTicks;
    private int searchTicks;
    private int playerMemoryTicks;
    private boolean threatWarningActive;
    private int crowdBreathCooldownTicks;
    private int sleepTicks;
    private int wildAttentionTicks;
    private int wildAttentionCooldownTicks;
    private int wildHuntCooldownTicks;
    private int wildGroundActivityTicks;
    private int wildGroundRestCooldownTicks;
    private int wildGroundHuntLockTicks;
    private int wildSitTicks;
    private int waterExitRecoveryTicks;
    private int mountedPlasmaCooldownTicks;
    private int mountedBiteCooldownTicks;
    private int mountedBoostInputLeaseTicks;
    private int mountedBoostInputCooldownTicks;
    private int fireSuppressionTicks;
    private DragonJuvenilePanicGoal juvenilePanic;
    private int waterBottleFireCooldownTicks;
    private boolean suspicionFloorActive;
    private boolean lastObservedWeapon;
    private boolean wildLandingRestPending;
    private class_1309 rivalWarningTarget;
    private boolean rivalObservation;

    private double previousGroundTravelDistance;
    private double lastObservedDistance = Double.NaN;
    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID observedPlayer;
    @Nullable
    private UUID wildAggroPlayer;
    @Nullable
    private UUID wildPreyTarget;
    private final DragonOwnershipCombatHandoff ownershipCombatHandoff = new DragonOwnershipCombatHandoff();
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;
    @Nullable
    private UUID pendingInvitationPlayer;
    private NightFuryBoardingHandoff pendingBoarding;

    public enum BehaviorState {
        ROAMING,
        OBSERVE,
        WARNING,
        SEARCH,
        AGGRO,
        FEEDING,
        BONDABLE,
        BONDING,
        TAMED,
        SLEEPING,
        RESERVED_LEGACY_DEFEAT,
        SITTING
    }

    private enum ActionState {
        NONE,
        EAT,
        BONDING,
        BITE,
        PLASMA
    }

    /**
     * Decides whether the body yaw must stay fixed this tick. Each early return ranks one rule
     * above the next: a rider on the ground always locks, and having no solid ground or being in
     * water never locks.
     */
    private boolean shouldLockStationaryBodyRotation() {
        if (method_5782() && !this.isMountedFlightActive()) {
            return true;
        }

        if (!this.hasSubstantialGroundSupport() || this.method_5816()) {
            return false;
        }
        if (this.isMountedRangedAttackTurning()) {
            // Mounted dragons lock body rotation while aligning a ranged shot or firing plasma.
            // This only applies when not in mounted flight, because the earlier ground-support
            // check already excluded water and unsupported positions.
            return true;
        }
        // Only the base dragon type counts as stationary by travel distance alone. The threshold
        // of 0.00001 blocks is effectively zero ground movement since the previous tick.
        if (this.method_5864() == BDAEntities.DRAGON.get()
                && this.previousGroundTravelDistance < 0.00001) {
            return true;
        }
        if ((Boolean) this.field_6011.method_12789(GROUND_ENCOUNTER)
                || this.getAction() == DragonEntity.ActionState.EAT) {
            return true;
        }
        // An untamed-by-rider tamed dragon with no target and an idle navigator locks rotation
        // once the ground-turning helper judges it stationary. This keeps it from spinning in
        // place while waiting.
        if (this.method_6181() && !this.method_5782() && this.method_5968() == null
                && this.method_5942().method_6357()
                && DragonGroundTurning.isStationary(this.previousGroundTravelDistance)) {
            return true;
        }
        // For a dragon that has passengers, sitting is judged by the actual pose. Otherwise the
        // dragon counts as sitting either through the sitting flag or through the SIT command.
        return this.getBehavior() == DragonEntity.BehaviorState.SITTING
                || this.getBehavior() == DragonEntity.BehaviorState.SLEEPING
                || (this.method_5782() ? this.isGenuinelySittingPose()
                        : this.method_24345() || this.getCommand() == DragonCommand.SIT);
    }

    /**
     * True only for a mounted, grounded dragon that is aligning a ranged shot or is mid-plasma.
     * The synced flag lets clients see the turn as well as the server.
     */
    protected boolean isMountedRangedAttackTurning() {
        return this.method_5782() && !this.isMountedFlightActive()
                && ((Boolean) this.field_6011.method_12789(MOUNTED_RANGED_ALIGNING)
                        || this.getAction() == DragonEntity.ActionState.PLASMA);
    }

    @Nullable
    @Override
    public class_1315 method_5943(class_5425 pLevel, class_1266 pDifficulty, class_3730 pSpawnType, @Nullable class_1315 pSpawnGroupData) {
        class_1315 spawnGroupData = super.method_5943(pLevel, pDifficulty, pSpawnType, pSpawnGroupData);
        this.setDragonLifeStage(DragonLifeStageRules.naturalSpawnStage());
        // Home position is the spawn block with a radius of 192 blocks.
        this.method_18408(this.method_24515(), 192);
        // Staggers the first wild hunt across 400 to 1200 ticks, from 400 + [0, 800], so dragons
        // spawned together do not hunt in the same tick.
        this.wildHuntCooldownTicks = 400 + this.field_5974.method_43048(801);
        this.beginWildGroundActivity();
        return spawnGroupData;
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        if (this.method_6181()) {
            long now = this.method_37908().method_8510();
            // The ownership combat handoff is ticked only for tamed dragons. It is grounded only
            // when on firm ground, not flying, and not presenting as airborne. Its predicate asks
            // whether the awareness memory still holds a location for the target within the
            // profile's memory window.
            this.ownershipCombatHandoff.tick(
                    this.method_24828() && this.hasSubstantialGroundSupport() && !this.method_5740()
                            && !this.isAirbornePresentationActive(),
                    target -> this.awareness.memory().location(
                            target, now, this.awareness.profile().locationMemoryTicks()).isPresent());
        }
        this.ensureNaturalTamingFoodTarget();
        BdaDragonTargeting.tickBolaRecovery(this);
        this.tickDragonLifeStage();
        this.enforceLifeStageFlightGate();
        this.syncMountedFlightConfiguration();
        this.tickTimers();
        this.tickMountedBoostStamina();
        this.tickMountedBarrelRoll();
        if (!this.hasNightFuryRider()) this.tickMountedPlasmaAttack();
        this.tickNaturalTamingPresentation();
        // A pending ground boarding is dropped as soon as a bola restraint, feeding, bonding or
        // invitation takes over. These interactions would fight over control of the dragon.
        if (this.pendingBoarding != null && (
                this.isBolaRestrained()
                        || this.pendingFeedPlayer != null
                        || this.pendingBondPlayer != null
                        || this.pendingInvitationPlayer != null
        )) {
            this.clearGroundBoarding();
        }
        this.tickTamingDiagnostics();

        // A wild dragon that was flagged to rest after landing starts its ground activity only
        // once it actually touches non-water ground.
        if (this.wildLandingRestPending && !this.method_6181() && this.method_24828() && !this.method_5816()) {
            this.wildLandingRestPending = false;
            this.beginWildGroundActivity();
        }
        this.clearAquaticCombatTarget();
        // A bola-restrained dragon runs only the restraint logic and its attributes this tick.
        // Skipping the rest keeps AI from moving a bound dragon.
        if (this.isBolaRestrained()) {
            this.tickBolaRestraint();
            this.updateCombatAttributes();
            return;
        }
        // While juvenile panic runs it owns the dragon. Even attribute updates are skipped this
        // tick.
        if (this.juvenilePanic.running()) {
            return;
        }
        // The rival warning ends when the rival is dead, removed, in another level, or no longer
        // locatable through combat knowledge.
        if (this.rivalWarningTarget != null && (!this.rivalWarningTarget.method_5805()
                || this.rivalWarningTarget.method_31481()
                || this.rivalWarningTarget.method_37908() != this.method_37908()
                || DragonCombatKnowledge.position(this, this.rivalWarningTarget).isEmpty())) {
            this.endRivalWarning();
        }
        // Without a combat target and outside the controlled-rival goal, the dragon holds position
        // facing its rival. The move control targets its own position at speed 0 so it stops in
        // place.
        if (this.rivalWarningTarget != null && this.method_5968() == null
                && !DragonControlledRivalAttentionGoal.isControlled(this)) {
            this.method_5942().method_6340();
            this.method_5962().method_6239(
                    this.method_23317(),
                    this.method_23318(),
                    this.method_23321(),
                    0.0);
            this.setBehavior(this.rivalObservation
                    ? DragonEntity.BehaviorState.OBSERVE
                    : DragonEntity.BehaviorState.WARNING);
            this.field_6011.method_12778(HEAD_TRACKING, true);
            if (this.hasGroundedRivalWarningContact()) {
                if (this.isAiFlightActive() || this.method_5740()) {
                    this.finishAutonomousTouchdown();
                } else {
                    this.useGroundFeedingNavigation();
                }
                this.beginGroundEncounterPresentation();
                // Horizontal motion is zeroed. Vertical motion is clamped to no more than 0, so
                // the dragon can fall onto the ground but never rise while grounded in the
                // warning.
                this.method_18800(0.0,
                        Math.min(0.0, this.method_18798().field_1351),
                        0.0);
            } else if (this.canUseAutonomousFlight()) {
                this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.ARRIVAL, 0.08);
            }
            // The dragon faces the rival's eye height, taken from the known position plus the
            // rival's eye offset.
            DragonCombatKnowledge.position(this, this.rivalWarningTarget).ifPresent(point ->
                    this.faceStationaryThreat(point.method_1031(
                            0.0, this.rivalWarningTarget.method_5751(), 0.0)));
            return;
        }
        // The fear system pulses every 10 ticks rather than every tick.
        if (this.field_6012 % 10 == 0) {
            DragonFearSystem.pulse(this);
        }
        // Feeding, then invitation, then bonding each own the tick while still pending. The
        // re-check after each tick lets a finished interaction fall through to the next stage in
        // the same tick.
        if (this.pendingFeedPlayer != null) {
            this.tickFeedingInteraction();
            if (this.pendingFeedPlayer != null) {
                this.updateCombatAttributes();
                return;
            }
        }
        if (this.pendingInvitationPlayer != null && this.pendingBondPlayer == null) {
            this.tickTamingInvitation();
            if (this.pendingInvitationPlayer != null && this.pendingBondPlayer == null) {
                this.updateCombatAttributes();
                return;
            }
        }
        if (this.pendingBondPlayer != null) {
            this.tickBondingInteraction();
            if (this.pendingBondPlayer != null) {
                this.updateCombatAttributes();
                return;
            }
        }
        if (this.tickGroundBoarding()) {
            this.updateCombatAttributes();
            return;
        }
        if (this.method_6181()) {
            this.tickCombatTargetLimits();
            this.tickTamedState();
        } else {
                this.tickWildTaming();
                this.scanForThrownCod();
        }
        this.updateCombatAttributes();
        this.settleUncontrolledAirborneState();
    }

    /**
     * Counts down every per-tick timer. Each counter stops at 0 and never goes negative.
     */
    private void tickTimers() {
        if (this.crowdBreathCooldownTicks > 0) this.crowdBreathCooldownTicks--;
        // The action resets to NONE only when its timer reaches 0 and no feed or bond is pending.
        // A pending interaction keeps its animation state.
        if (this.actionTicks > 0 && --actionTicks == 0
                && this.pendingFeedPlayer == null
                && this.pendingBondPlayer == null) {
            this.setAction(ActionState.NONE, 0);
        }
        if (this.feedCooldownTicks > 0) this.feedCooldownTicks--;
        if (this.rejectedFeedCooldownTicks > 0) this.rejectedFeedCooldownTicks--;
        if (this.ignoredCanceledFeedTicks > 0) this.ignoredCanceledFeedTicks--;
        if (this.autonomousAerialRecoveryTicks > 0) this.autonomousAerialRecoveryTicks--;
        if (this.mountedPlasmaCooldownTicks > 0) this.mountedPlasmaCooldownTicks--;
        // The plasma cooldown is mirrored to synced data each tick for client display.
        this.field_6011.method_12778(MOUNTED_RANGED_COOLDOWN_TICKS, this.mountedPlasmaCooldownTicks);
        if (this.mountedBiteCooldownTicks > 0) this.mountedBiteCooldownTicks--;
        if (this.mountedBoostInputCooldownTicks > 0) this.mountedBoostInputCooldownTicks--;
        if (this.mountedBoostInputLeaseTicks > 0) this.mountedBoostInputLeaseTicks--;
        // Clamps both water timers to the current config limits before decrementing. A lowered
        // config value then takes effect immediately on stored values.
        this.fireSuppressionTicks = Math.min(this.fireSuppressionTicks, DragonConfigValues.waterFireSuppressionTicks());
        this.waterBottleFireCooldownTicks = Math.min(
                this.waterBottleFireCooldownTicks, DragonConfigValues.waterFireCooldownTicks());
        if (this.fireSuppressionTicks > 0) this.fireSuppressionTicks--;
        if (this.waterBottleFireCooldownTicks > 0) this.waterBottleFireCooldownTicks--;
        if (this.searchTicks > 0) this.searchTicks--;
        if (this.playerMemoryTicks > 0) this.playerMemoryTicks--;
        // When attention expires, a cooldown of 80 to 160 ticks starts. The cooldown counts down
        // only while attention is inactive.
        if (this.wildAttentionTicks > 0) {
            if (--this.wildAttentionTicks == 0) {
                this.wildAttentionCooldownTicks = 80 + this.field_5974.method_43048(81);
            }
        } else if (this.wildAttentionCooldownTicks > 0) {
            this.wildAttentionCooldownTicks--;
        }
        // The hunt cooldown pauses while a prey target is held.
        if (this.wildHuntCooldownTicks > 0 && this.wildPreyTarget == null) this.wildHuntCooldownTicks--;
        // Being in water pins the recovery at 100 ticks. The countdown starts only after the
        // dragon leaves the water.
        if (this.method_5816()) {
            this.waterExitRecoveryTicks = 100;
        } else if (this.waterExitRecoveryTicks > 0) {
            this.waterExitRecoveryTicks--;
        }
        // Wild ground timers advance only while the dragon is idle: untamed, on stable ground,
        // with no target, no encounter, no observed player and no pending interaction.
        if (!this.method_6181() && this.hasStableGroundSupport()
                && this.method_5968() == null && !this.hasActiveNaturalTamingEncounter()
                && this.observedPlayer == null && this.pendingFeedPlayer == null
                && this.pendingBondPlayer == null) {
            if (this.wildGroundActivityTicks > 0) this.wildGroundActivityTicks--;
            if (this.wildGroundRestCooldownTicks > 0) this.wildGroundRestCooldownTicks--;
            if (this.wildGroundHuntLockTicks > 0) this.wildGroundHuntLockTicks--;
        }
        boolean mayBlink = !this.isVisuallyDowned()
                && this.getBehavior() != DragonEntity.BehaviorState.SLEEPING
                && this.pendingFeedPlayer == null && this.pendingBondPlayer == null;
        if (!mayBlink) {
            this.blinkTicks = 0;
            this.setBlinking(false);
        } else if (this.blinkTicks > 0 && --this.blinkTicks == 0) {
            this.setBlinking(false);
        } else if (this.blinkTicks == 0 && this.field_5974.method_43048(120) == 0) {
            this.blinkTicks = 20;
            this.setBlinking(true);
        }
    }

    // Drops a wild prey target once it has gone into the water.
    private void clearAquaticCombatTarget() {
        class_1309 target = this.method_5968();
        if (target == null || !DragonCombatKnowledge.canAim(this, target) || !target.method_5816()
                || !this.isWildPreyTarget(target)) return;
        if (this.isWildPreyTarget(target)) this.wildPreyTarget = null;
        this.method_5980(null);
    }

    /**
     * Wild behavior per tick: hostile-type targets override everything else. After that, player
     * observation drives suspicion and state.
     */
    private void tickWildTaming() {
        if (this.method_5968() != null && (this.isEligibleHooliganTarget(this.method_5968())
                || this.isEligibleHostileTarget(this.method_5968())
                || this.isEligibleRivalTarget(this.method_5968())
                || DragonFollowDefense.isRecentAttacker(this, this.method_5968()) && !(this.method_5968() instanceof class_1657))) {
            this.endGroundEncounterPresentation();
            this.sleepTicks = 0;
            this.wildSitTicks = 0;
            this.setBehavior(this.threatWarningActive
                    ? DragonEntity.BehaviorState.WARNING
                    : DragonEntity.BehaviorState.AGGRO);
            return;
        }
        class_1657 player = this.selectObservedPlayer();
        if (player == null) {
            this.endGroundEncounterPresentation();
            // Losing a previously observed player starts a 500-tick search, unless a search is
            // already running.
            if (this.observedPlayer != null && this.searchTicks == 0) this.searchTicks = 500;
            this.observedPlayer = null;
            this.lastObservedDistance = Double.NaN;
            if (this.wildAggroPlayer != null) {
                // Aggro on a remembered player persists while they are targeted, still
                // influence-eligible, closer than 120 blocks, and still in memory. Otherwise the
                // dragon searches while memory lasts, then releases.
                if (this.method_5968() instanceof class_1657 target
                        && target.method_5667().equals(this.wildAggroPlayer)
                        && this.canInfluenceWildNightFury(target)
                        && DragonCombatKnowledge.position(this, target)
                        .filter(position -> position.method_1022(this.method_19538()) < 120.0)
                        .isPresent()
                        && this.playerMemoryTicks > 0) {
                    this.endGroundEncounterPresentation();
                    this.setBehavior(DragonEntity.BehaviorState.AGGRO);
                    return;
                }
                if (this.playerMemoryTicks > 0 && this.method_5968() == null) {
                    this.setBehavior(DragonEntity.BehaviorState.SEARCH);
                    return;
                }
                this.releaseWildAggro();
            }
            // With nobody observed, suspicion decays by 0.25 per tick but not below the floor once
            // the floor is active.
            this.setSuspicion((float) NightFuryTamingRules.applySuspicionDelta(
                    this.getSuspicion(), -0.25, this.suspicionFloorActive));
            if (this.searchTicks == 0 && this.tickWildGroundActivity()) return;
            this.wildSitTicks = 0;
            this.sleepTicks = 0;
            this.setBehavior(this.searchTicks > 0
                    ? DragonEntity.BehaviorState.SEARCH
                    : DragonEntity.BehaviorState.ROAMING);
            return;
        }
        double distance = this.method_5739(player);
        boolean lineOfSight = this.method_5985().method_6369(player);
        boolean detected = lineOfSight && NightFuryTamingRules.canDetect(distance, true);
        boolean sessionPlayer = this.currentTamer != null && this.currentTamer.equals(player.method_5667());
        // Beyond 24 blocks, a calm dragon with suspicion below 40 ignores a non-tamer who is not
        // aiming at it. This also clears its player memory.
        boolean distantPassiveObservation = detected && distance > 24.0
                && !sessionPlayer && this.wildAggroPlayer == null
                && this.getSuspicion() < 40.0F
                && (!lineOfSight || !this.isAimingRangedWeapon(player));
        if (distantPassiveObservation) {
            this.endGroundEncounterPresentation();
            this.observedPlayer = null;
            this.playerMemoryTicks = 0;
            this.lastObservedDistance = Double.NaN;
            if (this.method_5968() == null && !this.tickWildGroundActivity()) {
                this.setBehavior(DragonEntity.BehaviorState.ROAMING);
            }
            return;
        }
        this.cancelWildHunt();
        this.wildSitTicks = 0;

        if (this.wildAggroPlayer != null && player.method_5667().equals(this.wildAggroPlayer)) {
            // Aggro holds while the player is alive, not far enough to de-aggro, and either seen
            // or remembered. Seeing the player refreshes memory to 1000 ticks.
            if (!NightFuryTamingRules.shouldDeaggro(distance) && player.method_5805()
                    && (detected || this.playerMemoryTicks != 0)) {
                if (detected) this.playerMemoryTicks = 1000;
                this.setSuspicion(100.0F);
                this.setBehavior(DragonEntity.BehaviorState.AGGRO);
                this.method_5980(player);
                this.endGroundEncounterPresentation();
                return;
            }
            this.releaseWildAggro();
        }

        if (!detected) {
            this.endGroundEncounterPresentation();
            if (this.observedPlayer != null) this.searchTicks = 500;
            this.observedPlayer = null;
            this.lastObservedDistance = Double.NaN;
            this.setSuspicion((float) NightFuryTamingRules.applySuspicionDelta(this.getSuspicion(), -0.25, this.suspicionFloorActive));
            this.setBehavior(this.searchTicks > 0
                    ? DragonEntity.BehaviorState.SEARCH
                    : DragonEntity.BehaviorState.ROAMING);
            return;
        }

        this.playerMemoryTicks = 1000;
        // A new player resets the distance baseline so the first tick yields neither advancing nor
        // backing away.
        if (!player.method_5667().equals(this.observedPlayer)) {
            this.observedPlayer = player.method_5667();
            this.lastObservedDistance = distance;
            this.lastObservedWeapon = lineOfSight && this.hasVisibleWeapon(player);
            this.beginPassiveWildAttention();
        } else if (this.wildAttentionTicks == 0 && this.wildAttentionCooldownTicks == 0) {
            this.beginPassiveWildAttention();
        }
        // The first time a player comes within the first suspicion distance, suspicion jumps to at
        // least 20. After that it can no longer decay below that floor.
        if (!this.suspicionFloorActive && NightFuryTamingRules.isWithinFirstSuspicionDistance(distance)) {
            this.suspicionFloorActive = true;
            this.setSuspicion(Math.max(20.0F, this.getSuspicion()));
        }

        boolean weapon = lineOfSight && this.hasVisibleWeapon(player);
        // A movement above 0.0025 squared, which is 0.05 blocks per tick, counts as moving.
        // Distance changes need more than 0.015 blocks to count as advancing or retreating.
        boolean moving = this.acceptedPlayerMovementSquared(player) > 0.0025;
        boolean advancing = moving
                && Double.isFinite(this.lastObservedDistance)
                && distance < this.lastObservedDistance - 0.015;
        boolean backingAway = Double.isFinite(this.lastObservedDistance)
                && distance > this.lastObservedDistance + 0.015;
        boolean reassuredPlayer = sessionPlayer
                && this.naturalTaming.interested();
        boolean hardThreat = NightFuryTamingRules.isWithinHardThreatDistance(distance)
                && !reassuredPlayer;
        boolean withinWarningDistance = NightFuryTamingRules.isWithinWarningDistance(distance);
        NightFuryTamingRules.Movement movement = withinWarningDistance && player.method_5624()
                ? NightFuryTamingRules.Movement.SPRINTING
                : withinWarningDistance && moving
                ? NightFuryTamingRules.Movement.WALKING
                : NightFuryTamingRules.Movement.STILL;
        BehaviorState previousBehavior = this.getBehavior();
        NightFuryTamingRules.PlayerObservation observation =
                new NightFuryTamingRules.PlayerObservation(movement, hardThreat, weapon,
                        lineOfSight && this.hasArmor(player) && !reassuredPlayer,
                        withinWarningDistance && advancing
                                && this.getSuspicion() >= 50.0F,
                        player.method_5715() && !hardThreat,
                        backingAway && this.getSuspicion() >= 50.0F,
                        lineOfSight && this.isAimingRangedWeapon(player),
                        false);
        this.setSuspicion((float) NightFuryTamingRules.applyObservationTick(
                this.getSuspicion(), observation, this.suspicionFloorActive));
        // For the current tamer, sprinting or advancing while suspicion is at least 50 interrupts
        // taming at most once per 20 ticks. A newly drawn weapon interrupts immediately.
        if (this.currentTamer != null && this.currentTamer.equals(player.method_5667())) {
            if (player.method_5624() && this.field_6012 % 20 == 0) {
                this.naturalTaming.interrupt(true);
            }
            if (advancing && this.getSuspicion() >= 50.0F
                    && this.field_6012 % 20 == 0) {
                this.naturalTaming.interrupt(true);
            }
            if (weapon && !this.lastObservedWeapon) this.naturalTaming.interrupt(true);
        }
        this.observeNaturalCalm(player);
        this.lastObservedDistance = distance;
        this.lastObservedWeapon = weapon;
        boolean groundEncounter = NightFuryBehaviorRules.shouldHoldGroundEncounter(
                this.hasGroundedRivalWarningContact(), distance) || (
                distance <= 24.0
                && !this.isAiFlightActive() && !this.method_5740() && !this.method_5816()
                && !this.method_5771() && this.method_18798().field_1351 <= 0.0
                && this.hasStableGroundSupport()
                && NaturalTamingTerrain.supportedAndClear(this, this.method_19538()))
                || sessionPlayer && this.naturalTaming.interested()
                && this.hasStableGroundSupport()
                && NaturalTamingTerrain.supportedAndClear(this, this.method_19538());
        boolean passiveObserve = groundEncounter;
        // Suspicion of 100 latches aggro before any bondable or warning branch is considered.
        if (this.getSuspicion() >= 100.0) {
            this.latchWildAggro(player);
        } else if (this.isBondable() && this.currentTamer != null
                && this.currentTamer.equals(player.method_5667())) {
            if (previousBehavior != DragonEntity.BehaviorState.BONDABLE) {
                this.sendTamingProgress("ready_to_bond");
            }
            this.setBehavior(DragonEntity.BehaviorState.BONDABLE);
            this.method_5980(null);
        } else if (previousBehavior == DragonEntity.BehaviorState.WARNING
                && this.getSuspicion() >= 40.0F) {
            this.setBehavior(DragonEntity.BehaviorState.WARNING);
            this.method_5980(null);
        } else {
            this.method_5980(null);
            switch (NightFuryTamingRules.classifySuspicion(this.getSuspicion())) {
                case CALM, ALERT -> this.setBehavior(passiveObserve
                        ? DragonEntity.BehaviorState.OBSERVE
                        : DragonEntity.BehaviorState.ROAMING);
                case WARNING, NEAR_AGGRESSION -> this.setBehavior(DragonEntity.BehaviorState.WARNING);
                case AGGRO -> this.setBehavior(DragonEntity.BehaviorState.AGGRO);
            }
        }
        // The dragon holds its approach only for grounded encounters in the observe, warning or
        // bondable states. Any other state ends the ground presentation.
        if (groundEncounter && (this.getBehavior() == DragonEntity.BehaviorState.OBSERVE
                || this.getBehavior() == DragonEntity.BehaviorState.WARNING
                || this.getBehavior() == DragonEntity.BehaviorState.BONDABLE)) {
            this.holdWildApproach(player);
        } else {
            this.endGroundEncounterPresentation();
        }
    }
}
