package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class GronckleEntity extends class_1321
        implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost,
        HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource,
        BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess,
        NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private static final Animation HOVER = loop("hover");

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
        private int terrainCheckTicks;
        private boolean cachedTerrainObstruction;
        private class_243 lastOwnerPosition = class_243.field_1353;
        private float pocketYaw;
        private DragonFollowRules.FollowSlot followSlot = DragonFollowRules.followSlot(0);
        private boolean holdingPocket;
        private int ownerMovementGraceTicks;

        private boolean tickAirborneHover(class_243 pPocket) {
            // Any failed precondition releases the held pocket, so the next successful tick
            // re-runs the reachability check at once.
            if (!DragonAirborneFollow.isFlying(owner) || !canUseAutonomousFlight()
                    || method_24828() || method_5816()
                    || autonomousNavigation.departureInProgress()
                    || !airborneHover.canSettle(method_19538(), pPocket)) {
                airborneHover.releasePocket();
                return false;
            }
            // While already holding the pocket, reachability is only re-checked every 20 ticks.
            if (!airborneHover.holdingPocket() || field_6012 % 20 == 0) {
                if (!autonomousNavigation.canReachHoverPocket(pPocket)) {
                    airborneHover.releasePocket();
                    return false;
                }
            }
            if (!retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.HOVER)) {
                return false;
            }
            if (!autonomousNavigation.holdPosition(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR,
                    DragonNavigationSnapshot.Phase.ARRIVAL)) {
                return false;
            }
            // Ground pathing is stopped and the move target is set to the current position at zero
            // speed, so that only the hover velocity below moves the dragon.
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            method_5875(true);
            // Fall distance is cleared every hovering tick, so time spent in the air never adds up
            // to fall damage.
            field_6017 = 0.0f;
            // Pitch is eased toward level by at most 3 degrees per tick.
            method_36457(class_3532.method_15388(method_36455(), 0.0f, 3.0f));
            class_243 hoverMotion = airborneHover.settle(method_19538(), autonomousNavigation.integrationVelocity(), pPocket);
            method_18799(autonomousNavigation.constrainVelocity(hoverMotion, false));
            return true;
        }

        private boolean beginLandingNearFollowPocket() {
            class_243 landing = findFollowLandingTarget();
            if (landing == null) return false;
            landingTarget = landing;
            // The approach point is 6 blocks straight above the landing spot, matching the recall
            // path in the landing approach.
            landingApproachTarget = landing.method_1031(0.0, 6.0, 0.0);
            phase = OwnerFollowPhase.APPROACH;
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
            return true;
        }

        private boolean beginLandingNearOwnerBank() {
            if (owner == null) return false;
            class_243 landing = findLandingAround(class_3532.method_15357(owner.method_23317()),
                    class_3532.method_15357(owner.method_23321()));
            if (landing == null) return false;
            landingTarget = landing;
            landingApproachTarget = landing.method_1031(0.0, 6.0, 0.0);
            phase = OwnerFollowPhase.APPROACH;
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
            return true;
        }

        private void tickLandingApproach() {
            if (recallJourney && owner != null) {
                class_243 current = DragonRecallServerService.recallLandingTarget(GronckleEntity.this, owner);
                if (current == null) {
                    holdRecallLandingApproach();
                    return;
                }
                // 0.04 is a squared distance, so the landing target is only replaced once the
                // recall target has moved more than 0.2 blocks.
                if (current.method_1025(landingTarget) > 0.04) {
                    landingTarget = current;
                    landingApproachTarget = current.method_1031(0.0, 6.0, 0.0);
                }
            }
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
            // The dragon flies to the point 6 blocks above the landing spot, while arrival is
            // judged horizontally against the landing spot itself.
            flyDirectlyTo(landingApproachTarget, 0.72);
            double horizontalLandingDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), landingTarget.field_1352, landingTarget.field_1350);
            if (DragonFollowRules.hasReachedLandingApproach(horizontalLandingDistanceSquared)
                    && readyForControlledTouchdown(landingTarget, landingApproachTarget)) {
                // The phase is set before the descent begins, so the next tick handles this goal
                // as descending.
                phase = OwnerFollowPhase.DESCEND;
                beginControlledDescent(landingTarget);
            }
        }

        @Nullable
        private class_243 followPocket() {
            if (owner == null) return null;
            if (recallJourney) {
                return DragonRecallServerService.recallLandingTarget(GronckleEntity.this, owner);
            }
            // The pocket offset follows the smoothed owner heading and this dragon's follow slot,
            // and is then reserved within a radius of 8.
            DragonFollowRules.HorizontalOffset offset = DragonFollowRules.followPocketOffset(pocketYaw, followSlot);
            return DragonAirborneFollow.reservePocket(owner, autonomousNavigation,
                    new class_243(owner.method_23317() + offset.x(), owner.method_23318(), owner.method_23321() + offset.z()), 8.0,
                    phase != OwnerFollowPhase.GROUND && phase != OwnerFollowPhase.DEPARTURE);
        }

        private void updatePocketHeading() {
            if (owner == null) return;
            class_243 currentOwnerPosition = owner.method_19538();
            double deltaX = currentOwnerPosition.field_1352 - lastOwnerPosition.field_1352;
            double deltaZ = currentOwnerPosition.field_1350 - lastOwnerPosition.field_1350;
            boolean meaningfulMovement = DragonFollowRules.hasMeaningfulOwnerMovement(deltaX, deltaZ);
            ownerMovementGraceTicks = DragonFollowRules.nextOwnerMovementGraceTicks(
                    ownerMovementGraceTicks, meaningfulMovement);
            if (meaningfulMovement) {
                // The yaw is only steered while the owner moves meaningfully, so small jitter
                // keeps the current pocket heading.
                pocketYaw = DragonFollowRules.smoothPocketYaw(pocketYaw,
                        DragonFollowRules.movementYawDegrees(deltaX, deltaZ));
            }
            // The last position is updated on every call, so each delta covers only one tick of
            // owner movement.
            lastOwnerPosition = currentOwnerPosition;
        }

        private boolean hasClearDirectGroundRoute(class_243 pPocket) {
            if (!DragonFollowRules.isLevelGroundFollowTarget(pPocket.field_1351 - method_23318())) {
                return false;
            }
            class_243 planarOffset = new class_243(pPocket.field_1352 - method_23317(), 0.0, pPocket.field_1350 - method_23321());
            // Routes longer than 48 blocks on the horizontal plane are never treated as direct
            // ground routes; this compares squared lengths, 2304.
            if (planarOffset.method_1027() > 48.0 * 48.0) return false;
            return method_37908().method_8587(GronckleEntity.this,
                    method_5829().method_18804(planarOffset))
                    && DragonGroundNavigation.groundPassage(GronckleEntity.this, method_19538(), pPocket,
                    new DragonBodyPassage.ProbeBudget(8_192L)) == null;
        }

        // Terrain is re-sampled every 20 ticks, or sooner once the pocket has moved 8 or more blocks.
        private boolean cachedTerrainObstruction(class_243 pPocket) {
            // An unset pocket is detected by reference identity with the shared zero vector, so
            // the first call always samples. 64.0 is a squared distance, so a pocket shift of 8 or
            // more blocks forces a fresh sample.
            boolean movedSubstantially = terrainCheckPocket == class_243.field_1353 || terrainCheckPocket.method_1025(pPocket) >= 64.0;
            if (terrainCheckTicks > 0 && !movedSubstantially) {
                terrainCheckTicks--;
            } else {
                cachedTerrainObstruction = hasGenuineTerrainObstruction(pPocket);
                terrainCheckPocket = pPocket;
                terrainCheckTicks = 20;
            }
            return cachedTerrainObstruction;
        }

        private boolean hasGenuineTerrainObstruction(class_243 pPocket) {
            double horizontalDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), pPocket.field_1352, pPocket.field_1350);
            // Nearby targets are never treated as obstructed: under 8 blocks of height difference
            // and under 24 blocks horizontally, 576 squared, the scan is skipped.
            if (Math.abs(pPocket.field_1351 - method_23318()) < 8.0 && horizontalDistanceSquared < 24.0 * 24.0) {
                return false;
            }
            double horizontalDistance = Math.sqrt(horizontalDistanceSquared);
            // One sample per 4 blocks, rounded up, with at least two, so a 30-block route takes 8
            // samples and a 5-block route takes 2.
            int samples = Math.max(2, class_3532.method_15384(horizontalDistance / 4.0));
            double previousTerrainY = method_37908().method_8624(
                    net.minecraft.class_2902.class_2903.field_13203, method_24515().method_10263(), method_24515().method_10260());
            // The starting terrain height is raised to the dragon's own Y, so the first step is
            // measured from wherever is higher.
            previousTerrainY = Math.max(previousTerrainY, method_23318());
            double maximumRiseAboveRoute = 0.0;
            double maximumTerrainStep = 0.0;
            for (int sample = 1; sample <= samples; sample++) {
                double progress = (double) sample / samples;
                int x = class_3532.method_15357(class_3532.method_16436(progress, method_23317(), pPocket.field_1352));
                int z = class_3532.method_15357(class_3532.method_16436(progress, method_23321(), pPocket.field_1350));
                class_2338 probe = new class_2338(x, method_24515().method_10264(), z);
                // Unloaded columns are skipped, so they add nothing to either maximum and do not
                // move the previous height forward.
                if (!method_37908().method_22340(probe)) continue;
                double terrainY = method_37908().method_8624(
                        net.minecraft.class_2902.class_2903.field_13203, x, z);
                // This is the height of the straight line from the dragon to the pocket at this
                // sample; a positive rise means terrain stands above that line.
                double directRouteY = class_3532.method_16436(progress, method_23318(), pPocket.field_1351);
                maximumRiseAboveRoute = Math.max(maximumRiseAboveRoute, terrainY - directRouteY);
                maximumTerrainStep = Math.max(maximumTerrainStep, Math.abs(terrainY - previousTerrainY));
                previousTerrainY = terrainY;
            }
            return DragonFollowRules.isGenuineTerrainObstruction(horizontalDistanceSquared,
                    maximumRiseAboveRoute, maximumTerrainStep, pPocket.field_1351 - method_23318());
        }

        @Nullable
        private class_243 findFollowLandingTarget() {
            class_243 pocket = followPocket();
            if (pocket == null || owner == null) return null;
            // During a recall the recall target is used as is, without searching nearby.
            if (recallJourney) return pocket;
            class_243 target = findLandingAround(class_3532.method_15357(pocket.field_1352),
                    class_3532.method_15357(pocket.field_1350));
            if (target != null) return target;
            // As a fallback the search is repeated around the dragon's own block column.
            return findLandingAround(method_24515().method_10263(), method_24515().method_10260());
        }

        @Nullable
        private class_243 findLandingAround(int pCenterX, int pCenterZ) {
            class_243 comparableHeight = findLandingAround(pCenterX, pCenterZ, true);
            // Spots at a height comparable to the owner are tried first, and any reachable height
            // is accepted only if none is found.
            return comparableHeight != null ? comparableHeight : findLandingAround(pCenterX, pCenterZ, false);
        }

        @Nullable
        private class_243 findLandingAround(int pCenterX, int pCenterZ, boolean pComparableHeight) {
            for (GronckleLandingSearch.Offset offset
                    : GronckleLandingSearch.candidates(16)) {
                class_243 candidate = tryFollowLanding(pCenterX + offset.x(), pCenterZ + offset.z(), pComparableHeight);
                if (candidate != null) return candidate;
            }
            return null;
        }

        @Nullable
        private class_243 tryFollowLanding(int pX, int pZ, boolean pComparableHeight) {
            if (owner == null) return null;
            // The probe uses the dragon's own Y, so loading is checked only for that column.
            class_2338 probe = new class_2338(pX, method_24515().method_10264(), pZ);
            if (!GronckleEntity.this.method_37908().method_22340(probe)) return null;
            // Spots whose block centre is within 5.5 blocks of the owner horizontally are refused,
            // so the dragon never lands on top of the owner.
            if (horizontalDistanceSquared(pX + 0.5, pZ + 0.5, owner.method_23317(), owner.method_23321()) < 5.5 * 5.5) {
                return null;
            }
            class_243 candidate = tryNearbyLandingTarget(pX, pZ);
            return candidate == null || (pComparableHeight
                    && !DragonFollowRules.isGroundFollowHeight(candidate.field_1351 - owner.method_23318()))
                    ? null : candidate;
        }
    }
}
