package com.vallerel.common.entity.dragon;
import com.vallerel.common.diagnostics.DragonExecutionTrace;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.EnumSet;
import net.minecraft.class_1335;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private static final class_2940<Boolean> WATER_EXITING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private int autonomousLandingMotionTick = Integer.MIN_VALUE;
    @Nullable
    private class_243 waterBankExitTarget;
    private double waterBankExitSurface;
    private int waterBankExitStartedTick;
    @Nullable
    private class_243 rejectedWaterBank;
    private int rejectedWaterBankUntil;
    private int nextWaterBankSearchTick;
    private DragonGroundSupport.Snapshot physicalGroundSupport =
            new DragonGroundSupport.Snapshot(false, 0, 0.0, 0.0);
    private int autonomousTouchdownTick = Integer.MIN_VALUE;
    private boolean managedLandingRequested;
    private boolean autonomousRimRecoveryActive;
    private boolean frameworkAiFlightActive;
    private final class_1409 feedingNavigation;
    private final class_1335 feedingMoveControl;
    private final EnumSet<AiFlightLease> aiFlightLeases = EnumSet.noneOf(AiFlightLease.class);

    protected enum AiFlightLease {
        SPECIES_AERIAL_COMBAT,
        MANAGED_LANDING,
        TERRITORIAL_RETREAT
    }

    private enum FlightPresentation {
        NONE,
        FLY,
        GLIDE,
        RECOVERY_GLIDE,
        HOVER,
        DIVE
    }

    // Same as trySafeLanding, but drops a candidate that matches a recently rejected target.
    @Nullable
    private class_243 trySafeLanding(int pX, int pZ, boolean pBroadClearing, class_243 pRejectedTarget,
            int pRejectedTicks) {
        // A candidate is discarded when it matches the rejected target for the given number of
        // ticks; null means no usable landing.
        class_243 candidate = trySafeLanding(pX, pZ, pBroadClearing);
        return candidate != null && !isRejectedLandingTarget(candidate, pRejectedTarget, pRejectedTicks)
                ? candidate
                : null;
    }

    private void swimTowardShore(class_243 pDestination) {
        // Sets the synced WATER_EXITING flag before steering; completeWaterExitHandoff clears it.
        field_6011.method_12778(WATER_EXITING, true);
        useGroundWaterMovement();
        method_5875(false);
        method_5942().method_6340();

        if (tryWaterBankExit(pDestination)) {
            return;
        }

        class_243 shallowBank = findShallowBankExit(pDestination);
        if (shallowBank != null) {
            pDestination = shallowBank;
        }

        DragonAutonomousNavigation.SteeringTarget route = autonomousNavigation.steer(
                DragonNavigationSnapshot.Owner.WATER_ESCAPE,
                DragonNavigationSnapshot.Mode.WATER,
                DragonNavigationSnapshot.Phase.RECOVERY,
                pDestination,
                0.4);
        if (!route.accepted()) {
            return;
        }
        if (route.speedScale() == 0.0) {
            holdWaterSurfaceWhilePlanning();
            return;
        }
        pDestination = route.point();

        // Only the horizontal offset drives speed; the vertical part is chosen separately below.
        class_243 horizontalOffset = new class_243(pDestination.field_1352 - method_23317(), 0.0,
                pDestination.field_1350 - method_23321());
        double horizontalDistance = horizontalOffset.method_1033();
        double targetSpeed = NightFuryFlightRules.waterEscapeTargetSpeed(horizontalDistance);
        targetSpeed *= route.speedScale();
        class_243 horizontalVelocity = horizontalDistance < 0.00001
                ? class_243.field_1353
                : horizontalOffset.method_1021(targetSpeed / horizontalDistance);

        boolean headSubmerged = method_37908().method_8316(class_2338.method_49637(
                method_23317(), method_23320() - 0.1, method_23321())).method_15767(class_3486.field_15517);
        boolean torsoSubmerged = method_37908().method_8316(class_2338.method_49637(
                method_23317(), method_23318() + method_17682() * 0.45, method_23321()))
                .method_15767(class_3486.field_15517);
        double targetVerticalVelocity;
        // Ordered by priority: a shallow bank climbs at 0.18 with jumping; a submerged head rises
        // at least 0.09; within 7 blocks height follows the target; with the torso out of water
        // the dragon sinks gently at -0.045.
        if (shallowBank != null) {
            targetVerticalVelocity = 0.18;
            method_6100(true);
        } else if (headSubmerged) {
            method_6100(false);
            targetVerticalVelocity = Math.max(0.09,
                    Math.min(0.16, (pDestination.field_1351 - method_23318()) * 0.12));
        } else if (horizontalDistance <= 7.0) {
            method_6100(false);
            targetVerticalVelocity = class_3532.method_15350(
                    (pDestination.field_1351 - method_23318()) * 0.12,
                    -0.045, 0.16);
        } else if (!torsoSubmerged) {
            method_6100(false);
            targetVerticalVelocity = -0.045;
        } else {
            method_6100(false);
            targetVerticalVelocity = class_3532.method_15350(
                    (pDestination.field_1351 - method_23318()) * 0.01,
                    -0.03, 0.05);
        }
        // The move target is placed four ticks of the chosen vertical speed ahead.
        method_5962().method_6239(pDestination.field_1352, method_23318() + targetVerticalVelocity * 4.0,
                pDestination.field_1350, shallowBank != null ? 0.42 : 0.3);
        class_243 currentVelocity = autonomousNavigation.integrationVelocity();
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                NightFuryFlightRules.acceleratedWaterComponent(currentVelocity.field_1352, horizontalVelocity.field_1352),
                NightFuryFlightRules.acceleratedWaterComponent(currentVelocity.field_1351, targetVerticalVelocity),
                NightFuryFlightRules.acceleratedWaterComponent(currentVelocity.field_1350, horizontalVelocity.field_1350));
        autonomousNavigation.recordSteering(route, new DragonExecutionTrace.Limits(
                0.2, 0.0, 0.0, 0.16, 0.14));
        method_18799(autonomousNavigation.constrainVelocity(
                new class_243(bounded.x(), bounded.y(), bounded.z()), true));

        if (horizontalDistance >= 0.00001) {
            // The yaw is converted from radians and offset by 90 degrees, then turned 18% of the
            // way each tick; the body yaw follows.
            float yaw = (float) (class_3532.method_15349(
                    horizontalOffset.field_1350, horizontalOffset.field_1352) * 57.2957763671875) - 90.0F;
            method_36456(class_3532.method_17821(0.18F, method_36454(), yaw));
            field_6283 = method_36454();
        }
    }

    /**
     * Abandons an exit attempt that has run more than 160 ticks (8 seconds at 20 ticks per second)
     * without ending, so a bank the body cannot reach does not hold the dragon forever; the bank
     * is then rejected for 100 ticks.
     */
    private boolean tryWaterBankExit(class_243 pDestination) {
        if (waterBankExitTarget != null && field_6012 - waterBankExitStartedTick > 160) {
            rejectWaterBankExit();
        }
        // While the destination lies within 3 blocks of a recently rejected bank, the dragon holds
        // in place instead of steering back toward it; returning true keeps the caller from
        // falling through to ordinary water steering.
        if (isRejectedWaterBank(pDestination)) {
            autonomousNavigation.holdPosition(DragonNavigationSnapshot.Owner.WATER_ESCAPE,
                    DragonNavigationSnapshot.Mode.WATER, DragonNavigationSnapshot.Phase.RECOVERY);
            if (method_5816()) {
                holdWaterSurfaceWhilePlanning();
            } else {
                method_18799(autonomousNavigation.brakingVelocity(true));
            }
            return true;
        }
        DragonAutonomousNavigation.SteeringTarget route;
        if (waterBankExitTarget == null) {
            // New bank searches run only while in water and at most once every 10 ticks, because
            // each search may spend up to 12288 probe units.
            if (!method_5816() || field_6012 < nextWaterBankSearchTick) {
                return false;
            }
            double surface = mountedWaterSurfaceY();
            // A NaN surface means no water block was found in the column around the body, so no
            // climbable bank can be measured against it.
            if (!Double.isFinite(surface)) {
                return false;
            }
            nextWaterBankSearchTick = field_6012 + 10;
            route = findCompatibleWaterBankExit(pDestination, surface);
            if (route == null) {
                return false;
            }
        } else {
            // A committed exit target is re-steered from the surface height stored when it was
            // chosen, so later bobbing does not change which banks count as climbable.
            route = autonomousNavigation.waterBankExit(waterBankExitTarget, waterBankExitSurface);
            if (route == null) {
                rejectWaterBankExit();
                return false;
            }
        }
        // An unaccepted route still returns true so the caller does not start a second, competing
        // steering plan this tick.
        if (!route.accepted()) {
            return true;
        }
        class_243 offset = route.point().method_1020(method_19538());
        double distance = offset.method_37267();
        double speed = NightFuryFlightRules.waterEscapeTargetSpeed(distance);
        class_243 horizontal = distance < 0.00001
                ? class_243.field_1353
                : offset.method_18805(1.0, 0.0, 1.0).method_1021(speed / distance);
        class_243 current = autonomousNavigation.integrationVelocity();
        // Vertical speed follows the full height offset at 0.6 per block, clamped to -0.14..0.18;
        // a target 0.5 above gives 0.3, clamped to 0.18.
        double vertical = class_3532.method_15350(offset.field_1351 * 0.6, -0.14, 0.18);
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1352, horizontal.field_1352),
                vertical,
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1350, horizontal.field_1350));
        method_6100(false);
        // A speed of 0.0 keeps the move control pointed at the bank without driving the body,
        // since velocity is set directly below.
        method_5962().method_6239(route.point().field_1352, route.point().field_1351,
                route.point().field_1350, 0.0);
        autonomousNavigation.recordSteering(route, new DragonExecutionTrace.Limits(
                0.2, 0.0, 0.0, 0.16, 0.14));
        method_18799(autonomousNavigation.constrainVelocity(
                new class_243(bounded.x(), bounded.y(), bounded.z()), true));
        if (distance > 0.01) {
            float yaw = (float) (class_3532.method_15349(offset.field_1350, offset.field_1352)
                    * 57.2957763671875) - 90.0F;
            method_36456(class_3532.method_17821(0.18F, method_36454(), yaw));
            field_6283 = method_36454();
        }
        return true;
    }

    @Nullable
    private DragonAutonomousNavigation.SteeringTarget findCompatibleWaterBankExit(
            class_243 pDestination, double pSurface) {
        // One budget is shared by the ring scan and every waterBankExit call in it, so the whole
        // search has one fixed cost cap; running out ends the search with null.
        DragonBodyPassage.ProbeBudget budget = new DragonBodyPassage.ProbeBudget(12288L);
        int centerX = class_3532.method_15357(pDestination.field_1352);
        int centerZ = class_3532.method_15357(pDestination.field_1350);
        // Scans square rings of radius 0, 1, 2 around the destination column, nearest ring first;
        // the max test skips inner cells already visited, giving 1, 8 and 16 cells.
        for (int radius = 0; radius <= 2; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    if (!budget.consume(1L)) {
                        return null;
                    }
                    class_2338 feet = landingFeetAt(centerX + dx, centerZ + dz);
                    if (feet == null) {
                        continue;
                    }
                    class_243 bank = landingTargetAt(feet);
                    if (!DragonMountedGroundTravelRules.isClimbableWaterBank(
                            bank.field_1351, pSurface)) {
                        continue;
                    }
                    // Banks more than 8 blocks away (squared distance 64) are skipped; the first
                    // reachable candidate is returned even when not accepted, and only an accepted
                    // route is stored as the committed target.
                    if (!(bank.method_1020(method_19538()).method_37268() > 64.0)
                            && !isRejectedWaterBank(bank)) {
                        DragonAutonomousNavigation.SteeringTarget route =
                                autonomousNavigation.waterBankExit(bank, pSurface, budget);
                        if (route == null) {
                            continue;
                        }
                        if (route.accepted()) {
                            waterBankExitTarget = bank;
                            waterBankExitSurface = pSurface;
                            waterBankExitStartedTick = field_6012;
                        }
                        return route;
                    }
                }
            }
        }
        return null;
    }

    private boolean isRejectedWaterBank(class_243 pCandidate) {
        // The rejection covers a 3 block radius (squared distance 9) and expires at
        // rejectedWaterBankUntil.
        return rejectedWaterBank != null && field_6012 < rejectedWaterBankUntil
                && pCandidate.method_1025(rejectedWaterBank) <= 9.0;
    }

    private void rejectWaterBankExit() {
        rejectedWaterBank = waterBankExitTarget;
        rejectedWaterBankUntil = field_6012 + 100;
        waterBankExitTarget = null;
        // Invalidating with NO_PROGRESS makes the navigator replan instead of keeping the route
        // that led to the rejected bank.
        autonomousNavigation.invalidate(DragonNavigationSnapshot.ReplanReason.NO_PROGRESS);
    }

    private void holdWaterSurfaceWhilePlanning() {
        method_6100(false);
        class_243 current = autonomousNavigation.integrationVelocity();
        double surface = mountedWaterSurfaceY();
        // Fully underwater the dragon rises at 0.09; otherwise it aims its eyes 0.25 above the
        // surface with a 0.04 bias, clamped to -0.045..0.09; eyes 1 block below the surface give
        // 0.19, clamped to 0.09. With no surface found the vertical target is 0.
        double targetY = method_5869()
                ? 0.09
                : !Double.isFinite(surface) ? 0.0
                : class_3532.method_15350(
                        (surface + 0.25 - method_23320()) * 0.12 + 0.04, -0.045, 0.09);
        // Horizontal targets are zero so the dragon only floats while planning and loses any
        // drift.
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                0.0,
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1351, targetY),
                0.0);
        class_243 buoyancy = new class_243(bounded.x(), bounded.y(), bounded.z());
        method_18799(autonomousNavigation.constrainVelocity(buoyancy, true));
    }

    @Nullable
    private class_243 findShallowBankExit(class_243 pDestination) {
        class_243 direction = new class_243(pDestination.field_1352 - method_23317(), 0.0,
                pDestination.field_1350 - method_23321());
        if (direction.method_1027() < 0.00001) {
            return null;
        }
        direction = direction.method_1029();
        // The first probe starts just beyond half the body width, at least 1 block out, so the
        // dragon's own column is not taken as a bank; probing stops 7 blocks past it in 0.75
        // steps.
        double firstProbe = Math.max(1.0, method_17681() * 0.5 + 0.5);
        for (double distance = firstProbe; distance <= firstProbe + 7.0; distance += 0.75) {
            int x = class_3532.method_15357(method_23317() + direction.field_1352 * distance);
            int z = class_3532.method_15357(method_23321() + direction.field_1350 * distance);

            class_2338 probe = new class_2338(x, method_24515().method_10264(), z);
            // Unloaded chunks are skipped so the probe never forces chunk loading.
            if (!method_37908().method_22340(probe)) {
                continue;
            }

            int groundY = method_37908().method_8624(class_2902.class_2903.field_13203, x, z);
            class_2338 feet = new class_2338(x, groundY, z);
            boolean broadDrySupport = isWaterExitSite(feet);
            if (!broadDrySupport) {
                continue;
            }
            class_243 candidate = landingTargetAt(feet);
            class_238 candidateBody = method_5829().method_997(
                    candidate.method_1020(method_19538()));
            boolean bodyClear = method_37908().method_52569(this, candidateBody);
            // Rise is measured from the bottom of the current bounding box to the landing height,
            // which is what the shallow-bank rule checks against.
            double rise = candidate.field_1351 - method_5829().field_1322;
            if (NightFuryFlightRules.canUseShallowBankExit(
                    field_5976, broadDrySupport, bodyClear, rise)) {
                return candidate;
            }
        }
        return null;
    }

    @Nullable
    private class_243 findMountedWaterBankExit(class_243 pDestination) {
        class_243 direction = new class_243(pDestination.field_1352 - method_23317(), 0.0,
                pDestination.field_1350 - method_23321());
        double waterSurfaceY = mountedWaterSurfaceY();
        if (direction.method_1027() < 0.00001 || !Double.isFinite(waterSurfaceY)) {
            return null;
        }
        direction = direction.method_1029();
        // Probes reach at least 8 blocks, and further for wider bodies, in 0.5 steps.
        double maximumProbe = Math.max(8.0, method_17681() * 0.5 + 8.0);
        for (double distance = 0.75; distance <= maximumProbe; distance += 0.5) {
            int x = class_3532.method_15357(method_23317() + direction.field_1352 * distance);
            int z = class_3532.method_15357(method_23321() + direction.field_1350 * distance);
            class_2338 feet = landingFeetAt(x, z);
            if (feet == null || !isWaterExitSite(feet)) {
                continue;
            }
            class_243 candidate = landingTargetAt(feet);
            if (!DragonMountedGroundTravelRules.isClimbableWaterBank(
                    candidate.field_1351, waterSurfaceY)) {
                continue;
            }
            class_238 candidateBody = method_5829().method_997(
                    candidate.method_1020(method_19538()));
            if (method_37908().method_52569(this, candidateBody)) {
                return candidate;
            }
        }
        return null;
    }

    private double mountedWaterSurfaceY() {
        int x = class_3532.method_15357(method_23317());
        int z = class_3532.method_15357(method_23321());
        // Scans one block below to one block above the bounding box at the body's centre column,
        // keeping the highest water surface; the result is NaN when none of those blocks holds
        // water.
        int minimumY = class_3532.method_15357(method_5829().field_1322) - 1;
        int maximumY = class_3532.method_15357(method_5829().field_1325) + 1;
        double highestSurface = Double.NaN;
        for (int y = minimumY; y <= maximumY; y++) {
            class_2338 fluidPosition = new class_2338(x, y, z);
            class_3610 fluid = method_37908().method_8316(fluidPosition);
            if (fluid.method_15767(class_3486.field_15517)) {
                // The surface is the block Y plus the fluid height within it, so a partly filled
                // block gives a fractional surface.
                double surface = y + fluid.method_15763(method_37908(), fluidPosition);
                if (!Double.isFinite(highestSurface) || surface > highestSurface) {
                    highestSurface = surface;
                }
            }
        }
        return highestSurface;
    }

    private void tickWaterExitHandoff(class_243 pDestination) {
        field_6011.method_12778(WATER_EXITING, true);
        useGroundWaterMovement();
        method_5875(false);

        // Once the body stands on substantial ground the handoff ends before any water steering,
        // so ground navigation takes over on the same tick.
        if (hasSubstantialGroundSupport()) {
            completeWaterExitHandoff();
            return;
        }

        if (tryWaterBankExit(pDestination)) {
            return;
        }

        DragonAutonomousNavigation.SteeringTarget route = autonomousNavigation.steer(
                DragonNavigationSnapshot.Owner.WATER_ESCAPE,
                DragonNavigationSnapshot.Mode.WATER,
                DragonNavigationSnapshot.Phase.RECOVERY,
                pDestination, 0.35);
        if (!route.accepted()) {
            return;
        }
        // Zero speed scale means the route is held while planning, so the dragon brakes instead of
        // moving.
        if (route.speedScale() == 0.0) {
            method_18799(autonomousNavigation.brakingVelocity(true));
            return;
        }
        pDestination = route.point();
        class_243 horizontalOffset = new class_243(pDestination.field_1352 - method_23317(), 0.0,
                pDestination.field_1350 - method_23321());
        double horizontalDistance = horizontalOffset.method_1033();

        method_5962().method_6239(pDestination.field_1352, pDestination.field_1351,
                pDestination.field_1350, 0.42);
        boolean validBankStep = NightFuryFlightRules.canUseShallowBankExit(
                field_5976,
                isFollowSafeLandingSite(class_2338.method_49637(
                        pDestination.field_1352, pDestination.field_1351, pDestination.field_1350)),
                true,
                pDestination.field_1351 - method_5829().field_1322);
        // Jumping is enabled only when the next point is a valid shallow bank step.
        method_6100(validBankStep);

        double targetSpeed = NightFuryFlightRules.waterEscapeTargetSpeed(horizontalDistance);
        class_243 targetHorizontal = horizontalDistance < 0.00001
                ? class_243.field_1353
                : horizontalOffset.method_1021(targetSpeed / horizontalDistance);
        class_243 current = autonomousNavigation.integrationVelocity();
        // A valid bank step rises at 0.18; when pressing against a wall toward a higher point it
        // rises at 0.09; otherwise height follows 0.08 per block of offset, clamped to
        // -0.14..0.16.
        double targetY = validBankStep
                ? 0.18
                : field_5976 && pDestination.field_1351 > method_23318()
                ? 0.09
                : class_3532.method_15350(
                        (pDestination.field_1351 - method_23318()) * 0.08, -0.14, 0.16);
        // The entity's own attribute value is added only while rising, helping the body over the
        // bank edge.
        double bankLift = targetY > 0.0
                ? method_45325(class_5134.field_49078)
                : 0.0;
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1352, targetHorizontal.field_1352),
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1351, targetY)
                        + bankLift,
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1350, targetHorizontal.field_1350));
        autonomousNavigation.recordSteering(route, new DragonExecutionTrace.Limits(
                0.2, 0.0, 0.0, 0.16, 0.14));
        method_18799(autonomousNavigation.constrainVelocity(
                new class_243(bounded.x(), bounded.y(), bounded.z()), true));
    }

    /**
     * Clears the exit target and the WATER_EXITING flag, and drops the managed landing lease,
     * before switching to ground navigation.
     */
    private void completeWaterExitHandoff() {
        waterBankExitTarget = null;
        field_6011.method_12778(WATER_EXITING, false);
        managedLandingRequested = false;
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        setAiFlightActive(false);
        method_5875(false);
        method_6100(false);
        useGroundFeedingNavigation();
    }

    private void useLandingMovement() {
        field_6017 = 0.0F;
        method_6100(false);
        // When the flight controllers are active, the old ones are stopped and parked at the
        // current position before being swapped out, so they leave no pending path or move target.
        if (field_6189 != feedingNavigation || field_6207 != feedingMoveControl) {
            field_6189.method_6340();
            field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            field_6189 = feedingNavigation;
            field_6207 = feedingMoveControl;
        }
        field_6189.method_6340();
        field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
        clearMovementControlInputs();
    }

    private boolean hasAutonomousLandingContact() {
        // Landing contact requires being out of water and lava, on the ground or in contact, with
        // the centre of the body supported.
        return !method_5816() && !method_5771()
                && (method_24828() || field_36331)
                && physicalGroundSupport().centerSupported();
    }

    private void finishAutonomousTouchdown() {
        autonomousRimRecoveryActive = false;
        recordTouchdown(false);
        frameworkAiFlightActive = false;
        // All flight leases are cleared together rather than one at a time, so no remaining lease
        // keeps AI flight active after touchdown.
        aiFlightLeases.clear();
        autonomousTouchdownTick = field_6012;
        managedLandingRequested = false;
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        useGroundFeedingNavigation();
        method_5875(false);
        method_6100(false);
        setFlightPresentation(FlightPresentation.NONE);
        autonomousLandingMotionTick = Integer.MIN_VALUE;
        method_36457(0.0F);
        field_6004 = 0.0F;
        class_243 motion = method_18798();
        // Horizontal speed is cut to 45% and upward speed is removed, so touchdown cannot bounce
        // the body back up; downward speed is kept.
        method_18800(
                motion.field_1352 * 0.45,
                Math.min(0.0, motion.field_1351),
                motion.field_1350 * 0.45);
    }

}
