package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.PerceivedDragonTargetGoal;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_5535;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private static final Animation WALK = loop("walk");
    private static final Animation RUN = loop("run");
    private int searchTicks;
    private int wildHuntCooldownTicks;
    private int wildGroundActivityTicks;
    private final DragonGroundHuntCommitment groundHuntCommitment = new DragonGroundHuntCommitment();
    private int wildSitTicks;
    private class_1309 rivalWarningTarget;
    @Nullable private UUID observedPlayer;
    @Nullable private UUID wildAggroPlayer;
    @Nullable private UUID wildPreyTarget;
    @Nullable private UUID pendingFeedPlayer;
    @Nullable private UUID pendingBondPlayer;
    private final class_1409 feedingNavigation;

    public enum BehaviorState { ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING }

    private enum ActionState { NONE, EAT, BONDING, BITE, PLASMA }

    private final class CommandFollowOwnerGoal extends class_1352 {
        private final boolean recallJourney;
        @Nullable private class_1309 owner;

        // Samples the terrain along the straight line to the pocket to judge whether walking there is blocked.
        private boolean hasGenuineTerrainObstruction(class_243 pPocket) {
            double horizontalDistanceSquared = horizontalDistanceSquared(
                    method_23317(),
                    method_23321(),
                    pPocket.field_1352,
                    pPocket.field_1350);
            // Terrain is only sampled when the pocket is at least 8 blocks above or below or at
            // least 24 blocks away horizontally (squared distance 576); closer targets are never
            // treated as obstructed.
            if (Math.abs(pPocket.field_1351 - method_23318()) >= 8.0 || horizontalDistanceSquared >= 24.0 * 24.0) {
                double horizontalDistance = Math.sqrt(horizontalDistanceSquared);
                // One sample per 4 blocks of horizontal distance, rounded up, with at least two; a
                // pocket 30 blocks away gets 8 samples.
                int samples = Math.max(2, class_3532.method_15384(horizontalDistance / 4.0));
                int startX = method_24515().method_10263();
                int startZ = method_24515().method_10260();
                int endX = class_3532.method_15357(pPocket.field_1352);
                int endZ = class_3532.method_15357(pPocket.field_1350);
                // Both ends must be in loaded chunks at the dragon's block height; if either is
                // unloaded the route counts as unobstructed.
                if (DragonEntity.this.method_37908().method_22340(new class_2338(
                        startX,
                        DragonEntity.this.method_31478(),
                        startZ))
                        && DragonEntity.this.method_37908().method_22340(new class_2338(
                                endX,
                                DragonEntity.this.method_31478(),
                                endZ))) {
                    double startTerrainY = followTerrainHeight(startX, startZ, method_23318());
                    double endTerrainY = followTerrainHeight(endX, endZ, pPocket.field_1351);
                    // The first step is measured from whichever is higher, the dragon's feet or
                    // the terrain under it, so standing on a ledge does not count as a drop.
                    double previousTerrainY = Math.max(startTerrainY, method_23318());
                    double maximumRiseAboveRoute = 0.0;
                    double maximumTerrainStep = 0.0;
                    int consecutiveCanopySamples = 0;
                    int longestConsecutiveCanopySamples = 0;
                    // Samples start at 1, so the dragon's own column is never probed and the last
                    // sample lands on the pocket.
                    for (int sample = 1; sample <= samples; sample++) {
                        double progress = (double) sample / (double) samples;
                        int x = class_3532.method_15357(class_3532.method_16436(
                                progress,
                                method_23317(),
                                pPocket.field_1352));
                        int z = class_3532.method_15357(class_3532.method_16436(
                                progress,
                                method_23321(),
                                pPocket.field_1350));
                        class_2338 probe = new class_2338(x, method_24515().method_10264(), z);
                        // An unloaded sample breaks the canopy run, so an unloaded gap cannot join
                        // two canopy stretches into one longer run.
                        if (!DragonEntity.this.method_37908().method_22340(probe)) {
                            consecutiveCanopySamples = 0;
                            continue;
                        }
                        double terrainY = followTerrainHeight(
                                x,
                                z,
                                class_3532.method_16436(progress, method_23318(), pPocket.field_1351));
                        double obstacleY = DragonEntity.this.method_37908().method_8624(
                                class_2902.class_2903.field_13197,
                                x,
                                z);
                        // The straight line between start and end terrain heights is the baseline;
                        // rise is measured above it, so an even slope up to the pocket adds no
                        // rise.
                        double directTerrainRouteY = class_3532.method_16436(progress, startTerrainY, endTerrainY);
                        maximumRiseAboveRoute = Math.max(maximumRiseAboveRoute, terrainY - directTerrainRouteY);
                        maximumTerrainStep = Math.max(maximumTerrainStep, Math.abs(terrainY - previousTerrainY));
                        // Motion-blocking height at least two blocks above the walkable ground is
                        // counted as canopy overhead.
                        if (obstacleY - terrainY >= 2.0) {
                            consecutiveCanopySamples++;
                            longestConsecutiveCanopySamples = Math.max(
                                    longestConsecutiveCanopySamples,
                                    consecutiveCanopySamples);
                        } else {
                            consecutiveCanopySamples = 0;
                        }
                        previousTerrainY = terrainY;
                    }
                    // The Deadly Nadder judges the route without the canopy run; every other
                    // profile uses the rule that also weighs canopy length.
                    if (strikeProfile() == StrikeDragonSpeciesProfile.DEADLY_NADDER) {
                        return DragonFollowRules.isGenuineTerrainObstruction(
                                horizontalDistanceSquared,
                                maximumRiseAboveRoute,
                                maximumTerrainStep,
                                endTerrainY - startTerrainY);
                    }
                    return DragonFollowRules.isGenuineNightFuryTerrainObstruction(
                            horizontalDistanceSquared,
                            maximumRiseAboveRoute,
                            maximumTerrainStep,
                            endTerrainY - startTerrainY,
                            longestConsecutiveCanopySamples);
                }
                // Either end in an unloaded chunk reports no obstruction rather than guessing.
                return false;
            }
            return false;
        }

        // For the Deadly Nadder, a column topped by leaves is looked through to the ground below it.
        private int followTerrainHeight(int pX, int pZ, double pRouteFeetY) {
            int height = DragonEntity.this.method_37908().method_8624(
                    class_2902.class_2903.field_13203,
                    pX,
                    pZ);
            class_2338.class_2339 probe = new class_2338.class_2339(pX, height - 1, pZ);
            // Only the Deadly Nadder looks through leaves; for other profiles, or when the top
            // block is not leaves, the plain heightmap value is returned.
            if (strikeProfile() != StrikeDragonSpeciesProfile.DEADLY_NADDER
                    || !DragonEntity.this.method_37908().method_8320(probe).method_26164(class_3481.field_15475)) {
                return height;
            }
            // The probe is a mutable position reused by the lambda, which moves its Y each call
            // instead of allocating a new position per block.
            return DragonFollowRules.groundHeightBelowTreeColumn(
                    height,
                    DragonEntity.this.method_37908().method_31607(),
                    pRouteFeetY,
                    y -> {
                        probe.method_33098(y);
                        class_2680 state = DragonEntity.this.method_37908().method_8320(probe);
                        // Leaves, logs, and dry blocks with an empty collision shape count as part
                        // of the tree column to see through.
                        return state.method_26164(class_3481.field_15475)
                                || state.method_26164(class_3481.field_15503)
                                || state.method_26227().method_15769()
                                        && state.method_26220(DragonEntity.this.method_37908(), probe).method_1110();
                    });
        }

        @Nullable
        private class_243 findFollowLandingTarget() {
            class_243 pocket = followPocket();
            if (pocket == null || owner == null) return null;
            // A recall journey goes straight to the pocket with no landing search.
            if (recallJourney) return pocket;
            class_243 target = findLandingAround(
                    class_3532.method_15357(pocket.field_1352),
                    class_3532.method_15357(pocket.field_1350));
            // If nothing is usable around the pocket, the search falls back to the area around the
            // dragon itself.
            if (target != null) return target;
            return findLandingAround(
                    DragonEntity.this.method_24515().method_10263(),
                    DragonEntity.this.method_24515().method_10260());
        }

        @Nullable
        private class_243 findLandingAround(int pCenterX, int pCenterZ) {
            // A spot near the owner's height is tried first; only if none exists within range is
            // any height accepted.
            class_243 comparableHeight = findLandingAround(pCenterX, pCenterZ, true);
            return comparableHeight != null ? comparableHeight
                    : findLandingAround(pCenterX, pCenterZ, false);
        }

        // Walks square rings of growing radius around the center and returns the first usable landing spot.
        @Nullable
        private class_243 findLandingAround(int pCenterX, int pCenterZ, boolean pComparableHeight) {
            if (owner == null) return null;
            // Radius 0 tests the center alone; the outer ring is 16, so at most a 33 by 33 area is
            // searched. Rings are tried in order, so the nearest ring with a usable spot wins.
            for (int radius = 0; radius <= 16; radius++) {
                // Each ring is walked along its four edges; corners are visited more than once,
                // which only repeats a check.
                for (int offset = -radius; offset <= radius; offset++) {
                    class_243 candidate = tryFollowLanding(pCenterX + offset, pCenterZ - radius, pComparableHeight);
                    if (candidate != null) return candidate;
                    candidate = tryFollowLanding(pCenterX + offset, pCenterZ + radius, pComparableHeight);
                    if (candidate != null) return candidate;
                    candidate = tryFollowLanding(pCenterX - radius, pCenterZ + offset, pComparableHeight);
                    if (candidate != null) return candidate;
                    candidate = tryFollowLanding(pCenterX + radius, pCenterZ + offset, pComparableHeight);
                    if (candidate != null) return candidate;
                }
            }
            return null;
        }

        @Nullable
        private class_243 tryFollowLanding(int pX, int pZ, boolean pComparableHeight) {
            if (owner == null) return null;
            class_2338 probe = new class_2338(pX, DragonEntity.this.method_24515().method_10264(), pZ);
            // Unloaded columns are skipped and never read.
            if (!DragonEntity.this.method_37908().method_22340(probe)) return null;
            // Spots within 4 blocks of the owner (squared distance 16) are rejected so the dragon
            // does not land on top of them.
            if (horizontalDistanceSquared(pX + 0.5, pZ + 0.5,
                    owner.method_23317(), owner.method_23321()) < 16.0) return null;
            int groundY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13203, pX, pZ);
            if (pComparableHeight
                    && !DragonFollowRules.isGroundFollowHeight(groundY - owner.method_23318())) return null;
            class_2338 feet = new class_2338(pX, groundY, pZ);
            return isFollowSafeLandingSite(feet) ? landingTargetAt(feet) : null;
        }
    }

    private final class WildPreyTargetGoal extends PerceivedDragonTargetGoal<class_1309> {
        private WildPreyTargetGoal() {
            super(DragonEntity.this, class_1309.class, DragonEntity.this::isEligibleWildPrey, 72.0, 72.0);
        }

        @Override public boolean method_6264() {
            // Only one check in ten on average goes further, and the hunt gate is checked before
            // the more costly target search in the parent class.
            return DragonEntity.this.field_5974.method_43048(10) == 0
                    && DragonEntity.this.canStartWildHunt() && super.method_6264();
        }

        @Override public boolean method_6266() {
            return DragonEntity.this.canContinueWildHunt(DragonEntity.this.method_5968()) && super.method_6266();
        }

        @Override public void method_6269() {
            super.method_6269();
            class_1309 target = DragonEntity.this.method_5968();
            // A target that is no longer eligible is not recorded, so no prey id, commitment reset
            // or cooldown is set for it.
            if (target != null && DragonEntity.this.isEligibleWildPrey(target)) {
                DragonEntity.this.wildPreyTarget = target.method_5667();
                DragonEntity.this.groundHuntCommitment.resetTarget();
                // The cooldown falls between 600 and 1800 ticks inclusive, since the random bound
                // of 1201 is exclusive.
                DragonEntity.this.wildHuntCooldownTicks = 600 + DragonEntity.this.field_5974.method_43048(1201);
            }
        }

        /**
         * Prey and commitment are cleared before the parent stop so no stale prey id outlives the
         * goal.
         */
        @Override public void method_6270() {
            DragonEntity.this.wildPreyTarget = null;
            DragonEntity.this.groundHuntCommitment.resetTarget();
            super.method_6270();
        }
    }

    private final class NightFuryGroundRoamGoal extends class_1352 {
        @Nullable
        private class_243 destination;
        private NightFuryBehaviorRules.GroundMovement movement =
                NightFuryBehaviorRules.GroundMovement.WALK;
        private final NightFuryGroundPace pace = new NightFuryGroundPace();
        private DragonNavigationProgress progress = new DragonNavigationProgress(80, 160, 400);
        private int nextRouteTick;
        private class_243 previousHeading = class_243.field_1353;
        private class_243 routeStart = class_243.field_1353;
        @Nullable private class_11 ownedPath;
        @Nullable private class_11 selectedPath;
        @Nullable private DragonGroundNavigation.GroundRouteReceipt groundReceipt;
        private boolean exhausted;

        private NightFuryGroundRoamGoal() {
            // Claims movement and look control so other goals using them cannot run at the same
            // time.
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        @Override public boolean method_6264() {
            // Checks run cheapest first; a failed one-in-twelve roll returns without touching the
            // retry delay.
            if (DragonEntity.this.field_6012 < nextRouteTick || !DragonEntity.this.hasStableGroundSupport()
                    || !hasGroundRoamIntent()
                    || DragonEntity.this.field_5974.method_43048(12) != 0) return false;

            // Up to six tries; the first four ask for a forward-leaning route, but only once there
            // is a usable previous heading.
            for (int attempt = 0; attempt < 6; attempt++) {
                class_243 candidate = sampleGroundDestination(
                        attempt < 4 && previousHeading.method_1027() > 0.5);
                if (candidate == null) continue;
                class_243 offset = candidate.method_1020(DragonEntity.this.method_19538())
                        .method_18805(1.0, 0.0, 1.0);
                class_2338 candidatePos = class_2338.method_49638(candidate);
                if (!DragonEntity.this.isWalkableGroundDestination(candidate)) continue;
                selectedPath = DragonEntity.this.feedingNavigation.method_6348(candidatePos, 0);
                // A path that cannot reach the target is still accepted while ground navigation
                // has it pending.
                if (selectedPath == null || !selectedPath.method_21655()
                        && !groundNavigation().isPendingGroundRoute(selectedPath)) continue;
                destination = class_243.method_24955(candidatePos);
                movement = NightFuryBehaviorRules.groundMovement(DragonEntity.this.field_5974.method_43048(5),
                        offset.method_1033());
                movement = pace.select(movement);
                return true;
            }
            // When all six tries fail, the next attempt waits 40 ticks.
            nextRouteTick = DragonEntity.this.field_6012 + 40;
            return false;
        }

        @Nullable
        private class_243 sampleGroundDestination(boolean pRequireForward) {
            return class_5535.method_31543(() -> {
                // Candidates come from up to 26 blocks away horizontally and 4 vertically.
                class_2338 direction = class_5535.method_31541(DragonEntity.this.field_5974, 26, 4);
                class_2338 candidate = class_5535.method_31537(
                        DragonEntity.this, 26, DragonEntity.this.field_5974, direction);
                // Unloaded blocks, blocks outside a home restriction, and spots more than 4 blocks
                // above or below the dragon are rejected.
                if (!DragonEntity.this.method_37908().method_22340(candidate)
                        || DragonEntity.this.method_18410()
                        && !DragonEntity.this.method_18407(candidate)
                        || Math.abs(candidate.method_10264() - DragonEntity.this.method_24515().method_10264()) > 4) return null;
                class_243 offset = class_243.method_24955(candidate)
                        .method_1020(DragonEntity.this.method_19538())
                        .method_18805(1.0, 0.0, 1.0);
                if (!NightFuryBehaviorRules.usefulGroundRoute(
                        offset.method_1027(),
                        offset.method_1029().method_1026(previousHeading),
                        pRequireForward)) return null;
                // The spot needs a solid block underneath, no fluid, and empty space at feet and
                // head height.
                return DragonEntity.this.feedingNavigation.method_6333(candidate)
                        && !DragonEntity.this.method_37908().method_8320(candidate.method_10074())
                        .method_26220(DragonEntity.this.method_37908(), candidate.method_10074()).method_1110()
                        && DragonEntity.this.method_37908().method_8316(candidate).method_15769()
                        && DragonEntity.this.method_37908().method_8320(candidate)
                        .method_26220(DragonEntity.this.method_37908(), candidate).method_1110()
                        && DragonEntity.this.method_37908().method_8320(candidate.method_10084())
                        .method_26220(DragonEntity.this.method_37908(), candidate.method_10084()).method_1110()
                        ? candidate : null;
            }, DragonEntity.this::method_6149);
        }

        @Override
        public boolean method_6266() {
            ownedPath = currentOwnedPath();
            // Keeps running only while this goal's own receipt still maps to a path; a pending
            // route counts, otherwise the path must reach its target and not be finished.
            return destination != null && !exhausted && hasGroundRoamIntent()
                    && ownedPath != null
                    && (groundNavigation().isAwaitingGroundRoute()
                            || ownedPath.method_21655() && !ownedPath.method_46());
        }

        private DragonGroundNavigation groundNavigation() {
            return (DragonGroundNavigation) DragonEntity.this.feedingNavigation;
        }

        @Nullable private class_11 currentOwnedPath() {
            // Without the ground navigator active, the goal owns no path.
            return DragonEntity.this.method_5942() == DragonEntity.this.feedingNavigation
                    ? groundNavigation().groundRouteFor(groundReceipt) : null;
        }

        @Override public void method_6269() {
            if (destination == null || selectedPath == null) return;
            exhausted = false;
            routeStart = DragonEntity.this.method_19538();
            DragonEntity.this.method_5875(false);
            boolean running = movement == NightFuryBehaviorRules.GroundMovement.RUN;
            // The non-running speed is lower for the Night Fury than for other profiles.
            double authoredSpeed = running ? 0.92
                    : DragonEntity.this.strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY ? 0.11249999999999999 : 0.58;
            // The sprint multiplier of 1.3 is taken back out of the movement attribute so
            // sprinting does not lengthen the budget estimate.
            double attributeSpeed = DragonEntity.this.method_45325(class_5134.field_23719)
                    / (DragonEntity.this.method_5624() ? 1.3 : 1.0);
            double pathLength = 0.0;
            class_243 previous = routeStart;
            // Path length adds up to 512 nodes from the current position, plus the leg from the
            // last node to the destination; this sizes the time budget.
            for (int node = 0; node < Math.min(512, selectedPath.method_38()); node++) {
                class_243 point = selectedPath.method_47(DragonEntity.this, node);
                pathLength += point.method_1022(previous);
                previous = point;
            }
            pathLength += previous.method_1022(destination);
            progress = new DragonNavigationProgress(80,
                    DragonGroundRouteAllowance.executionTicks(pathLength,
                            routeStart.method_1022(destination),
                            groundNavigation().isPendingGroundRoute(selectedPath),
                            attributeSpeed,
                            authoredSpeed), 400);
            boolean accepted = groundNavigation().moveToCompleteGroundRoute(selectedPath,
                    DragonFollowRules.runtimeGroundMoveModifier(authoredSpeed, running),
                    DragonEntity.this::useGroundFeedingNavigation);
            // The receipt is kept only if the route was accepted; without one, the owned path is
            // null and the goal stops at once as exhausted.
            groundReceipt = accepted ? groundNavigation().groundRouteReceipt() : null;
            ownedPath = currentOwnedPath();
            if (ownedPath != null) {
                DragonEntity.this.method_5728(running);
                pace.started(movement);
            } else {
                exhausted = true;
            }
        }

        @Override
        public void method_6268() {
            ownedPath = currentOwnedPath();
            if (!exhausted && destination != null) {
                // Progress decides exhaustion from movement made this tick and whether a route is
                // still being planned.
                exhausted = progress.tickRoute(
                        DragonEntity.this.autonomousNavigation.routeProgressThisTick(),
                        DragonEntity.this.autonomousNavigation.isPlanningRoute());
            }
        }

        @Override public boolean method_38846() { return true; }

        @Override public void method_6270() {
            ownedPath = currentOwnedPath();
            class_243 traveled = DragonEntity.this.method_19538()
                    .method_1020(routeStart).method_18805(1.0, 0.0, 1.0);
            // Reports to the pace whether this goal's path was still active, whether it finished,
            // whether roam intent or life ended it, whether it ran out, and the flat distance
            // traveled.
            pace.stopped(ownedPath != null
                            && DragonEntity.this.method_5942() == DragonEntity.this.feedingNavigation
                            && DragonEntity.this.method_5942().method_6345() == ownedPath,
                    ownedPath != null && ownedPath.method_21655() && ownedPath.method_46(),
                    !hasGroundRoamIntent() || !DragonEntity.this.method_5805()
                            || DragonEntity.this.method_31481(),
                    exhausted, traveled.method_1033());
            // A new heading is kept only after at least 2 blocks of flat travel, a squared
            // distance of 4, so a short stop keeps the old one.
            if (traveled.method_1027() >= 4.0) previousHeading = traveled.method_1029();
            // The next roam waits between 80 and 160 ticks.
            nextRouteTick = DragonEntity.this.field_6012 + 80 + DragonEntity.this.field_5974.method_43048(81);
            destination = null;
            selectedPath = null;
            // Navigation is stopped only when this goal's path is still active and no passenger,
            // feed or bond request would need it.
            if (ownedPath != null && !DragonEntity.this.method_5782()
                    && DragonEntity.this.pendingFeedPlayer == null
                    && DragonEntity.this.pendingBondPlayer == null
                    && DragonEntity.this.method_5942().method_6345() == ownedPath) {
                DragonEntity.this.method_5942().method_6340();
                DragonEntity.this.method_5728(false);
            } else if (groundReceipt != null
                    && DragonEntity.this.method_5942() == groundNavigation()
                    && groundNavigation().groundRouteReceipt() == null
                    && groundNavigation().method_6357()
                    && DragonEntity.this.autonomousNavigationOwner()
                            == DragonNavigationSnapshot.Owner.ROAM
                    && DragonEntity.this.pendingFeedPlayer == null
                    && DragonEntity.this.pendingBondPlayer == null) {
                DragonEntity.this.method_5728(false);
            }
            ownedPath = null;
            groundReceipt = null;
        }

        private boolean hasGroundRoamIntent() {
            // Roaming needs a wild, calm, unoccupied dragon: no target, no pending interaction, on
            // the ground, outside water and lava, and with ground activity time left.
            return !DragonEntity.this.method_6181() && DragonEntity.this.rivalWarningTarget == null
                    && !DragonEntity.this.method_5782() && !DragonEntity.this.method_5816()
                    && !DragonEntity.this.method_5771() && !DragonEntity.this.isAiFlightActive()
                    && DragonEntity.this.pendingFeedPlayer == null && DragonEntity.this.pendingBondPlayer == null
                    && DragonEntity.this.wildGroundActivityTicks > 0
                    && DragonEntity.this.method_5968() == null && DragonEntity.this.getBehavior() == BehaviorState.ROAMING
                    && DragonEntity.this.getAction() == ActionState.NONE && DragonEntity.this.observedPlayer == null
                    && !DragonEntity.this.hasActiveNaturalTamingEncounter() && DragonEntity.this.wildAggroPlayer == null
                    && DragonEntity.this.searchTicks == 0 && DragonEntity.this.wildSitTicks == 0;
        }

    }

}
