package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1331;
import net.minecraft.class_1335;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3486;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private static final class_2940<Byte> REST = class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final Animation SIT = loop("sit");
    private int restTicks;
    private boolean recoveringPartialLandingContact;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;
    @Nullable
    private UUID pendingInvitationPlayer;
    private boolean emergencyWaterEscapeActive;
    @Nullable
    private class_243 controlledLandingHint;
    /**
     * This holds the tick of the last powered descent step. MIN_VALUE never equals the age counter
     * it is compared with, so no tick matches before the first stamp.
     */
    private int poweredDescentMotionTick = Integer.MIN_VALUE;
    private boolean managedLandingGoalActive;

    private final class GronckleFlightMoveControl extends class_1331 {
        private GronckleFlightMoveControl() {
            super(GronckleEntity.this, 14, true);
        }

        @Override
        public void method_6240() {
            GronckleFlightRules.FlightPhase phase = getFlightPhase();
            // The gravity lease holds while out of water and either ridden flight is active, or AI
            // flight is active in a non-grounded phase. A DESCEND phase counts only on the tick
            // its powered descent motion was stamped.
            boolean gravityLeaseActive = !method_5816()
                    && (isMountedFlightActive() || (Boolean) GronckleEntity.this.field_6011.method_12789(AI_FLYING)
                    && phase != GronckleFlightRules.FlightPhase.GROUNDED
                    && (phase != GronckleFlightRules.FlightPhase.DESCEND || poweredDescentMotionTick == field_6012));
            // Autonomous flight drives motion elsewhere, so this control only zeroes its own
            // speeds and applies the lease. The base move logic then does not fight the flight
            // rules.
            if ((Boolean) GronckleEntity.this.field_6011.method_12789(AI_FLYING) && !isMountedFlightActive()) {
                this.field_6374 = class_1335.class_1336.field_6377;
                method_6125(0.0F);
                method_5930(0.0F);
                method_5976(0.0F);
                method_5875(gravityLeaseActive);
                return;
            }
            super.method_6240();
            // After a normal move step, gravity is restored whenever no lease applies.
            if (!gravityLeaseActive) {
                method_5875(false);
            }
        }
    }

    private final class ControlledLandingGoal extends class_1352 {
        @Nullable
        private class_243 landingTarget;
        @Nullable
        private class_243 approachTarget;
        private int replanTicks;
        private int stalledTicks;
        private double bestTargetDistance;
        private boolean approaching;
        private boolean active;
        /**
         * These are the progress thresholds for a single landing attempt. When tickRoute reports
         * failure, the goal gives up routing and descends in place.
         */
        private final DragonNavigationProgress attemptProgress = new DragonNavigationProgress(80, 240);
        private boolean descendingWithoutReplan;

        private ControlledLandingGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return !method_5782()
                    && canUseManagedLanding()
                    && field_6011.method_12789(AI_FLYING)
                    && getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND
                    && !hasAutonomousLandingSupport()
                    && !method_5816();
        }

        @Override
        public boolean method_6266() {
            return active
                    && !method_5782()
                    && canUseManagedLanding()
                    && field_6011.method_12789(AI_FLYING)
                    && (getFlightPhase() == GronckleFlightRules.FlightPhase.APPROACH
                    || getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND)
                    && !hasAutonomousLandingSupport()
                    && !method_5816();
        }

        @Override
        public void method_6269() {
            active = true;
            managedLandingGoalActive = true;
            this.attemptProgress.reset();
            descendingWithoutReplan = false;
            restoreDefaultMovement();
            method_5942().method_6340();
            replanTicks = 0;
            stalledTicks = 0;
            bestTargetDistance = Double.POSITIVE_INFINITY;
            // While recovering from partial ground contact, no target is planned. The goal only
            // descends straight down.
            if (recoveringPartialLandingContact) {
                descendingWithoutReplan = true;
                approaching = false;
                landingTarget = null;
                approachTarget = null;
                return;
            }
            // A pending finite hint is used once and then cleared. Setting replanTicks to 20 keeps
            // it from being replaced right away.
            if (isFiniteLandingHint(controlledLandingHint)) {
                landingTarget = controlledLandingHint;
                controlledLandingHint = null;
                replanTicks = 20;
                configureApproach();
            } else {
                replanLandingTarget();
            }
        }

        @Override
        public void method_6268() {
            // Ticks where another system owns movement do nothing. This leaves that system's
            // steering untouched.
            if (!ownsAutonomousMovement()) {
                return;
            }
            if (hasAutonomousLandingSupport() && !method_5816()) {
                releaseAutonomousFlightOnGround();
                return;
            }
            class_1309 recallOwner = method_35057();
            boolean recalling = recallOwner != null
                    && DragonRecallServerService.isApproachingOwner(GronckleEntity.this, recallOwner);
            if (recalling) {
                class_243 current = DragonRecallServerService.recallLandingTarget(GronckleEntity.this, recallOwner);
                if (current == null) {
                    holdRecallLandingApproach();
                    return;
                }
                // A recall target that moves by more than 0.2 blocks (a squared distance of 0.04)
                // resets the attempt progress and re-aims the approach.
                if (landingTarget == null || current.method_1025(landingTarget) > 0.04) {
                    landingTarget = current;
                    descendingWithoutReplan = false;
                    this.attemptProgress.reset();
                    configureApproach();
                }
            }
            // Once the goal falls back to descending without a replan, it stays in that mode for
            // the rest of the run. Only a changed recall target clears it.
            if (descendingWithoutReplan || recoveringPartialLandingContact) {
                descendingWithoutReplan = true;
                approaching = false;
                tickControlledDescent(null);
                return;
            }
            boolean holdingApproach = approaching && landingTarget != null && approachTarget != null
                    && !readyForControlledTouchdown(landingTarget, approachTarget);
            // Settling on nearby ground is skipped while an approach is still being held above its
            // target, so the planned touchdown point wins.
            if (!holdingApproach && settleOnNearbyGround()) {
                return;
            }
            // A recall keeps its landing route even when route progress stalls.
            if (!recalling && this.attemptProgress.tickRoute(
                    autonomousNavigation.routeProgressThisTick(),
                    autonomousNavigation.isPlanningRoute())) {
                descendingWithoutReplan = true;
                approaching = false;
                beginControlledDescent();
                return;
            }
            // Replanning happens after 40 stalled ticks, or when the replan countdown runs out and
            // there is no target or the target is no longer a landing site. The countdown only
            // decrements when the stall check fails, because of short-circuit evaluation.
            if (stalledTicks >= 40
                    || (--replanTicks <= 0
                    && (landingTarget == null || !isLandingSite(class_2338.method_49638(landingTarget))))) {
                replanLandingTarget();
            }
            if (landingTarget == null) {
                tickControlledDescent(null);
                return;
            }
            if (!approaching || approachTarget == null) {
                tickControlledDescent(landingTarget);
                updateProgress();
                return;
            }
            field_6011.method_12778(AI_FLYING, true);
            setFlightPhase(GronckleFlightRules.FlightPhase.APPROACH);
            method_5875(true);
            GronckleEntity.this.field_6017 = 0.0F;
            restoreDefaultMovement();
            flyDirectlyTo(approachTarget, 0.72);
            // flyDirectlyTo can switch the phase to DESCEND itself. The approach state is then
            // dropped so the next tick takes the descent path.
            if (getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND) {
                approaching = false;
                bestTargetDistance = Double.POSITIVE_INFINITY;
                return;
            }
            // A sitting dragon with a clear drop under the target may descend before reaching the
            // approach point.
            if (readyForControlledTouchdown(landingTarget, approachTarget)
                    || (getCommand() == DragonCommand.SIT && hasClearRecoveryDescent(landingTarget))) {
                approaching = false;
                bestTargetDistance = Double.POSITIVE_INFINITY;
                beginControlledDescent(landingTarget);
            }
            updateProgress();
        }

        @Override
        public void method_6270() {
            active = false;
            managedLandingGoalActive = false;
            finishAutonomousMovement();
            landingTarget = null;
            approachTarget = null;
            approaching = false;
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private void replanLandingTarget() {
            replanTicks = 20;
            class_1309 recallOwner = method_35057();
            landingTarget = recallOwner != null && DragonRecallServerService.isApproachingOwner(GronckleEntity.this, recallOwner)
                    ? DragonRecallServerService.recallLandingTarget(GronckleEntity.this, recallOwner)
                    : getCommand() == DragonCommand.SIT ? findSitFlightLandingTarget() : findNearbyLandingTarget(method_24515().method_10263(), method_24515().method_10260(), 8);
            configureApproach();
        }

        private void configureApproach() {
            stalledTicks = 0;
            bestTargetDistance = Double.POSITIVE_INFINITY;
            // An approach from 6 blocks above the target is flown only when sitting, or when the
            // straight drop to the target is not clear. Otherwise the goal descends directly.
            approaching = landingTarget != null && (getCommand() == DragonCommand.SIT
                    || !hasClearRecoveryDescent(landingTarget));
            approachTarget = landingTarget == null ? null : landingTarget.method_1031(0.0, 6.0, 0.0);
        }

        private void updateProgress() {
            class_243 target = landingTarget;
            if (target == null) {
                return;
            }
            // Ticks spent planning a route are not counted as stalled.
            if (autonomousNavigation.isPlanningRoute()) {
                return;
            }
            double distance = method_19538().method_1022(target);
            // Progress counts when the route advanced more than 0.04 this tick, or when the
            // distance beat the best so far by at least 0.1. Any other tick adds to the stall
            // count.
            if (autonomousNavigation.routeProgressThisTick() > 0.04
                    || distance <= bestTargetDistance - 0.1) {
                bestTargetDistance = distance;
                stalledTicks = 0;
            } else {
                stalledTicks++;
            }
        }

    }

    private final class WaterEscapeGoal extends class_1352 {
        private class_243 exitTarget = class_243.field_1353;
        private class_243 cruiseTarget = class_243.field_1353;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 approachTarget = class_243.field_1353;
        private boolean hasDryLanding;
        private int escapeRetryTicks;
        private int escapeAttempts;
        private final List<class_243> rejectedBanks = new ArrayList<>();
        private int previousRecoveryAttempts;

        private WaterEscapeGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return GronckleRules.canUseIndependentWaterEscape(
                    DragonLifeStageRules.canFly(getDragonLifeStage()),
                    method_5782(),
                    method_5816(),
                    hasEligibleFollowOwner());
        }

        @Override
        public boolean method_6266() {
            return !method_5782()
                    && canUseAutonomousFlight()
                    && !hasEligibleFollowOwner()
                    && getFlightPhase() != GronckleFlightRules.FlightPhase.DESCEND
                    && (!hasAutonomousLandingSupport()
                    || method_5816());
        }

        @Override
        public void method_6269() {
            // A taming exchange still in progress is closed before escaping, so it does not stay
            // pending through the flight.
            if (pendingFeedPlayer != null || pendingBondPlayer != null
                    || pendingInvitationPlayer != null) {
                finishTamingInteraction();
            }
            restoreDefaultMovement();
            method_5942().method_6340();
            method_5980(null);
            restTicks = 0;
            field_6011.method_12778(REST, (byte) 0);
            emergencyWaterEscapeActive = true;
            escapeRetryTicks = 0;
            escapeAttempts = 0;
            rejectedBanks.clear();
            previousRecoveryAttempts = 0;
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
            planExitRoute();
        }

        @Override
        public void method_6268() {
            GronckleEntity.this.field_6017 = 0.0F;
            // If the dragon is stuck grounded in water, it floats upward and retries every 20
            // ticks. Each retry shifts the exit point, as computed in planExitRoute.
            if (getFlightPhase() == GronckleFlightRules.FlightPhase.GROUNDED && method_5816()) {
                class_243 motion = method_18798();
                FlightVector floating = GronckleAutonomousFlightRules.steerClearance(
                        new FlightVector(motion.field_1352, motion.field_1351, motion.field_1350),
                        FlightVector.BODY_UP, 0.14, true);
                method_18800(floating.x(), floating.y(), floating.z());
                if (++escapeRetryTicks < 20) {
                    return;
                }
                escapeRetryTicks = 0;
                ++escapeAttempts;
                planExitRoute();
                emergencyWaterEscapeActive = true;
                retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
            }
            switch (getFlightPhase()) {
                case GROUNDED -> { }
                case TAKEOFF -> {
                    flyDirectlyTo(exitTarget, 0.72);
                    // The phase may change inside flyDirectlyTo. The rest of this case then no
                    // longer applies.
                    if (getFlightPhase() != GronckleFlightRules.FlightPhase.TAKEOFF) return;
                    // The dragon has reached the planned exit height but is still in water. The
                    // surface is re-probed from the current position.
                    if (method_5816()
                            && method_23318() >= exitTarget.field_1351 - 0.75) {
                        planExitRoute();
                    }
                    if (!method_5816() && method_23318() >= exitTarget.field_1351 - 1.0) {
                        retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                    }
                }
                case CRUISE -> {
                    flyDirectlyTo(cruiseTarget, 1.15);
                    if (getFlightPhase() != GronckleFlightRules.FlightPhase.CRUISE) return;
                    int failures = autonomousNavigation.snapshot().recoveryAttempts();
                    if (failures > previousRecoveryAttempts) {
                        previousRecoveryAttempts = failures;
                        if (hasDryLanding) {
                            // Remember the unreachable bank so the next plan picks another one.
                            if (rejectedBanks.size() == 8) {
                                rejectedBanks.removeFirst();
                            }
                            rejectedBanks.add(landingTarget);
                            autonomousNavigation.recordLandingCheck(
                                    landingTarget, false, "approach search could not reach bank");
                        }
                        planDryLandingOrExploration();
                        return;
                    }
                    // Being within 4 blocks of the cruise point (a squared distance of 16) counts
                    // as arrival.
                    if (method_19538().method_1025(cruiseTarget) <= 16.0) {
                        if (hasDryLanding) {
                            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
                        } else planDryLandingOrExploration();
                    }
                }
                case APPROACH -> {
                    flyDirectlyTo(approachTarget, 0.72);
                    if (getFlightPhase() != GronckleFlightRules.FlightPhase.APPROACH) return;
                    if (readyForControlledTouchdown(landingTarget, approachTarget)) {
                        beginControlledDescent(landingTarget);
                    }
                }
                case DESCEND -> beginControlledDescent(landingTarget);
            }
        }

        @Override
        public void method_6270() {
            finishAutonomousMovement();
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private void planExitRoute() {
            int x = method_24515().method_10263();
            int z = method_24515().method_10260();
            int surfaceY = method_24515().method_10264();
            // The water column is scanned upward at most 32 blocks, and never past the world's top
            // build limit.
            int ceiling = Math.min(method_37908().method_31600() - 1, surfaceY + 32);
            while (surfaceY < ceiling
                    && method_37908().method_8316(new class_2338(x, surfaceY, z))
                    .method_15767(class_3486.field_15517)) {
                ++surfaceY;
            }
            // The exit point is at least 2 blocks over the first non-water block found, and always
            // at least half a block above the current height.
            double exitY = Math.max(method_23318() + 0.5, surfaceY + 2.0);
            exitTarget = new class_243(method_23317(), exitY, method_23321());
            // Retries rotate the exit 6 blocks around the compass by quarter turns. For example,
            // attempt 1 goes to +X, attempt 2 to +Z, attempt 3 to -X, and attempt 5 wraps back to
            // +X.
            if (escapeAttempts > 0) {
                double angle = (escapeAttempts % 4) * Math.PI / 2.0;
                exitTarget = exitTarget.method_1031(Math.cos(angle) * 6.0, 0.0, Math.sin(angle) * 6.0);
            }
            planDryLandingOrExploration();
        }

        private void planDryLandingOrExploration() {
            class_243 dryLanding = null;
            class_243 blockedAlternative = null;
            int passageChecks = 0;
            for (GronckleLandingSearch.Offset offset : GronckleLandingSearch.candidates(24)) {
                class_243 candidate = tryNearbyLandingTarget(
                        method_24515().method_10263() + offset.x(),
                        method_24515().method_10260() + offset.z());
                // Candidates within 10 blocks (a squared distance of 100) of a rejected bank are
                // skipped.
                if (candidate != null && rejectedBanks.stream().noneMatch(bank -> bank.method_1025(candidate) < 100.0)) {
                    // Once a bank has been rejected, at most 12 candidates get a passage probe.
                    if (rejectedBanks.isEmpty() || passageChecks++ < 12
                            && autonomousNavigation.hasClearPassage(
                            candidate.method_1031(0.0, 6.0, 0.0))) {
                        dryLanding = candidate;
                        break;
                    }
                    if (blockedAlternative == null) blockedAlternative = candidate;
                }
            }
            if (dryLanding == null) dryLanding = blockedAlternative;
            hasDryLanding = dryLanding != null;
            if (dryLanding != null) {
                landingTarget = dryLanding;
                autonomousNavigation.selectLanding(dryLanding);
                previousRecoveryAttempts = 0;
                approachTarget = landingTarget.method_1031(0.0, 6.0, 0.0);
                // The cruise altitude is the higher of the exit height and the approach point 6
                // blocks over the bank. This keeps the flight from dipping between them.
                cruiseTarget = new class_243(dryLanding.field_1352,
                        Math.max(exitTarget.field_1351, approachTarget.field_1351), dryLanding.field_1350);
                return;
            }
            // With no bank found, the dragon explores 18 blocks ahead along its facing, turned by
            // a random amount of up to 30 degrees either way.
            double angle = Math.toRadians(-method_36454()
                    + (field_5974.method_43058() - 0.5) * 60.0);
            double distance = 18.0;
            cruiseTarget = new class_243(method_23317() + Math.sin(angle) * distance,
                    Math.max(method_23318(), exitTarget.field_1351),
                    method_23321() + Math.cos(angle) * distance);
        }
    }

    private final class GuardedBreedGoal extends DragonBreedGoal {
        private GuardedBreedGoal() {
            super(GronckleEntity.this, 0.85);
        }

        @Override
        public boolean method_6264() {
            return DragonBreedingRules.canUseBreedGoal(
                    DragonBreedingRules.Species.GRONCKLE,
                    breedingGoalState(),
                    DragonConfigValues.enableDragonBreeding())
                    && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            // Continuing and breeding both re-check that the partner is a Gronckle that still
            // passes method_6474. Breeding is dropped if either changes mid-goal.
            return this.field_6406 instanceof GronckleEntity other
                    && method_6474(other)
                    && super.method_6266();
        }

        @Override
        protected void method_6249() {
            if (this.field_6406 instanceof GronckleEntity other && method_6474(other)) {
                super.method_6249();
            }
        }
    }

    private final class SittingTargetBlockerGoal extends class_1352 {
        private SittingTargetBlockerGoal() {
            // This goal claims only the targeting control. While sitting, it keeps other goals
            // that want that control from running.
            method_6265(EnumSet.of(class_1352.class_4134.field_18408));
        }

        @Override
        public boolean method_6264() {
            return method_24345() || getCommand() == DragonCommand.SIT;
        }

        @Override
        public boolean method_6266() {
            return method_6264();
        }

        @Override
        public void method_6269() {
            enforceSittingSafety();
        }

        @Override
        public void method_6268() {
            enforceSittingSafety();
        }
    }

}
