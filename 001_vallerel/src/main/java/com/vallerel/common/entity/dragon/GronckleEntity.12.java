package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603,
        DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost,
        DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {

    private enum Action { NONE, BITE, EAT, FIRE, BONDING }

    private static final class_2940<Byte> REST =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Boolean> RANGED_ALIGNING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> AI_FLYING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private final DragonMountedRest mountedRest = new DragonMountedRest();
    private static final class_2940<Boolean> MOUNTED_RESTING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> MOUNTED_LANDING_ACTIVE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    private int restTicks;
    private class_243 mountedRangedReleaseAimDirection = class_243.field_1353;

    private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0D, 0.0D, 0.0D, 0.0F);

    private DragonFlightTelemetry mountedFlightTelemetry = DragonFlightTelemetry.idle();

    private static final double[] MOUNTED_GROUND_CLEARANCE_PROBES = {0.5D, 1.0D, 2.0D, 4.0D, 8.0D};

    @Override
    protected void method_49481(class_1657 player, class_243 travelVector) {
        // Motion is sanitised before anything else so that non-finite or runaway velocity never
        // reaches the flight state below.
        this.method_18799(finiteMotion(this.method_18798()));

        // During the departure hop, even the base travel step is skipped, so the hop's own motion
        // is left untouched.
        if (this.field_6011.method_12789(MOUNTED_DEPARTURE_HOP)) {
            return;
        }

        super.method_49481(player, travelVector);

        // On a client that does not control this entity, only the base travel runs; all
        // rider-driven state below is left to the controlling side.
        if (this.method_37908().field_9236 && !this.method_5787()) {
            return;
        }

        // Passenger movement must cancel autonomy and ordinary ground pathing.
        this.method_5980(null);
        this.method_5942().method_6340();
        this.method_5962().method_6239(this.method_23317(), this.method_23318(), this.method_23321(), 0.0D);
        this.restTicks = 0;
        this.field_6011.method_12778(REST, (byte) 0);
        this.field_6011.method_12778(AI_FLYING, false);

        boolean flying = DragonLifeStageRules.canUseMountedFlight(this.getDragonLifeStage())
                && !this.method_5771();
        // The client skips the owner check and trusts its local session; only the server can
        // revoke mounted flight.
        boolean ownerFlightAuthorized = flying && (this.method_37908().field_9236 || this.canOwnerRide(player));
        if (!this.method_37908().field_9236 && this.isMountedFlightActive() && !ownerFlightAuthorized) {
            this.setMountedFlightActive(false);
        }

        if (this.isMountedFlightActive() && ownerFlightAuthorized) {
            boolean rangedRelease = this.getAction() == Action.FIRE;
            class_243 releaseAim = rangedRelease
                    ? this.mountedRangedReleaseAimDirection
                    : class_243.field_1353;
            if (!rangedRelease) {
                this.clearMountedRangedAimSample();
            }
            int takeoffTicks = this.field_6011.method_12789(MOUNTED_TAKEOFF_TICKS);
            DragonFlightProfile mountedProfile = this.mountedFlightProfile();
            class_243 currentMotion = finiteMotion(this.method_18798());
            // The physics state takes the live velocity first, so collisions and outside pushes
            // since the last step are not overwritten by stale values.
            this.mountedFlightPhysicsState = this.mountedFlightPhysicsState.withVelocity(
                    currentMotion.field_1352, currentMotion.field_1351, currentMotion.field_1350);
            DragonFlightEnvironment environment = new DragonFlightEnvironment(this.hasSubstantialGroundSupport()
                    || this.method_24828() || this.field_36331, this.method_5816(), this.field_5976,
                    this.field_5992, takeoffTicks > 0, this.mountedGroundClearance())
                    .withLaunchHover(this.isMountedLaunchHoverActive(),
                            this.field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y), this.method_23318());
            // The client reconciles with the session before integrating. A hard reset snaps the
            // position, while a soft correction moves through the world and may change the
            // corrected state.
            if (this.method_37908().field_9236) {
                var correction = MountedFlightSessionRegistry.reconcileLocal(this, mountedProfile,
                        this.method_37908().method_27983().method_29177().toString(),
                        new FlightVector(this.method_23317(), this.method_23318(), this.method_23321()),
                        this.mountedFlightPhysicsState, environment, 0.0D, true);
                DragonFlightState correctedState = correction.state();
                if (correction.hardReset()) {
                    this.method_5814(correction.position().x(), correction.position().y(), correction.position().z());
                } else {
                    MountedFlightReconciliationMover.Result corrected = MountedFlightReconciliationMover.moveTo(
                            this, correction.position(), correctedState);
                    correctedState = corrected.state();
                }
                this.mountedFlightPhysicsState = correctedState;
                this.mountedFlightTelemetry = this.mountedFlightTelemetry.reconciledTo(correctedState);
                currentMotion = new class_243(correctedState.velocityX(),
                        correctedState.velocityY(), correctedState.velocityZ());
                this.method_18799(currentMotion);
            }

            // Touchdown is ignored while the takeoff grace lasts.
            if (!this.method_37908().field_9236 && takeoffTicks <= 0
                    && this.hasMountedTouchdownContact(currentMotion)) {
                this.finishMountedTouchdown();
                return;
            }

            DragonFlightInput flightInput = this.method_37908().field_9236
                    ? MountedFlightSessionRegistry.localInput(this, DragonFlightInput.neutral(0L))
                    : MountedFlightSessionRegistry.serverMovementInput(this,
                    Math.max(0L, this.method_37908().method_8510()),
                    DragonFlightInput.neutral(0L), this.mountedFlightPhysicsState);
            // Jumping is a deliberate request to resume controlled height after a guided landing.
            if (flightInput.ascending()) {
                this.field_6011.method_12778(MOUNTED_LANDING_ACTIVE, false);
            }
            boolean launchHoverCommandPreserved = !this.isMountedLaunchHoverActive()
                    || com.vallerel.common.entity.dragon.NightFuryLaunchHover.retainTarget(true, flightInput,
                    this.method_23318(), this.field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y), false);
            // When the hover target is dropped, the flag is cleared before the environment is
            // rebuilt, so the integrator sees the updated hover and takeoff state.
            if (this.isMountedLaunchHoverActive() && !launchHoverCommandPreserved) {
                this.field_6011.method_12778(MOUNTED_LAUNCH_HOVER, false);
                // Without ground beneath, the takeoff grace ends together with the hover.
                if (!environment.substantialGroundSupport()) {
                    this.field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
                    takeoffTicks = 0;
                }
            }
            // The environment is rebuilt because the hover flag and takeoff ticks may have
            // changed; the ground support and clearance values from the first sampling are reused.
            environment = new DragonFlightEnvironment(environment.substantialGroundSupport(), this.method_5816(),
                    this.field_5976, this.field_5992, takeoffTicks > 0, environment.groundClearance())
                    .withLaunchHover(this.isMountedLaunchHoverActive(),
                            this.field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y), this.method_23318());
            this.method_5875(true);
            this.method_6100(false);
            this.method_5728(flightInput.sprinting());
            this.field_6017 = 0.0F;
            var flightStep = DragonFlightIntegrator.step(mountedProfile,
                    this.mountedFlightPhysicsState, flightInput, environment, 0.0D);
            DragonFlightState nextFlightState = flightStep.state();
            if (this.method_37908().field_9236) {
                MountedFlightSessionRegistry.completeLocalGazeStep(this, mountedProfile, flightInput, environment,
                        0.0D, nextFlightState);
            }
            // Only the server stamps the acknowledged input sequence, letting the client match
            // corrections to the inputs it sent.
            if (!this.method_37908().field_9236) {
                nextFlightState = nextFlightState.withAcknowledgedInputSequence(flightInput.sequence());
            }
            // A guided landing eases horizontal speed and shapes the vertical speed.
            if (this.field_6011.method_12789(MOUNTED_LANDING_ACTIVE) && takeoffTicks <= 0) {
                double guidedLandingVertical = GronckleMountedFlightRules
                        .landingVerticalVelocity(nextFlightState.velocityY());
                nextFlightState = nextFlightState.withVelocity(
                        nextFlightState.velocityX() * 0.985D, guidedLandingVertical,
                        nextFlightState.velocityZ() * 0.985D);
            }
            this.mountedFlightPhysicsState = nextFlightState;
            this.mountedFlightTelemetry = flightStep.telemetry().reconciledTo(nextFlightState);
            // The takeoff counter counts down only on the server; the client reads the synced
            // value.
            if (takeoffTicks > 0 && !this.method_37908().field_9236) {
                this.field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, takeoffTicks - 1);
            }
            class_243 stepMotion = new class_243(nextFlightState.velocityX(),
                    nextFlightState.velocityY(), nextFlightState.velocityZ());
            this.method_18799(stepMotion);

            // The && chain binds tighter than ||. Ascending or launch hover forces passive hover
            // on their own; otherwise it needs no takeoff, no guided landing and passive controls.
            boolean passiveHover = flightInput.ascending() || this.isMountedLaunchHoverActive()
                    || takeoffTicks <= 0 && !this.field_6011.method_12789(MOUNTED_LANDING_ACTIVE)
                    && GronckleMountedFlightRules.usesPassiveHoverControls(nextFlightState, flightInput);
            float rangedRenderPitch = 0.22F;
            // In passive hover the pitch is held level. Otherwise it moves 22% of the way toward
            // the rider pitch, clamped to -28..34 degrees.
            this.method_5710(nextFlightState.headingDegrees(), passiveHover ? 0.0F
                    : class_3532.method_16439(rangedRenderPitch, this.method_36455(),
                    class_3532.method_15363(flightInput.riderPitchDegrees(), -28.0F, 34.0F)));
            this.field_6283 = this.method_36454();

            // While hovering, the head follows the sampled ranged aim if there is one, else the rider's aim.
            if (passiveHover) {
                // A ranged aim sample shorter than about 3e-4 counts as absent.
                FlightVector hoverAim = releaseAim.method_1027() > 1.0E-7D
                        ? new FlightVector(releaseAim.field_1352, releaseAim.field_1351, releaseAim.field_1350)
                        : flightInput.worldAimDirection(nextFlightState.bodyToWorld());
                this.field_6259 = this.field_6241;
                this.field_6241 = DragonAirborneHandoffRules.headAimYawDegrees(this.method_36454(),
                        hoverAim.x(), hoverAim.z());
            } else {
                // Ordinary airborne steering gives the renderer a neutral body-relative gaze.
                this.field_6241 = this.method_36454();
            }
            // The first matching case wins, so ascending or launch hover shows HOVER even while
            // takeoff ticks remain.
            if (flightInput.ascending() || this.isMountedLaunchHoverActive()) {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.HOVER);
            } else if (takeoffTicks > 0) {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.TAKEOFF);
            } else if (this.field_6011.method_12789(MOUNTED_LANDING_ACTIVE)) {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.DESCEND);
            } else if (passiveHover) {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.HOVER);
            } else {
                this.setFlightPhase(GronckleFlightRules.FlightPhase.CRUISE);
            }
            return;
        }

        this.setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        this.method_5875(false);
        this.method_6100(false);

        DragonMountedGroundTravelRules.GroundInput groundInput = DragonMountedGroundTravelRules.groundInput(
                player.field_6212, player.field_6250, player.method_5624());
        boolean rideMoving = groundInput.moving();
        boolean rangedRelease = this.field_6011.method_12789(RANGED_ALIGNING)
                || this.getAction() == Action.FIRE;
        // While aiming a ranged release, the body heading ignores rider movement and turning is
        // handled by the artillery heading instead.
        float targetYaw = DragonMountedGroundTravelRules.groundHeading(
                this.method_36454(), player.method_36454(), rideMoving && !rangedRelease);
        this.method_5710(targetYaw, 0.0F);
        this.field_6283 = this.method_36454();
        if (rangedRelease) {
            // The server uses the rider's authoritative look; the client uses the local player's
            // look.
            this.turnMountedArtilleryHeading(!this.method_37908().field_9236
                    && player instanceof class_3222 rider
                    ? mountedAuthoritativeLook(rider) : player.method_5720());
        } else if (rideMoving) {
            // Moving without aiming keeps the head in line with the body.
            this.field_6241 = this.method_36454();
        }

        this.method_24346(false);
        this.method_6179(false);
        boolean mountedTravelling = rideMoving || rangedRelease;
        if (!this.method_37908().field_9236) {
            if (rangedRelease) {
                this.mountedRest.wake();
            }
            // Rest is updated only on the server. Moving faster than 0.025 blocks per tick
            // (0.000625 squared) counts as motion.
            boolean resting = this.mountedRest.tick(this.hasAutonomousLandingSupport()
                            && !this.method_5816(), mountedTravelling,
                    this.method_18798().method_37268() > 0.000625D, this.getCommand());
            this.field_6011.method_12778(MOUNTED_RESTING, resting);
        }
        this.method_5728(this.isMountedGroundRunning(player));
        // On the ground a rider cannot make the dragon rise.
        class_243 groundMotion = this.method_18798();
        // Only upward motion is removed; falling is kept.
        if (groundMotion.field_1351 > 0.0D) {
            this.method_18800(groundMotion.field_1352, 0.0D, groundMotion.field_1350);
        }
    }

    protected class_243 method_49482(class_1657 player, class_243 fallback) {
        // The conditions match the flight branch of the travel step, so the input handed to the
        // base class agrees with the mode actually used.
        if (this.isMountedFlightActive() && !this.method_5771()
                && (this.method_37908().field_9236 || this.canOwnerRide(player))) {
            DragonFlightInput input = DragonFlightInput.fromRider(
                    this.mountedFlightProfile().controlPolicy(), player.method_36454(), player.method_36455(),
                    player.field_6212, player.field_6250, player.method_5624());
            // Forward is throttle minus reverse throttle; vertical input is always zero here and
            // comes from the flight step.
            return new class_243(input.lateralThrust(), 0.0D, input.throttle() - input.reverseThrottle());
        }
        DragonMountedGroundTravelRules.GroundInput input = DragonMountedGroundTravelRules.groundInput(
                player.field_6212, player.field_6250, player.method_5624());
        return new class_243(input.strafe(), 0.0D, input.forward());
    }

    protected float method_49485(class_1657 player) {
        // In flight the speed comes from the profile's cruise speed and ignores the movement
        // attribute.
        if (this.isMountedFlightActive()) {
            return (float) this.mountedFlightProfile().cruiseSpeed();
        }
        return DragonMountedGroundTravelRules.gronckleSpeed(
                this.method_45325(class_5134.field_23719),
                this.isMountedGroundRunning(player));
    }

    private boolean isMountedGroundRunning(class_1657 player) {
        return DragonMountedGroundTravelRules.groundInput(
                player.field_6212, player.field_6250, player.method_5624()).running();
    }

    public boolean method_48155() {
        return this.method_31483() instanceof class_1657 player && this.canOwnerControlGroundRide(player);
    }

    @Override
    @Nullable
    public class_1309 method_5642() {
        return this.method_31483() instanceof class_1657 player && this.canOwnerControlGroundRide(player)
                ? player : null;
    }

    @Override
    protected void method_5627(class_1297 passenger) {
        // This is read before the base call adds the passenger, so it is true only for the first
        // rider.
        boolean firstPassenger = !this.method_5782();
        // The sit pose is sampled before mounting, since the handling below clears it.
        boolean preservedGenuineSit = this.isGenuinelySittingPose();
        super.method_5627(passenger);
        // Later passengers, and clients without control, leave the rest and sit state unchanged.
        if (!firstPassenger || this.method_37908().field_9236 && !this.method_5787()) {
            return;
        }

        this.method_24346(false);
        this.method_6179(false);
        this.restTicks = 0;
        this.field_6011.method_12778(REST, (byte) 0);
        if (!this.method_37908().field_9236) {
            // A sitting-looking dragon only stays sitting if it already owned a safe command-AI sit.
            this.field_6011.method_12778(MOUNTED_RESTING, this.mountedRest.mount(
                    preservedGenuineSit && this.hasAutonomousLandingSupport()
                            && !this.method_5816() && !this.isMountedFlightActive(),
                    this.getCommand()));
        }
    }

    @Override
    protected void method_5793(class_1297 passenger) {
        // This is compared before the base call removes the passenger, while the controller is
        // still known.
        boolean controllerRemoved = this.method_31483() == passenger;
        boolean controlledAirDismount = controllerRemoved && this.isMountedFlightActive()
                && !this.hasSubstantialGroundSupport() && !this.method_24828()
                && !this.method_5816() && !this.method_5771();
        // The motion is captured before removal, because the base removal may change it.
        class_243 riderHandoffMotion = finiteMotion(this.method_18798());
        super.method_5793(passenger);
        if (this.method_37908().field_9236) {
            return;
        }

        if (controllerRemoved) {
            this.setMountedFlightActive(false);
        }
        // Removing a non-controlling passenger while others remain changes nothing else.
        if (!controllerRemoved && this.method_5782()) {
            return;
        }

        this.mountedRest.wake();
        this.field_6011.method_12778(MOUNTED_RESTING, false);
        this.method_5875(false);
        this.method_6100(false);
        this.method_5728(false);
        if (controlledAirDismount) {
            // Keep part of the flight momentum for the dragon and rider, then start a controlled descent.
            this.method_18800(riderHandoffMotion.field_1352 * 0.65D,
                    Math.max(-0.10D, Math.min(0.04D, riderHandoffMotion.field_1351)),
                    riderHandoffMotion.field_1350 * 0.65D);
            // The rider gets momentum only if still alive, present and in the same world. It keeps
            // 60% of horizontal speed and falls no faster than -0.08, with fall distance reset.
            if (passenger instanceof class_1309 dismounted && dismounted.method_5805()
                    && !dismounted.method_31481() && dismounted.method_37908() == this.method_37908()) {
                dismounted.field_6017 = 0.0F;
                dismounted.method_18800(riderHandoffMotion.field_1352 * 0.6D,
                        Math.max(-0.08D, riderHandoffMotion.field_1351),
                        riderHandoffMotion.field_1350 * 0.6D);
            }
            this.beginControlledDescent();
        }
        boolean finalGroundedSit = this.getCommand() == DragonCommand.SIT
                && DragonFollowRules.canEnterSitPose(this.hasAutonomousLandingSupport(), this.method_5816());
        this.method_24346(finalGroundedSit);
    }

    private void finishMountedTouchdown() {
        // The sit command survives only a guided landing; it is read before flight state is
        // cleared.
        boolean preserveSit = this.getCommand() == DragonCommand.SIT
                && this.field_6011.method_12789(MOUNTED_LANDING_ACTIVE);
        class_243 touchdownMotion = finiteMotion(this.method_18798());
        this.setMountedFlightActive(false);
        this.field_6011.method_12778(AI_FLYING, false);
        this.setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        this.method_5875(false);
        this.method_6100(false);
        this.method_5728(false);
        this.field_6017 = 0.0F;

        // Keep a fifth of the horizontal speed and ease the pitch back to level.
        this.method_18800(touchdownMotion.field_1352 * 0.20D, 0.0D,
                touchdownMotion.field_1350 * 0.20D);
        this.method_36457(class_3532.method_16439(0.30F, this.method_36455(), 0.0F));
        this.method_6179(false);
        this.method_24346(false);
        this.field_6011.method_12778(MOUNTED_RESTING,
                this.method_5782() && preserveSit && this.mountedRest.mount(
                        this.hasAutonomousLandingSupport() && !this.method_5816()));
    }

    private boolean hasMountedTouchdownContact(class_243 motion) {
        // Water counts as contact only when not rising, so ascending out of water keeps flight.
        return this.hasSubstantialGroundSupport() || this.method_24828() || this.field_36331
                || this.method_5816() && motion.field_1351 <= 0.0D;
    }

    private boolean hasMountedLaunchSurface() {
        return this.method_24828() || this.field_36331 || this.hasSubstantialGroundSupport();
    }

    private boolean hasMountedTakeoffClearance(class_1657 player) {
        class_238 launchCore = this.method_5829();
        // The footprint shrinks by 20% of the smaller horizontal size on each side, so grazing
        // walls do not block takeoff.
        double footprintInset = Math.min(launchCore.method_17939(), launchCore.method_17941()) * 0.20D;
        launchCore = launchCore.method_1009(-footprintInset, 0.0D, -footprintInset);
        // The space checked runs 0.24 above the feet and 2.8 blocks up.
        if (!this.method_37908().method_52569(this,
                launchCore.method_989(0.0D, 0.24D, 0.0D).method_1012(0.0D, 2.8D, 0.0D))) {
            return false;
        }
        return true;
    }

    private boolean hasSubstantialGroundSupport() {
        class_238 bounds = this.method_5829();
        // The inset is never below 0.35 blocks. For a width of 2.0 it is 0.80, so the 3 by 3 grid
        // reaches 0.8 blocks out on each side of the centre.
        double sampleInset = Math.max(0.35D, this.method_17681() * 0.40D);
        int columns = 3;
        int ready = 0;
        boolean center = false;
        for (int ix = 0; ix < columns; ix++) {
            // The three sample columns span from minus to plus sampleInset around the centre, so
            // ix and iz of 1 land exactly on the centre. With sampleInset 0.35 the x samples are
            // centre - 0.35, centre and centre + 0.35.
            double x = class_3532.method_16436((double) ix / (double) (columns - 1),
                    this.method_23317() - sampleInset, this.method_23317() + sampleInset);
            for (int iz = 0; iz < columns; iz++) {
                double z = class_3532.method_16436((double) iz / (double) (columns - 1),
                        this.method_23321() - sampleInset, this.method_23321() + sampleInset);
                boolean supported = this.hasDrySupportAt(x, bounds.field_1322, z);
                if (supported) {
                    ready++;
                }
                if (ix == 1 && iz == 1) {
                    center = supported;
                }
            }
        }
        // Nine samples are passed, and the centre is reported separately, so the rule can weigh
        // the middle column apart from the count.
        return DragonFollowRules.hasSubstantialGroundSupport(
                center, ready, columns * columns);
    }

    private boolean hasDrySupportAt(double x, double footY, double z) {
        // The probe sits 0.08 below the feet so a block the dragon stands on is sampled, rather
        // than the air it occupies.
        class_2338 support = class_2338.method_49637(x, footY - 0.08D, z);
        // On a server, an unloaded chunk counts as no support, and the block is never read. Chunk
        // coordinates are the block coordinates shifted right by 4.
        if (this.method_37908() instanceof class_3218 server
                && server.method_14178().method_21730(
                support.method_10263() >> 4, support.method_10260() >> 4) == null) {
            return false;
        }
        if (!this.method_37908().method_22340(support)
                || !this.method_37908().method_8316(support).method_15769()) {
            return false;
        }
        // Both the support block and the one below it are checked, for shapes whose top rises from
        // the lower block into the probe band.
        for (int y = 0; y <= 1; y++) {
            class_2338 pos = support.method_10087(y);
            // A position holding fluid is skipped, so only dry collision shapes can count as
            // support.
            if (!this.method_37908().method_8316(pos).method_15769()) {
                continue;
            }
            class_265 voxelShape = this.method_37908().method_8320(pos).method_26220(
                    this.method_37908(), pos);
            for (class_238 part : voxelShape.method_1090()) {
                double top = pos.method_10264() + part.field_1325;
                if (x >= pos.method_10263() + part.field_1323 && x <= pos.method_10263() + part.field_1320
                        && z >= pos.method_10260() + part.field_1321
                        && z <= pos.method_10260() + part.field_1324
                        && top >= footY - 0.24D && top <= footY + 0.18D) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns the first probed depth at which the lowered body is blocked, or 16 when no probe is. */
    private double mountedGroundClearance() {
        class_238 body = this.method_5829();
        // The probes are tried shallowest first. If nothing blocks within 8 blocks, 16 is
        // returned.
        for (double probe : MOUNTED_GROUND_CLEARANCE_PROBES) {
            if (!this.method_37908().method_8587(this, body.method_989(0.0D, -probe, 0.0D))) {
                return probe;
            }
        }
        return 16.0D;
    }

    private static class_243 finiteMotion(@Nullable class_243 source) {
        if (source == null || !Double.isFinite(source.field_1352)
                || !Double.isFinite(source.field_1351) || !Double.isFinite(source.field_1350)) {
            return class_243.field_1353;
        }
        // Caps the speed at 1.6 blocks per tick.
        double maxSpeed = 1.6D;
        double lengthSqr = source.method_1027();
        // A vector longer than 1.6 is scaled to exactly 1.6 in the same direction. For example,
        // (3, 0, 4), length 5, becomes (0.96, 0, 1.28).
        return lengthSqr > maxSpeed * maxSpeed
                ? source.method_1021(maxSpeed / Math.sqrt(lengthSqr)) : source;
    }

    protected class_243 method_52533(
            class_1297 passenger, class_4048 dimensions, float partialTick) {
        DragonRiderAttachmentRules.AttachmentProfile mountedSeat =
                DragonRiderAttachmentRules.GRONCKLE;
        class_243 localSeat = new class_243(mountedSeat.seatX(), mountedSeat.seatY(),
                mountedSeat.seatZ());
        // On the ground the seat turns only with yaw; in flight it follows the full body
        // orientation at the partial tick.
        if (!this.isMountedFlightActive()) {
            return localSeat.method_1024(-this.method_36454() * (float) (Math.PI / 180.0D));
        }
        FlightVector worldSeat = mountedBodyToWorld(partialTick).rotate(new FlightVector(
                localSeat.field_1352, localSeat.field_1351, localSeat.field_1350));
        return new class_243(worldSeat.x(), worldSeat.y(), worldSeat.z());
    }

}
