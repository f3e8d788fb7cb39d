package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.dragon.perception.RememberedDragonRetaliationGoal;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1542;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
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
    private class_243 mealInteractionPosition;
    @Nullable
    private UUID mealInteractionPlayer;
    private class_243 mealInteractionPlayerOrigin = class_243.field_1353;
    private int offeringInspectTicks;

    private static final class_2940<Boolean> GROUND_ENCOUNTER = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HEAD_TRACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private int actionTicks;
    private int feedCooldownTicks;
    private final DragonNavigationProgress feedReturnProgress = new DragonNavigationProgress(80, 400); private boolean feedReturnRecoveryAttempted;
    private int autonomousAerialRecoveryTicks;
    private int rejectedFeedCooldownTicks;
    private int urgentFlightUntilTick;
    private boolean threatWarningActive;
    private final DragonGroundHuntCommitment groundHuntCommitment = new DragonGroundHuntCommitment();
    private int waterExitRecoveryTicks;
    private int unsupportedAirTicks;
    private boolean lastObservedWeapon;
    private boolean autonomousRimRecoveryActive;
    private double lastObservedDistance = Double.NaN;
    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID wildAggroPlayer;
    @Nullable
    private UUID wildPreyTarget;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingFeedOffering;
    @Nullable
    private UUID ignoredCanceledFeedOffering;
    @Nullable
    private UUID pendingBondPlayer;
    private int feedApproachTicks;
    private final NaturalTamingTerrain.RouteSelection mealRoutes = new NaturalTamingTerrain.RouteSelection();
    private boolean pendingFeedConsumed;
    private NightFuryTamingRules.OfferingPhase feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
    private class_243 pendingFeedOrigin = class_243.field_1353;
    private float pendingFeedOriginYaw;
    private float pendingFeedOriginPitch;

    public static enum BehaviorState {
        ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING,
        BONDABLE, BONDING, TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING;
    }

    private static enum ActionState {
        NONE, EAT, BONDING, BITE, PLASMA;
    }

    private boolean retainsSupportedGroundHuntStep(@Nullable class_1309 pTarget) {
        boolean gravityDriven = !this.isAiFlightActive() && !this.method_5740() && !this.method_5782() && !this.method_5816()
                && !this.method_5771();
        // Only a wild prey target qualifies, and the commitment must first allow the step before
        // any terrain is probed.
        if (!this.isWildPreyTarget(pTarget)
                || !this.groundHuntCommitment.retainsDryGroundStep(gravityDriven, this.unsupportedAirTicks,
                        this.method_18798().field_1351, 0.0, true)) {
            return false;
        }
        class_238 body = this.method_5829();
        class_238 search = body.method_1012(0.0, -1.25, 0.0);
        if (!DragonBodyPassage.loaded(this, search)) {
            return false;
        }
        // Support is scanned downward from just under the feet (0.08) to 1.25 blocks below, and
        // the first block shape under the dragon's centre within that range decides the result.
        for (int y = class_3532.method_15357(body.field_1322 - 0.08);
                y >= class_3532.method_15357(body.field_1322 - 1.25); y--) {
            class_2338 support = class_2338.method_49637(this.method_23317(), y, this.method_23321());
            // Any fluid in the column ends the check, because this step is kept only for dry
            // ground.
            if (!this.method_37908().method_8316(support).method_15769()) return false;
            for (class_238 part : this.method_37908().method_8320(support)
                    .method_26220(this.method_37908(), support).method_1090()) {
                // Shape parts that do not lie under the dragon's centre X/Z are skipped.
                if (this.method_23317() < support.method_10263() + part.field_1323
                        || this.method_23317() > support.method_10263() + part.field_1320
                        || this.method_23321() < support.method_10260() + part.field_1321
                        || this.method_23321() > support.method_10260() + part.field_1324) continue;
                double drop = body.field_1322 - support.method_10264() - part.field_1325;
                // Only drops from 0 to 1.25 blocks count as a step; a surface above the feet or
                // deeper than the search range is ignored.
                if (drop < 0.0 || drop > 1.25) continue;
                // The landing sweep is shrunk by 1.0E-5 so that merely touching the surface does
                // not count as a collision.
                class_238 landingSweep = body.method_1012(0.0, -drop, 0.0).method_1011(1.0E-5);
                return this.groundHuntCommitment.retainsDryGroundStep(gravityDriven, this.unsupportedAirTicks,
                        this.method_18798().field_1351, drop,
                        !this.method_37908().method_22345(landingSweep)
                                && this.method_37908().method_8621().method_11966(landingSweep)
                                && this.method_37908().method_20743(this, landingSweep).isEmpty()
                                && DragonBodyPassage.sweep(this, DragonBodyPassage.localBody(this),
                                        this.method_19538(), this.method_19538().method_1031(0.0, -drop, 0.0),
                                        new DragonBodyPassage.ProbeBudget(2048)) == null);
            }
        }
        return false;
    }

    private boolean shouldPrioritizeThreatEscape() {
        return this.strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                && this.canUseAutonomousFlight()
                && (this.field_6012 < this.urgentFlightUntilTick || this.threatWarningActive
                        || !this.method_6181() && this.method_5968() != null
                                && this.hasRecentThreateningProjectile());
    }

    private boolean hasRecentThreateningProjectile() {
        long now = this.method_37908().method_8510();
        // Only projectile sounds heard within the last 30 ticks count; a tick later than now is
        // ignored.
        return this.awareness.memory().sounds().stream().anyMatch(s -> s.kind().equals("projectile")
                && now >= s.tick() && now - s.tick() <= 30L);
    }

    /**
     * The target must be the current attack target and alive; any taming, feeding, bonding,
     * sitting, riding, downed, water or lava state blocks autonomous combat.
     */
    protected final boolean canAdmitAutonomousCombatTarget(@Nullable class_1309 pTarget) {
        return pTarget != null && pTarget == this.method_5968() && this.allowsAutonomousCombatTarget(pTarget)
                && pTarget.method_5805() && !pTarget.method_5771() && !this.hasTameSitCommand()
                && !this.method_24345() && !this.method_5782() && !this.isVisuallyDowned() && !this.method_6479()
                && !this.method_5816() && !this.method_5771() && !this.hasActiveNaturalTamingEncounter()
                && this.pendingFeedPlayer == null && this.pendingBondPlayer == null
                && !this.field_6011.method_12789(GROUND_ENCOUNTER)
                && this.getAction() != ActionState.EAT && this.getAction() != ActionState.BONDING
                && this.method_18395(pTarget);
    }

    protected final boolean canAdmitAutonomousAerialCombat(@Nullable class_1309 pTarget) {
        return this.canAdmitAutonomousCombatTarget(pTarget) && !this.autonomousRimRecoveryActive
                && this.canUseAutonomousFlight()
                && this.waterExitRecoveryTicks == 0 && this.autonomousAerialRecoveryTicks == 0
                && DragonLifeStageRules.canUseRangedAttack(this.getDragonLifeStage())
                && !this.isFireSuppressed()
                && DragonCombatKnowledge.position(this, pTarget)
                        .filter(p -> p.method_1025(this.method_19538()) <= this.strikeProfile().combat()
                                .retentionRange() * this.strikeProfile().combat().retentionRange())
                        .isPresent()
                && !this.shouldUseCloseBite(pTarget);
    }

    private boolean isEligibleRivalTarget(class_1309 pTarget) {
        return DragonRivalTargetGoal.eligible(this, pTarget,
                this.allowsAutonomousCombatTarget(pTarget)
                        && !this.isVisuallyDowned()
                        && !this.method_6479()
                        && !this.method_5816()
                        && !this.method_5771()
                        && !BdaDragonTargeting.isBolaRestrained(this)
                        && !this.hasCommittedNaturalTamingEncounter()
                        && this.pendingFeedPlayer == null
                        && this.pendingBondPlayer == null
                        && this.wildAggroPlayer == null
                        && this.getAction() != ActionState.EAT
                        && this.getAction() != ActionState.BONDING);
    }

    private boolean isEligibleControlledRivalAttention(class_1309 pTarget) {
        return DragonRivalTargetGoal.eligible(this, pTarget,
                DragonControlledRivalAttentionGoal.isControlled(this)
                        && !DragonRecallServerService.isRecalling(this)
                        && !(pTarget instanceof RedDeathEntity)
                        && this.method_18395(pTarget)
                        && !this.isVisuallyDowned()
                        && !this.method_6479()
                        && !this.method_5816()
                        && !this.method_5771()
                        && !BdaDragonTargeting.isBolaRestrained(this)
                        && !this.hasCommittedNaturalTamingEncounter()
                        && this.pendingFeedPlayer == null
                        && this.pendingBondPlayer == null
                        && this.wildAggroPlayer == null
                        && this.getAction() != ActionState.EAT
                        && this.getAction() != ActionState.BONDING);
    }

    private boolean canUseAerialPlasmaAttack(@Nullable class_1309 pTarget) {
        if (pTarget == null || !this.canAdmitAutonomousAerialCombat(pTarget)
                || !this.canUseAutonomousFlight() || !pTarget.method_5805() || this.isFireSuppressed()
                || this.method_5816() || this.waterExitRecoveryTicks > 0 || this.isVisuallyDowned()
                || this.method_5782() || this.method_6479() || !this.method_18395(pTarget)
                || this.shouldUseCloseBite(pTarget)
                || DragonCombatKnowledge.position(this, pTarget)
                        .filter(p -> p.method_1025(this.method_19538()) <= 14400.0).isEmpty()) {
            return false;
        }
        // A target that is not a hostile, hooligan or rival is allowed only for a tamed dragon, a
        // running retaliation, a continuing wild hunt, or the recorded wild aggro player.
        if (!this.isEligibleHostileTarget(pTarget) && !this.isEligibleHooliganTarget(pTarget)
                && !this.isEligibleRivalTarget(pTarget)) {
            if (this.method_6181()) return true;
            // A running retaliation goal against this non-player target admits it.
            if (!(pTarget instanceof class_1657)) {
                if (this.field_6185.method_35115().stream()
                        .filter(wrapped -> wrapped.method_19056())
                        .anyMatch(wrapped -> wrapped.method_19058() instanceof RememberedDragonRetaliationGoal retaliation
                                && retaliation.isRetaliatingAgainst(pTarget))) {
                    return true;
                }
            }
            if (this.isWildPreyTarget(pTarget)) return this.canContinueWildHunt(pTarget);
            return pTarget instanceof class_1657 player && this.wildAggroPlayer != null
                    && this.wildAggroPlayer.equals(player.method_5667()) && canInfluenceWildNightFury(player);
        }
        return true;
    }

    private void cancelWildHunt() {
        this.groundHuntCommitment.resetTarget();
        // The hunt commitment is always reset; the attack target is cleared only while it is still
        // the wild prey.
        if (this.wildPreyTarget == null) return;
        if (this.isWildPreyTarget(this.method_5968())) this.method_5980(null);
        this.wildPreyTarget = null;
    }

    private void beginFeeding(class_1657 pPlayer, class_1542 pItem) {
        // A stored meal anchor is kept only for the same player whose position still matches the
        // same encounter; otherwise the anchor is dropped and the player's origin is recorded
        // again.
        if (this.mealInteractionPosition == null
                || !pPlayer.method_5667().equals(this.mealInteractionPlayer)
                || !NaturalTamingInteractionPosition.sameEncounter(
                        this.mealInteractionPlayerOrigin, pPlayer.method_19538())) {
            this.mealInteractionPosition = null;
            this.mealInteractionPlayer = pPlayer.method_5667();
            this.mealInteractionPlayerOrigin = pPlayer.method_19538();
        }
        this.mealRoutes.reset();
        this.syncTamingOfferingAnchor(pItem.method_19538());
        this.cancelWildHunt();
        if (this.mealInteractionPosition == null) {
            this.endGroundEncounterPresentation();
        }
        // A fresh offering clears any ignored canceled offering, so the new cod is not filtered
        // out.
        this.ignoredCanceledFeedOffering = null;
        this.offeringInspectTicks = 0;
        this.pendingFeedPlayer = pPlayer.method_5667();
        this.pendingFeedOffering = pItem.method_5667();
        // The dragon's position and facing are stored when feeding starts.
        this.pendingFeedOrigin = this.method_19538();
        this.pendingFeedOriginYaw = this.method_36454();
        this.pendingFeedOriginPitch = this.method_36455();
        this.feedApproachTicks = 0;
        this.feedReturnProgress.reset(); this.feedReturnRecoveryAttempted = false;
        this.pendingFeedConsumed = false;
        this.feedingPhase = NightFuryTamingRules.OfferingPhase.APPROACH;
        this.setBehavior(BehaviorState.FEEDING);
        this.setAction(ActionState.NONE, 0);
        this.useGroundFeedingNavigation();
        // The offering's pickup delay is set to 500 ticks so the player cannot take it back while
        // the dragon approaches.
        pItem.method_6982(500);
        this.method_5942().method_6340();
    }

    protected double offeringGroundMovementSpeed() {
        return 0.55D;
    }

    private void tickFeedingInteraction() {
        class_1657 player = this.method_37908().method_18470(this.pendingFeedPlayer);
        if (this.tickFeedingAwareness(player)) return;
        if (this.feedingPhase == NightFuryTamingRules.OfferingPhase.EATING) {
            this.holdStationaryPose();
            // Eating finishes in place once the action timer runs out.
            if (this.actionTicks == 0) this.finishMealInPlace();
            return;
        }
        if (this.feedingPhase == NightFuryTamingRules.OfferingPhase.RETURNING) {
            this.finishMealInPlace();
            return;
        }
        if (this.feedingPhase != NightFuryTamingRules.OfferingPhase.APPROACH || this.pendingFeedConsumed) {
            this.finishPendingInteraction();
            return;
        }

        double currentDistance = player == null ? Double.POSITIVE_INFINITY : this.method_5739(player);
        boolean moved = player != null && this.hasDeliberateOfferingMovement(player);
        // A deliberate move by the offering player cancels the meal and blocks new offerings for
        // 10 ticks; the distance and weapon state are stored for later reactions.
        if (moved) {
            this.lastObservedDistance = currentDistance;
            this.lastObservedWeapon = hasVisibleWeapon(player);
            this.rejectedFeedCooldownTicks = 10;
            this.finishPendingInteraction();
            return;
        }

        boolean sameSessionPlayer = player != null
                && (this.currentTamer == null || this.currentTamer.equals(player.method_5667()));
        // Suspicion of 50 or more ends the approach, as do the shared taming rules.
        boolean validApproach = player != null
                && this.getSuspicion() < 50.0F
                && NightFuryTamingRules.canContinueOfferingApproach(
                        player.method_5805(), player.method_7325(), player.method_7337(),
                        sameSessionPlayer,
                        !player.method_5624() && this.isGroundFeedingRouteActive(),
                        hasVisibleWeapon(player),
                        this.feedCooldownTicks == 0);
        if (!validApproach) {
            this.finishPendingInteraction();
            return;
        }

        class_1542 offering = this.getClaimedCodOffering(player);
        // The approach gives up after 480 ticks of approach; the counter is pre-incremented so the
        // first tick counts as 1, which the modulo checks below rely on.
        if (offering == null || ++this.feedApproachTicks > 480) {
            this.finishPendingInteraction();
            return;
        }
        if (offering.method_24828() && this.hasStableGroundSupport()
                && this.canReachOfferingWithPlantedTurn(offering)) {
            this.holdStationaryPose();
            // With the body planted, the dragon turns toward the cod in place until the mouth
            // reaches it; the current spot then becomes the anchor.
            if (this.reachableOfferingMouth(offering, this.field_6283) == null) {
                this.faceStationaryContact(offering.method_19538());
                this.offeringInspectTicks = 0;
                return;
            }
            // The mouth already reaches the offering from here, so the current position is the anchor.
            this.mealInteractionPosition = this.method_19538();
        }

        // Route validity is rechecked only every 10 approach ticks (ticks 1, 11, 21, ...), not
        // every tick; an invalidated anchor also ends the ground encounter presentation.
        if (this.mealInteractionPosition != null && this.feedApproachTicks % 10 == 1
                && mealRoutes.invalidate(this, this.mealInteractionPosition)) {
            this.mealInteractionPosition = null;
            this.endGroundEncounterPresentation();
        }

        if (this.mealInteractionPosition == null) {
            // While the offering is still in the air, no anchor is chosen and the dragon waits.
            if (!offering.method_24828()) {
                this.holdStationaryPose();
                return;
            }
            class_243 candidate = this.supportedMealAnchor(offering);
            if (candidate == null) {
                this.holdStationaryPose();
                return;
            }
            this.mealInteractionPosition = candidate;
            mealRoutes.selected();
        }

        class_238 bodyBox = this.method_5829();
        double bodyClearanceX = offering.method_23317() - class_3532.method_15350(offering.method_23317(),
                bodyBox.field_1323, bodyBox.field_1320);
        double bodyClearanceZ = offering.method_23321() - class_3532.method_15350(offering.method_23321(),
                bodyBox.field_1321, bodyBox.field_1324);
        double horizontalBodyClearanceSquared = bodyClearanceX * bodyClearanceX + bodyClearanceZ * bodyClearanceZ;
        double verticalOfferingDistance = Math.abs(offering.method_23318() - this.method_23318());
        boolean reachable = this.reachableOfferingMouth(offering, this.field_6283) != null;
        class_243 destination = this.mealInteractionPosition;
        boolean anchored = mealInteractionPosition != null;
        // 0.0144 is 0.12 squared, so "at anchor" horizontally means within 0.12 blocks of the
        // anchor in the horizontal plane.
        boolean horizontallyAtAnchor = anchored && destination.method_1020(this.method_19538()).method_37268() <= 0.0144D;
        // Being at the anchor also needs the height to be within 0.25 blocks and stable ground
        // support, so a body hovering above the spot does not count.
        boolean atAnchor = horizontallyAtAnchor && Math.abs(destination.field_1351 - this.method_23318()) <= 0.25D
                && this.hasStableGroundSupport();
        // Directly above a walkable anchor but still airborne: wait for the body to settle onto it.
        if (horizontallyAtAnchor && !atAnchor && !this.method_24828()
                && destination.field_1351 < this.method_23318()
                && this.method_23318() - destination.field_1351 <= 2.05D
                && this.isWalkableGroundDestination(new class_243(
                        this.method_23317(), destination.field_1351, this.method_23321()))) {
            this.holdStationaryPose();
            this.offeringInspectTicks = 0;
            return;
        }
        if (atAnchor) {
            this.holdStationaryPose();
            if (!reachable) {
                // If the cod cannot be reached even with a planted turn, the anchor is dropped so
                // a new one is chosen next tick.
                if (offering.method_24828() && !this.canReachOfferingWithPlantedTurn(offering)) {
                    this.mealInteractionPosition = null;
                    this.endGroundEncounterPresentation();
                } else {
                    this.faceStationaryContact(offering.method_19538());
                }
                this.offeringInspectTicks = 0;
                return;
            }
        }
        // With an anchor, movement continues until the anchor is reached; without one, it
        // continues until the mouth can reach the offering.
        if (anchored ? !atAnchor : !reachable) {
            // The offering's pickup delay is refreshed to 500 ticks on every moving tick, so the
            // player cannot pick the cod back up while the dragon approaches.
            offering.method_6982(500);
            this.setBehavior(BehaviorState.FEEDING);
            this.useGroundFeedingNavigation();
            DragonOfferingMovementRules.PlanarStep directStep = DragonOfferingMovementRules.stepTowards(
                    this.method_23317(), this.method_23321(), destination.field_1352, destination.field_1350,
                    0.35D);
            class_243 directStepVector = new class_243(directStep.deltaX(), 0.0D, directStep.deltaZ());
            boolean offeringVisible = this.method_6057(offering);
            // A straight step is used only when the offering is within 1.25 blocks vertically, the
            // anchor is within 0.12 blocks of the current height, the offering is in sight, the
            // stepped box is free of collisions, and a ground passage probe to the anchor finds no
            // blocker.
            boolean nextStepClear = verticalOfferingDistance <= 1.25D
                    && Math.abs(destination.field_1351 - this.method_23318()) <= 0.12D
                    && offeringVisible
                    && this.method_37908().method_8587(this, this.method_5829().method_18804(directStepVector))
                    && DragonGroundNavigation.groundPassage(this, this.method_19538(), destination,
                            new DragonBodyPassage.ProbeBudget(8192)) == null;
            boolean preciseGroundApproach = canWalkPreciseGroundApproach(destination);
            if (preciseGroundApproach) {
                this.method_5942().method_6340();
                this.method_5962().method_6239(destination.field_1352, destination.field_1351,
                        destination.field_1350, this.offeringGroundMovementSpeed());
            } else if (NightFuryTamingRules.canUseDirectOfferingApproach(horizontalBodyClearanceSquared,
                    verticalOfferingDistance, offeringVisible, nextStepClear)) {
                this.method_5942().method_6340();
                this.method_5962().method_6239(this.method_23317() + directStep.deltaX(), this.method_23318(),
                        this.method_23321() + directStep.deltaZ(), this.offeringGroundMovementSpeed());
            } else if (this.feedApproachTicks % 240 == 1 || this.method_5942().method_6357()
                    || this.method_5942().method_31267()) {
                // Re-plan only occasionally or once the current path is done or stuck.
                if (anchored) this.method_5942().method_6334(this.method_5942().method_6348(
                        class_2338.method_49638(destination), 0), this.offeringGroundMovementSpeed());
                else this.method_5942().method_6335(offering, this.offeringGroundMovementSpeed());
                this.mealRoutes.requested();
            }
            this.method_5988().method_6226(offering, 30.0F, 30.0F);
            return;
        }

        if (this.reachableOfferingMouth(offering, this.field_6283) == null) {
            this.offeringInspectTicks = 0;
            this.holdStationaryPose();
            return;
        }
        this.beginGroundEncounterPresentation(DragonOfferingMovementRules.stationaryBodyYaw(this.field_6283));
        // Head tracking is turned off while eating so the head keeps its fixed eating pose.
        this.field_6011.method_12778(HEAD_TRACKING, false);
        this.syncTamingOfferingAnchor(offering.method_19538());
        this.method_5942().method_6340();
        // Inspection lasts 4 ticks when natural taming already shows interest and 20 otherwise,
        // before the cod is eaten and trust is awarded.
        if (++this.offeringInspectTicks < (this.naturalTaming.interested() ? 4 : 20)) return;
        this.consumeClaimedCodAndAwardTrust(player, offering);
    }

    @Nullable
    private class_1542 getClaimedCodOffering(class_1657 pPlayer) {
        if (this.pendingFeedOffering != null && this.method_37908() instanceof class_3218 serverLevel) {
            class_1297 entity = serverLevel.method_14190(this.pendingFeedOffering);
            if (entity instanceof class_1542 item && item.method_5805()) {
                // A Night Fury only accepts cod; the item must also pass the wild-offering check
                // and be thrown by the same player who started the feeding.
                if (this.strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                        && !item.method_6983().method_31574(class_1802.field_8429)) return null;
                if (!this.acceptsWildOffering(item.method_6983())) return null;
                return item.method_24921() instanceof class_1657 owner && owner.method_5667().equals(pPlayer.method_5667())
                        ? item : null;
            }
            return null;
        }
        return null;
    }

}
