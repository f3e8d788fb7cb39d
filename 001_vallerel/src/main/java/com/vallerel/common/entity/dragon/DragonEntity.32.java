package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {

    private final DragonAutonomousNavigation autonomousNavigation =
            new DragonAutonomousNavigation(this);
    private static final Animation HOVER = loop("hover");
    /**
     * Integer.MIN_VALUE means no autonomous flight motion has been recorded yet; the follow goal
     * stamps the current tick here whenever it drives hover motion.
     */
    private int autonomousFlightMotionTick = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means no autonomous landing motion has been recorded yet; the landing
     * approach stamps the current tick here each tick it runs.
     */
    private int autonomousLandingMotionTick = Integer.MIN_VALUE;

    private enum FlightPresentation {
        NONE,
        FLY,
        GLIDE,
        RECOVERY_GLIDE,
        HOVER,
        DIVE
    }

    private enum OwnerFollowPhase {
        GROUND,
        DEPARTURE,
        FLIGHT,
        APPROACH,
        DESCEND
    }

    private final class CommandFollowOwnerGoal extends class_1352 {
        private final boolean recallJourney;
        private final DragonFollowHover airborneHover = new DragonFollowHover();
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
        private boolean usingDirectGroundFollow;
        private boolean approachingRecalledOwner;
        @Nullable
        private class_243 recallApproachTarget;
        private class_243 recallOwnerPosition = class_243.field_1353;
        /**
         * Integer.MIN_VALUE marks that the recall target has never been queried, which forces a
         * query on the first recalling tick instead of relying on tick arithmetic.
         */
        private int recallTargetCheckTick = Integer.MIN_VALUE;
        private double bestLandingDistance = Double.POSITIVE_INFINITY;
        private int landingPlanningTicks;

        private void tickCatchUpFlight() {
            if (owner == null) {
                return;
            }
            double horizontalOwnerDistanceSquared = DragonEntity.horizontalDistanceSquared(
                    DragonEntity.this.method_23317(), DragonEntity.this.method_23321(),
                    owner.method_23317(), owner.method_23321());
            // A grounded owner close enough ends the catch-up flight with a landing.
            if (!DragonAirborneFollow.isFlying(owner) && !shouldTakeImmediateWaterFollowFlight(owner)
                    && !DragonEntity.this.method_24828()
                    && DragonFollowRules.shouldBeginLanding(horizontalOwnerDistanceSquared)) {
                // A successful landing start clears the failure count. If no landing site is found
                // for 40 consecutive ticks, the dragon gives up and hands off to a safe landing.
                if (beginLandingNearFollowPocket()) {
                    landingSearchFailureTicks = 0;
                    return;
                }
                if (++landingSearchFailureTicks >= 40) {
                    requestSafeLandingHandoff();
                    return;
                }
            } else {
                // The failure count only accumulates over consecutive ticks in which a landing is
                // wanted.
                landingSearchFailureTicks = 0;
            }
            class_243 pocket = followPocket();
            // With no pocket available, an airborne dragon following a flying owner holds position
            // in the air rather than drifting, unless a departure is still under way.
            if (pocket == null) {
                if (DragonAirborneFollow.isFlying(owner) && !DragonEntity.this.method_24828()
                        && !DragonEntity.this.method_5816()
                        && !DragonEntity.this.autonomousNavigation.departureInProgress()) {
                    DragonEntity.this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.ARRIVAL, 0.08D);
                }
                return;
            }
            // During a recall journey toward a flying owner, the pocket is raised 2 blocks.
            if (recallJourney && DragonAirborneFollow.isFlying(owner)) {
                pocket = pocket.method_1031(0.0D, 2.0D, 0.0D);
            }
            pocket = DragonAirborneFollow.target(owner, pocket);
            int targetX = class_3532.method_15357(pocket.field_1352);
            int targetZ = class_3532.method_15357(pocket.field_1350);
            int surfaceY = DragonEntity.this.method_37908()
                    .method_8624(class_2902.class_2903.field_13203, targetX, targetZ);
            // Cruise at least ten blocks above the terrain under the pocket.
            double cruiseY = Math.max(DragonAirborneFollow.isFlying(owner) ? pocket.field_1351
                    : owner.method_23318() + 10.0D, surfaceY + 10.0D);
            if (tickAirborneHover(new class_243(pocket.field_1352, cruiseY, pocket.field_1350))) {
                return;
            }
            DragonEntity.this.beginTakeoff();
            DragonEntity.this.method_5875(true);
            DragonEntity.this.flyDirectlyTo(new class_243(pocket.field_1352, cruiseY, pocket.field_1350), 1.7D);
            // If flight recovery asked for a handoff, the dragon keeps hovering only while the
            // owner is still flying and the dragon is airborne and out of water. Otherwise it
            // lands.
            if (DragonEntity.this.consumeFlightRecoveryHandoffRequest()) {
                if (DragonAirborneFollow.isFlying(owner) && !DragonEntity.this.method_24828()
                        && !DragonEntity.this.method_5816()) {
                    airborneHover.releasePocket();
                    DragonEntity.this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.RECOVERY, 0.08D);
                } else {
                    requestSafeLandingHandoff();
                }
                return;
            }
            DragonEntity.this.method_5988()
                    .method_6230(pocket.field_1352, pocket.field_1351, pocket.field_1350, 30.0F, 30.0F);
        }

        private boolean tickAirborneHover(class_243 pPocket) {
            if (DragonAirborneFollow.isFlying(owner) && DragonEntity.this.canUseAutonomousFlight()
                    && !DragonEntity.this.method_24828() && !DragonEntity.this.method_5816()
                    && !DragonEntity.this.autonomousNavigation.departureInProgress()
                    && airborneHover.canSettle(DragonEntity.this.method_19538(), pPocket)) {
                // An already held pocket is only re-validated once per second.
                if (airborneHover.holdingPocket() && DragonEntity.this.field_6012 % 20 != 0
                        || DragonEntity.this.autonomousNavigation.canReachHoverPocket(pPocket)) {
                    if (!DragonEntity.this.autonomousNavigation.holdPosition(
                            DragonEntity.this.autonomousNavigationOwner(),
                            DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.ARRIVAL)) {
                        // When holdPosition refuses, the pocket is kept and the caller falls
                        // through to flying toward it.
                        return false;
                    }
                    DragonEntity.this.restoreFlightNavigation();
                    DragonEntity.this.sustainAiFlightActivity();
                    DragonEntity.this.autonomousFlightMotionTick = DragonEntity.this.field_6012;
                    DragonEntity.this.setFlightPresentation(FlightPresentation.HOVER);
                    DragonEntity.this.method_5942().method_6340();
                    DragonEntity.this.method_5962()
                            .method_6239(DragonEntity.this.method_23317(), DragonEntity.this.method_23318(),
                                    DragonEntity.this.method_23321(), 0.0D);
                    DragonEntity.this.method_5875(true);
                    // Fall distance is cleared while hovering, so the hover does not build up fall
                    // damage.
                    DragonEntity.this.field_6017 = 0.0F;
                    // Pitch is eased toward level by at most 3 degrees per tick.
                    DragonEntity.this.method_36457(
                            class_3532.method_15388(DragonEntity.this.method_36455(), 0.0F, 3.0F));
                    class_243 motion = airborneHover.settle(DragonEntity.this.method_19538(),
                            DragonEntity.this.autonomousNavigation.integrationVelocity(), pPocket);
                    DragonEntity.this.method_18799(
                            DragonEntity.this.autonomousNavigation.constrainVelocity(motion, false));
                    return true;
                }
                // Every path that does not hover releases the reserved pocket.
                airborneHover.releasePocket();
                return false;
            }
            airborneHover.releasePocket();
            return false;
        }

        private boolean beginLandingNearFollowPocket() {
            class_243 landing = findFollowLandingTarget();
            return beginLandingAt(landing);
        }

        private boolean beginLandingNearCurrentPosition() {
            class_243 landing = findLandingAround(DragonEntity.this.method_24515().method_10263(),
                    DragonEntity.this.method_24515().method_10260());
            return beginLandingAt(landing);
        }

        private boolean beginLandingAt(@Nullable class_243 pLanding) {
            if (pLanding == null) {
                return false;
            }
            landingTarget = pLanding;
            landingApproachTarget = DragonEntity.this.terminalLandingApproachTarget(pLanding, 6.0D);
            phase = OwnerFollowPhase.APPROACH;
            resetLandingProgress();
            DragonEntity.this.restoreFlightNavigation();
            DragonEntity.this.setAiFlightActive(true);
            DragonEntity.this.method_5875(true);
            return true;
        }

        private void tickLandingApproach() {
            if (!refreshRecallLandingTarget()) {
                return;
            }
            // Ground close to the target ends the approach early, before contact checks and
            // flight.
            if (DragonEntity.this.settleOnNearbyGround(landingTarget)) {
                return;
            }
            DragonEntity.this.autonomousLandingMotionTick = DragonEntity.this.field_6012;
            if (DragonEntity.this.hasAutonomousLandingContact()) {
                DragonEntity.this.finishAutonomousTouchdown();
                phase = OwnerFollowPhase.GROUND;
                landedDuringThisFollow = true;
                // Both touchdown paths lock the dragon to the ground for 100 ticks after landing.
                postLandingGroundLockTicks = 100;
                return;
            }
            if (!DragonEntity.this.isFollowSafeLandingSite(class_2338.method_49638(landingTarget))) {
                requestSafeLandingHandoff();
                return;
            }
            if (updateLandingProgress(landingApproachTarget)) {
                requestSafeLandingHandoff();
                return;
            }
            DragonEntity.this.method_5875(true);
            DragonEntity.this.flyDirectlyTo(landingApproachTarget, 1.35D, false);
            double horizontalLandingDistanceSquared = DragonEntity.horizontalDistanceSquared(
                    DragonEntity.this.method_23317(), DragonEntity.this.method_23321(),
                    landingApproachTarget.field_1352, landingApproachTarget.field_1350);
            // The descent starts only when the dragon is horizontally close to the approach point
            // and within 4 blocks of its height.
            if (DragonFollowRules.hasReachedLandingApproach(horizontalLandingDistanceSquared)
                    && Math.abs(DragonEntity.this.method_23318() - landingApproachTarget.field_1351) <= 4.0D) {
                phase = OwnerFollowPhase.DESCEND;
                resetLandingProgress();
            }
        }

        private void tickLandingDescent() {
            if (!refreshRecallLandingTarget()) {
                return;
            }
            boolean touchingDown = DragonEntity.this.hasAutonomousLandingContact()
                    || DragonEntity.this.hasNearbyLandingFloor(landingTarget);
            // Once touching down, an unsafe site or a stalled landing no longer aborts; the
            // controlled landing is allowed to finish.
            if (!touchingDown && !DragonEntity.this.isFollowSafeLandingSite(class_2338.method_49638(landingTarget))) {
                requestSafeLandingHandoff();
                return;
            }
            if (!touchingDown && updateLandingProgress(landingTarget)) {
                requestSafeLandingHandoff();
                return;
            }
            if (DragonEntity.this.driveControlledLanding(landingTarget)) {
                phase = OwnerFollowPhase.GROUND;
                landedDuringThisFollow = true;
                postLandingGroundLockTicks = 100;
            }
        }

        /**
         * During a recall journey, follows the recall service's current landing target.
         *
         * @return whether the landing may continue toward the current target this tick
         */
        private boolean refreshRecallLandingTarget() {
            if (recallJourney && owner != null) {
                class_243 current = DragonRecallServerService.recallLandingTarget(DragonEntity.this, owner);
                if (current == null) {
                    DragonEntity.this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.ARRIVAL, 0.03D);
                    return false;
                }
                // The target is replaced only when the service's target has moved more than 0.2
                // blocks (0.04 squared), so tiny jitter does not restart the approach and reset
                // progress tracking.
                if (current.method_1025(landingTarget) > 0.04D) {
                    // Restarting puts the goal back into APPROACH with fresh progress counters, so
                    // this tick stops here and the new target is flown next tick.
                    beginLandingAt(current);
                    return false;
                }
                return true;
            }
            return true;
        }

        private void requestSafeLandingHandoff() {
            landingHandoffRequested = true;
            // Navigation is stopped and AI flight turned off, so that other logic takes over the
            // landing.
            DragonEntity.this.method_5942().method_6340();
            DragonEntity.this.setAiFlightActive(false);
            DragonEntity.this.method_5875(false);
        }

        /**
         * @return whether the landing has stopped making progress toward the target
         */
        private boolean updateLandingProgress(class_243 pProgressTarget) {
            double distance = DragonEntity.this.method_19538().method_1022(pProgressTarget);
            // While a route is still being planned, stalls are not counted, for at most 400
            // planning ticks in one landing. After that, planning no longer shields a stuck
            // landing.
            if (DragonEntity.this.autonomousNavigation.isPlanningRoute() && ++landingPlanningTicks < 400) {
                return false;
            }
            // Real route progress this tick clears the best distance, so a detour that briefly
            // moves away from the target is not counted as a stall.
            if (DragonEntity.this.autonomousNavigation.routeProgressThisTick() > 0.05D) {
                bestLandingDistance = Double.POSITIVE_INFINITY;
            }
            if (DragonEntity.madeMeaningfulLandingProgress(distance, bestLandingDistance)) {
                bestLandingDistance = distance;
                landingNoProgressTicks = 0;
                return false;
            }
            // One hundred consecutive ticks without meaningful progress mean the landing has
            // stalled, and the caller hands off to a safe landing.
            return ++landingNoProgressTicks >= 100;
        }

        private void resetLandingProgress() {
            landingPlanningTicks = 0;
            landingNoProgressTicks = 0;
            bestLandingDistance = Double.POSITIVE_INFINITY;
        }

        @Nullable
        private class_243 followPocket() {
            if (owner == null) {
                return null;
            }
            boolean recalling = DragonRecallServerService.isApproachingOwner(DragonEntity.this, owner);
            // When recall starts or ends, all pocket, rest and ground-follow state is cleared, so
            // state from the other mode is not carried over.
            if (recalling != approachingRecalledOwner) {
                approachingRecalledOwner = recalling;
                holdingPocket = false;
                restingNearOwner = false;
                yieldingToOwnerApproach = false;
                usingDirectGroundFollow = false;
                groundRetargetTicks = 0;
                recallApproachTarget = null;
                recallTargetCheckTick = Integer.MIN_VALUE;
            }
            if (recalling) {
                yieldingToOwnerApproach = false;
                // Re-query the recall target once per second or when the owner moves away.
                if (recallTargetCheckTick == Integer.MIN_VALUE
                        || DragonEntity.this.field_6012 - recallTargetCheckTick >= 20
                        || owner.method_19538().method_1025(recallOwnerPosition) > 4.0D) {
                    recallTargetCheckTick = DragonEntity.this.field_6012;
                    recallOwnerPosition = owner.method_19538();
                    recallApproachTarget = findRecallApproachTarget();
                }
                return recallApproachTarget;
            }
            DragonFollowRules.HorizontalOffset offset = DragonFollowRules.followPocketOffset(pocketYaw, followSlot);
            return DragonAirborneFollow.reservePocket(owner, DragonEntity.this.autonomousNavigation,
                    new class_243(owner.method_23317() + offset.x(), owner.method_23318(),
                            owner.method_23321() + offset.z()), 10.0D,
                    phase != OwnerFollowPhase.GROUND && phase != OwnerFollowPhase.DEPARTURE);
        }

        @Nullable
        private class_243 findRecallApproachTarget() {
            return DragonRecallServerService.recallLandingTarget(DragonEntity.this, owner);
        }

        private void updatePocketHeading() {
            if (owner == null) {
                return;
            }
            class_243 currentOwnerPosition = owner.method_19538();
            double deltaX = currentOwnerPosition.field_1352 - lastOwnerPosition.field_1352;
            double deltaZ = currentOwnerPosition.field_1350 - lastOwnerPosition.field_1350;
            boolean meaningfulMovement = DragonFollowRules.hasMeaningfulOwnerMovement(deltaX, deltaZ);
            double ownerDistanceSquared = DragonEntity.this.method_5858(owner);
            yieldingToOwnerApproach = DragonFollowRules.nextOwnerApproachYield(yieldingToOwnerApproach,
                    ownerDistanceSquared, deltaX, deltaZ,
                    DragonEntity.this.method_23317() - currentOwnerPosition.field_1352,
                    DragonEntity.this.method_23321() - currentOwnerPosition.field_1350);
            if (meaningfulMovement) {
                pocketYaw = DragonFollowRules.smoothPocketYaw(pocketYaw,
                        DragonFollowRules.movementYawDegrees(deltaX, deltaZ));
            }
            ownerMovementGraceTicks = DragonFollowRules.nextOwnerMovementGraceTicks(ownerMovementGraceTicks,
                    meaningfulMovement && !yieldingToOwnerApproach);
            lastOwnerPosition = currentOwnerPosition;
        }

        private boolean hasClearDirectGroundRoute(class_243 pPocket) {
            // Direct ground following needs a target at roughly level height and a dry, open
            // straight corridor, and the body passage probe must return no blocker within its
            // budget of 8192.
            if (!DragonFollowRules.isLevelGroundFollowTarget(pPocket.field_1351 - DragonEntity.this.method_23318())) {
                return false;
            }
            class_243 planarOffset = new class_243(pPocket.field_1352 - DragonEntity.this.method_23317(), 0.0D,
                    pPocket.field_1350 - DragonEntity.this.method_23321());
            // Direct ground following is limited to 48 blocks.
            if (planarOffset.method_1027() > 2304.0D) {
                return false;
            }
            return hasDryOpenGroundCorridor(pPocket) && DragonGroundNavigation.groundPassage(DragonEntity.this,
                    DragonEntity.this.method_19538(), pPocket, new DragonBodyPassage.ProbeBudget(8192L)) == null;
        }

        /**
         * Samples the straight line to the pocket for gentle, dry, uncovered ground
         * that is neither leaves nor ice.
         */
        private boolean hasDryOpenGroundCorridor(class_243 pPocket) {
            double distance = Math.sqrt(DragonEntity.horizontalDistanceSquared(DragonEntity.this.method_23317(),
                    DragonEntity.this.method_23321(), pPocket.field_1352, pPocket.field_1350));
            // Samples are spaced at most 1.5 blocks apart, or half the entity width if that is
            // larger, with at least one sample. For example, 12 blocks at 1.5 spacing gives 8
            // samples.
            int samples = Math.max(1,
                    class_3532.method_15384(distance / Math.max(1.5D, DragonEntity.this.method_17681() * 0.5D)));
            int previousGroundY = DragonEntity.this.method_24515().method_10264();
            for (int sample = 1; sample <= samples; sample++) {
                double progress = (double) sample / samples;
                int x = class_3532.method_15357(class_3532.method_16436(progress, DragonEntity.this.method_23317(),
                        pPocket.field_1352));
                int z = class_3532.method_15357(class_3532.method_16436(progress, DragonEntity.this.method_23321(),
                        pPocket.field_1350));
                class_2338 probe = new class_2338(x, previousGroundY, z);
                // A probe in an unloaded chunk counts as blocked.
                if (!DragonEntity.this.method_37908().method_22340(probe)) {
                    return false;
                }
                int groundY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13203, x, z);
                int canopyY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13197, x, z);
                class_2338 feet = new class_2338(x, groundY, z);
                class_2338 support = feet.method_10074();
                class_2680 supportState = DragonEntity.this.method_37908().method_8320(support);
                // The corridor fails on a step of more than 2 blocks between samples, on
                // motion-blocking cover more than 1 block above the ground, on fluid at the feet
                // or in the support block, or on support in either of the two tags checked here.
                if (Math.abs(groundY - previousGroundY) > 2 || canopyY > groundY + 1
                        || !DragonEntity.this.method_37908().method_8316(feet).method_15769()
                        || !DragonEntity.this.method_37908().method_8316(support).method_15769()
                        || supportState.method_26164(class_3481.field_15503)
                        || supportState.method_26164(class_3481.field_15475)) {
                    return false;
                }
                previousGroundY = groundY;
            }
            return true;
        }

        /**
         * Re-checks terrain obstruction every 20 ticks, or sooner once the pocket
         * has moved at least 8 blocks.
         */
        private boolean cachedTerrainObstruction(class_243 pPocket) {
            // The zero vector is the initial sentinel and is compared by reference, so a fresh
            // goal always runs the obstruction check on its first call. A squared distance of 64
            // is a pocket shift of 8 blocks.
            boolean movedSubstantially = terrainCheckPocket == class_243.field_1353
                    || terrainCheckPocket.method_1025(pPocket) >= 64.0D;
            // A cached result is reused for up to 20 further calls while the pocket stays within 8
            // blocks of where it was last checked.
            if (terrainCheckTicks > 0 && !movedSubstantially) {
                terrainCheckTicks--;
            } else {
                cachedTerrainObstruction = hasGenuineTerrainObstruction(pPocket);
                terrainCheckPocket = pPocket;
                terrainCheckTicks = 20;
            }
            return cachedTerrainObstruction;
        }
    }
}
