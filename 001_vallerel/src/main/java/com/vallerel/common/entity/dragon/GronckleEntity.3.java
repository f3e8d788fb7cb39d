package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1432;
import net.minecraft.class_1542;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321
        implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost,
        HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource,
        BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private static final class_2940<Byte> REST =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Integer> RANGED_COOLDOWN =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> RANGED_WINDUP =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> AI_FLYING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> BLINKING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> BLINK_SEQUENCE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> ALLOW_WATER_MOUNTING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    private enum Action {
        NONE,
        BITE,
        EAT,
        FIRE,
        BONDING
    }

    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
    private int offeringInspectTicks;

    private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();
    @Nullable private class_1309 rivalWarningTarget;
    private int actionTicks;
    private int feedCooldownTicks;
    private int restTicks;
    private int ordinaryActiveTicks;
    private final DragonCompanionIdle companionIdle = new DragonCompanionIdle();
    private int blinkTicks;
    private int meleeCooldownTicks;
    private int mountedBiteCooldownTicks;
    private int mountedRangedCooldownTicks;
    private int mountedRangedReleaseTicks;
    private int mountedBoostInputLeaseTicks;
    private int mountedBoostInputCooldownTicks;
    private int autonomousLandingGroundLockTicks;
    private int autonomousGroundDwellTicks;
    private DragonJuvenilePanicGoal juvenilePanic;
    private double lastPlayerDistance = Double.NaN;
    @Nullable private UUID lastDistancePlayer;
    @Nullable private UUID currentTamer;
    @Nullable private UUID wildEncounterPlayer;
    private int naturalCombatInterruptionTicks;
    @Nullable private UUID blockedCombatTarget;
    private int blockedCombatTargetTicks;
    @Nullable private UUID pendingFeedPlayer;
    @Nullable private UUID pendingFeedOffering;
    @Nullable private UUID ignoredCanceledFeedOffering;
    @Nullable private UUID pendingBondPlayer;
    @Nullable private UUID pendingInvitationPlayer;
    private int feedApproachTicks;
    private int feedApproachBudgetTicks = 200;
    private int canceledOfferingRetryTicks;
    private boolean pendingFeedConsumed;
    @Nullable private class_243 pendingFeedOrigin;
    @Nullable private class_243 mealInteractionPosition;
    @Nullable private UUID mealInteractionPlayer;
    // Tick of the last powered descent step; descent only keeps gravity off on that tick.
    private int poweredDescentMotionTick = Integer.MIN_VALUE;
    @Override
    protected void method_5958() {
        if (naturalCombatInterruptionTicks > 0) {
            naturalCombatInterruptionTicks--;
        }
        BdaDragonTargeting.tickBolaRecovery(this);
        // While restrained, every pending taming interaction ends, a 100-tick combat interruption
        // starts, and movement and rotation are zeroed before super.method_5958() runs, so no goal
        // can move the dragon this tick.
        if (BdaDragonTargeting.isBolaRestrained(this)) {
            if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null) {
                finishTamingInteraction();
            }
            naturalCombatInterruptionTicks = 100;
            cancelAutonomousRangedAttack();
            clearAutonomousFlightWithoutLanding();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
            method_6125(0.0F);
            method_5976(0.0F);
            method_5930(0.0F);
            return;
        }
        // The pre-decrement clears the blocked target on the tick the counter reaches zero; at
        // zero it stays untouched.
        if (blockedCombatTargetTicks > 0 && --blockedCombatTargetTicks == 0) {
            blockedCombatTarget = null;
        }
        super.method_5958();
        // The food target is set once, from a random value in 0..8, and kept from then on.
        if (!naturalTaming.hasNightFuryFoodTarget()) {
            naturalTaming.initializeFoodTarget(naturalTamingSpecies(), field_5974.method_43048(9));
        }
        if (field_6012 % 10 == 0) {
            DragonFearSystem.pulse(this);
        }
        tickDragonLifeStage();
        enforceLifeStageFlightGate();
        teardownStaleMountedFlightSession();
        field_6011.method_12778(ALLOW_WATER_MOUNTING, DragonConfigValues.allowWaterMounting());
        class_1309 target = method_5968();
        // A target that autonomous combat does not admit is dropped through super.method_5980, so
        // any rule in this class's own target setter is skipped.
        if (target != null && !admitsAutonomousCombat(target)) {
            super.method_5980(null);
        }
        method_19540(method_5968() != null);
        if (!juvenilePanic.running() && (method_24345() || getCommand() == DragonCommand.SIT)) {
            enforceSittingSafety();
        }
        // The action ends on expiry only when no feed or bond interaction is pending; otherwise it
        // stays active, since those interactions manage their own action.
        if (actionTicks > 0 && --actionTicks == 0 && pendingFeedPlayer == null && pendingBondPlayer == null) {
            setAction(Action.NONE);
        }
        if (feedCooldownTicks > 0) {
            feedCooldownTicks--;
        }
        if (canceledOfferingRetryTicks > 0) {
            canceledOfferingRetryTicks--;
        }
        if (meleeCooldownTicks > 0) {
            meleeCooldownTicks--;
        }
        if (mountedBiteCooldownTicks > 0) {
            mountedBiteCooldownTicks--;
        }
        if (mountedRangedCooldownTicks > 0) {
            mountedRangedCooldownTicks--;
        }
        if (mountedBoostInputCooldownTicks > 0) {
            mountedBoostInputCooldownTicks--;
        }
        if (mountedBoostInputLeaseTicks > 0) {
            --mountedBoostInputLeaseTicks;
        }
        if (autonomousLandingGroundLockTicks > 0) {
            autonomousLandingGroundLockTicks--;
        }
        if (autonomousGroundDwellTicks > 0 && hasAutonomousLandingSupport() && !method_5782()) {
            autonomousGroundDwellTicks--;
        }
        tickMountedBoostStamina();
        tickMountedBarrelRoll();
        tickMountedRangedAttack();
        tickAutonomousRangedAttack();
        field_6011.method_12778(RANGED_COOLDOWN, mountedRangedCooldownTicks);
        field_6011.method_12778(RANGED_WINDUP, mountedRangedReleaseTicks);
        companionIdle.observe(this, getCommand());

        // Resting resets the active counter. Otherwise the counter grows only while unmounted,
        // untargeted and outside taming, and is capped at 2,400 ticks.
        if (restTicks > 0) {
            ordinaryActiveTicks = 0;
            if (--restTicks == 0) {
                field_6011.method_12778(REST, (byte) 0);
            }
        } else if (!method_5782() && method_5968() == null && !hasActiveTamingSession()) {
            ordinaryActiveTicks = Math.min(2_400, ordinaryActiveTicks + 1);
        }

        tickNaturalTamingPresentation();
        tickTamingDiagnostics();
        GronckleFlightRules.FlightPhase flightPhase = getFlightPhase();
        // Flight is powered when AI_FLYING is set, the phase is not GROUNDED, and DESCEND has had
        // a powered step this tick; with method_5816() true, gravity is never switched off.
        boolean poweredAutonomousFlight = field_6011.method_12789(AI_FLYING)
                && flightPhase != GronckleFlightRules.FlightPhase.GROUNDED
                && (flightPhase != GronckleFlightRules.FlightPhase.DESCEND
                || poweredDescentMotionTick == field_6012);
        method_5875((poweredAutonomousFlight || isMountedFlightActive()) && !method_5816());
        // Grounded support with no AI or mounted flight forces the GROUNDED phase, so a stale
        // airborne phase cannot outlast a landing.
        if (hasAutonomousLandingSupport() && !field_6011.method_12789(AI_FLYING)
                && !isMountedFlightActive()) {
            setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        }
        tickBlink();
        // A running juvenile panic skips all rival, taming, feeding and encounter logic below for
        // this tick.
        if (juvenilePanic.running()) {
            return;
        }
        if (rivalWarningTarget != null && (!rivalWarningTarget.method_5805() || rivalWarningTarget.method_31481()
                || rivalWarningTarget.method_37908() != method_37908()
                || DragonCombatKnowledge.position(this, rivalWarningTarget).isEmpty())) {
            endRivalWarning();
        }
        // A controlled rival warning only turns the dragon's head and lets the rest of the tick
        // run. An uncontrolled one cancels a pending invitation and holds attention, which ends
        // the tick.
        if (rivalWarningTarget != null && method_5968() == null
                && DragonControlledRivalAttentionGoal.isControlled(this)) {
            if (!method_5782()) {
                DragonCombatKnowledge.position(this, rivalWarningTarget)
                        .ifPresent(point -> faceThreatAttention(point.method_1031(
                                0.0D,
                                rivalWarningTarget.method_5751(),
                                0.0D)));
            }
        } else if (rivalWarningTarget != null && method_5968() == null) {
            if (pendingInvitationPlayer != null) {
                finishTamingInteraction();
            }
            holdRivalAttention();
            return;
        }
        // Only one interaction runs per tick, in this order: bonding, invitation, then feeding for
        // untamed dragons, then the wild encounter; a tamed dragon stops before feeding.
        if (pendingBondPlayer != null) {
            tickBondingInteraction();
            return;
        }
        if (pendingInvitationPlayer != null) {
            tickTamingInvitation();
            return;
        }
        if (method_6181()) {
            return;
        }
        if (pendingFeedPlayer != null) {
            tickFeedingInteraction();
            return;
        }
        tickWildEncounter();
        // The stone scan runs on every fifth tick.
        if (field_6012 % 5 == 0) {
            scanForThrownStone();
        }
    }

    private void tickBlink() {
        if (blinkTicks > 0) {
            if (--blinkTicks == 0) {
                setBlinking(false);
            }
        } else if (field_5974.method_43048(110) == 0
                && field_6011.method_12789(REST) != 2) {
            blinkTicks = 18;
            setBlinking(true);
        }
    }

    private void setBlinking(boolean pBlinking) {
        boolean wasBlinking = field_6011.method_12789(BLINKING);
        // The sequence counter goes up only on a false-to-true change, so every new blink is
        // visible even when it starts right after the last one.
        if (pBlinking && !wasBlinking) {
            field_6011.method_12778(
                    BLINK_SEQUENCE,
                    field_6011.method_12789(BLINK_SEQUENCE) + 1);
        }
        field_6011.method_12778(BLINKING, pBlinking);
    }

    /**
     * Each tick, suspicion toward the nearest eligible player changes based on that player's
     * distance and movement; at 100 or more the player becomes the target.
     */
    private void tickWildEncounter() {
        if (naturalCombatInterruptionTicks > 0) {
            wildEncounterPlayer = null;
            if (method_5968() == null) {
                setSuspicion(getSuspicion() - 0.25F);
            }
            return;
        }
        class_1309 recentAttacker = method_5968();
        // During bola recovery grace, a player who recently attacked and is within 64 blocks keeps
        // the fight; the encounter is not renewed.
        if (bolaRecovery.graceTicks() > 0
                && recentAttacker instanceof class_1657
                && recentAttacker == method_6065()
                && admitsAutonomousCombat(recentAttacker)
                && method_5858(recentAttacker) <= 64.0D * 64.0D) {
            wildEncounterPlayer = null;
            return;
        }
        if (!GronckleRules.canAcquireWildEncounter(
                hasTamingGroundSupport(),
                field_6011.method_12789(AI_FLYING)
                        || getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED)) {
            wildEncounterPlayer = null;
            lastPlayerDistance = Double.NaN;
            lastDistancePlayer = null;
            return;
        }
        class_1657 player = currentTamer == null ? null
                : method_37908().method_18470(currentTamer);
        // A remembered tamer is kept only while alive, in survival, within 24 blocks and sensed;
        // otherwise the nearest visible survival player is chosen.
        if (player == null || !player.method_5805() || player.method_7337()
                || player.method_7325()
                || method_5739(player) > 24.0D
                || !method_5985().method_6369(player)) {
            player = selectNearestSurvivalPlayer();
        }
        if (player == null || !GronckleRules.canLockWildEncounter(
                method_6181(),
                player.method_5805(),
                player.method_7325(),
                player.method_7337(),
                method_5985().method_6369(player),
                method_5739(player))) {
            wildEncounterPlayer = null;
            lastPlayerDistance = Double.NaN;
            lastDistancePlayer = null;
            if (method_5968() instanceof class_1657) {
                method_5980(null);
            }
            setSuspicion(getSuspicion() - 0.25F);
            return;
        }
        // The distance history is reset when the tracked player changes, so one player's distance
        // never counts as another's approach or retreat.
        if (!player.method_5667().equals(lastDistancePlayer)) {
            lastPlayerDistance = Double.NaN;
        }
        lastDistancePlayer = player.method_5667();
        wildEncounterPlayer = player.method_5667();
        double distance = method_5739(player);
        // A fresh encounter starts suspicion at no less than 10.
        if (!Double.isFinite(lastPlayerDistance)) {
            setSuspicion(Math.max(10.0F, getSuspicion()));
        }
        if (distance > 30.0D) {
            if (method_5968() == player) {
                method_5980(null);
            }
            return;
        }
        // 0.0025 is a squared threshold, about 0.05 blocks of movement per tick. The 0.015 margins
        // keep jitter from counting as advancing or backing.
        boolean moving = acceptedPlayerMovementSquared(player) > 0.0025D;
        boolean advancing = moving && Double.isFinite(lastPlayerDistance)
                && distance < lastPlayerDistance - 0.015D;
        boolean backing = Double.isFinite(lastPlayerDistance)
                && distance > lastPlayerDistance + 0.015D;
        float delta = 0.0F;
        if (distance <= 14.0D) {
            // Per-tick rates out of 20: moving adds 0.5 a tick, or 0.25 when not sprinting, so
            // sprinting from 0 reaches 100 in 200 ticks. Standing still lowers suspicion by 0.25.
            delta += moving ? (player.method_5624() ? 10.0F : 5.0F) / 20.0F : -0.25F;
            if (player.method_5715()) {
                delta -= 0.30F;
            }
            if (backing) {
                delta -= 0.40F;
            }
            // Advancing adds extra suspicion only once suspicion is already 55 or higher.
            if (advancing && getSuspicion() >= 55.0F) {
                delta += 0.50F;
            }
            if (hasVisibleWeapon(player)) {
                delta += 0.40F;
            }
        } else if (!moving && !player.method_5624() && !hasVisibleWeapon(player)) {
            delta -= 0.25F;
        }
        // Hard threat range adds suspicion only when the dragon is not interested in taming.
        if (GronckleRules.isInsideHardThreatRange(distance)
                && !naturalTaming.interested()) {
            delta += 0.70F;
        }
        setSuspicion(getSuspicion() + delta);
        observeNaturalCalm(player);
        lastPlayerDistance = distance;

        if (getSuspicion() >= 100.0F) {
            wildEncounterPlayer = null;
            method_5980(player);
        } else {
            if (method_5968() == player) {
                method_5980(null);
            }
            if (method_5968() == null) {
                holdWildEncounterPose(player);
            } else {
                wildEncounterPlayer = null;
            }
        }
    }

    @Nullable
    private class_1657 selectNearestSurvivalPlayer() {
        class_1657 nearest = null;
        // The starting bound makes candidates more than 24 blocks away ineligible, even inside the
        // box; when distances tie, the later candidate replaces the earlier one.
        double nearestDistanceSquared = 24.0D * 24.0D;
        for (class_1657 candidate : method_37908().method_8390(
                class_1657.class,
                method_5829().method_1014(24.0D),
                pPlayer -> pPlayer.method_5805()
                        && !pPlayer.method_7337()
                        && !pPlayer.method_7325())) {
            double distanceSquared = method_5858(candidate);
            if (distanceSquared <= nearestDistanceSquared
                    && method_6057(candidate)) {
                nearest = candidate;
                nearestDistanceSquared = distanceSquared;
            }
        }
        return nearest;
    }

    private void scanForThrownStone() {
        clearStaleIgnoredCanceledFeedOffering();
        class_1542 offering = findReadyStoneOffering();
        if (offering != null && offering.method_24921() instanceof class_1657 player) {
            beginFeeding(player, offering);
        }
    }

    private boolean hasUnclaimedOfferingReady() {
        if (method_6181()
                || method_37908().method_18456().stream().noneMatch(player -> player.method_5805()
                        && !player.method_7337()
                        && !player.method_7325()
                        && method_5739(player) <= 16.0D)) {
            return false;
        }
        return findReadyStoneOffering() != null;
    }

    @Nullable
    private class_1542 findReadyStoneOffering() {
        // No offering counts while an interaction is pending, food is not needed, feeding is
        // cooling down, suspicion is 55 or more, or the dragon has no ground support.
        if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null
                || !naturalTaming.needsFood(naturalTamingSpecies()) || feedCooldownTicks > 0
                || getSuspicion() >= 55.0F || !hasTamingGroundSupport()) {
            return null;
        }
        List<class_1542> offerings = method_37908().method_8390(
                class_1542.class,
                method_5829().method_1014(21.0D),
                pItem -> pItem.method_5805() && DragonFoodRules.isWildGronckleOffering(pItem.method_6983())).stream()
                .sorted(Comparator.comparingInt(this::lockedTamerOfferingPriority)
                        .thenComparingDouble(this::method_5858)
                        .thenComparing(class_1297::method_5667))
                .toList();
        for (class_1542 item : offerings) {
            if (!(item.method_24921() instanceof class_1657 player) || !player.method_5805()
                    || player.method_7337() || player.method_7325()
                    || !isUsableStoneOffering(item, player)) {
                continue;
            }
            double playerDistance = method_5739(player);
            if (!GronckleRules.isWithinOfferingRange(playerDistance,
                            naturalTaming.interested()
                                    && player.method_5667().equals(currentTamer))
                    || item.method_5858(player) > 25.0D) {
                continue;
            }
            if (hasDeliberateOfferingMovement(player) || hasVisibleWeapon(player)) {
                continue;
            }
            // Once a tamer is locked, only that player's offerings are accepted; other players'
            // items are skipped.
            if (currentTamer == null || currentTamer.equals(player.method_5667())) {
                return item;
            }
        }
        return null;
    }

    private int lockedTamerOfferingPriority(class_1542 pItem) {
        if (currentTamer == null) {
            return 0;
        }
        return pItem.method_24921() instanceof class_1657 player
                        && currentTamer.equals(player.method_5667())
                ? 0 : 1;
    }

    private void beginFeeding(class_1657 pPlayer, class_1542 pItem) {
        // A stored meal position is kept only for the same player, with the dragon within 0.75
        // blocks of it, the item within 6 blocks, and ground support present.
        if (mealInteractionPosition != null
                && (!pPlayer.method_5667().equals(mealInteractionPlayer)
                || method_19538().method_1025(mealInteractionPosition) > 0.75D * 0.75D
                || pItem.method_19538().method_1025(method_19538()) > 6.0D * 6.0D
                || !hasTamingGroundSupport())) {
            mealInteractionPosition = null;
            mealInteractionPlayer = null;
        }
        syncTamingOfferingAnchor(pItem.method_19538());
        sendTamingFeedback(pPlayer, "offering_accepted");
        ignoredCanceledFeedOffering = null;
        offeringInspectTicks = 0;
        pendingFeedPlayer = pPlayer.method_5667();
        pendingFeedOffering = pItem.method_5667();
        feedApproachTicks = 0;
        pendingFeedConsumed = false;
        pendingFeedOrigin = method_19538();
        setOfferingPhase(GronckleRules.OfferingPhase.APPROACH);
        method_24346(false);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        beginOfferingGroundMovement();
        setAction(Action.NONE);
        // Without a meal position, the dragon paths to the item before the budget is computed, so
        // the budget is measured along the new path.
        if (mealInteractionPosition == null) {
            method_5942().method_6335(pItem, 0.85D);
        }
        feedApproachBudgetTicks = offeringGroundRouteBudget(pItem);
        // The pickup delay runs 20 ticks past the approach budget, so the item stays on the ground
        // for the whole approach.
        pItem.method_6982(feedApproachBudgetTicks + 20);
    }

    /**
     * Estimates approach time from the current path, capped at 512 nodes, plus the last stretch to
     * the item. The result is at least 200 ticks and includes 20 ticks of slack.
     */
    private int offeringGroundRouteBudget(class_1542 pOffering) {
        class_11 path = method_5942().method_6345();
        double pathLength = 0.0D;
        class_243 previous = method_19538();
        if (path != null) {
            for (int node = 0; node < Math.min(512, path.method_38()); node++) {
                class_243 point = path.method_47(this, node);
                pathLength += point.method_1022(previous);
                previous = point;
            }
        }
        pathLength += previous.method_1022(pOffering.method_19538());
        // A missing, unfinished or pending ground route is marked pending, and the allowance
        // helper uses that flag.
        boolean pending = path == null || !path.method_21655()
                || (method_5942() instanceof DragonGroundNavigation ground
                        && ground.isPendingGroundRoute(path));
        return Math.max(200, DragonGroundRouteAllowance.executionTicks(
                pathLength,
                method_5739(pOffering),
                pending,
                method_45325(class_5134.field_23719),
                0.85D) + 20);
    }

}
