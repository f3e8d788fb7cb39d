package com.vallerel.common.entity.dragon;
import com.vallerel.common.BDANetwork;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.network.dragon.TamingDiagnosticsPayload;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1542;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost,
        DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource,
        DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
    @Nullable
    private UUID pendingInvitationPlayer;
    private static final class_2940<Boolean> HEAD_TRACKING = class_2945.method_12791(DragonEntity.class,
            class_2943.field_13323);
    private static final class_2940<Boolean> WATER_EXITING = class_2945.method_12791(DragonEntity.class,
            class_2943.field_13323);
    private int actionTicks;
    private int feedCooldownTicks;
    private int rejectedFeedCooldownTicks;
    private final Set<UUID> rejectedFeedOfferings = new HashSet<>();
    private int ignoredCanceledFeedTicks;
    private int ignoredCanceledFeedCount;
    private int tamingTicks;
    private boolean threatWarningActive;
    private int sleepTicks;
    private int combatLostSightTicks;
    private int ordinaryActiveTicks;
    private final DragonCompanionIdle companionIdle = new DragonCompanionIdle();
    private int wildSitTicks;
    private DragonJuvenilePanicGoal juvenilePanic;
    private int sitLandingSearchCooldownTicks;
    private int sitLandingNoProgressTicks;
    private int sitLandingRejectedTicks;
    private boolean suspicionFloorActive;
    private class_1309 rivalWarningTarget;
    private boolean sitLandingDescending;
    private boolean mountedLandingFlare;
    private boolean waterEscapeGoalOwnsMovement;
    private boolean managedLandingRequested;
    private class_243 sitLandingTarget = class_243.field_1353;
    private class_243 sitLandingApproachTarget = class_243.field_1353;
    private class_243 sitLandingRejectedTarget = class_243.field_1353;
    private double sitLandingBestDistance = Double.POSITIVE_INFINITY;
    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID observedPlayer;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID ignoredCanceledFeedOffering;
    @Nullable
    private UUID pendingBondPlayer;
    @Nullable
    private UUID diagnosticsRecipient;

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
    protected enum AiFlightLease { SPECIES_AERIAL_COMBAT, MANAGED_LANDING, TERRITORIAL_RETREAT }

    private enum ActionState {
        NONE,
        EAT,
        BONDING,
        BITE,
        PLASMA
    }

    /**
     * An offering stays ignored only while the ignore timer runs and its stack has not grown past
     * the count recorded when it was canceled; adding items to it makes it count again.
     */
    private boolean isCanceledOfferingIgnored(class_1542 pItem) {
        return pItem.method_5667().equals(ignoredCanceledFeedOffering)
                && ignoredCanceledFeedTicks > 0
                && pItem.method_6983().method_7947() <= ignoredCanceledFeedCount;
    }

    private void tickTamingDiagnostics() {
        // Diagnostics go out at most every 10 ticks, so a client sees gate changes with up to half
        // a second of delay.
        if (field_6012 % 10 != 0) return;
        // The recipient is picked by priority: an active feed player, then a bonding player, then
        // the current tamer, then whoever is merely being observed.
        UUID recipientId = pendingFeedPlayer != null ? pendingFeedPlayer
                : pendingBondPlayer != null ? pendingBondPlayer
                : currentTamer != null ? currentTamer : observedPlayer;
        class_1657 player = recipientId == null ? null : method_37908().method_18470(recipientId);
        // Tamed dragons, offline or non-server players and players who cannot influence this
        // dragon get a clear packet instead of data, so a stale panel never lingers.
        if (method_6181() || !(player instanceof class_3222 serverPlayer) || !canInfluenceWildNightFury(player)) {
            clearTamingDiagnostics();
            return;
        }
        // When the recipient switches to another player, the previous one is sent a clear first;
        // otherwise two clients could show the same dragon.
        if (diagnosticsRecipient != null && !diagnosticsRecipient.equals(recipientId)) clearTamingDiagnostics();
        diagnosticsRecipient = recipientId;

        double distance = method_5739(player);
        boolean lineOfSight = method_5985().method_6369(player);
        boolean moving = hasDeliberateOfferingMovement(player);
        boolean activeFeed = pendingFeedPlayer != null && pendingFeedPlayer.equals(player.method_5667());
        boolean hasOffering = activeFeed || hasOwnedCodOffering(player);
        // Each gate mirrors one feeding condition; an active feed counts as both holding an
        // offering and being in range, so the panel stays green once eating has begun.
        TamingDiagnosticsPayload.FeedGates feedGates = new TamingDiagnosticsPayload.FeedGates(hasOffering,
                activeFeed || NightFuryTamingRules.isWithinOfferingRange(distance, naturalTaming.interested()
                        && player.method_5667().equals(currentTamer)),
                !player.method_5624() && hasStableGroundSupport(), !moving, !hasVisibleWeapon(player),
                getSuspicion() < 50.0F, feedCooldownTicks == 0);
        boolean ownedSession = currentTamer != null && currentTamer.equals(player.method_5667());
        // Bonding needs full trust (100), suspicion under 35 and an empty main hand, and the
        // session must belong to this player with fewer than 1800 taming ticks used.
        TamingDiagnosticsPayload.BondGates bondGates = new TamingDiagnosticsPayload.BondGates(getTrust() >= 100.0F,
                getSuspicion() < 35.0F, player.method_6047().method_7960(), ownedSession && tamingTicks < 1800);
        // The last timer field means different things by phase: action ticks while a bond is
        // pending, remaining taming ticks while bondable, otherwise -1.
        BDANetwork.sendPacketToPlayer(serverPlayer, new TamingDiagnosticsPayload(true, method_5667(), method_5628(),
                profileSpeciesName(), method_5477().getString(), getTamingPhaseName(), getSuspicion(), getTrust(),
                (float) distance, lineOfSight, feedCooldownTicks,
                ownedSession ? getTamingTicksRemaining() : -1, pendingBondPlayer != null ? actionTicks
                : isBondable() ? getTamingTicksRemaining() : -1, feedGates, bondGates));
    }

    private boolean hasOwnedCodOffering(class_1657 pPlayer) {
        // Items are searched within 21 blocks of the dragon, yet each one must also lie within 5
        // blocks of its thrower (25 is the squared distance).
        return !method_37908().method_8390(class_1542.class, method_5829().method_1014(21.0D),
                item -> item.method_5805() && acceptsWildOffering(item.method_6983())
                        && !isCanceledOfferingIgnored(item)
                        && item.method_24921() == pPlayer && item.method_5858(pPlayer) <= 25.0D).isEmpty();
    }

    private boolean acceptsWildOffering(class_1799 pStack) {
        return strikeProfile().taming().acceptsWildOffering(pStack);
    }
    private boolean acceptsOwnedFood(class_1799 pStack) {
        return DragonFoodRules.isOwnedFood(breedingSpecies(), pStack);
    }

    private static double acceptedPlayerMovementSquared(class_1657 pPlayer) {
        // Non-server players report zero movement, so they never count as moving deliberately.
        return pPlayer instanceof class_3222 serverPlayer ? serverPlayer.method_60478().method_37268() : 0.0D;
    }

    private boolean hasDeliberateOfferingMovement(class_1657 pPlayer) {
        return pPlayer instanceof class_3222 serverPlayer
                && NightFuryTamingRules.hasDeliberateOfferingMovement(acceptedPlayerMovementSquared(serverPlayer),
                serverPlayer.method_5624());
    }

    private void clearTamingDiagnostics() {
        // With no recipient there is no one to clear, which keeps repeated resets from sending
        // packets.
        if (diagnosticsRecipient == null) return;
        class_1657 previous = method_37908().method_18470(diagnosticsRecipient);
        if (previous instanceof class_3222 serverPlayer) BDANetwork.sendPacketToPlayer(serverPlayer,
                TamingDiagnosticsPayload.clear(method_5667(), method_5628()));
        diagnosticsRecipient = null;
    }

    /**
     * Rejected offerings and diagnostics are cleared together with trust and suspicion, so a fresh
     * attempt starts with no memory of earlier refusals.
     */
    private void resetTamingProgress() {
        naturalTaming.clear();
        rejectedFeedOfferings.clear();
        clearTamingDiagnostics();
        finishPendingInteraction();
        currentTamer = null;
        tamingTicks = 0;
        feedCooldownTicks = 0;
        rejectedFeedCooldownTicks = 0;
        setTrust(0.0F);
        setSuspicion(0.0F);
        suspicionFloorActive = false;
    }

    private void tickTamedState() {
        companionIdle.observe(this, getCommand());
        endGroundEncounterPresentation();
        // During a recall every pose and sit timer is dropped and nothing else runs this tick, so
        // sitting or sleeping cannot hold the dragon in place.
        if (DragonRecallServerService.isRecalling(this)) {
            wildSitTicks = 0;
            sleepTicks = 0;
            setBehavior(BehaviorState.TAMED);
            return;
        }
        // A rival warning outranks idle head tracking of nearby players; the gaze is raised to the
        // rival's eye height.
        if (!method_5782() && method_5968() == null && rivalWarningTarget != null) {
            field_6011.method_12778(HEAD_TRACKING, true);
            DragonCombatKnowledge.position(this, rivalWarningTarget)
                    .ifPresent(point -> faceStationaryThreat(point.method_1031(0.0, rivalWarningTarget.method_5751(), 0.0)));
        } else if (!method_5782() && method_5968() == null && method_24828()
                && getAction() == ActionState.NONE && getBehavior() != BehaviorState.SLEEPING) {
            class_1657 nearby = method_37908().method_18460(this, 12.0D);
            if (nearby != null && nearby.method_5805() && !nearby.method_7325() && method_6057(nearby)) {
                field_6011.method_12778(HEAD_TRACKING, true);
                if (calmHeadLookWeight(field_6012) > 0.0F) method_5988().method_6226(nearby, 12.0F, 12.0F);
            }
        }
        if (!method_5782() && getCommand() == DragonCommand.SIT) {
            // A SIT command that cannot be met on the spot, such as in water or without firm
            // ground, turns into landing or a swim to shore before the pose is set.
            if (!DragonFollowRules.canEnterSitPose(hasSubstantialGroundSupport(), method_5816())) {
                sleepTicks = 0;
                setBehavior(BehaviorState.TAMED);
                method_24346(false);
                tickLandThenSit();
                return;
            }
            // Once the dragon can sit, any water exit still running is finished before the landing
            // state is dropped.
            if (field_6011.method_12789(WATER_EXITING)) completeWaterExitHandoff();
            clearSitLandingTransition();
            method_24346(true);
        } else {
            clearSitLandingTransition();
        }

        if (!method_5782() && method_5968() == null && hasSubstantialGroundSupport() && sleepTicks == 0 && wildSitTicks == 0) {
            // Active time is capped at 2400 ticks so the counter cannot grow without bound while
            // the dragon stays busy.
            ordinaryActiveTicks = Math.min(2400, ordinaryActiveTicks + 1);
        }
        // A companion sit needs a calm, grounded dragon with nothing pending and an owner on foot;
        // in FOLLOW mode the owner must also be within 18 blocks (324 squared).
        boolean companionSit = !method_5782() && method_5968() == null && rivalWarningTarget == null
                && !method_6479() && getAction() == ActionState.NONE
                && pendingFeedPlayer == null && pendingBondPlayer == null && pendingInvitationPlayer == null
                && !juvenilePanic.running() && hasSubstantialGroundSupport() && !method_5816() && !isAiFlightActive()
                && companionIdle.ready() && method_35057() != null && !DragonAirborneFollow.isFlying(method_35057())
                && (getCommand() == DragonCommand.WANDER || getCommand() == DragonCommand.FOLLOW
                && method_5858(method_35057()) <= 324.0D);
        if (companionSit) {
            ordinaryActiveTicks = 0;
            sleepTicks = 0;
            // A value of 2 keeps the sit alive only briefly, so the pose ends within a tick or two
            // once any condition fails.
            wildSitTicks = 2;
            setBehavior(BehaviorState.SITTING);
            holdStationaryPose();
        } else {
            sleepTicks = 0;
            wildSitTicks = 0;
            setBehavior(threatWarningActive ? BehaviorState.WARNING : BehaviorState.TAMED);
            if (!method_5782() && (method_24345() || getCommand() == DragonCommand.SIT)) holdStationaryPose();
        }
    }

    private void tickLandThenSit() {
        // When flight is possible and no ground is touched, the managed landing lease takes over
        // this tick and the manual landing below is skipped.
        if (canUseAutonomousFlight() && !method_5816() && !method_5771() && !hasAutonomousLandingContact()) {
            managedLandingRequested = true;
            acquireAiFlightLease(AiFlightLease.MANAGED_LANDING);
            return;
        }
        // A running water-escape goal already steers movement; steering here too would make the
        // two fight.
        if (waterEscapeGoalOwnsMovement) return;
        if (method_5816()) {
            field_6011.method_12778(WATER_EXITING, true);
            class_243 dryShore = findDryShore();
            // If no dry shore is found, a fallback escape point keeps the dragon moving instead of
            // treading water.
            swimTowardShore(dryShore != null ? dryShore : fallbackWaterEscapePoint());
            return;
        }
        // The rejected target is forgotten only when the countdown reaches zero, so the same spot
        // may be chosen again after 200 ticks.
        if (sitLandingRejectedTicks > 0 && --sitLandingRejectedTicks == 0) {
            sitLandingRejectedTarget = class_243.field_1353;
        }
        // A target that stops being safe mid-approach is dropped and searched again instead of
        // being trusted.
        if (sitLandingTarget == class_243.field_1353 || !isFollowSafeLandingSite(class_2338.method_49637(
                sitLandingTarget.field_1352, sitLandingTarget.field_1351, sitLandingTarget.field_1350))) {
            sitLandingTarget = class_243.field_1353;
            sitLandingApproachTarget = class_243.field_1353;
            sitLandingDescending = false;
            resetSitLandingProgress();
            if (sitLandingSearchCooldownTicks > 0) {
                sitLandingSearchCooldownTicks--;
                forceSitGroundingDescent();
                return;
            }
            class_243 landing = findSitLandingTarget();
            if (landing == null) {
                // A failed search waits 20 ticks before trying again, and the dragon keeps
                // descending in the meantime.
                sitLandingSearchCooldownTicks = 20;
                forceSitGroundingDescent();
                return;
            }
            sitLandingSearchCooldownTicks = 0;
            sitLandingTarget = landing;
            // The approach point lies 6 blocks short of the landing, so the dragon arrives and
            // then drops straight down; with clear passage it descends at once.
            sitLandingApproachTarget = terminalLandingApproachTarget(landing, 6.0);
            sitLandingDescending = autonomousNavigation.hasClearPassage(
                    landing.method_1031(0.0, 0.1, 0.0));
            resetSitLandingProgress();
        }
        double distanceSquared = horizontalDistanceSquared(method_23317(), method_23321(),
                sitLandingApproachTarget.field_1352, sitLandingApproachTarget.field_1350);
        // Progress is measured toward the approach point while flying there and toward the landing
        // itself once descending, restarted when the phase changes.
        if (!sitLandingDescending && !DragonFollowRules.hasReachedLandingApproach(distanceSquared)) {
            if (updateSitLandingProgress(sitLandingApproachTarget)) {
                rejectStalledSitLanding();
                forceSitGroundingDescent();
                return;
            }
            restoreFlightNavigation();
            beginTakeoff();
            setAiFlightActive(true);
            method_5875(true);
            flyDirectlyTo(sitLandingApproachTarget, 1.35, false);
        } else {
            if (!sitLandingDescending) {
                sitLandingDescending = true;
                resetSitLandingProgress();
            }
            if (updateSitLandingProgress(sitLandingTarget)) {
                rejectStalledSitLanding();
                forceSitGroundingDescent();
                return;
            }
            if (snapToSitLandingIfSafe(sitLandingTarget)) driveControlledLanding(sitLandingTarget);
            else driveControlledLanding(sitLandingTarget);
        }
    }

    @Nullable
    private class_243 findSitLandingTarget() {
        class_2338 center = method_24515();
        class_2338 floor = landingFeetAt(center.method_10263(), center.method_10260());
        // With no floor below, height is taken as 12 so the ring search still runs.
        double height = floor == null ? 12.0 : method_23318() - floor.method_10264();
        // Only at 5 blocks or more does the dragon try the heading-based offsets first, which lets
        // it land ahead rather than straight down.
        if (height >= 5.0) {
            for (int index = 0; index < 36; index++) {
                DragonPoweredLanding.Horizontal offset = DragonPoweredLanding.sitLandingOffset(
                        method_36454(), height, index);
                class_243 candidate = trySubstantialSitLanding(
                        class_3532.method_15357(method_23317() + offset.x()),
                        class_3532.method_15357(method_23321() + offset.z()));
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        // Math.min(8, 32) always yields 8, so the strict search covers a radius of 8.
        class_243 strict = findSafeLandingNear(center.method_10263(), center.method_10260(),
                Math.min(8, 32), false,
                sitLandingRejectedTarget, sitLandingRejectedTicks);
        if (strict != null) return strict;
        // The fallback scans square rings out to 32 blocks; past radius 12 every second column is
        // tried, about halving the checks on outer rings.
        for (int radius = 1; radius <= 32; radius++) {
            int spacing = radius <= 12 ? 1 : 2;
            for (int offset = -radius; offset <= radius; offset += spacing) {
                class_243 candidate = trySubstantialSitLanding(center.method_10263() + offset,
                        center.method_10260() - radius);
                if (candidate != null) return candidate;
                candidate = trySubstantialSitLanding(center.method_10263() + offset,
                        center.method_10260() + radius);
                if (candidate != null) return candidate;
                candidate = trySubstantialSitLanding(center.method_10263() - radius,
                        center.method_10260() + offset);
                if (candidate != null) return candidate;
                candidate = trySubstantialSitLanding(center.method_10263() + radius,
                        center.method_10260() + offset);
                if (candidate != null) return candidate;
            }
        }
        return null;
    }

    @Nullable
    private class_243 trySubstantialSitLanding(int pX, int pZ) {
        class_2338 feet = landingFeetAt(pX, pZ);
        if (feet == null || !isSubstantialSitLandingSite(feet)) return null;
        class_243 candidate = landingTargetAt(feet);
        return isRejectedLandingTarget(candidate, sitLandingRejectedTarget, sitLandingRejectedTicks) ? null : candidate;
    }

    private boolean isSubstantialSitLandingSite(class_2338 pFeet) {
        // The site is rechecked at the canonical feet height for its column, so a caller's other Y
        // value cannot pass.
        class_2338 canonicalFeet = landingFeetAt(pFeet.method_10263(), pFeet.method_10260());
        if (canonicalFeet == null) return false;
        class_2338 support = canonicalFeet.method_10074();
        class_2680 supportState = method_37908().method_8320(support);
        // Fluid support and blocks in the two excluded tags are refused as footing.
        return method_37908().method_8316(support).method_15769()
                && !supportState.method_26164(class_3481.field_15503)
                && !supportState.method_26164(class_3481.field_15475)
                && isSubstantialLandingSite(canonicalFeet);
    }

    private boolean updateSitLandingProgress(class_243 pProgressTarget) {
        double distance = method_19538().method_1022(pProgressTarget);
        if (madeMeaningfulLandingProgress(distance, sitLandingBestDistance)) {
            sitLandingBestDistance = distance;
            sitLandingNoProgressTicks = 0;
            return false;
        }
        // A stall is declared after 100 ticks without meaningful gain over the best distance seen.
        return ++sitLandingNoProgressTicks >= 100;
    }

    private void resetSitLandingProgress() {
        sitLandingNoProgressTicks = 0;
        sitLandingBestDistance = Double.POSITIVE_INFINITY;
    }

    /**
     * A stalled site is avoided for 200 ticks, and no new search starts for 40, so the dragon does
     * not loop on the same spot.
     */
    private void rejectStalledSitLanding() {
        sitLandingRejectedTarget = sitLandingTarget;
        sitLandingRejectedTicks = 200;
        sitLandingTarget = class_243.field_1353;
        sitLandingApproachTarget = class_243.field_1353;
        sitLandingDescending = false;
        sitLandingSearchCooldownTicks = 40;
        resetSitLandingProgress();
    }

    private void clearSitLandingTransition() {
        // The early return keeps an already cleared state from releasing the lease and stopping
        // flight again every tick.
        if (sitLandingTarget == class_243.field_1353 && !sitLandingDescending
                && !mountedLandingFlare && sitLandingSearchCooldownTicks == 0
                && sitLandingRejectedTarget == class_243.field_1353
                && sitLandingNoProgressTicks == 0) return;
        sitLandingTarget = class_243.field_1353;
        sitLandingApproachTarget = class_243.field_1353;
        sitLandingDescending = false;
        mountedLandingFlare = false;
        sitLandingSearchCooldownTicks = 0;
        sitLandingRejectedTarget = class_243.field_1353;
        sitLandingRejectedTicks = 0;
        resetSitLandingProgress();
        setAiFlightActive(false);
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        method_5875(false);
        field_6011.method_12778(WATER_EXITING, false);
    }

    private void tickCombatTargetLimits() {
        class_1309 target = method_5968();
        // A SIT command on an unmounted dragon drops combat before any target checks.
        if (!method_5782() && getCommand() == DragonCommand.SIT) {
            clearCombatForSitCommand();
            return;
        }
        if (target == null) {
            combatLostSightTicks = 0;
        } else if (!target.method_5805() || !method_18395(target)
                || !allowsAutonomousCombatTarget(target) || target.method_5816()
                && isWildPreyTarget(target)
                || target instanceof class_1657 player && player.method_7337() || method_5782() || method_6479()) {
            method_5980(null);
            combatLostSightTicks = 0;
        } else {
            Optional<class_243> known = DragonCombatKnowledge.position(this, target);
            if (known.isPresent()) {
                combatLostSightTicks = 0;
                // A known target more than 120 blocks away (14400 squared) is dropped.
                if (known.get().method_1025(method_19538()) > 14400.0D) method_5980(null);
            } else if (++combatLostSightTicks >= 20) {
                method_5980(null);
                combatLostSightTicks = 0;
            }
        }
    }

    private void updateCombatAttributes() {
        DragonSpeciesAttributeRules.Values values = DragonSpeciesAttributeRules.refresh(
                speciesBaseAttackDamage(), speciesBaseGroundSpeed(), speciesBaseFlightSpeed());
        method_5996(class_5134.field_23721).method_6192(values.attackDamage());
        method_5996(class_5134.field_23719).method_6192(values.groundSpeed());
        method_5996(class_5134.field_23720).method_6192(values.flightSpeed());
    }
    protected double speciesBaseAttackDamage() { return strikeProfile().attributes().attackDamage(); }
    protected double speciesBaseGroundSpeed() { return strikeProfile().attributes().groundSpeed(); }
    protected double speciesBaseFlightSpeed() { return strikeProfile().attributes().flightSpeed(); }

    public boolean knockDownByBolas() {
        return knockDownByBolas(null);
    }

}
