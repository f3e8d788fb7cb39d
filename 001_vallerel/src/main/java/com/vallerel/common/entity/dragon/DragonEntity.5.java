package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.dragon.perception.DragonDiscretionaryActivityPolicy;
import com.vallerel.common.entity.hooligan.HooliganEntity;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1428;
import net.minecraft.class_1430;
import net.minecraft.class_1432;
import net.minecraft.class_1452;
import net.minecraft.class_1471;
import net.minecraft.class_1472;
import net.minecraft.class_1496;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603,
            DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
            DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
            DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
        private final DragonAwareness awareness = new DragonAwareness();
        private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();

        @Nullable
        private UUID mealInteractionPlayer;
        private class_243 mealInteractionPlayerOrigin = class_243.field_1353;
        private int encounterHeadLeadTicks;
        private static final class_2940<Boolean> GROUND_ENCOUNTER =
                class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
        private static final class_2940<Float> ENCOUNTER_BODY_YAW =
                class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
        private static final class_2940<Boolean> HEAD_TRACKING =
                class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

        private int feedCooldownTicks;
        private int rejectedFeedCooldownTicks;
        private final Set<UUID> rejectedFeedOfferings = new HashSet<>();
        private int searchTicks;
        private int playerMemoryTicks;
        private int tamingTicks;
        private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();
        private int sleepTicks;
        private int wildAttentionTicks;
        private int wildAttentionCooldownTicks;
        private int wildHuntCooldownTicks;
        private int wildGroundActivityTicks;
        private int ordinaryActiveTicks;
        private long nextOrdinaryDecisionTick;
        private int wildGroundRestCooldownTicks;
        private int wildGroundHuntLockTicks;
        private final DragonGroundHuntCommitment groundHuntCommitment = new DragonGroundHuntCommitment();
        private int wildSitTicks;
        private boolean wildLandingRestPending;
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

        private enum ActionState { NONE, EAT, BONDING, BITE, PLASMA }

    private boolean tickWildGroundActivity() {
        // Any of these conditions ends ground activity for this tick, but sit time is dropped only
        // when support is lost or a target exists; pending interactions keep the sit so it can
        // resume afterwards.
        if (method_6181() || !hasStableGroundSupport() || wildGroundActivityTicks <= 0 || method_5968() != null
                || pendingFeedPlayer != null || pendingBondPlayer != null) {
            if (!hasStableGroundSupport() || method_5968() != null) {
                wildSitTicks = 0;
            }
            return false;
        }
        // Active time counts up only while neither sleeping nor sitting, and is capped at 2400
        // ticks.
        if (sleepTicks == 0 && wildSitTicks == 0) {
            ordinaryActiveTicks = Math.min(2_400, ordinaryActiveTicks + 1);
        }
        chooseOrdinaryGroundActivity();
        // Sleep is checked before sit; chooseOrdinaryGroundActivity always clears one of the two,
        // so both are not expected to be positive together.
        if (sleepTicks > 0) {
            ordinaryActiveTicks = 0;
            sleepTicks--;
            // Each resting tick restarts the 200-tick rest cooldown, so a wild dragon cannot
            // choose another rest until 200 ticks after this one ends.
            wildGroundRestCooldownTicks = 200;
            wildSitTicks = 0;
            setBehavior(BehaviorState.SLEEPING);
            holdStationaryPose();
            return true;
        }
        if (wildSitTicks > 0) {
            ordinaryActiveTicks = 0;
            wildSitTicks--;
            wildGroundRestCooldownTicks = 200;
            setBehavior(BehaviorState.SITTING);
            holdStationaryPose();
            return true;
        }
        setBehavior(BehaviorState.ROAMING);
        return true;
    }

    private void chooseOrdinaryGroundActivity() {
        long now = method_37908().method_8510();
        // The policy is evaluated at most once every 20 ticks, so a chosen sleep or sit is not
        // reconsidered on every tick.
        if (now < nextOrdinaryDecisionTick) return;
        nextOrdinaryDecisionTick = now + 20L;
        var current = sleepTicks > 0 ? DragonDiscretionaryActivityPolicy.Choice.SLEEP
                : wildSitTicks > 0 ? DragonDiscretionaryActivityPolicy.Choice.SIT : DragonDiscretionaryActivityPolicy.Choice.ROAM;
        boolean stimulus = awareness.memory().interestingSound(now, 0L).isPresent()
                || awareness.memory().actors().stream().anyMatch(actor -> actor.hostile() && awareness.memory().isVisible(actor.id(), now));
        var selection = DragonDiscretionaryActivityPolicy.evaluate(this instanceof DeadlyNadderEntity
                ? DragonDiscretionaryActivityPolicy.Profile.NADDER
                : DragonDiscretionaryActivityPolicy.Profile.NIGHT_FURY,
                new DragonDiscretionaryActivityPolicy.Inputs(now, true,
                        hasStableGroundSupport(), current != DragonDiscretionaryActivityPolicy.Choice.ROAM
                        || (method_6181() ? ordinaryActiveTicks >= 200 : wildGroundRestCooldownTicks == 0),
                        !method_5942().method_6357(), method_37908().method_23886(), stimulus,
                        method_6032() / Math.max(1.0, method_6063()), getMountedFlightStamina()
                                / Math.max(1.0, getMountedFlightMaximumStamina()), ordinaryActiveTicks, current,
                        now + Math.max(sleepTicks, wildSitTicks)));
        // Durations are rerolled only when the choice changes, so continuing the same activity
        // keeps the remaining ticks. The random bounds are exclusive: 0..200 for sleep, 0..80 for
        // sit.
        if (selection.selected() != current) {
            sleepTicks = selection.selected() == DragonDiscretionaryActivityPolicy.Choice.SLEEP
                    ? NightFuryBehaviorRules.groundSleepTicks(field_5974.method_43048(201)) : 0;
            wildSitTicks = selection.selected() == DragonDiscretionaryActivityPolicy.Choice.SIT
                    ? NightFuryBehaviorRules.groundSitTicks(field_5974.method_43048(81)) : 0;
        }
        // The selection is recorded on every evaluation, including when nothing changed, with the
        // expiry taken from the longer of the two remaining timers.
        awareness.decisions().recordUtility(new DragonDiscretionaryActivityPolicy.Selection(now,
                selection.selected(), selection.reason(), now + Math.max(sleepTicks, wildSitTicks), selection.candidates()));
    }

    private void beginWildGroundActivity() {
        if (method_6181()) return;
        wildLandingRestPending = false;
        wildGroundActivityTicks = NightFuryBehaviorRules.groundActivityTicks(field_5974
                .method_43048(1201));
        // The hunt lock starts equal to the activity length, so canStartWildHunt blocks hunting
        // until it has counted down.
        wildGroundHuntLockTicks = wildGroundActivityTicks;
        wildGroundRestCooldownTicks = 200;
        wildSitTicks = 0;
        sleepTicks = 0;
        // Spread decision ticks across dragons by entity id
        nextOrdinaryDecisionTick = method_37908().method_8510() + Math.floorMod(method_5628(), 20);
    }
        private void beginPassiveWildAttention() {
            // Attention lasts between 30 and 60 ticks, since the random bound of 31 is exclusive.
            wildAttentionTicks = 30 + field_5974.method_43048(31);
            wildAttentionCooldownTicks = 0;
        }

        private void holdWildApproach(class_1657 pPlayer) {
            if (isAiFlightActive() || method_5740()) finishAutonomousTouchdown();
            else useGroundFeedingNavigation();
            beginGroundEncounterPresentation(field_6283);
            method_5942().method_6340();
            method_5875(false);
            // Horizontal motion is zeroed and vertical motion is clamped to zero or below, so the
            // dragon can still fall but cannot rise.
            method_18800(0.0, Math.min(0.0, method_18798().field_1351), 0.0);
            // The head keeps tracking only for a player who is continuing an accepted meal from
            // the same spot, unarmed, not sneaking, and not during a warning; anyone else gets the
            // stationary threat facing.
            boolean retainedMeal = naturalTaming.acceptedOfferings() > 0
                    && pPlayer.method_5667().equals(mealInteractionPlayer)
                    && NaturalTamingInteractionPosition.sameEncounter(mealInteractionPlayerOrigin, pPlayer.method_19538())
                    && getBehavior() != BehaviorState.WARNING && !hasVisibleWeapon(pPlayer)
                    && !pPlayer.method_5624();
            field_6011.method_12778(HEAD_TRACKING, !retainedMeal);
            if (!retainedMeal) faceStationaryThreat(pPlayer.method_33571());
            encounterHeadLeadTicks = 0;
        }

        private void beginGroundEncounterPresentation() {
            beginGroundEncounterPresentation(method_36454());
        }

        private void beginGroundEncounterPresentation(float pAnchorYaw) {
            // Body yaw is latched only when the presentation starts; later calls do not move the
            // anchor.
            if (!field_6011.method_12789(GROUND_ENCOUNTER)) {
                field_6011.method_12778(ENCOUNTER_BODY_YAW, class_3532.method_15393(pAnchorYaw));
                field_6011.method_12778(GROUND_ENCOUNTER, true);
            }
        }

        private void endGroundEncounterPresentation() {
            field_6011.method_12778(GROUND_ENCOUNTER, false);
            field_6011.method_12778(HEAD_TRACKING, false);
            encounterHeadLeadTicks = 0;
        }

        @Nullable
        private class_1657 selectObservedPlayer() {
            // Once aggro is latched, only that player can be observed; if the player is gone or
            // can no longer influence the dragon this returns null and does not fall back to
            // scanning.
            if (wildAggroPlayer != null) {
                var aggressiveTarget = method_37908().method_18470(wildAggroPlayer);
                return aggressiveTarget != null && canInfluenceWildNightFury(aggressiveTarget) ? aggressiveTarget : null;
            }
            class_1657 selected = null;
            int selectedThreat = Integer.MIN_VALUE;
            double selectedDistance = Double.POSITIVE_INFINITY;
            for (var candidate : method_37908().method_8390(
                    class_1657.class, method_5829().method_1014(96.0), DragonEntity::canInfluenceWildNightFury)) {
                var distance = method_5739(candidate);
                var visible = method_5985().method_6369(candidate);
                if (!visible || !NightFuryTamingRules.canDetect(distance, true)) continue;
                // A candidate beyond 24 blocks counts as passive only while suspicion is under 40
                // and it is not the current tamer; the tamer is never demoted this way.
                var distantPassiveCandidate = distance > 24.0 && getSuspicion() < 40.0F
                        && (currentTamer == null || !currentTamer.equals(candidate.method_5667()));
                // Threat ranks run from 5 down to 1: aiming a ranged weapon outranks everything,
                // and a distant passive candidate drops to 0 even if it is armed or inside
                // hard-threat range, because this check comes before those.
                int threat = visible && isAimingRangedWeapon(candidate) ? 5
                        : distantPassiveCandidate ? 0
                        : NightFuryTamingRules.isWithinHardThreatDistance(distance) ? 4
                        : visible && (hasVisibleWeapon(candidate) || hasArmor(candidate)) ? 3
                        : currentTamer != null && currentTamer.equals(candidate.method_5667()) ? 2 : 1;
                // A higher threat always wins; on equal threat the closer player wins, so the
                // result depends on distance and not on the order the world lists players.
                if (threat > selectedThreat || (threat == selectedThreat && distance < selectedDistance)) {
                    selected = candidate;
                    selectedThreat = threat;
                    selectedDistance = distance;
                }
            }
            if (selected != null) return selected;
            // The remembered player is used only when no visible candidate qualified, only while
            // memory ticks remain, and only within 120 blocks, a wider range than the 96-block
            // scan box.
            if (observedPlayer != null && playerMemoryTicks > 0) {
                var rememberedPlayer = method_37908().method_18470(observedPlayer);
                if (rememberedPlayer != null && canInfluenceWildNightFury(rememberedPlayer)
                        && method_5739(rememberedPlayer) < 120.0) {
                    return rememberedPlayer;
                }
            }
            return null;
        }

        private void latchWildAggro(class_1657 pPlayer) {
            if (!canInfluenceWildNightFury(pPlayer)) return;
            clearTamingDiagnostics();
            endGroundEncounterPresentation();
            cancelWildHunt();
            wildAggroPlayer = pPlayer.method_5667();
            finishPendingInteraction();
            // The interrupt is told whether the aggressor is the current tamer, so progress is
            // handled differently for the tamer than for a bystander.
            naturalTaming.interrupt(currentTamer != null && currentTamer.equals(pPlayer.method_5667()));
            tamingTicks = 0;
            playerMemoryTicks = 1_000;
            setTrust(naturalTaming.trust(naturalTamingSpecies()));
            setSuspicion(100.0F);
            setBehavior(BehaviorState.AGGRO);
            method_5980(pPlayer);
        }

        private void releaseWildAggro() {
            endGroundEncounterPresentation();
            wildAggroPlayer = null;
            method_5980(null);
            // Suspicion is set to 39, just under the 40 threshold used for distant passive
            // candidates, and searchTicks is set to 500 so hunting stays blocked while the dragon
            // searches.
            setSuspicion(39.0F);
            setBehavior(BehaviorState.OBSERVE);
            searchTicks = 500;
        }

        private void scanForThrownCod() {
            if (!naturalTaming.needsFood(naturalTamingSpecies())) return;
            // During bola grace the dragon ignores food while its current target is still alive.
            if (bolaRecovery.graceTicks() > 0 && method_5968() != null && method_5968().method_5805()) return;
            clearStaleIgnoredCanceledFeedOffering();
            if (pendingFeedPlayer != null || feedCooldownTicks > 0
                    || rejectedFeedCooldownTicks > 0 || !hasStableGroundSupport()) return;
            // Offerings are ordered with the locked tamer's items first, then by squared distance,
            // then by UUID, so the same item is chosen on every scan when distances tie.
            List<class_1542> offerings = method_37908().method_8390(class_1542.class,
                    method_5829().method_1014(21.0), item -> item.method_5805() && acceptsWildOffering(item.method_6983())).stream()
                    .sorted(Comparator.comparingInt(this::lockedTamerOfferingPriority)
                            .thenComparingDouble(this::method_5858)
                            .thenComparing((Function<class_1542, UUID>) class_1297::method_5667))
                    .toList();
            // Rejected UUIDs are pruned to items still in range, so the set cannot grow without
            // bound and a returning item is judged afresh.
            if (!rejectedFeedOfferings.isEmpty()) {
                Set<UUID> nearbyFood = new HashSet<>();
                for (class_1542 item : offerings) nearbyFood.add(item.method_5667());
                rejectedFeedOfferings.retainAll(nearbyFood);
            }
            // At most one offering is judged per scan, because of the break after the first item
            // that passes the owner and distance checks.
            for (class_1542 item : offerings) {
                if (isCanceledOfferingIgnored(item)) continue;
                if (!(item.method_24921() instanceof class_1657 player) || !canInfluenceWildNightFury(player)
                        || (currentTamer != null && !currentTamer.equals(player.method_5667()))
                        || item.method_5858(player) > 25.0) continue;
                var attempt = new NightFuryTamingRules.FeedAttempt(method_5739(player), true,
                        !player.method_5624(), hasVisibleWeapon(player),
                        hasDeliberateOfferingMovement(player), feedCooldownTicks == 0);
                if (NightFuryTamingRules.canAcceptFeed(getSuspicion(), attempt,
                        naturalTaming.interested() && currentTamer != null
                                && currentTamer.equals(player.method_5667()),
                        getBehavior() == BehaviorState.WARNING || getBehavior() == BehaviorState.AGGRO)
                        && (currentTamer == null || currentTamer.equals(player.method_5667()))) {
                    beginFeeding(player, item);
                } else {
                    // Suspicion rises by 15 only the first time a given item is rejected; the
                    // 40-tick cooldown is restarted on every rejection.
                    if (rejectedFeedOfferings.add(item.method_5667())) {
                        setSuspicion(getSuspicion() + 15.0F);
                    }
                    rejectedFeedCooldownTicks = 40;
                }
                break;
            }
        }

        private int lockedTamerOfferingPriority(class_1542 pItem) {
            // Priority 0 sorts first; with no tamer every item ties at 0 and distance decides.
            if (currentTamer == null) return 0;
            return pItem.method_24921() instanceof class_1657 owner
                    && currentTamer.equals(owner.method_5667()) ? 0 : 1;
        }

    private boolean canStartWildHunt() {
            boolean playerEncounter = hasActiveNaturalTamingEncounter() || observedPlayer != null
                    || wildAggroPlayer != null || searchTicks > 0 || hasNearbyWildPlayer();
            boolean interactionPending = pendingFeedPlayer != null || pendingBondPlayer != null;
            return NightFuryBehaviorRules.canStartWildHunt(!method_6181(), getBehavior() == BehaviorState.ROAMING,
                    playerEncounter, interactionPending, method_5968() != null,
                    wildHuntCooldownTicks == 0 && wildGroundHuntLockTicks == 0, method_18410());
            }

            private boolean hasNearbyWildPlayer() {
                return method_37908().method_8390(
                class_1657.class, method_5829().method_1014(96.0), DragonEntity::canInfluenceWildNightFury).stream()
                .anyMatch(player -> {
                        double distance = method_5739(player);
                        return NightFuryTamingRules.canDetect(distance, method_5985().method_6369(player))
                                && (distance <= 24.0 || isAimingRangedWeapon(player));
                });
            }

            private boolean canContinueWildHunt(@Nullable class_1309 pTarget) {
            return pTarget != null && isWildPreyTarget(pTarget) && !hasActiveNaturalTamingEncounter()
                    && observedPlayer == null && wildAggroPlayer == null && pendingFeedPlayer == null
                    && pendingBondPlayer == null && searchTicks == 0 && !hasNearbyWildPlayer()
                    && isEligibleWildPrey(pTarget);
            }

            private boolean isEligibleWildPrey(class_1309 pTarget) {
                class_243 knownPosition = DragonCombatKnowledge.position(this, pTarget).orElse(null);
                // Prey with no known position is never eligible, and neither is prey that is
                // aimable but sneaking.
                if (knownPosition == null || DragonCombatKnowledge.canAim(this, pTarget) && pTarget.method_5816()) {
                    return false;
                }
                boolean supportedSpecies = pTarget instanceof class_1472 || pTarget instanceof class_1428
                        || pTarget instanceof class_1430 || (Object) pTarget instanceof class_1452;
                boolean protectedPet = pTarget instanceof DragonEntity
                        || pTarget instanceof class_1321 tamable && tamable.method_6181()
                        || (Object) pTarget instanceof class_1496 horse && horse.method_6727();
                boolean namedOrLeashed = pTarget.method_16914()
                        || pTarget instanceof class_1308 mob && mob.method_60953();
                return NightFuryBehaviorRules.isEligibleWildPrey(supportedSpecies, pTarget.method_5805(),
                        pTarget.method_6109(), protectedPet, namedOrLeashed,
                        method_19538().method_1025(knownPosition) <= 72.0 * 72.0, method_18410()
                                && method_18407(class_2338.method_49638(knownPosition)));
            }

            private boolean isEligibleHostileTarget(class_1309 pTarget) {
            // A tamed dragon may target hostiles only when the ownership handoff allows it; a wild
            // one also needs to be free of any player encounter.
            return pTarget instanceof class_1588 && (!method_6181() || ownershipCombatHandoff.canAcquire(pTarget.method_5667()))
                    && allowsAutonomousCombatTarget(pTarget)
                    && pTarget.method_5805() && !isVisuallyDowned() && !method_5782() && !method_6479()
                    && !method_5722(pTarget) && (method_6181() || (!hasActiveNaturalTamingEncounter()
                    && observedPlayer == null && wildAggroPlayer == null && pendingFeedPlayer == null
                    && pendingBondPlayer == null))
                    && method_18395(pTarget);
            }

            private boolean isEligibleHooliganTarget(class_1309 pTarget) {
                return pTarget instanceof HooliganEntity && !method_6181() && method_6139() == null
                        && allowsAutonomousCombatTarget(pTarget)
                        && pTarget.method_5805() && !pTarget.method_5771() && !method_5771()
                        && !isVisuallyDowned() && !method_5782() && !method_6479() && !method_24345()
                        && !hasActiveNaturalTamingEncounter() && pendingFeedPlayer == null
                        && pendingBondPlayer == null && wildAggroPlayer == null
                        && getAction() != ActionState.EAT && getAction() != ActionState.BONDING
                        && !method_5722(pTarget) && method_18395(pTarget);
            }

                protected boolean allowsAutonomousCombatTarget(class_1309 pTarget) {
                        return !(pTarget instanceof RedDeathEntity)
                                        && DragonFollowDefense.permits(this, pTarget);
                }

            private boolean isWildPreyTarget(@Nullable class_1309 pTarget) {
            return pTarget != null && wildPreyTarget != null && wildPreyTarget.equals(pTarget.method_5667());
            }

            private boolean shouldUseCloseBite(class_1309 pTarget) {
            if ((!hasStableGroundSupport() && !retainsSupportedGroundHuntStep(pTarget))
                            || shouldPrioritizeThreatEscape()) return false;
            if (method_5816() && !(pTarget instanceof class_1657)) return false;
            // When the target cannot be aimed at, only a committed wild-prey hunt may keep biting,
            // using its last known position.
            if (!DragonCombatKnowledge.canAim(this, pTarget)) {
                return retainsLastSeenGroundHunt(pTarget);
            }
            // A target with zero or negative max health counts as health fraction 0 instead of
            // dividing by zero.
            double healthFraction = pTarget.method_6063() <= 0.0F ? 0.0
                            : pTarget.method_6032() / pTarget.method_6063();
            boolean ordinaryBite = NightFuryBehaviorRules.shouldUseCloseBite(
                    isWildPreyTarget(pTarget), method_5739(pTarget), healthFraction);
            // Wild prey goes through the ground-hunt commitment, which is given whether the target
            // is within 3.5 blocks.
            return isWildPreyTarget(pTarget)
                    ? groundHuntCommitment.prefersGround(ordinaryBite, method_5739(pTarget) <= 3.5)
                    : ordinaryBite;
            }

                private boolean retainsLastSeenGroundHunt(@Nullable class_1309 pTarget) {
                return isWildPreyTarget(pTarget)
                                && groundHuntCommitment.retainsLastSeenPursuit(
                                DragonCombatKnowledge.position(this, pTarget).isPresent());
                }

}
