package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat,
        class_1432, class_1603,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon,
        MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource,
        DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation =
            new DragonAutonomousNavigation(this);
    private static final class_2940<Boolean> WATER_EXITING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final Animation FLY = loop("fly");
    private final DragonCompanionIdle companionIdle = new DragonCompanionIdle();
    private int waterExitRecoveryTicks;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;
    private final class_1409 feedingNavigation;

    public enum BehaviorState {
        ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING,
        TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING
    }

    private enum FlightPresentation {
        NONE, FLY, GLIDE, RECOVERY_GLIDE, HOVER, DIVE
    }

    private enum OwnerFollowPhase {
        GROUND, DEPARTURE, FLIGHT, APPROACH, DESCEND
    }

    private final class CommandFollowOwnerGoal extends class_1352 {
        private final boolean recallJourney;
        private final DragonFollowHover airborneHover = new DragonFollowHover();
        private final DragonGroundFollowRecovery groundRecovery =
                new DragonGroundFollowRecovery();
        @Nullable private class_1309 owner;
        private OwnerFollowPhase phase = OwnerFollowPhase.GROUND;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 landingApproachTarget = class_243.field_1353;
        private class_243 terrainCheckPocket = class_243.field_1353;
        private int groundRetargetTicks;
        private int terrainCheckTicks;
        private boolean cachedTerrainObstruction;
        private int landingSearchFailureTicks;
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

        CommandFollowOwnerGoal(boolean pRecallJourney) {
            this.recallJourney = pRecallJourney;
        }

        @Override public void method_6269() {
            airborneHover.reset();
            groundRecovery.reset();
            groundRetargetTicks = 0;
            terrainCheckTicks = 0;
            cachedTerrainObstruction = false;
            landingSearchFailureTicks = 0;
            resetLandingProgress();
            landingHandoffRequested = false;
            landedDuringThisFollow = false;
            postLandingGroundLockTicks = 0;
            lastOwnerPosition = owner == null
                    ? class_243.field_1353 : owner.method_19538();
            pocketYaw = owner == null ? method_36454() : owner.method_36454();
            followSlot = DragonFollowRules.followSlot(method_5667().hashCode());
            holdingPocket = false;
            restingNearOwner = false;
            yieldingToOwnerApproach = false;
            ownerMovementGraceTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;
            groundPursuitTicks = 0;
            usingDirectGroundFollow = false;
            // Flight carried in from before this goal started counts as airborne only with no real
            // ground support, not swimming, and not exiting water; otherwise the dragon starts on
            // the ground branch.
            boolean inheritedAirborneFlight =
                    (isAiFlightActive() || recallJourney)
                            && !hasSubstantialGroundSupport() && !method_5816()
                            && !(Boolean) field_6011.method_12789(WATER_EXITING);
            if (inheritedAirborneFlight) {
                class_243 pocket = followPocket();
                double ownerDistanceSquared = owner == null
                        ? 0.0 : method_5858(owner);
                boolean genuineTerrainObstruction = pocket != null
                        && hasGenuineTerrainObstruction(pocket);
                // While already airborne, the dragon keeps flying toward the owner when recalling,
                // when the owner flies, when the owner is over water, or when distance or terrain
                // calls for catch-up; otherwise it tries to land in place.
                if (recallJourney || DragonAirborneFollow.isFlying(owner)
                        || shouldTakeImmediateWaterFollowFlight(owner)
                        || DragonFollowRules.shouldTakeCatchUpFlight(
                                ownerDistanceSquared, genuineTerrainObstruction)) {
                    beginCatchUpFlight();
                } else if (!beginLandingNearCurrentPosition()) {
                    requestSafeLandingHandoff();
                }
                // The airborne branch returns early so the ground navigation setup below never
                // overrides flight.
                return;
            }
            if (DragonAirborneFollow.shouldTakeOff(owner, method_23318())
                    || shouldTakeImmediateWaterFollowFlight(owner)) {
                beginCatchUpFlight();
                return;
            }
            phase = OwnerFollowPhase.GROUND;
            // Swimming or water-exiting dragons keep water movement; switching to feeding
            // navigation here would strand them mid-exit.
            if (!method_5816()
                    && !(Boolean) field_6011.method_12789(WATER_EXITING)) {
                useGroundFeedingNavigation();
            } else {
                useGroundWaterMovement();
            }
        }

        @Override public void method_6268() {
            if (recallJourney) {
                // Recall journeys claim navigation under the RECALL owner every tick, even when no
                // owner is present yet.
                autonomousNavigation.requestOwner(
                        DragonNavigationSnapshot.Owner.RECALL, 4);
            }
            if (owner == null) {
                return;
            }
            // The owner is re-read every tick; a null owner on entry returns before re-reading, so
            // the goal needs an owner set elsewhere before it does anything.
            owner = method_35057();
            if (owner == null) {
                return;
            }
            airborneHover.observeOwner(DragonAirborneFollow.isFlying(owner),
                    owner.method_19538(), DragonAirborneFollow.velocity(owner));
            updatePocketHeading();
            // An owner taking off mid-landing cancels the approach or descent and returns the
            // dragon to catch-up flight instead of settling where the owner no longer is.
            if (DragonAirborneFollow.isFlying(owner)
                    && (phase == OwnerFollowPhase.APPROACH
                    || phase == OwnerFollowPhase.DESCEND)) {
                beginCatchUpFlight();
            }
            switch (phase) {
                case GROUND: tickGroundFollow(); break;
                case DEPARTURE: tickGroundDeparture(); break;
                case FLIGHT: tickCatchUpFlight(); break;
                case APPROACH: tickLandingApproach(); break;
                case DESCEND: tickLandingDescent(); break;
            }
        }

        @Override public void method_6270() {
            airborneHover.reset();
            groundRecovery.reset();
            method_5942().method_6340();
            setAiFlightActive(false);
            method_5875(false);
            method_6100(false);
            method_5728(false);
            // Upward motion is cut on stop so a dragon leaving flight falls instead of drifting
            // up; horizontal motion is kept.
            if (!method_24828()) {
                class_243 motion = method_18798();
                method_18800(motion.field_1352, Math.min(motion.field_1351, 0.0),
                        motion.field_1350);
            }
            // A dragon still leaving water without solid footing stays on water movement;
            // otherwise flight navigation is restored for other goals.
            if ((Boolean) field_6011.method_12789(WATER_EXITING)
                    && !hasSubstantialGroundSupport()) {
                useGroundWaterMovement();
            } else {
                restoreFlightNavigation();
            }
            owner = null;
            phase = OwnerFollowPhase.GROUND;
            landingTarget = class_243.field_1353;
            landingApproachTarget = class_243.field_1353;
            terrainCheckPocket = class_243.field_1353;
            terrainCheckTicks = 0;
            cachedTerrainObstruction = false;
            landingSearchFailureTicks = 0;
            resetLandingProgress();
            landingHandoffRequested = false;
            landedDuringThisFollow = false;
            postLandingGroundLockTicks = 0;
            lastOwnerPosition = class_243.field_1353;
            holdingPocket = false;
            restingNearOwner = false;
            yieldingToOwnerApproach = false;
            ownerMovementGraceTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;
            groundPursuitTicks = 0;
            usingDirectGroundFollow = false;
        }

        @Override public boolean method_38846() { return true; }

        private boolean canFollow(@Nullable class_1309 pOwner) {
            // Following requires a live, non-spectating owner, the FOLLOW command, no mount, no
            // pending feed or bond player and no attack target. Recall state must match this
            // goal's mode, so the recall and normal goals never run at once. Sitting blocks a
            // normal follow only once companion idle reports ready.
            return pOwner != null
                    && (recallJourney || !companionIdle.ready()
                    || getBehavior() != BehaviorState.SITTING)
                    && recallJourney == DragonRecallServerService
                    .isApproachingOwner(DragonEntity.this, pOwner)
                    && pOwner.method_5805()
                    && (!(pOwner instanceof class_1657 player)
                    || !player.method_7325())
                    && getCommand() == DragonCommand.FOLLOW
                    && !method_24345() && !method_5782()
                    && !isVisuallyDowned() && !method_6479()
                    && pendingFeedPlayer == null && pendingBondPlayer == null
                    && method_5968() == null;
        }

        private boolean shouldTakeImmediateWaterFollowFlight(
                @Nullable class_1309 pOwner) {
            // Water follow flight reads the blocks below and above the owner for water and is
            // further gated by the ocean-follow config value.
            return canUseAutonomousFlight() && pOwner != null
                    && DragonFollowRules.shouldTakeImmediateWaterFollowFlight(
                    pOwner.method_5816(), pOwner.method_24828(),
                    pOwner.method_37908().method_8316(pOwner.method_24515().method_10074())
                            .method_15767(class_3486.field_15517),
                    pOwner.method_37908().method_8316(pOwner.method_24515().method_10084())
                            .method_15767(class_3486.field_15517),
                    DragonConfigValues.oceanFollowFlight());
        }

        private void tickGroundFollow() {
            if (owner == null) {
                return;
            }
            // A failed autonomous departure blocks takeoff here, so a dragon that could not get
            // airborne keeps pursuing on foot.
            if (DragonAirborneFollow.shouldTakeOff(owner, method_23318())
                    && canUseAutonomousFlight()
                    && !autonomousNavigation.departureFailed()) {
                beginCatchUpFlight();
                return;
            }
            class_243 pocket = followPocket();
            if (pocket == null) {
                // With no pocket, only a dragon approaching a recalled owner is actively stopped;
                // otherwise the tick does nothing.
                if (approachingRecalledOwner) {
                    stopAtFollowPocket();
                }
                return;
            }
            if (method_5816()) {
                tickSwimmingFollow(pocket);
                return;
            }
            // Mid water exit without footing, the handoff continues; once footing exists the exit
            // is completed and normal ground follow resumes in the same tick.
            if ((Boolean) field_6011.method_12789(WATER_EXITING)
                    && !hasSubstantialGroundSupport()) {
                tickWaterExitHandoff(pocket);
                return;
            }
            if ((Boolean) field_6011.method_12789(WATER_EXITING)) {
                completeWaterExitHandoff();
            }
            // Airborne but not on the ground and not in this branch's cases: flight flags are
            // dropped and the dragon waits to land.
            if (!method_24828()) {
                setAiFlightActive(false);
                method_5875(false);
                return;
            }
            useGroundFeedingNavigation();
            // The post-landing lock counts down only while landed; when it reaches zero
            // terrain-based catch-up flight is allowed again.
            if (landedDuringThisFollow && postLandingGroundLockTicks > 0
                    && --postLandingGroundLockTicks == 0) {
                landedDuringThisFollow = false;
            }
            double ownerDistanceSquared = method_5858(owner);
            double pocketDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), pocket.field_1352,
                    pocket.field_1350);
            if (!recallJourney && yieldingToOwnerApproach) {
                // Yield the final approach to the owner and hold the spacing point.
                stopAtFollowPocket();
                return;
            }
            boolean recalling = DragonRecallServerService
                    .isApproachingOwner(DragonEntity.this, owner);
            restingNearOwner = DragonFollowRules.shouldRestNearOwner(
                    restingNearOwner, ownerDistanceSquared,
                    owner.method_23318() - method_23318(),
                    ownerMovementGraceTicks > 0, recalling,
                    method_6057(owner));
            if (restingNearOwner) {
                stopAtFollowPocket();
                return;
            }
            // 40000 is 200 blocks squared; beyond that the terrain obstruction check is skipped
            // since distance alone decides.
            boolean beyondCatchUpRange = ownerDistanceSquared >= 40000.0;
            boolean aquaticRoute = owner.method_5816();
            boolean immediateWaterFlight =
                    shouldTakeImmediateWaterFollowFlight(owner);
            boolean recoveringFromWater = waterExitRecoveryTicks > 0;
            // Terrain obstruction is ignored over water routes, during water recovery, far away
            // and right after landing, so these cases never trigger flight from a terrain check.
            boolean terrainObstruction = !aquaticRoute && !recoveringFromWater
                    && !beyondCatchUpRange && !landedDuringThisFollow
                    && cachedTerrainObstruction(pocket);
            if (canUseAutonomousFlight()
                    && !autonomousNavigation.departureFailed()
                    && (immediateWaterFlight
                    || !aquaticRoute && !recoveringFromWater
                    && ((recallJourney
                    && DragonFollowRules.shouldTakeRecallFlight(
                            ownerDistanceSquared))
                    || DragonFollowRules.shouldTakeCatchUpFlight(
                            ownerDistanceSquared, terrainObstruction)))) {
                beginCatchUpFlight();
                return;
            }
            boolean recallArrived = recallJourney
                    && DragonRecallServerService
                    .hasReachedOwner(DragonEntity.this, owner);
            boolean pocketAtGroundHeight = DragonFollowRules
                    .isGroundFollowHeight(pocket.field_1351 - method_23318());
            if (holdingPocket) {
                // Recall holds end only on arrival; normal holds need the pocket at ground height
                // and use a separate leave threshold from the enter threshold, so the dragon does
                // not flicker between holding and moving.
                if (recallJourney
                        ? recallArrived
                        : pocketAtGroundHeight && !DragonFollowRules
                        .shouldLeaveFollowPocketHold(pocketDistanceSquared,
                                ownerMovementGraceTicks)) {
                    stopAtFollowPocket();
                    return;
                }
                holdingPocket = false;
                restingNearOwner = false;
            } else if (recallJourney
                    ? recallArrived
                    : pocketAtGroundHeight && DragonFollowRules
                    .shouldEnterFollowPocketHold(pocketDistanceSquared,
                            ownerMovementGraceTicks)) {
                holdingPocket = true;
                stopAtFollowPocket();
                return;
            }
            // Ground recovery flight needs the owner on the ground and no fresh landing, so a
            // stuck dragon can hop to the pocket without looping right after landing.
            if (canUseAutonomousFlight() && !aquaticRoute
                    && !recoveringFromWater && !landedDuringThisFollow
                    && !autonomousNavigation.departureFailed()
                    && owner.method_24828()
                    && groundRecovery.shouldRecover(DragonEntity.this, pocket)) {
                beginCatchUpFlight();
                return;
            }
            groundPursuitTicks++;
            DragonFollowRules.GroundRunIntent runIntent =
                    DragonFollowRules.nextGroundRunIntent(groundRunning,
                            groundRunMinimumTicks, owner.method_5624(),
                            ownerDistanceSquared, groundPursuitTicks);
            // Recall journeys run whenever more than 4 blocks (16 squared) from the pocket and
            // ignore the run intent's minimum-ticks hysteresis.
            groundRunning = recallJourney
                    ? pocketDistanceSquared > 16.0
                    : runIntent.running();
            groundRunMinimumTicks = runIntent.minimumTicksRemaining();
            method_5728(groundRunning);
            boolean ownerRecentlyMoved = ownerMovementGraceTicks > 0;
            // Night Fury walks at 0.1125 against 0.58 for other species; running is 0.92 for all,
            // then adjusted by the runtime modifier.
            double walkModifier = strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY ? 0.11249999999999999 : 0.58;
            double authoredSpeed = groundRunning ? 0.92 : walkModifier;
            double speed = DragonFollowRules.runtimeGroundMoveModifier(
                    authoredSpeed, groundRunning);
            // With a clear direct route, steer straight at the pocket instead of pathfinding.
            if (hasClearDirectGroundRoute(pocket)) {
                // Switching to direct steering clears the current path once so pathfinding does
                // not fight the move control.
                if (!usingDirectGroundFollow) {
                    method_5942().method_6340();
                    usingDirectGroundFollow = true;
                }
                method_5962().method_6239(pocket.field_1352, method_23318(),
                        pocket.field_1350, speed);
                groundRetargetTicks = DragonFollowRules
                        .groundPathRetargetInterval(ownerRecentlyMoved);
            } else {
                // Leaving direct steering zeroes the retarget timer so a path is requested on this
                // same tick.
                if (usingDirectGroundFollow) {
                    usingDirectGroundFollow = false;
                    groundRetargetTicks = 0;
                }
                if (--groundRetargetTicks <= 0) {
                    groundRetargetTicks = DragonFollowRules
                            .groundPathRetargetInterval(ownerRecentlyMoved);
                    method_5942().method_6337(pocket.field_1352,
                            pocket.field_1351, pocket.field_1350, speed);
                }
            }
            // Yaw toward the owner: atan2 of dz, dx in degrees minus 90, e.g. owner due +z gives
            // 90 minus 90 = 0.
            float ownerYaw = (float)(class_3532.method_15349(
                    owner.method_23321() - method_23321(),
                    owner.method_23317() - method_23317()) * (float)(180.0 / Math.PI))
                    - 90.0f;
            // Glances at the owner are gated by tick count and UUID hash so several dragons don't
            // all turn in step.
            if (DragonFollowRules.shouldGlanceAtOwner(field_6012,
                    method_5667().hashCode(),
                    ownerYaw - method_36454())) {
                method_5988().method_6226(owner, 12.0f, 12.0f);
            }
        }

        private void tickSwimmingFollow(class_243 pPocket) {
            double pocketDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), pPocket.field_1352,
                    pPocket.field_1350);
            // Swimming uses its own reach and resume thresholds; the dragon keeps heading ashore
            // until it reaches the pocket.
            if (holdingPocket) {
                if (!DragonFollowRules.shouldResumeGroundFollow(
                        pocketDistanceSquared)) {
                    stopSwimmingAtPocket();
                    return;
                }
                holdingPocket = false;
                restingNearOwner = false;
            } else if (DragonFollowRules.hasReachedFollowPocket(
                    pocketDistanceSquared)) {
                holdingPocket = true;
                stopSwimmingAtPocket();
                return;
            }
            swimTowardShore(pPocket);
            method_5988().method_6226(owner, 10.0f, 10.0f);
        }

        private void stopAtFollowPocket() {
            groundRecovery.reset();
            // Holding only applies when the navigation arbiter grants the FOLLOW ground hold;
            // otherwise this tick leaves movement untouched.
            if (!autonomousNavigation.holdPosition(
                    DragonNavigationSnapshot.Owner.FOLLOW,
                    DragonNavigationSnapshot.Mode.GROUND,
                    DragonNavigationSnapshot.Phase.ARRIVAL)) {
                return;
            }
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(),
                    method_23321(), 0.0);
            class_243 motion = autonomousNavigation.integrationVelocity();
            // Horizontal integration velocity is damped to 55% each hold tick so the dragon eases
            // to a stop; vertical is kept for gravity.
            method_18800(motion.field_1352 * 0.55,
                    motion.field_1351,
                    motion.field_1350 * 0.55);
            groundRunning = false;
            groundRunMinimumTicks = 0;
            groundPursuitTicks = 0;
            usingDirectGroundFollow = false;
            method_5728(false);
        }

        private void stopSwimmingAtPocket() {
            if (!autonomousNavigation.holdPosition(
                    DragonNavigationSnapshot.Owner.FOLLOW,
                    DragonNavigationSnapshot.Mode.WATER,
                    DragonNavigationSnapshot.Phase.ARRIVAL)) {
                return;
            }
            useGroundWaterMovement();
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(),
                    method_23321(), 0.0);
            class_243 motion = autonomousNavigation.integrationVelocity();
            // Water holds damp all axes to 62% and bound them to Night Fury water limits before
            // navigation constraints apply.
            NightFuryFlightRules.WaterVelocity bounded =
                    NightFuryFlightRules.boundedWaterVelocity(
                            motion.field_1352 * 0.62, motion.field_1351 * 0.62,
                            motion.field_1350 * 0.62);
            method_18799(autonomousNavigation.constrainVelocity(
                    new class_243(bounded.x(), bounded.y(), bounded.z()), true));
        }

        private void beginCatchUpFlight() {
            groundRecovery.reset();
            // A dragon whose life stage cannot fly stays on the ground phase and the flight gate
            // is enforced.
            if (!canUseAutonomousFlight()) {
                phase = OwnerFollowPhase.GROUND;
                enforceLifeStageFlightGate();
                return;
            }
            // From the ground without a clear departure spot, the dragon first moves to one in the
            // DEPARTURE phase instead of launching in place.
            if (!method_5816() && method_24828()
                    && !autonomousNavigation.departureClearHere()) {
                phase = OwnerFollowPhase.DEPARTURE;
                tickGroundDeparture();
                return;
            }
            restoreFlightNavigation();
            phase = OwnerFollowPhase.FLIGHT;
            // Landing search state is cleared so a new flight never reuses an earlier landing
            // target.
            landingSearchFailureTicks = 0;
            landingTarget = class_243.field_1353;
            landingApproachTarget = class_243.field_1353;
            beginTakeoff();
            setAiFlightActive(true);
            method_5875(true);
        }

        private void tickGroundDeparture() {
            class_243 pocket = followPocket();
            if (pocket == null) {
                return;
            }
            useGroundFeedingNavigation();
            // Departure prep uses feeding navigation to reach a launch spot; success re-enters
            // beginCatchUpFlight, which now finds a clear departure.
            if (autonomousNavigation.prepareDeparture(
                    DragonNavigationSnapshot.Owner.FOLLOW,
                    feedingNavigation, pocket)) {
                beginCatchUpFlight();
            } else if (autonomousNavigation.poweredDepartureInProgress()) {
                setAiFlightActive(true);
                method_5875(true);
                setFlightPresentation(FlightPresentation.FLY);
            } else if (autonomousNavigation.departureFailed()) {
                phase = OwnerFollowPhase.GROUND;
                groundRetargetTicks = 0;
            }
        }

    }
}
