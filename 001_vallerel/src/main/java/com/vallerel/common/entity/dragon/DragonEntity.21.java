package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final MountedLandingFrame mountedLandingFrame = new MountedLandingFrame();
    private static final class_2940<Boolean> MOUNTED_SIT_LANDING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_MOTION_ACTIVE =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> MOUNTED_AIM_YAW = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> MOUNTED_AIM_PITCH = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> MOUNTED_DIVE_RAMP_TICKS =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Byte> MOUNTED_FLIGHT_STATE =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13319);
    private static final class_2940<Float> MOUNTED_DIVE_ENERGY =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> MOUNTED_WING_OPENNESS =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private int mountedWaterBankHandoffTicks;
    private float mountedDivePeakPitch;
    private float previousMountedRiderPitch;
    private double previousGroundTravelDistance;
    private boolean sitLandingDescending;
    private boolean mountedLandingFlare;
    private class_243 mountedRangedReleaseAimDirection = class_243.field_1353;
    private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0, 0.0, 0.0, 0.0F);
    private DragonFlightTelemetry mountedFlightTelemetry = DragonFlightTelemetry.idle();
    private MountedAnatomyFrame mountedAnatomy;
    @Nullable
    private class_243 mountedWaterBankTarget;

    private enum ActionState { NONE, EAT, BONDING, BITE, PLASMA }
    private enum FlightPresentation { NONE, FLY, GLIDE, RECOVERY_GLIDE, HOVER, DIVE }

    @Override
    protected void method_49481(class_1657 pPlayer, class_243 pTravelVector) {
        // Velocity is sanitised before anything reads it, so a non-finite component left from a
        // previous tick cannot spread into physics, reconciliation or collision.
        method_18799(finiteMountedMotion(method_18798()));
        // While the departure hop is flagged, the ridden travel step is skipped entirely so the
        // hop's own motion is not overwritten by rider input or flight physics.
        if (field_6011.method_12789(MOUNTED_DEPARTURE_HOP)) return;
        super.method_49481(pPlayer, pTravelVector);
        // On the client only the locally controlled copy continues; other clients' copies keep the
        // motion they receive and never run rider physics.
        if (method_37908().field_9236 && !method_5787()) return;
        // Ridden control replaces AI steering: the target, path and move-control goal are cleared
        // each tick so they cannot pull against the rider.
        method_5980(null);
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
        setAiFlightActive(false);
        // Flight needs a life stage allowed to fly and no lava contact. The server also requires
        // that the rider may control the ride, while the client assumes eligibility and leaves the
        // final say to the server.
        boolean flightEligible = DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())
                && !method_5771()
                && (method_37908().field_9236 || canOwnerControlRide(pPlayer));
        // Only the server switches flight off, so the flag is never cleared by a client-side
        // eligibility guess.
        if (!method_37908().field_9236 && isMountedFlightActive() && !flightEligible) setMountedFlightActive(false);
        if (isMountedFlightActive() && flightEligible) {
            // While the plasma action is shown, the sampled release direction is kept for head
            // aim; otherwise the sample is dropped so an old shot direction cannot steer a later
            // hover.
            boolean presentingRangedRelease = getAction() == ActionState.PLASMA;
            class_243 rangedReleaseAimDirection = presentingRangedRelease
                    ? mountedRangedReleaseAimDirection
                    : class_243.field_1353;
            if (!presentingRangedRelease) clearMountedRangedAimSample();
            int takeoffTicks = field_6011.method_12789(MOUNTED_TAKEOFF_TICKS);
            DragonFlightProfile profile = mountedFlightProfile();
            class_243 motion = finiteMountedMotion(method_18798());
            mountedFlightPhysicsState = mountedFlightPhysicsState.withVelocity(
                    motion.field_1352, motion.field_1351, motion.field_1350);
            // Touchdown counts as supported on solid ground or on the contact flag field_36331, so
            // contact reported either way can end flight.
            boolean supportedTouchdown = method_24828() || field_36331;
            DragonFlightEnvironment environment = new DragonFlightEnvironment(
                    supportedTouchdown,
                    method_5816(),
                    field_5976,
                    field_5992,
                    takeoffTicks > 0,
                    mountedGroundClearance()
            ).withLaunchHover(
                    isMountedLaunchHoverActive(),
                    field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y),
                    method_23318()
            ).withWaterExitProtection(mountedWaterExitProtected());
            // The client first reconciles its predicted state with the flight session. A hard
            // reset snaps the position, and the landing frame is kept only when it is allowed to
            // survive that correction. Otherwise the move goes through the reconciliation mover
            // and its accepted state is used.
            if (method_37908().field_9236) {
                var correction = MountedFlightSessionRegistry.reconcileLocal(
                        this,
                        profile,
                        method_37908().method_27983().method_29177().toString(),
                        new FlightVector(method_23317(), method_23318(), method_23321()),
                        mountedFlightPhysicsState,
                        environment,
                        getMountedDiveEnergy(),
                        true
                );
                DragonFlightState correctedState = correction.state();
                if (correction.hardReset()) {
                    if (!mountedLandingFrame.retainForCorrection(
                            correction.resetReason(), correction.errorBeforeBlocks())) {
                        mountedAnatomy = null;
                        mountedLandingFrame.clear();
                    }
                    method_5814(correction.position().x(), correction.position().y(), correction.position().z());
                } else {
                    var accepted = MountedFlightReconciliationMover.moveTo(
                            this, correction.position(), correctedState);
                    correctedState = accepted.state();
                }
                mountedFlightPhysicsState = correctedState;
                mountedFlightTelemetry = mountedFlightTelemetry.reconciledTo(correctedState);
                motion = new class_243(
                        correctedState.velocityX(),
                        correctedState.velocityY(),
                        correctedState.velocityZ()
                );
                method_18799(motion);
            }
            // The server takes the input stamped with the current world time (never negative) as
            // the authoritative command. The client takes its local input, and both fall back to
            // neutral input.
            DragonFlightInput input = method_37908().field_9236
                    ? MountedFlightSessionRegistry.localInput(this, DragonFlightInput.neutral(0L))
                    : MountedFlightSessionRegistry.serverMovementInput(this,
                    Math.max(0L, method_37908().method_8510()),
                    DragonFlightInput.neutral(0L),
                    mountedFlightPhysicsState);
            boolean moving = input.hasControlIntent();
            // An ascend command overrides any sit-landing in progress and resets the dive ratchet,
            // so climbing never keeps descent or dive state.
            if (input.ascending()) {
                field_6011.method_12778(MOUNTED_SIT_LANDING, false);
                mountedLandingFrame.clear();
                mountedDivePeakPitch = 0.0F;
            }
            // When the launch hover no longer keeps its target height, the hover ends. Takeoff
            // ticks are also zeroed when airborne, so the takeoff grace does not linger mid-air.
            if (isMountedLaunchHoverActive() && !NightFuryLaunchHover.retainTarget(
                    true,
                    input,
                    method_23318(),
                    field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y),
                    mountedWaterExitProtected()
            )) {
                field_6011.method_12778(MOUNTED_LAUNCH_HOVER, false);
                if (!supportedTouchdown) {
                    field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
                    takeoffTicks = 0;
                }
            }
            // The environment is rebuilt because the hover and takeoff flags may have changed
            // above. The ground clearance measured earlier is reused instead of sampled again.
            environment = new DragonFlightEnvironment(
                    supportedTouchdown,
                    method_5816(),
                    field_5976,
                    field_5992,
                    takeoffTicks > 0,
                    environment.groundClearance()
            ).withLaunchHover(
                    isMountedLaunchHoverActive(),
                    field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y),
                    method_23318()
            ).withWaterExitProtection(mountedWaterExitProtected());
            field_6011.method_12778(MOUNTED_MOTION_ACTIVE, moving);
            // A sit-landing takes over the tick only once takeoff is finished, there is no control
            // intent and no launch hover. The flare starts within 4 blocks of the ground.
            if (field_6011.method_12789(MOUNTED_SIT_LANDING)) {
                method_24346(false);
                if (takeoffTicks <= 0 && !moving && !isMountedLaunchHoverActive()) {
                    sitLandingDescending = true;
                    mountedLandingFlare = environment.nearGround(4.0);
                    tickMountedSitLanding();
                    // The landing step may have ended flight, so the attitude is updated only
                    // while flight is still active. Pitch comes from the body forward vector,
                    // clamped to [-1, 1] before asin so rounding cannot give NaN.
                    if (isMountedFlightActive()) {
                        class_243 landingMotion = finiteMountedMotion(method_18798());
                        DragonFlightState landingState = mountedFlightPhysicsState.withVelocity(
                                landingMotion.field_1352,
                                landingMotion.field_1351,
                                landingMotion.field_1350);
                        landingState = MountedLandingAttitude.step(
                                landingState,
                                new FlightVector(
                                        landingMotion.field_1352,
                                        landingMotion.field_1351,
                                        landingMotion.field_1350),
                                mountedLandingFlare);
                        // Only the server acknowledges the input sequence, so the client can
                        // discard predictions the server has already applied.
                        if (!method_37908().field_9236) {
                            landingState = landingState.withAcknowledgedInputSequence(input.sequence());
                        }
                        mountedFlightPhysicsState = landingState;
                        mountedFlightTelemetry = mountedFlightTelemetry.reconciledTo(landingState);
                        FlightVector landingForward = landingState.bodyToWorld().forward();
                        method_5710(landingState.headingDegrees(), (float) Math.toDegrees(
                                Math.asin(Math.clamp(-landingForward.y(), -1.0, 1.0))));
                        field_6283 = method_36454();
                        field_6241 = method_36454();
                    }
                    return;
                }
            }
            clearSitLandingTransition();
            // Touchdown is decided only on the server and never during takeoff ticks, so launching
            // from the ground does not land again at once.
            if (!method_37908().field_9236
                    && takeoffTicks <= 0
                    && hasMountedTouchdownContact(motion)) {
                finishMountedTouchdown(false);
                return;
            }
            FlightVector physicalForward = mountedFlightPhysicsState.bodyToWorld().forward();
            float riderPitch = (float) Math.toDegrees(Math.asin(Math.clamp(-physicalForward.y(), -1.0, 1.0)));
            // A non-finite previous pitch gives a delta of 0 instead of carrying NaN into the
            // flight-state rules.
            float pitchDelta = Float.isFinite(previousMountedRiderPitch)
                    ? riderPitch - previousMountedRiderPitch
                    : 0.0F;
            var previousState = getMountedFlightState();
            // During a dive the peak pitch only ratchets up. Outside recovery glide, a pitch that
            // would start a dive re-seeds the peak from the current pitch.
            if (previousState == NightFuryFlightRules.MountedFlightState.DIVE) {
                mountedDivePeakPitch = Math.max(mountedDivePeakPitch, riderPitch);
            } else if (previousState != NightFuryFlightRules.MountedFlightState.RECOVERY_GLIDE
                    && NightFuryFlightRules.shouldEnterMountedDive(riderPitch, (float) input.throttle())) {
                mountedDivePeakPitch = riderPitch;
            }
            var flightState = input.ascending() ? NightFuryFlightRules.MountedFlightState.FLIGHT :
                    NightFuryFlightRules.nextMountedFlightState(
                            previousState,
                            riderPitch,
                            (float) input.throttle(),
                            mountedDivePeakPitch,
                            pitchDelta,
                            getMountedDiveEnergy(),
                            motion.field_1351,
                            motion.method_1033(),
                            profile.cruiseSpeed(),
                            takeoffTicks > 0
                    );
            if (flightState == NightFuryFlightRules.MountedFlightState.DIVE
                    && previousState != NightFuryFlightRules.MountedFlightState.DIVE) {
                // The ratchet must start from the downward pitch that actually triggered the dive.
                mountedDivePeakPitch = riderPitch;
            }
            // Takeoff stores a pitch of 0, so the first free-flight tick measures its pitch delta
            // from level rather than from the launch attitude.
            previousMountedRiderPitch = takeoffTicks > 0 ? 0.0F : riderPitch;
            field_6011.method_12778(MOUNTED_FLIGHT_STATE, (byte) flightState.ordinal());
            float diveEnergy = NightFuryFlightRules.nextMountedDiveEnergy(
                    getMountedDiveEnergy(),
                    flightState,
                    field_6011.method_12789(MOUNTED_DIVE_RAMP_TICKS),
                    motion.field_1351
            );
            field_6011.method_12778(MOUNTED_DIVE_ENERGY, diveEnergy);
            if (!method_37908().field_9236
                    && previousState == NightFuryFlightRules.MountedFlightState.DIVE
                    && flightState == NightFuryFlightRules.MountedFlightState.RECOVERY_GLIDE) {
                // The recovery cue plays on the server only, on the dive to recovery-glide
                // transition. Pitch rises with dive energy, for example 0.92 + 0.5 * 0.18 = 1.01.
                playSpeciesSound(
                        DragonSoundCue.DIVE_RECOVERY,
                        class_3419.field_15254,
                        0.45F,
                        0.92F + diveEnergy * 0.18F
                );
            }
            float wingTarget = NightFuryFlightRules.mountedWingOpennessTarget(riderPitch, flightState);
            field_6011.method_12778(MOUNTED_WING_OPENNESS,
                    NightFuryFlightRules.nextMountedWingOpenness(
                            field_6011.method_12789(MOUNTED_WING_OPENNESS), wingTarget));
            boolean diving = flightState == NightFuryFlightRules.MountedFlightState.DIVE;
            boolean recovering = flightState == NightFuryFlightRules.MountedFlightState.RECOVERY_GLIDE;
            boolean climbing = !recovering && NightFuryFlightRules.shouldUseMountedClimb(
                    riderPitch, (float) input.throttle());
            // Flight disables gravity and resets fall distance, so descending in flight never
            // builds up fall damage.
            method_5875(true);
            method_6100(false);
            field_6017 = 0.0F;
            method_5728(input.sprinting());
            // The heading before integration is kept so the bank can follow this tick's bounded
            // turn rate.
            float oldHeading = mountedFlightPhysicsState.headingDegrees();
            var integrated = DragonFlightIntegrator.step(
                    profile,
                    mountedFlightPhysicsState,
                    input,
                    environment,
                    diveEnergy
            );
            DragonFlightState nextState = integrated.state();
            if (method_37908().field_9236) {
                MountedFlightSessionRegistry.completeLocalGazeStep(
                        this, profile, input, environment, diveEnergy, nextState);
            }
            if (!method_37908().field_9236) nextState = nextState.withAcknowledgedInputSequence(input.sequence());
            mountedFlightPhysicsState = nextState;
            // Gaze is only synced for the base dragon type and not while a ranged release fixes
            // the head aim.
            if (method_5864() == BDAEntities.DRAGON.get() && !presentingRangedRelease) {
                NightFuryMountedLook.Aim gaze = NightFuryMountedLook.aim(
                        nextState.bodyToWorld(),
                        input.worldAimDirection(nextState.bodyToWorld())
                );
                field_6011.method_12778(MOUNTED_AIM_YAW, gaze.yaw());
                field_6011.method_12778(MOUNTED_AIM_PITCH, gaze.pitch());
            }
            mountedFlightTelemetry = integrated.telemetry().reconciledTo(nextState);
            if (takeoffTicks > 0 && !method_37908().field_9236) {
                field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, takeoffTicks - 1);
            }
            float turnRate = NightFuryFlightRules.boundedMountedHeadingDeltaDegrees(
                    oldHeading, nextState.headingDegrees());
            // Intentional hover means ascending, or brake-hover progress when the profile supports
            // it. It holds body pitch at 0, stops the bank from following the turn, and lets the
            // head aim on its own.
            boolean intentionalMountedHover = input.ascending()
                    || (profile.controlPolicy().supportsIntentionalBrakeHover()
                    && nextState.hoverProgress() > 0.0);
            // Banking is only applied after takeoff and outside intentional hover.
            updateMountedBank(turnRate, takeoffTicks <= 0 && !intentionalMountedHover);
            class_243 nextMotion = new class_243(
                    nextState.velocityX(),
                    nextState.velocityY(),
                    nextState.velocityZ()
            );
            method_18799(nextMotion);
            // Outside hover, body pitch eases toward the rider-derived target by 32% of the gap
            // each tick.
            method_5710(nextState.headingDegrees(), intentionalMountedHover ? 0.0F : class_3532.method_16439(
                    0.32F,
                    method_36455(),
                    NightFuryFlightRules.mountedBodyPitch(riderPitch)
            ));
            field_6283 = method_36454();
            if (intentionalMountedHover) {
                // A stored release direction counts only when its squared length exceeds 1e-7.
                // Otherwise the head follows the input's world aim.
                FlightVector hoverAim = rangedReleaseAimDirection.method_1027() > 1.0e-7
                        ? new FlightVector(
                                rangedReleaseAimDirection.field_1352,
                                rangedReleaseAimDirection.field_1351,
                                rangedReleaseAimDirection.field_1350)
                        : input.worldAimDirection(nextState.bodyToWorld());
                field_6259 = field_6241;
                field_6241 = DragonAirborneHandoffRules.headAimYawDegrees(
                        method_36454(), hoverAim.x(), hoverAim.z());
            } else {
                field_6241 = method_36454();
            }
            // Presentation priority: launch hover, dive, recovery, then hover (intentional, or
            // progress at least 0.62 with speed at most 1.35 times hover entry speed), then
            // powered flight, then forward flight with a horizontal flow threshold of 0.04.
            if (isMountedLaunchHoverActive()) setFlightPresentation(FlightPresentation.HOVER);
            else if (diving) setFlightPresentation(FlightPresentation.DIVE);
            else if (recovering) setFlightPresentation(FlightPresentation.RECOVERY_GLIDE);
            else if (intentionalMountedHover
                    || (nextState.hoverProgress() >= 0.62
                    && nextState.speed() <= profile.hoverEntrySpeed() * 1.35)) {
                setFlightPresentation(FlightPresentation.HOVER);
            } else if (isMountedBoostActive() || climbing
                    || nextState.stallProgress() > 0.2) {
                setFlightPresentation(FlightPresentation.FLY);
            } else {
                boolean forwardFlow = nextMotion.method_37268() >= 0.04;
                setFlightPresentation(forwardFlightPresentation(forwardFlow, nextMotion));
            }
            return;
        }
        method_5875(false);
        method_6100(false);
        // Ground input counts as intent only above 0.05 on the strafe or forward axis, so stick
        // noise does not turn or animate the dragon.
        boolean groundMotionIntent = Math.abs(pTravelVector.field_1352) > 0.05
                || Math.abs(pTravelVector.field_1350) > 0.05;
        float groundHeading = DragonMountedGroundTravelRules.groundHeading(
                method_36454(), pPlayer.method_36454(), groundMotionIntent);
        // The base dragon turns gradually toward the rider's yaw, using the previous travel
        // distance and its width, and holds its heading when there is no intent.
        if (method_5864() == BDAEntities.DRAGON.get()) {
            groundHeading = groundMotionIntent
                    ? DragonGroundTurning.heading(
                            method_36454(), pPlayer.method_36454(),
                            previousGroundTravelDistance, method_17681())
                    : method_36454();
        }
        // A stationary ranged shot turns the body toward the look direction. On the server this
        // uses the authoritative rider look instead of the rider's reported view.
        boolean turningForShot = !groundMotionIntent && isMountedRangedAttackTurning();
        groundHeading = DragonGroundCollision.clearHeading(this, groundHeading);
        method_5710(groundHeading, 0.0F);
        field_6283 = method_36454();
        field_6241 = method_5864() == BDAEntities.DRAGON.get() || turningForShot
                ? pPlayer.method_36454() : method_36454();
        if (turningForShot) {
            turnMountedGroundShotHeading(
                    !method_37908().field_9236 && pPlayer instanceof class_3222 rider
                            ? mountedAuthoritativeLook(rider) : pPlayer.method_5720());
        }
        method_5728(isMountedGroundRunning(pPlayer));
        field_6011.method_12778(MOUNTED_MOTION_ACTIVE, groundMotionIntent);
        updateMountedRest(groundMotionIntent || turningForShot);
        boolean bankExit = tryMountedWaterBankExit(pTravelVector);
        if (method_5816() && !bankExit) applyMountedWaterFloat();
        // On land, upward velocity is dropped, so ground riding cannot climb unless a bank exit
        // has taken over.
        if (!method_5816() && !bankExit) {
            class_243 motion = finiteMountedMotion(method_18798());
            if (motion.field_1351 > 0.0) method_18800(motion.field_1352, 0.0, motion.field_1350);
        }
    }

    /**
     * Steers the ridden dragon toward a detected bank when leaving water, and keeps following it
     * for a short handoff window after leaving the water. Returns whether the motion was taken over.
     */
    private boolean tryMountedWaterBankExit(class_243 pRiddenInput) {
        boolean inWater = method_5816();
        float forwardInput = (float) pRiddenInput.field_1350;
        boolean substantialSupport = hasSubstantialGroundSupport();
        // Firm ground ends any bank exit at once.
        if (substantialSupport) {
            clearMountedWaterBankExit();
            return false;
        }
        boolean hasBankIntent = inWater
                ? DragonMountedGroundTravelRules.shouldAttemptWaterBankExit(true, forwardInput)
                : DragonMountedGroundTravelRules.shouldContinueWaterBankExit(
                mountedWaterBankTarget != null,
                substantialSupport,
                mountedWaterBankHandoffTicks,
                forwardInput
        );
        if (!hasBankIntent) {
            clearMountedWaterBankExit();
            return false;
        }
        class_243 localSteering = new class_243(pRiddenInput.field_1352, 0.0, pRiddenInput.field_1350);
        // Steering input with squared length below 1e-5 has no direction to project, so the exit
        // is cancelled.
        if (localSteering.method_1027() < 1.0e-5) {
            clearMountedWaterBankExit();
            return false;
        }
        // Rider-local input is rotated into world space by the negative yaw in radians.
        class_243 worldSteering = localSteering
                .method_1029()
                .method_1024(-method_36454() * ((float) Math.PI / 180.0F));
        if (inWater) {
            // The bank is searched 12 blocks ahead along the steering direction. A new hit
            // replaces the target, and a miss keeps the earlier one.
            class_243 detectedBank = findMountedWaterBankExit(
                    method_19538().method_1019(worldSteering.method_1021(12.0)));
            if (detectedBank != null) mountedWaterBankTarget = detectedBank;
            if (mountedWaterBankTarget == null) return false;
            // While in water the handoff window resets to 60 ticks. Out of water it counts down,
            // and the continue rule decides when it runs out.
            mountedWaterBankHandoffTicks = 60;
        } else {
            mountedWaterBankHandoffTicks--;
        }
        class_243 bank = mountedWaterBankTarget;
        if (bank == null) return false;
        class_243 bankOffset = new class_243(bank.field_1352 - method_23317(), 0.0, bank.field_1350 - method_23321());
        double bankDistance = bankOffset.method_1033();
        // Abandon the exit once the bank is reached or the rider steers away from it.
        if (bankDistance < 1.0e-5 || bankOffset.method_1021(1.0 / bankDistance).method_1026(worldSteering) <= 0.0) {
            clearMountedWaterBankExit();
            return false;
        }
        // Horizontal speed aims at 0.2 toward the bank. Vertical speed aims at 0.18 when climbing
        // the bank edge and otherwise at the float target. Each axis is accelerated and then
        // bounded together.
        class_243 targetHorizontal = bankOffset.method_1021(0.2 / bankDistance);
        class_243 current = finiteMountedMotion(method_18798());
        boolean applyClimb = DragonMountedGroundTravelRules.shouldApplyWaterBankClimb(
                field_5976, inWater, bankDistance, method_17681());
        double targetVertical = applyClimb ? 0.18 : mountedWaterFloatTarget();
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1352, targetHorizontal.field_1352),
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1351, targetVertical),
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1350, targetHorizontal.field_1350)
        );
        method_18800(bounded.x(), bounded.y(), bounded.z());
        method_6100(applyClimb);
        return true;
    }

    /**
     * Only vertical speed is steered toward the float level. Horizontal components pass through
     * untouched apart from the shared bound.
     */
    private void applyMountedWaterFloat() {
        class_243 current = finiteMountedMotion(method_18798());
        double vertical = NightFuryFlightRules.acceleratedWaterComponent(
                current.field_1351, mountedWaterFloatTarget());
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                current.field_1352, vertical, current.field_1350);
        method_18800(bounded.x(), bounded.y(), bounded.z());
        method_6100(false);
    }
}
