package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import org.joml.Matrix4d;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final MountedLandingFrame mountedLandingFrame = new MountedLandingFrame();

    private static final class_2940<Boolean> GROUND_ENCOUNTER =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HEAD_TRACKING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Float> MOUNTED_AIM_YAW =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> MOUNTED_AIM_PITCH =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HOVERING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> WATER_EXITING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final Animation BITE = playAndHold("bite_overlay");
    private static final Animation EAT = playAndHold("eat");
    private static final Animation OBSERVE = loop("observe");
    private static final Animation WARNING = loop("warning");
    private class_1309 rivalWarningTarget;
    private boolean sitLandingDescending;
    private boolean mountedLandingFlare;
    private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0, 0.0, 0.0, 0.0F);
    public enum BehaviorState {
        ROAMING,
        OBSERVE,
        WARNING,
        SEARCH,
        AGGRO,
        FEEDING,
        BONDABLE,
        BONDING,
        TAMED,
        SLEEPING,
        RESERVED_LEGACY_DEFEAT,
        SITTING
    }
    private enum ActionState {
        NONE,
        EAT,
        BONDING,
        BITE,
        PLASMA
    }

    public NightFuryMountedLook.Aim mountedHeadAim() {
        if (!hasNightFuryRider()) {
            return new NightFuryMountedLook.Aim(0.0F, 0.0F);
        }
        // A sitting dragon with no action, no charge and no windup keeps its head neutral.
        if (isGenuinelySittingPose()
                && getAction() == ActionState.NONE
                && getMountedRangedChargeTicks() < 0
                && getMountedRangedWindupTicks() <= 0) {
            return new NightFuryMountedLook.Aim(0.0F, 0.0F);
        }
        MountedAnatomyFrame anatomy = mountedAnatomyFrame(1.0F);
        if (anatomy != null && anatomy.intent().aiming()) {
            return anatomy.requestedAim(1.0);
        }
        if (getAction() == ActionState.PLASMA) {
            return new NightFuryMountedLook.Aim(field_6011.method_12789(MOUNTED_AIM_YAW),
                    field_6011.method_12789(MOUNTED_AIM_PITCH));
        }
        class_1297 rider = method_31483();
        // On the ground, the aim follows the rider's look relative to the body yaw.
        if (!isMountedFlightActive()) {
            return new NightFuryMountedLook.Aim(class_3532.method_15393(field_6283 - rider.method_36454()),
                    -rider.method_36455());
        }
        // The controlling client derives the aim from its local input; everyone else uses the synced aim.
        NightFuryMountedLook.Aim gaze = method_37908().field_9236 && method_5787() ? NightFuryMountedLook.aim(
                mountedFlightPhysicsState.bodyToWorld(),
                MountedFlightSessionRegistry.localInput(this, DragonFlightInput.neutral(0L))
                        .worldAimDirection(mountedFlightPhysicsState.bodyToWorld()))
                : new NightFuryMountedLook.Aim(field_6011.method_12789(MOUNTED_AIM_YAW),
                        field_6011.method_12789(MOUNTED_AIM_PITCH));
        return gaze;
    }
    private MountedAnatomyFrame mountedAnatomy;
    private MountedTerrainSupportSolver mountedSupportSolver;
    private MountedAnatomyFrame cachedMountedPoseFrame;
    private float cachedMountedPosePartial = Float.NaN;
    private MountedAuthoredPose cachedMountedPose;

    /**
     * Advances the mounted anatomy frame by one world tick. The frame and its solver and pose
     * caches are cleared whenever there is no rider, the dragon is visually downed, or an
     * exclusive action animation is playing.
     */
    private void advanceMountedAnatomy() {
        if (!hasNightFuryRider() || isVisuallyDowned() || exclusiveActionAnimationName() != null) {
            mountedAnatomy = null;
            mountedSupportSolver = null;
            cachedMountedPose = null;
            return;
        }
        // Clients that do not control the dragon keep the anatomy they already have; on those
        // clients mountedAnatomyFrame reads the observed anatomy from the registry.
        if (method_37908().field_9236 && !method_5787()) {
            return;
        }
        // The world time is clamped to at least 1 so that the rebuilt frame, stamped now - 1,
        // never gets a negative tick.
        long now = Math.max(1L, method_37908().method_8510());
        long epoch = mountedFlightPhysicsState.poseEpoch();
        DragonFlightInput input = method_37908().field_9236
                ? MountedFlightSessionRegistry.localInput(this, DragonFlightInput.neutral(0L))
                : MountedFlightSessionRegistry.serverInput(this, now, DragonFlightInput.neutral(0L));
        // Only the client carries its previous frame forward for local response continuity; on the
        // server this stays null.
        MountedAnatomyFrame previousLocal = method_37908().field_9236 ? mountedAnatomy : null;
        MountedFlightSessionRegistry.AnatomyCorrection corrected = method_37908().field_9236
                ? MountedFlightSessionRegistry.takeReconciledAnatomy(this)
                : null;
        // A reconciled correction from the session registry replaces the local frame before it
        // advances, so the prediction restarts from corrected state.
        if (corrected != null) {
            mountedAnatomy = corrected.forSimulationTick(now, epoch, input);
        }
        String ground = mountedGroundClip();
        double stage = getDragonLifeStage().animationCadence();
        // Restart the frame when it is missing, stale or ahead of the world clock.
        if (mountedAnatomy == null || now - mountedAnatomy.tick() > 10L || now < mountedAnatomy.tick()) {
            mountedAnatomy = MountedAnatomyFrame.initial(now - 1L, epoch, ground, stage,
                    Math.max(0, field_6012 - 1) * stage);
        }
        // When the pose epoch changes, the frame is restamped rather than rebuilt, which keeps its
        // cadence and phase.
        if (mountedAnatomy.epoch() != epoch) {
            mountedAnatomy = mountedAnatomy.withEpoch(epoch);
        }
        // If the frame is already at the current tick, it is not advanced again; only local
        // response carries over, so a second call in the same tick does not double-step the
        // animation.
        if (mountedAnatomy.tick() >= now) {
            mountedAnatomy = mountedAnatomy.continueLocalResponseFrom(previousLocal);
            return;
        }
        // The rider counts as aiming while a ranged charge or windup is running, even if the input
        // does not request aim.
        boolean aiming = input.riderIntent().aiming() || getMountedRangedChargeTicks() >= 0
                || getMountedRangedWindupTicks() > 0;
        MountedRiderIntent preference = input.riderIntent();
        // Deliberate gaze is kept only while free look is held.
        input = input.withRiderIntent(new MountedRiderIntent(preference.firstPerson(), preference.reducedMotion(),
                aiming, preference.deliberateGaze() && input.freeLook(), preference.returningGaze()));
        // The rider's world look direction is rotated into the body frame with the conjugate of
        // the body orientation.
        class_243 playerLook = method_31483().method_5720();
        FlightVector localGaze = mountedAnatomyBody(1.0F).conjugate()
                .rotate(new FlightVector(playerLook.field_1352, playerLook.field_1351, playerLook.field_1350));
        String action = switch (getAction()) {
            case EAT -> "eat_overlay";
            case BITE -> "bite_overlay";
            case PLASMA -> "plasma_blast_overlay";
            default -> null;
        };
        // Idle behavior overlays play only when no action overlay is active, ground support is
        // stable and squared speed is at most 0.0025, that is, under 0.05 blocks per tick.
        if (action == null && hasStableGroundSupport() && method_18798().method_37268() <= 0.0025) {
            action = switch (getBehavior()) {
                case OBSERVE, SEARCH -> "observe";
                case WARNING, AGGRO -> "warning";
                default -> null;
            };
        }
        // With no action running, the life-stage cadence is used; otherwise the playback speed
        // comes from the rig assets, with frame counts of 18 for bite, 88 for eat and 18
        // otherwise, and a last argument of 0 for eat and plasma and 3 otherwise.
        double actionCadence = action == null || getAction() == ActionState.NONE ? stage : DragonRigAssets.playbackSpeed(
                DragonRigAssets.Species.NIGHT_FURY, action,
                getAction() == ActionState.BITE ? 18 : getAction() == ActionState.EAT ? 88 : 18,
                getAction() == ActionState.EAT || getAction() == ActionState.PLASMA ? 0 : 3);
        double groundCadence = ground.equals("walk")
                ? NightFuryGroundAnimationCadence.target(ground, 0.0, 1.0, stage)
                : stage;
        if (!isMountedFlightActive() && ground.equals("run")) {
            // On the client, the distance is the horizontal movement since the previous tick; on
            // the server it is the controlling player's own movement, and 0 when no player is in
            // control.
            double distance = method_37908().field_9236
                    ? Math.hypot(method_23317() - field_6014, method_23321() - field_5969)
                    : method_5642() instanceof class_3222 controllingRider
                    && controllingRider.method_5854() == this ? controllingRider.method_60478().method_37267() : 0.0;
            groundCadence = NightFuryGroundAnimationCadence.sample(ground, distance,
                    method_55693() * getDragonLifeStage().renderWidthScale(),
                    stage, mountedAnatomy.base().cadence());
        }
        boolean supported = hasSubstantialGroundSupport();
        // While the landing frame is latched, flight is reported as inactive so the anatomy
        // switches to ground clips during touchdown.
        mountedAnatomy = mountedAnatomy.next(now, epoch,
                isMountedFlightActive() && !mountedLandingFrame.latched(), ground, stage,
                boundedMountedFlightTelemetry(), new NightFuryFlightAnimationRules.FlightHints(
                        field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) > 0
                                || isMountedLaunchHoverActive(),
                        sitLandingDescending && supported,
                        sitLandingDescending && mountedLandingFlare && !supported,
                        isDivePresentationActive(),
                        isMountedRecoveryGlideActive(),
                        field_6011.method_12789(HOVERING)),
                input, localGaze, action, actionPresentationSequence(), actionCadence, isBlinkingPresentationActive(),
                blinkPresentationSequence(), groundCadence);
        mountedAnatomy = mountedAnatomy.continueLocalResponseFrom(previousLocal);
        // Terrain support is sampled only on the ground; the solver is created lazily and
        // discarded whenever the anatomy resets.
        if (!isMountedFlightActive()) {
            if (mountedSupportSolver == null) {
                mountedSupportSolver = MountedTerrainSupportSolver.create(MountedAuthoredRig.nightFury());
            }
            mountedAnatomy = mountedAnatomy.withGroundSupport(
                    mountedSupportSolver.sample(
                            this,
                            mountedAnatomy.authored(1.0, false)));
        }
    }

    /**
     * Picks the ground clip in priority order: swim, sleep, sit, then walk, run or idle.
     */
    private String mountedGroundClip() {
        if (method_5816() || field_6011.method_12789(WATER_EXITING)) return "swim";
        boolean supported = hasSubstantialGroundSupport();
        if (supported && getBehavior() == BehaviorState.SLEEPING) return "sleep";
        if (supported && isMountedResting()) return "sit";
        // On the server, a player-controlled dragon uses the player's movement, because its own
        // velocity may not reflect the rider's input.
        class_243 motion = !method_37908().field_9236 && method_5642()
                instanceof class_3222 controllingRider && controllingRider.method_5854() == this
                ? controllingRider.method_60478() : method_18798();
        // Squared speed above 0.0009 is 0.03 blocks per tick.
        boolean moving = motion.method_37268() > 0.0009 || groundAnimationDistance() > 0.008;
        boolean running = method_5624();
        // The controlling client decides running from the rider's own input state.
        if (method_37908().field_9236 && method_5787()
                && method_31483() instanceof class_1657 rider) {
            running = isMountedGroundRunning(rider);
        }
        // When there is a target, squared speed above 0.04 (0.2 blocks per tick) turns a walk into
        // a run even without sprinting.
        return moving ? (!running && (method_5968() == null
                || !(motion.method_37268() > 0.04)) ? "walk" : "run") : "idle";
    }

    @Override
    public MountedAnatomyFrame mountedAnatomyFrame(float pPartial) {
        if (!hasNightFuryRider() || isVisuallyDowned() || exclusiveActionAnimationName() != null) return null;
        // Clients that do not control the dragon show the anatomy observed from the server.
        return method_37908().field_9236 && !method_5787()
                ? MountedFlightSessionRegistry.observedAnatomy(this) : mountedAnatomy;
    }

    public MountedAuthoredPose mountedAuthoredPose(float pPartial) {
        MountedAnatomyFrame frame = mountedAnatomyFrame(pPartial);
        if (frame == null) return null;
        float partial = class_3532.method_15363(pPartial, 0.0F, 1.0F);
        // The pose is recomputed only when the frame object or the clamped partial tick changes.
        // The NaN initial partial never compares equal, so the first call always builds the pose.
        if (cachedMountedPoseFrame != frame || cachedMountedPosePartial != partial
                || cachedMountedPose == null) {
            cachedMountedPose = frame.pose(partial, false);
            cachedMountedPoseFrame = frame;
            cachedMountedPosePartial = partial;
        }
        return cachedMountedPose;
    }

    /**
     * Latches the landing frame at the first ground or stuck contact during mounted flight. This
     * is skipped during takeoff, in water, or while a frame is already latched.
     */
    private void captureMountedLandingFrame() {
        if (!hasNightFuryRider() || !isMountedFlightActive()
                || field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) > 0 || method_5816()
                || !(method_24828() || field_36331) || mountedLandingFrame.latched()) {
            return;
        }
        FlightQuaternion body = mountedFlightPhysicsState.bodyToWorld();
        MountedAnatomyFrame frame = mountedAnatomy;
        FlightVector gaze = frame == null ? body.forward() : frame.gazeToWorld(body, 1.0).forward();
        FlightVector preserved = mountedLandingFrame.begin(field_6012, body, gaze);
        // Turn the rider's view toward the gaze preserved at touchdown.
        if (preserved != null && method_31483() instanceof class_1657 rider) {
            // Converts the preserved gaze into yaw and pitch. For example, a gaze of (0, 0, 1)
            // gives yaw 0 and pitch 0. The asin argument is clamped against rounding just past ±1.
            float yaw = (float) Math.toDegrees(Math.atan2(-preserved.x(), preserved.z()));
            float pitch = (float) Math.toDegrees(
                    Math.asin(Math.clamp(-preserved.y(), -1.0, 1.0)));
            // The new yaw is taken as the shortest wrapped turn from the current yaw, so the
            // rider's accumulated yaw does not jump by 360 degrees. Previous values are set too,
            // so the view does not interpolate toward it.
            yaw = rider.method_36454() + class_3532.method_15393(yaw - rider.method_36454());
            rider.method_36456(yaw);
            rider.field_5982 = yaw;
            rider.method_36457(pitch);
            rider.field_6004 = pitch;
        }
    }

    /**
     * While the frame is latched, it advances toward the body heading. While airborne, it records
     * the latest body and gaze, so that a later touchdown has them available.
     */
    private void tickMountedLandingFrame() {
        if (!hasNightFuryRider() || isVisuallyDowned() || method_5816()) {
            mountedLandingFrame.clear();
            return;
        }
        if (mountedLandingFrame.latched()) {
            mountedLandingFrame.advance(field_6012, FlightQuaternion.fromHeadingDegrees(field_6283));
        } else if (isMountedFlightActive() && !method_24828() && !field_36331) {
            FlightQuaternion body = mountedFlightPhysicsState.bodyToWorld();
            FlightVector gaze = mountedAnatomy == null
                    ? body.forward() : mountedAnatomy.gazeToWorld(body, 1.0).forward();
            mountedLandingFrame.observeAirborne(body, gaze);
        }
    }

    public boolean hasMountedLandingFrame() { return mountedLandingFrame.latched(); }

    @Override
    public FlightQuaternion mountedBodyToWorld(float pPartial) {
        return mountedLandingFrame.latched()
                ? mountedLandingFrame.sample(pPartial) : MountedDragonHost.super.mountedBodyToWorld(pPartial);
    }

    public FlightQuaternion mountedAnatomyBody(float pPartial) {
        if (mountedLandingFrame.latched()) return mountedLandingFrame.sample(pPartial);
        if (isMountedFlightActive()) return mountedBodyToWorld(pPartial);
        FlightQuaternion body = FlightQuaternion.fromHeadingDegrees(
                class_3532.method_17821(pPartial, field_6220, field_6283));
        // When swimming, the body is tipped 9 degrees about its right axis.
        return method_5816() ? body.multiply(
                FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT, Math.toRadians(9.0))) : body;
    }

    @Override
    public FlightQuaternion mountedGazeToWorld(float pPartial) {
        // Until the first flight input has been processed, the rider's own view is used; in
        // flight, this applies only when that view is a valid local aim.
        boolean waitingForFirstFlightInput = isMountedFlightActive()
                && mountedFlightPhysicsState.lastProcessedInputSequence() == 0L;
        if ((!isMountedFlightActive() || mountedLandingFrame.latched() || waitingForFirstFlightInput)
                && method_31483() instanceof class_1657 rider) {
            FlightQuaternion worldGaze = FlightQuaternion.fromHeadingDegrees(class_3532.method_17821(pPartial,
                            rider.field_5982, rider.method_36454()))
                    .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT,
                            Math.toRadians(class_3532.method_16439(pPartial, rider.field_6004,
                                    rider.method_36455()))));
            if (!isMountedFlightActive() || mountedLandingFrame.latched()
                    || DragonFlightInput.validLocalAim(mountedAnatomyBody(pPartial).inverseRotate(worldGaze.forward()),
                    true)) return worldGaze;
        }
        MountedAnatomyFrame frame = mountedAnatomyFrame(pPartial);
        return frame == null ? MountedDragonHost.super.mountedGazeToWorld(pPartial)
                : frame.gazeToWorld(mountedAnatomyBody(pPartial), pPartial);
    }

    private Matrix4d mountedAnatomyLocator(String pLocator, float pPartial) {
        // The origin is lowered by 0.28 blocks while swimming, the same condition as the swim tilt
        // in mountedAnatomyBody.
        FlightVector origin = new FlightVector(
                class_3532.method_16436(pPartial, field_6014, method_23317()),
                class_3532.method_16436(pPartial, field_6036, method_23318())
                        - (method_5816() ? 0.28 : 0.0),
                class_3532.method_16436(pPartial, field_5969, method_23321()));
        Matrix4d root = MountedAnatomyFrame.worldFrame(origin, mountedAnatomyBody(pPartial),
                method_55693() * getDragonLifeStage().renderWidthScale(),
                method_55693() * getDragonLifeStage().renderHeightScale());
        return root.mul(MountedAuthoredRig.nightFury().locatorFrame(mountedAuthoredPose(pPartial), pLocator));
    }

    public class_243 mountedAnatomyPoint(String pLocator, float pPartial) {
        FlightVector point = MountedAnatomyFrame.point(mountedAnatomyLocator(pLocator, pPartial));
        return new class_243(point.x(), point.y(), point.z());
    }

    public class_243 mountedAnatomyEye(float pPartial) {
        float scale = method_31483() instanceof class_1309 rider
                ? rider.method_55693() : 1.0F;
        // This assumes a mounted anatomy frame exists; mountedAnatomyFrame returns null without a
        // Night Fury rider.
        FlightVector point = mountedAnatomyFrame(pPartial)
                .cameraEye(mountedAnatomyLocator("locator_seat", pPartial),
                        mountedAnatomyBody(pPartial), scale, pPartial);
        return new class_243(point.x(), point.y(), point.z());
    }

    /**
     * Outside active flight, builds a flight state from the ground body orientation and current
     * velocity. The remaining fields are kept from the physics state, so sequence numbers and
     * epoch stay continuous.
     */
    private DragonFlightState mountedAnatomySnapshotState() {
        if (isMountedFlightActive() && !mountedLandingFrame.latched()) return mountedFlightPhysicsState;
        DragonFlightState state = mountedFlightPhysicsState;
        FlightQuaternion body = mountedAnatomyBody(1.0F);
        class_243 motion = method_18798();
        return new DragonFlightState(mountedAnatomyBody(0.0F), body, FlightVector.ZERO,
                new FlightVector(motion.field_1352, motion.field_1351, motion.field_1350),
                state.thrustSpool(),
                state.airData(), state.liftCoefficient(), state.loadFactor(), state.stallProgress(),
                state.energy(), 0.0, state.lastProcessedInputSequence(),
                state.acknowledgedInputSequence(), state.poseEpoch());
    }

    public float proceduralHeadPitchDegrees(float pFallbackModelPitch) {
        if (hasNightFuryRider()) return mountedHeadAim().headPitch();
        class_1297 passenger = method_31483();
        boolean controllingRider = passenger instanceof class_1657 rider && method_6171(rider);
        float riderPitch = controllingRider ? passenger.method_36455() : 0.0F;
        boolean renderedBodyPitch = !method_5816() && method_6581() && !isHoverPresentationActive();
        return NightFuryBehaviorRules.proceduralHeadPitchDegrees(getAction() == ActionState.PLASMA
                || isMountedHoverActive(), controllingRider, renderedBodyPitch, riderPitch, pFallbackModelPitch);
    }

    public float calmHeadLookWeight(double pTime) {
        // Full head-look weight is used whenever anything demands attention; otherwise the weight
        // follows the time-based curious look, seeded by the entity id.
        return method_5782() || getAction() != ActionState.NONE || method_5968() != null
                || rivalWarningTarget != null
                || getBehavior() == BehaviorState.OBSERVE
                || getBehavior() == BehaviorState.WARNING
                || getSuspicion() >= 40.0F
                || getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING
                || getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT
                || isExclusiveTamingPresentationActive()
                ? 1.0F : DragonCuriousLook.attentionWeight(pTime, method_5628());
    }

    public boolean shouldReleaseCalmHeadLook() {
        return method_6181() && !method_5782() && method_24828() && !isAirbornePresentationActive()
                && !method_5816() && !isVisuallyDowned() && getAction() == ActionState.NONE
                && method_5968() == null && rivalWarningTarget == null
                && !isExclusiveTamingPresentationActive()
                && (getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.NONE
                || getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.FRIENDLY)
                && (getBehavior() == BehaviorState.TAMED || getBehavior() == BehaviorState.SITTING
                || getBehavior() == BehaviorState.ROAMING);
    }

    public boolean shouldUseProceduralHeadTracking() {
        boolean presentationAllowsTracking = !isExclusiveTamingPresentationActive()
                && getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.INVITING
                && !isVisuallyDowned() && !method_5816()
                && getBehavior() != BehaviorState.SLEEPING && getBehavior() != BehaviorState.FEEDING
                && getBehavior() != BehaviorState.BONDING;
        if (!presentationAllowsTracking) return false;
        // A Night Fury rider keeps head tracking on while idle or firing plasma, ahead of the
        // other rules.
        if (hasNightFuryRider() && (getAction() == ActionState.NONE
                || getAction() == ActionState.PLASMA)) return true;
        boolean actionIdle = getAction() == ActionState.NONE;
        if (actionIdle && getBehavior() == BehaviorState.WARNING && hasWarningGroundPresentationSupport()) {
            return true;
        }
        if (NightFuryBehaviorRules.shouldTrackPlasmaAim(getAction() == ActionState.PLASMA,
                method_31483() instanceof class_1657, isAerialAttacking())) {
            return true;
        }
        boolean mountedHover = isMountedFlightActive() && field_6011.method_12789(HOVERING)
                && method_31483() instanceof class_1657;
        return (mountedHover && actionIdle) || NightFuryBehaviorRules.shouldUseProceduralHeadTracking(
                field_6011.method_12789(HEAD_TRACKING), actionIdle,
                (field_6011.method_12789(GROUND_ENCOUNTER) || hasSubstantialGroundSupport())
                        && !isFlightPresentationActive(),
                method_5968() != null, isAerialAttacking());
    }

}
