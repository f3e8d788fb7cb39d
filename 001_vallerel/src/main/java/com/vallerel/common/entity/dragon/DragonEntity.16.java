package com.vallerel.common.entity.dragon;
import com.vallerel.common.diagnostics.DragonExecutionTrace;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.UUID;
import net.minecraft.class_1335;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private static final class_2940<Float> AUTONOMOUS_ROLL_DEGREES = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private class_243 autonomousRollDisplacement = class_243.field_1353;
    private int autonomousRollAppliedTick = Integer.MIN_VALUE;
    private int autonomousRollInputTick = Integer.MIN_VALUE;
    private class_243 autonomousRollInputCorrection = class_243.field_1353;
    private class_243 autonomousRollPreparedStep = class_243.field_1353;

    private static final class_2940<Boolean> DIVING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private final DragonNavigationProgress autonomousTakeoffProgress = new DragonNavigationProgress(100, 400);
    private int autonomousFlightMotionTick = Integer.MIN_VALUE;
    private int autonomousLandingMotionTick = Integer.MIN_VALUE;
    private DragonGroundSupport.Snapshot physicalGroundSupport = new DragonGroundSupport.Snapshot(false, 0, 0.0, 0.0);
    private double aiTakeoffClearanceY = Double.NaN;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;
    private final class_1408 flightNavigation;
    private final class_1335 flightMoveControl;
    private final class_1409 feedingNavigation;

    /**
     * Returns true only when touchdown completes this tick; settling on nearby ground and ordinary
     * descent both return false so the caller keeps driving the landing. The navigation claim is
     * taken before any state changes, and a refused claim leaves the entity untouched.
     */
    private boolean driveControlledLanding(class_243 pLandingTarget) {
        if (!autonomousNavigation.claim(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.DESCENT)) {
            return false;
        }
        autonomousNavigation.selectLanding(pLandingTarget);
        autonomousLandingMotionTick = field_6012;
        // The target is snapped to the canonical landing feet for its column when one exists;
        // height and horizontal checks below use the snapped point.
        class_2338 canonicalFeet = landingFeetAt(class_3532.method_15357(pLandingTarget.field_1352), class_3532.method_15357(pLandingTarget.field_1350));
        if (canonicalFeet != null) {
            pLandingTarget = landingTargetAt(canonicalFeet);
        }
        if (hasAutonomousLandingContact()) {
            finishAutonomousTouchdown();
            return true;
        }
        // Under SIT no target is passed, so any nearby dry floor is accepted instead of only one
        // near the chosen landing point.
        if (settleOnNearbyGround(getCommand() == DragonCommand.SIT ? null : pLandingTarget)) {
            return false;
        }
        class_243 horizontalOffset = new class_243(pLandingTarget.field_1352 - method_23317(), 0.0, pLandingTarget.field_1350 - method_23321());
        double horizontalDistance = horizontalOffset.method_1033();
        useLandingMovement();
        sustainAiFlightActivity();
        autonomousFlightMotionTick = field_6012;
        field_6017 = 0.0F;
        double heightAboveLanding = method_23318() - pLandingTarget.field_1351;
        // Final touchdown needs the body within 1.25 blocks above the target and horizontally
        // within the larger of 0.8 or a quarter of the width, e.g. width 4.0 allows 1.0.
        // No-gravity stays on until then.
        boolean finalTouchdown = heightAboveLanding <= 1.25 && horizontalDistance <= Math.max(0.8, method_17681() * 0.25);
        method_5875(!finalTouchdown);
        // Horizontal speed drops from 0.28 to 0.10 within 3 blocks of the target; SIT raises the
        // high-altitude limit to 0.45 for a faster diagonal descent.
        double maximumHorizontalSpeed = heightAboveLanding <= 3.0 ? 0.10 : 0.28;
        if (getCommand() == DragonCommand.SIT && heightAboveLanding > 3.0) maximumHorizontalSpeed = 0.45;
        double targetVertical = NightFuryFlightRules.landingVerticalSpeed(heightAboveLanding);
        if (getCommand() == DragonCommand.SIT) {
            targetVertical = DragonPoweredLanding.diagonalDescent(targetVertical, heightAboveLanding, horizontalDistance, maximumHorizontalSpeed);
        }
        class_243 current = autonomousNavigation.integrationVelocity();
        double vertical = NightFuryFlightRules.acceleratedLandingComponent(current.field_1351, targetVertical);
        // While still above the target the vertical speed is held at no more than -0.035, so the
        // descent never stalls into a hover.
        if (heightAboveLanding > 0.0) vertical = Math.min(vertical, -0.035);
        vertical = NightFuryFlightRules.boundedLandingVerticalSpeed(vertical, maximumHorizontalSpeed);
        DragonPoweredLanding.Horizontal horizontal = DragonPoweredLanding.horizontal(current.field_1352, current.field_1350, horizontalOffset.field_1352, horizontalOffset.field_1350, maximumHorizontalSpeed);
        class_243 next = new class_243(horizontal.x(), vertical, horizontal.z());
        next = autonomousNavigation.constrainVelocity(next, true);
        autonomousNavigation.recordSteering(new DragonAutonomousNavigation.SteeringTarget(pLandingTarget, 1.0, true, true), new DragonExecutionTrace.Limits(maximumHorizontalSpeed, 0.24, 0.0, 0.0, Math.abs(targetVertical)));
        method_18799(next);
        // Yaw turns at most 4 degrees per tick, and only when motion is large enough relative to
        // the remaining distance, avoiding spinning while hovering over the spot.
        if (DragonPoweredLanding.orientToMotion(next.method_37267(), horizontalDistance)) {
            float desiredYaw = (float) (class_3532.method_15349(next.field_1350, next.field_1352) * (180.0F / (float) Math.PI)) - 90.0F;
            method_36456(class_3532.method_15388(method_36454(), desiredYaw, 4.0F));
            field_6283 = method_36454();
        }
        float desiredPitch = NightFuryFlightRules.flightPitchDegrees(next.method_37267(), next.field_1351);
        desiredPitch = DragonLandingContact.landingPitch(class_3532.method_15363(desiredPitch, -15.0F, 20.0F), heightAboveLanding);
        method_36457(class_3532.method_16439(0.14F, method_36455(), desiredPitch));
        setFlightPresentation(heightAboveLanding <= 3.0 ? FlightPresentation.HOVER : FlightPresentation.FLY);
        return false;
    }

    private boolean settleOnNearbyGround() {
        return settleOnNearbyGround(null);
    }

    /**
     * With a target, the floor counts only once the landing approach is reached, the body is
     * within 3 blocks vertically, and the floor is within 0.5 of the target height. With no
     * target, any nearby dry floor counts.
     */
    private boolean hasNearbyLandingFloor(@Nullable class_243 pLandingTarget) {
        if (pLandingTarget != null && (!DragonFollowRules.hasReachedLandingApproach(horizontalDistanceSquared(method_23317(), method_23321(), pLandingTarget.field_1352, pLandingTarget.field_1350)) || Math.abs(method_23318() - pLandingTarget.field_1351) > 3.0)) {
            return false;
        }
        class_243 floor = DragonLandingContact.nearbyDryFloor(this);
        return floor != null && (pLandingTarget == null || Math.abs(floor.field_1351 - pLandingTarget.field_1351) <= 0.5);
    }

    /**
     * True when a Night Fury stands on ground or edge contact without center support and nothing
     * else (riding, restraint, water, lava, pending feed or bond) holds it; it must take off
     * rather than settle.
     */
    private boolean needsContactDeparture() {
        return strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                && canUseAutonomousFlight()
                && !method_5782()
                && !isBolaRestrained()
                && !method_5816()
                && !method_5771()
                && pendingFeedPlayer == null
                && pendingBondPlayer == null
                && (method_24828() || field_36331)
                && !physicalGroundSupport().centerSupported();
    }

    /**
     * Returns true only when it took control and pushed the dragon down this tick. Horizontal
     * motion is damped to 65% and vertical is forced between -0.45 and -0.20 so it always drops
     * onto the floor.
     */
    private boolean settleOnNearbyGround(@Nullable class_243 pLandingTarget) {
        if (hasAutonomousLandingContact()) return false;
        if (!hasNearbyLandingFloor(pLandingTarget)) return false;
        if (needsContactDeparture()) {
            return false;
        }
        if (!autonomousNavigation.claim(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.DESCENT)) return false;

        useLandingMovement();
        sustainAiFlightActivity();
        autonomousLandingMotionTick = field_6012;
        autonomousFlightMotionTick = field_6012;
        method_5875(false);
        method_6100(false);
        field_6017 = 0.0F;
        class_243 motion = autonomousNavigation.integrationVelocity();
        method_18799(autonomousNavigation.constrainVelocity(new class_243(
                motion.field_1352 * 0.65,
                Math.clamp(motion.field_1351, -0.45, -0.20),
                motion.field_1350 * 0.65
        ), true));
        setFlightPresentation(FlightPresentation.FLY);
        method_36457(class_3532.method_16439(0.25F, method_36455(), 0.0F));
        return true;
    }

    private boolean snapToSitLandingIfSafe(class_243 pLandingTarget) {
        return !method_5816() && (method_24828() || field_36331);
    }

    /**
     * Does nothing unless the hold is granted. Vertical damping is clamped to the given maximum in
     * both directions.
     */
    private void holdAutonomousFlight(DragonNavigationSnapshot.Phase pPhase, double pMaximumVerticalSpeed) {
        if (!autonomousNavigation.holdPosition(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR, pPhase)) return;
        restoreFlightNavigation();
        sustainAiFlightActivity();
        autonomousFlightMotionTick = field_6012;
        method_5875(true);
        setFlightPresentation(FlightPresentation.HOVER);
        class_243 motion = autonomousNavigation.integrationVelocity();
        class_243 damped = new class_243(
                NightFuryFlightRules.dampedHoverComponent(motion.field_1352),
                class_3532.method_15350(NightFuryFlightRules.dampedHoverComponent(motion.field_1351), -pMaximumVerticalSpeed, pMaximumVerticalSpeed),
                NightFuryFlightRules.dampedHoverComponent(motion.field_1350)
        );
        method_18799(autonomousNavigation.constrainVelocity(damped, true));
    }

    private void flyDirectlyTo(class_243 pDestination, double pMoveModifier) {
        flyDirectlyTo(pDestination, pMoveModifier, true);
    }

    private void flyDirectlyTo(class_243 pDestination, double pMoveModifier, boolean pAvoidObstacles) {
        flyDirectlyTo(pDestination, pMoveModifier, pAvoidObstacles, false);
    }

    /**
     * Ground departure is prepared first; if it is not ready, flight stops this tick and takeoff
     * progress resets, except a powered departure keeps flight presentation.
     */
    private void flyDirectlyTo(class_243 pDestination, double pMoveModifier, boolean pAvoidObstacles, boolean pPreserveTakeoffClearance) {
        if (!canUseAutonomousFlight()) {
            enforceLifeStageFlightGate();
            return;
        }
        if (!method_5782() && !method_5816()
                && (pAvoidObstacles || pPreserveTakeoffClearance)
                && (method_24828() || autonomousNavigation.departureInProgress()
                || pPreserveTakeoffClearance && !method_5740())) {
            boolean relocating = autonomousNavigation.departureInProgress();
            if (relocating || !autonomousNavigation.departureClearHere()) {
                useGroundFeedingNavigation();
                if (!autonomousNavigation.prepareDeparture(autonomousNavigationOwner(), feedingNavigation, pDestination, needsContactDeparture())) {
                    boolean poweredDeparture = autonomousNavigation.poweredDepartureInProgress();
                    setAiFlightActive(poweredDeparture);
                    method_5875(poweredDeparture);
                    setFlightPresentation(poweredDeparture ? FlightPresentation.FLY : FlightPresentation.NONE);
                    autonomousTakeoffProgress.reset();
                    return;
                }
            }
        }
        sustainAiFlightActivity();
        if (!isAiFlightActive()) {
            useGroundFeedingNavigation();
            method_5875(false);
            holdStationaryPose();
            return;
        }
        if (field_6189 != flightNavigation || field_6207 != flightMoveControl) {
            restoreFlightNavigation();
        }
        // Takeoff starts only from ground while not rising, so it is not retriggered mid-climb.
        if ((pAvoidObstacles || pPreserveTakeoffClearance) && method_24828() && method_18798().field_1351 <= 0.0) {
            beginTakeoff();
        }

        autonomousFlightMotionTick = field_6012;
        class_243 destination = pDestination;
        boolean clearanceRecovery = pPreserveTakeoffClearance;
        // Obstacle-avoiding flight raises the destination for takeoff clearance; direct flight
        // without clearance preservation drops any stored clearance height.
        if (pAvoidObstacles) {
            destination = applyTakeoffClearance(destination);
        } else if (!pPreserveTakeoffClearance) {
            aiTakeoffClearanceY = Double.NaN;
        }
        DragonNavigationSnapshot.Phase routePhase = !pPreserveTakeoffClearance && !method_24828()
                ? (pAvoidObstacles ? DragonNavigationSnapshot.Phase.CRUISE : DragonNavigationSnapshot.Phase.APPROACH)
                : DragonNavigationSnapshot.Phase.DEPARTURE;
        DragonAutonomousNavigation.SteeringTarget routeTarget = null;
        // Direct flight first tries a contact descent within 2.5 blocks; otherwise normal steering
        // is used.
        if (!pAvoidObstacles) {
            routeTarget = autonomousNavigation.contactDescent(autonomousNavigationOwner(), destination, 2.5);
        }
        if (routeTarget == null) {
            routeTarget = autonomousNavigation.steer(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR, routePhase, destination, 0.35);
        }
        if (!routeTarget.accepted()) return;
        if (pAvoidObstacles || pPreserveTakeoffClearance) method_5875(true);
        // A zero speed scale means stop: the move controller holds position and velocity comes
        // from braking.
        if (routeTarget.speedScale() == 0.0) {
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            method_18799(autonomousNavigation.brakingVelocity(!pAvoidObstacles));
            return;
        }
        destination = routeTarget.point();
        // Being within 1 block of the steering point also counts as clearance recovery, which
        // affects the allowed climb angle.
        clearanceRecovery |= destination.method_1020(method_19538()).method_37268() < 1.0;
        method_5962().method_6239(destination.field_1352, destination.field_1351, destination.field_1350, pMoveModifier);

        class_243 offset = destination.method_1020(method_19538());
        double distance = offset.method_1033();
        if (distance < 1.0E-5) return;

        double effectiveMoveModifier = pMoveModifier * method_45325(class_5134.field_23720) / speciesBaseFlightSpeed();
        // Non-terminal points use at least 6 blocks for speed, so intermediate corners do not slow
        // the dragon as if arriving.
        double speedDistance = routeTarget.terminal() ? distance : Math.max(6.0, distance);
        double targetSpeed = !pAvoidObstacles && !pPreserveTakeoffClearance
                ? NightFuryFlightRules.directFlightTargetSpeed(effectiveMoveModifier, speedDistance)
                : NightFuryAutonomousSteering.cruiseTargetSpeed(strikeProfile().flight().model() == StrikeDragonSpeciesProfile.FlightModel.DEADLY_NADDER ? 1.35 : 1.55, pMoveModifier, method_45325(class_5134.field_23720), speciesBaseFlightSpeed(), speedDistance);
        boolean airborneOwnerFollow = pAvoidObstacles && !method_5816() && (autonomousNavigationOwner() == DragonNavigationSnapshot.Owner.FOLLOW || autonomousNavigationOwner() == DragonNavigationSnapshot.Owner.RECALL) && DragonAirborneFollow.isFlying(method_35057());
        if (airborneOwnerFollow) {
            targetSpeed = DragonAirborneFollow.speed(method_35057(), method_19538(), pDestination, targetSpeed);
        }
        targetSpeed *= routeTarget.speedScale();
        boolean nightFury = strikeProfile().flight().model() == StrikeDragonSpeciesProfile.FlightModel.NIGHT_FURY;
        boolean combatFlight = nightFury && hasAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT);
        // A vertical escape is a cliff escape whose point lies straight overhead, or a Night Fury
        // route allowing axial clearance.
        boolean verticalEscape = autonomousNavigation.isCliffEscapeRoute() && offset.field_1351 > 0.0 && offset.method_37268() < 1.0E-10
                || nightFury && autonomousNavigation.permitsAxialClearance(routeTarget);
        autonomousNavigation.recordSteering(routeTarget, new DragonExecutionTrace.Limits(
                targetSpeed,
                airborneOwnerFollow ? DragonFollowFlightSteering.acceleration(method_18798().method_1033()) : verticalEscape ? 0.18 : 0.10,
                combatFlight ? 9.0 : 6.0,
                (airborneOwnerFollow ? targetSpeed : verticalEscape ? Math.min(0.85, targetSpeed) : targetSpeed * Math.sin(NightFuryAutonomousSteering.maximumClimbRadians(clearanceRecovery, nightFury, offset.field_1351, offset.method_37267()))),
                airborneOwnerFollow ? targetSpeed : targetSpeed * Math.sin(Math.toRadians(60.0))
        ));
        class_243 currentVelocity = autonomousNavigation.integrationVelocity();
        // Take the roll displacement applied on the previous tick back out of the velocity baseline.
        if (autonomousRollInputTick != field_6012) {
            autonomousRollInputTick = field_6012;
            autonomousRollInputCorrection = autonomousRollAppliedTick == field_6012 - 1
                    ? autonomousRollDisplacement.method_1021(0.91)
                    : class_243.field_1353;
        }
        // Subtracting here, before steering, keeps the combat roll from being fed back into the
        // baseline and compounding tick after tick.
        currentVelocity = currentVelocity.method_1020(autonomousRollInputCorrection);
        class_243 acceleratedVelocity;
        if (airborneOwnerFollow && !verticalEscape) {
            FlightVector followed = DragonFollowFlightSteering.steer(new FlightVector(currentVelocity.field_1352, currentVelocity.field_1351, currentVelocity.field_1350), new FlightVector(offset.field_1352, offset.field_1351, offset.field_1350), method_36454(), targetSpeed, 6.0);
            acceleratedVelocity = new class_243(followed.x(), followed.y(), followed.z());
        } else if (pAvoidObstacles || pPreserveTakeoffClearance) {
            NightFuryAutonomousSteering.Velocity steered = verticalEscape
                    ? NightFuryAutonomousSteering.verticalEscape(currentVelocity.field_1352, currentVelocity.field_1351, currentVelocity.field_1350, targetSpeed)
                    : NightFuryAutonomousSteering.steer(currentVelocity.field_1352, currentVelocity.field_1351, currentVelocity.field_1350, offset.field_1352, offset.field_1351, offset.field_1350, method_36454(), targetSpeed, clearanceRecovery, nightFury, combatFlight, autonomousNavigation.isRetainedIntermediateCorner(routeTarget.point(), routeTarget.terminal()));
            acceleratedVelocity = new class_243(steered.x(), steered.y(), steered.z());
        } else {
            class_243 targetVelocity = offset.method_1021(targetSpeed / distance);
            acceleratedVelocity = new class_243(
                    NightFuryFlightRules.acceleratedFlightComponent(currentVelocity.field_1352, targetVelocity.field_1352),
                    NightFuryFlightRules.acceleratedFlightComponent(currentVelocity.field_1351, targetVelocity.field_1351),
                    NightFuryFlightRules.acceleratedFlightComponent(currentVelocity.field_1350, targetVelocity.field_1350)
            );
        }
        // Roll is added after steering and before yaw, constraint and the displacement record, so
        // the constrained result decides how much roll counts as applied.
        acceleratedVelocity = applyAutonomousCombatRoll(acceleratedVelocity);
        if (verticalEscape) acceleratedVelocity = autonomousNavigation.retainClearanceColumn(acceleratedVelocity, Math.max(3.0, offset.field_1351));
        boolean landingApproach = !pAvoidObstacles && !pPreserveTakeoffClearance;
        // Landing approaches turn at most 4 degrees per tick; other flight turns only above
        // horizontal speed 0.04 and never during a vertical escape.
        if (landingApproach ? DragonPoweredLanding.orientToMotion(acceleratedVelocity.method_37267(), offset.method_37267()) : !verticalEscape && acceleratedVelocity.method_37267() >= 0.04) {
            float desiredYaw = (float) (class_3532.method_15349(acceleratedVelocity.field_1350, acceleratedVelocity.field_1352) * (180.0F / (float) Math.PI)) - 90.0F;
            method_36456(landingApproach
                    ? class_3532.method_15388(method_36454(), desiredYaw, 4.0F)
                    : NightFuryAutonomousSteering.motionHeading(method_36454(), acceleratedVelocity.field_1352, acceleratedVelocity.field_1350, verticalEscape, combatFlight));
            field_6283 = method_36454();
        }
        class_243 unconstrained = acceleratedVelocity;
        acceleratedVelocity = autonomousNavigation.constrainVelocity(acceleratedVelocity, true);
        // Only axes left unchanged by constrainVelocity keep the prepared roll step; a clamped
        // axis records zero, so the next tick never removes roll that was not applied. A near-zero
        // velocity clears the displacement entirely.
        autonomousRollDisplacement = acceleratedVelocity.method_1027() < 1.0E-10
                ? class_243.field_1353
                : new class_243(
                acceleratedVelocity.field_1352 == unconstrained.field_1352 ? autonomousRollPreparedStep.field_1352 : 0.0,
                acceleratedVelocity.field_1351 == unconstrained.field_1351 ? autonomousRollPreparedStep.field_1351 : 0.0,
                acceleratedVelocity.field_1350 == unconstrained.field_1350 ? autonomousRollPreparedStep.field_1350 : 0.0);
        autonomousRollAppliedTick = field_6012;
        method_18799(acceleratedVelocity);
        boolean formationLift = airborneOwnerFollow && acceleratedVelocity.method_37267() < 0.28;
        float desiredPitch = !verticalEscape && !formationLift ? NightFuryFlightRules.flightPitchDegrees(acceleratedVelocity.method_37267(), acceleratedVelocity.field_1351) : 0.0F;
        method_36457(class_3532.method_16439(nightFury ? 0.35F : 0.14F, method_36455(), desiredPitch));
        if (verticalEscape || formationLift) setFlightPresentation(FlightPresentation.HOVER);
        else if (landingApproach) {
            method_36457(class_3532.method_15388(field_6004, class_3532.method_15363(desiredPitch, -15.0F, 20.0F), 3.0F));
            setFlightPresentation(acceleratedVelocity.method_37267() < 0.28 ? FlightPresentation.HOVER : FlightPresentation.FLY);
        } else if (DragonRecallServerService.isRecalling(this)) setFlightPresentation(FlightPresentation.FLY);
        else if (DragonDiveRules.isFastDescent(acceleratedVelocity.method_1033(), acceleratedVelocity.field_1351, field_6011.method_12789(DIVING)) && Math.abs(class_3532.method_15393(method_36454() - field_5982)) < 3.0F && Math.abs(field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES)) < 25.0F) setFlightPresentation(FlightPresentation.DIVE);
        else setFlightPresentation(forwardFlightPresentation(true, acceleratedVelocity));
    }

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
}
