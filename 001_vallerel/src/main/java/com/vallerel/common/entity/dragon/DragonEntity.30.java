package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat,
        class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon,
        MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource,
        DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess,
        NaturalDragonTamingHost, DragonTerritorialRetreatHost {

    protected enum AiFlightLease {
        SPECIES_AERIAL_COMBAT,
        MANAGED_LANDING,
        TERRITORIAL_RETREAT
    }

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    @Nullable
    private UUID pendingInvitationPlayer;
    private static final class_2940<Boolean> WATER_EXITING = class_2945.method_12791(DragonEntity.class,
            class_2943.field_13323);
    private static final Animation SIT = loop("sit");
    private int autonomousLandingMotionTick = Integer.MIN_VALUE;
    private boolean managedLandingRequested;
    private boolean autonomousRimRecoveryActive;
    private double aiTakeoffClearanceY = Double.NaN;
    @Nullable
    private class_243 lastDryLandingPosition;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;

    private enum OwnerFollowPhase {
        GROUND,
        DEPARTURE,
        FLIGHT,
        APPROACH,
        DESCEND
    }

    private final class NightFurySafeLandingGoal extends class_1352 {
        private static final int LANDING_SEARCH_RADIUS = 28;
        private static final int LANDING_RESCAN_TICKS = 30;

        // class_243.field_1353 marks "no target" for the target fields below.
        private class_243 landingTarget = class_243.field_1353;
        private class_243 approachTarget = class_243.field_1353;
        private class_243 rejectedLandingTarget = class_243.field_1353;
        private int rescanTicks;
        private int rejectedLandingTicks;
        private int noProgressTicks;
        private boolean descending;
        private double bestLandingDistance = Double.POSITIVE_INFINITY;
        private int landingPlanningTicks;
        @Nullable
        private class_243 searchTransitTarget;
        private final DragonContactTakeoffProgress contactTakeoffProgress =
                new DragonContactTakeoffProgress();
        @Nullable
        private class_243 contactTakeoffTarget;
        private int searchTransitTicks;
        private int searchAttempts;
        private float searchHeading;

        private NightFurySafeLandingGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            if (interactionOwnsMovement()) {
                return false;
            }
            // A managed-landing handoff overrides the SIT command and the active-flight veto
            // below, so a landing requested while already flying can still take over.
            boolean managedHandoff = managedLandingRequested || hasAiFlightLease(AiFlightLease.MANAGED_LANDING);
            if (!canUseAutonomousFlight() || method_5782() || isVisuallyDowned()
                    || (!managedHandoff && method_6181() && getCommand() == DragonCommand.SIT)
                    || method_5816() || method_5771() || hasAutonomousLandingContact()
                    || (isAiFlightActive() && !managedHandoff)) {
                return false;
            }
            if (!managedHandoff && isControlledGroundStep()) {
                return false;
            }
            // Starts only when more than 3 blocks above the motion-blocking heightmap, when
            // falling faster than 0.08 per tick, or during rim recovery.
            int groundY = method_37908().method_8624(class_2902.class_2903.field_13203,
                    method_24515().method_10263(), method_24515().method_10260());
            return autonomousRimRecoveryActive || method_23318() - groundY > 3.0
                    || method_18798().field_1351 < -0.08;
        }

        /**
         * Continuing requires the MANAGED_LANDING lease, so releasing the lease stops this goal.
         */
        public boolean method_6266() {
            return !interactionOwnsMovement() && canUseAutonomousFlight()
                    && !method_5782() && !isVisuallyDowned()
                    && (!method_6181() || getCommand() != DragonCommand.SIT
                            || hasAiFlightLease(AiFlightLease.MANAGED_LANDING))
                    && !method_5816() && !method_5771() && !hasAutonomousLandingContact()
                    && hasAiFlightLease(AiFlightLease.MANAGED_LANDING);
        }

        @Override
        public void method_6269() {
            resetContactDeparture();
            if (interactionOwnsMovement()) {
                return;
            }
            if (!canUseAutonomousFlight()) {
                enforceLifeStageFlightGate();
                return;
            }
            landingTarget = class_243.field_1353;
            approachTarget = class_243.field_1353;
            rejectedLandingTarget = class_243.field_1353;
            rescanTicks = 0;
            searchTransitTarget = null;
            searchTransitTicks = 0;
            searchAttempts = 0;
            searchHeading = method_36454();
            rejectedLandingTicks = 0;
            descending = false;
            resetLandingProgress();
            // If the managed landing lifecycle does not begin, no target is searched and the state
            // stays as just reset.
            if (!beginManagedLandingLifecycle()) {
                return;
            }
            findLandingTarget();
        }

        @Override
        public void method_6268() {
            if (interactionOwnsMovement()) {
                resetContactDeparture();
                return;
            }
            // Recorded every tick the goal drives motion, before any early return, so other code
            // can tell that landing control was active this tick.
            autonomousLandingMotionTick = field_6012;
            if (hasAutonomousLandingContact()) {
                resetContactDeparture();
                finishAutonomousTouchdown();
                return;
            }
            // Rim recovery continues while departure is blocked here or a nearby recovery landing
            // exists; only after that is normal landing resumed.
            if (autonomousRimRecoveryActive) {
                if (!autonomousNavigation.departureClearHere() || hasNearbyRimRecoveryLanding()) {
                    recoverAutonomousRimContact();
                    return;
                }
                autonomousRimRecoveryActive = false;
            }
            // The pre-decrement clears the rejected target on the exact tick the counter reaches
            // zero, and never goes below zero.
            if (rejectedLandingTicks > 0 && --rejectedLandingTicks == 0) {
                rejectedLandingTarget = class_243.field_1353;
            }
            if (continueContactDeparture()) {
                return;
            }
            if (settleOnNearbyGround()) {
                return;
            }
            boolean broadClearing = !method_6181()
                    || getCommand() == DragonCommand.WANDER
                    || getCommand() == DragonCommand.SIT;
            // A target that is no longer a safe site is dropped with all landing progress, and
            // normal flight navigation is restored before the next search.
            if (landingTarget != class_243.field_1353
                    && !isFollowSafeLandingSite(class_2338.method_49638(landingTarget))) {
                landingTarget = class_243.field_1353;
                approachTarget = class_243.field_1353;
                descending = false;
                rescanTicks = 0;
                resetLandingProgress();
                restoreFlightNavigation();
            }
            if (landingTarget == class_243.field_1353) {
                // Post-decrement: a search runs when the counter is at or below zero, and the
                // counter then keeps going down until findLandingTarget sets it back to 30.
                if (rescanTicks-- <= 0) {
                    findLandingTarget();
                }
                if (landingTarget == class_243.field_1353) {
                    holdLandingSearchHover();
                    return;
                }
            }
            // Approach phase. For untamed, wandering or sitting dragons the approach point is
            // recomputed every tick and stall progress is measured against the landing spot
            // itself.
            if (!descending) {
                if (broadClearing) {
                    approachTarget = roamingLandingApproachTarget(landingTarget);
                }
                if (updateLandingProgress(broadClearing ? landingTarget : approachTarget)) {
                    rejectStalledLanding();
                    holdLandingSearchHover();
                    return;
                }
                restoreFlightNavigation();
                method_5875(true);
                flyDirectlyTo(approachTarget, 1.35, false);
                double horizontalDistanceSquared = horizontalDistanceSquared(
                        method_23317(), method_23321(),
                        approachTarget.field_1352, approachTarget.field_1350);
                // Broad clearing switches to descent within 8 blocks horizontally (64 squared) and
                // at most 4 above the landing spot; otherwise the follow rules decide the
                // horizontal reach and the height must be within 4 of the approach point.
                if (broadClearing
                        ? horizontalDistanceSquared <= 64.0
                                && method_23318() - landingTarget.field_1351 <= 4.0
                        : DragonFollowRules.hasReachedLandingApproach(horizontalDistanceSquared)
                                && Math.abs(method_23318() - approachTarget.field_1351) <= 4.0) {
                    descending = true;
                    resetLandingProgress();
                }
                return;
            }

            if (updateLandingProgress(landingTarget)) {
                rejectStalledLanding();
                holdLandingSearchHover();
                return;
            }
            driveControlledLanding(landingTarget);
        }

        @Override
        public void method_6270() {
            resetContactDeparture();
            landingTarget = class_243.field_1353;
            approachTarget = class_243.field_1353;
            rejectedLandingTarget = class_243.field_1353;
            rejectedLandingTicks = 0;
            descending = false;
            resetLandingProgress();
            // Interaction (feeding, bonding, invitation) takes over movement: the landing request
            // and its lease are dropped without the touchdown or lifecycle finishing steps.
            if (interactionOwnsMovement()) {
                managedLandingRequested = false;
                releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
                return;
            }
            if (hasAutonomousLandingContact()) {
                finishAutonomousTouchdown();
            } else {
                finishManagedLandingLifecycle();
            }
        }

        private void resetContactDeparture() {
            contactTakeoffProgress.reset();
            contactTakeoffTarget = null;
        }

        private boolean continueContactDeparture() {
            boolean eligible = strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                    && canUseAutonomousFlight()
                    && method_5805()
                    && !method_5782()
                    && !isVisuallyDowned()
                    && !method_5816()
                    && !method_5771()
                    && !interactionOwnsMovement()
                    && hasAiFlightLease(AiFlightLease.MANAGED_LANDING);
            // Returns true while the contact takeoff is still in progress; when it is not, any
            // stored climb target is dropped so the next takeoff starts from the current position.
            if (!contactTakeoffProgress.advance(field_6012, eligible, needsContactDeparture(),
                    method_24828(), method_23318(), 1.0)) {
                contactTakeoffTarget = null;
                return false;
            }
            class_243 start = method_19538();
            // The first ticks climb toward a point 3 blocks up; once the clearance height is
            // finite, the target is locked to that height straight above the start.
            class_243 target = contactTakeoffTarget == null
                    ? start.method_1031(0.0, 3.0, 0.0)
                    : contactTakeoffTarget;
            flyDirectlyTo(target, 1.35, true, true);
            if (contactTakeoffTarget == null && method_5740()
                    && Double.isFinite(aiTakeoffClearanceY)) {
                contactTakeoffProgress.admittedClearance(aiTakeoffClearanceY);
                contactTakeoffTarget = new class_243(start.field_1352,
                        aiTakeoffClearanceY, start.field_1350);
            }
            return true;
        }

        /**
         * Any pending feed, bond or invitation player hands movement to that interaction, and
         * every landing step gives way to it.
         */
        private boolean interactionOwnsMovement() {
            return pendingFeedPlayer != null
                    || pendingBondPlayer != null
                    || pendingInvitationPlayer != null;
        }

        @Override
        public boolean method_38846() {
            // Landing control runs every tick.
            return true;
        }

        private void findLandingTarget() {
            class_243 landing = getCommand() == DragonCommand.SIT
                    ? findSitLandingTarget()
                    : findSafeLandingNear(
                            class_3532.method_15357(method_23317()),
                            class_3532.method_15357(method_23321()),
                            12,
                            false,
                            rejectedLandingTarget,
                            rejectedLandingTicks);
            // Fallback search on rings from 16 to 128 blocks in steps of 4, with 64 samples per
            // ring at PI/32 apart (one full circle), stopping at the first safe landing; in the
            // worst case that is 29 rings, or 1856 samples.
            for (int radius = 16; landing == null && radius <= 128; radius += 4) {
                for (int sample = 0; sample < 64 && landing == null; sample++) {
                    double angle = sample * Math.PI / 32.0;
                    landing = trySafeLanding(class_3532.method_15357(method_23317() + Math.cos(angle) * radius),
                            class_3532.method_15357(method_23321() + Math.sin(angle) * radius), false,
                            rejectedLandingTarget, rejectedLandingTicks);
                }
            }
            // If every ring fails, the last dry landing spot is tried as a final option.
            class_243 home = lastDryLandingPosition;
            if (landing == null && home != null) {
                landing = trySafeLanding(class_3532.method_15357(home.field_1352),
                        class_3532.method_15357(home.field_1350), false, rejectedLandingTarget, rejectedLandingTicks);
            }
            // The next full search waits 30 ticks whether or not this one found a target, which
            // keeps repeated ring scans from running every tick.
            rescanTicks = LANDING_RESCAN_TICKS;
            if (landing == null) {
                return;
            }
            searchTransitTarget = null;
            landingTarget = landing;
            // Approach point 6.0 from the landing spot; the descent starts only once this point is
            // reached.
            approachTarget = terminalLandingApproachTarget(landing, 6.0);
            resetLandingProgress();
        }

        private boolean updateLandingProgress(class_243 pProgressTarget) {
            double distance = method_19538().method_1022(pProgressTarget);
            // Planning ticks count toward a 400-tick cap, so a route planner that never finishes
            // still ends in stall detection instead of suspending it forever.
            if (autonomousNavigation.isPlanningRoute() && ++landingPlanningTicks < 400) {
                // Route planning is still in progress; do not count it as a stall.
                return false;
            }
            // Moving more than 0.05 along the planned route clears the best distance, so a route
            // that first leads away from the target is not treated as a stall.
            if (autonomousNavigation.routeProgressThisTick() > 0.05) {
                // Progress along the route this tick resets the distance baseline.
                bestLandingDistance = Double.POSITIVE_INFINITY;
            }
            if (madeMeaningfulLandingProgress(distance, bestLandingDistance)) {
                bestLandingDistance = distance;
                noProgressTicks = 0;
                return false;
            }
            // Only called once route planning is done or has run 400 ticks; 100 consecutive ticks
            // without meaningful progress count as a stall and make the caller reject this target.
            return ++noProgressTicks >= 100;
        }

        private void resetLandingProgress() {
            landingPlanningTicks = 0;
            noProgressTicks = 0;
            bestLandingDistance = Double.POSITIVE_INFINITY;
        }

        /**
         * The stalled target is blocked for 200 ticks and passed to the landing search so it is
         * not picked again at once; rescanTicks of 0 forces a new search on the next tick.
         */
        private void rejectStalledLanding() {
            rejectedLandingTarget = landingTarget;
            rejectedLandingTicks = 200;
            landingTarget = class_243.field_1353;
            approachTarget = class_243.field_1353;
            descending = false;
            rescanTicks = 0;
            resetLandingProgress();
        }

        private void holdLandingSearchHover() {
            if (settleOnNearbyGround()) {
                return;
            }
            // A new transit is planned only when none is active and the post-decremented timer has
            // run out; after planning, the timer is 30 if nothing was clear or 160 as the transit
            // budget.
            if (searchTransitTarget == null && searchTransitTicks-- <= 0) {
                // Try the current heading and 30 degrees to either side for a clear
                // 32-block transit; if none is clear, try again after 30 ticks.
                for (int attempt = 0; attempt < 3 && searchTransitTarget == null; attempt++) {
                    float heading = searchHeading + (attempt == 0 ? 0 : attempt == 1 ? 30 : -30);
                    class_243 direction = class_243.method_1030(0, heading);
                    class_243 candidate = method_19538().method_1019(direction.method_1021(32));
                    if (autonomousNavigation.hasClearPassage(candidate)) {
                        searchTransitTarget = candidate;
                        searchHeading = heading;
                    }
                }
                searchTransitTicks = searchTransitTarget == null ? 30 : 160;
            }
            if (searchTransitTarget != null) {
                dragonAwareness().decisions().choose("landing/search",
                        "move to a new clearing search area", method_37908().method_8510());
                flyDirectlyTo(searchTransitTarget, 1.35);
                // The transit ends within 3 blocks (9 squared) or when its budget runs out;
                // rescanTicks of 0 makes the landing search run again from the new area.
                if (method_19538().method_1025(searchTransitTarget) < 9.0 || --searchTransitTicks <= 0) {
                    searchTransitTarget = null;
                    rescanTicks = 0;
                }
                return;
            }
            dragonAwareness().decisions().choose("landing/wait",
                    "no loaded clear search segment; retry shortly", method_37908().method_8510());
            holdAutonomousFlight(DragonNavigationSnapshot.Phase.RECOVERY, 0.03);
        }

    }

    private final class CommandFollowOwnerGoal extends class_1352 {
        private final boolean recallJourney;
        private final DragonFollowHover airborneHover =
                new DragonFollowHover();
        private final DragonGroundFollowRecovery groundRecovery =
                new DragonGroundFollowRecovery();
        @Nullable
        private class_1309 owner;
        private OwnerFollowPhase phase = OwnerFollowPhase.GROUND;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 landingApproachTarget = class_243.field_1353;
        private class_243 terrainCheckPocket = class_243.field_1353;
        private int groundRetargetTicks;
        private int terrainCheckTicks;
        private boolean cachedTerrainObstruction;
        private int landingSearchFailureTicks;
        private int landingNoProgressTicks;
        private boolean landingHandoffRequested;
        private boolean landedDuringThisFollow;
        private int postLandingGroundLockTicks;
        private class_243 lastOwnerPosition = class_243.field_1353;
        private float pocketYaw;
        private DragonFollowRules.FollowSlot followSlot = DragonFollowRules.followSlot(0);
        private boolean holdingPocket;
        private boolean restingNearOwner;
        private boolean yieldingToOwnerApproach;
        private int ownerMovementGraceTicks;
        private int groundPursuitTicks;
        private boolean groundRunning;
        private int groundRunMinimumTicks;
        private boolean usingDirectGroundFollow;
        private boolean approachingRecalledOwner;
        @Nullable
        private class_243 recallApproachTarget;
        private class_243 recallOwnerPosition = class_243.field_1353;
        private int recallTargetCheckTick = Integer.MIN_VALUE;
        private double bestLandingDistance = Double.POSITIVE_INFINITY;
        private int landingPlanningTicks;

        private CommandFollowOwnerGoal(boolean pRecallJourney) {
            recallJourney = pRecallJourney;
            method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            class_1309 candidate = method_35057();
            if (!canFollow(candidate)) {
                return false;
            }
            boolean activeFlight = isAiFlightActive();
            boolean aquaticRoute = method_5816()
                    || field_6011.method_12789(WATER_EXITING);
            boolean immediateWaterFlight = shouldTakeImmediateWaterFollowFlight(candidate);
            // Outside a recall journey, following starts only from flight, ground contact or a
            // water route, never from a mid-air fall.
            if (!recallJourney && !activeFlight && !method_24828() && !aquaticRoute) {
                return false;
            }
            // Active flight or a water route starts the follow with no distance check; otherwise
            // takeoff, recall approach or distance and height rules must agree.
            if (activeFlight || aquaticRoute || immediateWaterFlight
                    || DragonAirborneFollow.shouldTakeOff(candidate, method_23318())
                    || DragonRecallServerService.isApproachingOwner(DragonEntity.this, candidate)
                    || DragonFollowRules.shouldStartFollow(method_5858(candidate),
                    candidate.method_23318() - method_23318(), candidate.method_24828())) {
                owner = candidate;
                return true;
            }
            return false;
        }

        public boolean method_6266() {
            // A requested landing handoff ends the follow so the landing goal can take movement.
            if (landingHandoffRequested) {
                return false;
            }
            // While in the ground phase the follow keeps going only if the owner flies, ground
            // support or water demands it, or ground-follow distance rules hold; any airborne
            // phase also needs autonomous flight.
            return canFollow(owner)
                    && (phase != OwnerFollowPhase.GROUND || DragonAirborneFollow.isFlying(owner)
                            || !hasSubstantialGroundSupport()
                            || method_5816()
                            || field_6011.method_12789(WATER_EXITING)
                            || DragonFollowRules.shouldContinueGroundFollow(method_5858(owner),
                                    DragonRecallServerService.isApproachingOwner(DragonEntity.this, owner),
                                    owner.method_23318() - method_23318(), owner.method_24828()))
                    && (phase == OwnerFollowPhase.GROUND || canUseAutonomousFlight());
        }

    }
}
