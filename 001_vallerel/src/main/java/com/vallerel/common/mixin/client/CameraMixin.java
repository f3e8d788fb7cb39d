/*
 * Overrides the camera at the end of its normal setup whenever the local player is the camera
 * entity and controls a dragon mount. Grounded third-person view takes a short path: it bounds the
 * rider's look against the body heading and returns early. Every other case builds an interpolated
 * body origin, anchor and orientation and passes them through one shared static spring that
 * smooths position and rotation across frames. Third person also adds a ground-proximity offset,
 * and every result is ray-clamped against blocks before it is applied. All cross-frame static
 * state is reset when the player stops controlling a mount or switches to another dragon.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.dragon.MountedCameraAimClient;
import com.vallerel.common.client.dragon.MountedDragonClientControls;
import com.vallerel.common.client.dragon.MountedFlightCameraEffects;
import com.vallerel.common.client.dragon.MountedFlightCameraSpring;
import com.vallerel.common.client.dragon.MountedFlightMouseAccumulator;
import com.vallerel.common.client.render.entity.DragonSeatedCamera;
import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedDragonCameraPose;
import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the camera position and rotation with the mounted dragon camera
 * while the local player controls a dragon, clamping the result against blocks.
 */
@Mixin(class_4184.class)
public abstract class CameraMixin {

    /**
     * Distance the clamped camera is pulled back from a block hit toward the ray start, so it does
     * not sit exactly on the surface; a hit 6 blocks out along the ray leaves the camera 5.92
     * blocks out.
     */
    private static final double BLOCK_CLAMP_CLEARANCE = 0.08D;
    /**
     * Length of the straight-down ray used to measure ground clearance; when nothing is hit within
     * 16 blocks, the clearance counts as infinite.
     */
    private static final double GROUND_RUSH_SAMPLE_DEPTH = 16.0D;
    /**
     * One spring for all frames and camera instances, since the field is static; it must be reset
     * whenever continuity breaks, such as a dragon change or the grounded third-person path.
     */
    private static final MountedFlightCameraSpring BDA_CAMERA_SPRING = new MountedFlightCameraSpring();
    /**
     * Half turn about Y; once multiplied onto the view quaternion, the camera's -Z axis points
     * along the view quaternion's +Z forward.
     */
    private static final Quaternionf BDA_CAMERA_FORWARD_FRAME =
            new Quaternionf().rotationY((float) Math.PI);
    /**
     * Timestamp of the previous spring update; 0 means there is no previous frame, so the next
     * update assumes a 1/60 s step.
     */
    private static long bda$lastFrameNanos;
    /**
     * Dragon the spring history belongs to; when a different dragon shows up, the state is fully
     * reset before use.
     */
    private static class_1297 bda$mountedCameraEntity;
    /**
     * Dragon tick of the last ground sample; MIN_VALUE never matches a real tick, so the next
     * qualifying call always casts a ray.
     */
    private static int bda$groundSampleTick = Integer.MIN_VALUE;
    /**
     * Cached clearance for that tick; infinity means nothing was hit below, or nothing has been
     * sampled yet.
     */
    private static double bda$groundClearance = Double.POSITIVE_INFINITY;

    /**
     * Orientation and its three direction vectors, all rewritten together in bda$setFullRotation
     * so that they stay consistent.
     */
    @Shadow @Final private Quaternionf field_21518;
    @Shadow @Final private Vector3f field_18714;
    @Shadow @Final private Vector3f field_18715;
    @Shadow @Final private Vector3f field_18716;

    @Shadow protected abstract void method_19322(class_243 pPosition);
    @Shadow protected abstract void method_19325(float pYaw, float pPitch);

    /**
     * Runs at RETURN, so it overwrites what the normal setup just computed. Aim capture is cleared
     * on every frame, so it only holds data from frames that reach the first-person capture at the
     * end.
     */
    @Inject(method = "setup", at = @At("RETURN"))
    private void bda$applyMountedFlightCamera(class_1922 pLevel,
                                              class_1297 pCameraEntity,
                                              boolean pDetached,
                                              boolean pMirror,
                                              float pPartialTick,
                                              CallbackInfo pCallback) {
        class_310 minecraft = class_310.method_1551();
        MountedCameraAimClient.clearCapture();
        MountedDragonHost host = MountedDragonHost.controlledMount(minecraft.field_1724);
        // Any other camera entity, or no controlled mount, drops all smoothing state, so a later
        // mount starts fresh.
        if (pCameraEntity != minecraft.field_1724 || host == null) {
            bda$resetMountedCameraState();
            return;
        }

        class_1297 dragon = host.mountedDragonEntity();
        // Switching dragons discards the spring history and ground cache left over from the
        // previous one.
        if (bda$mountedCameraEntity != dragon) {
            bda$resetMountedCameraState();
            bda$mountedCameraEntity = dragon;
        }

        if (host.isMountedFlightActive()) {
            class_243 look = minecraft.field_1724.method_5720();
            MountedDragonClientControls.prepareFlightView(host, flightVector(look));
        }

        // Grounded third person: the heading is rebuilt from the camera's current forward vector
        // as atan2(-x, z), and the pitch as atan2(-y, horizontal length). The result is bounded
        // against the body heading and placed without the spring. The spring and the frame
        // timestamp are then reset, so later flight or first person does not continue from stale
        // history.
        if (!host.isMountedFlightActive() && pDetached) {
            MountedDragonCameraPose groundPose =
                    host.mountedCameraPose(class_3532.method_15363(pPartialTick, 0.0F, 1.0F));
            FlightQuaternion groundView = FlightQuaternion
                    .fromHeadingDegrees(Math.toDegrees(Math.atan2(
                            -this.field_18714.x,
                            this.field_18714.z)))
                    .multiply(FlightQuaternion.fromAxisAngle(
                            FlightVector.BODY_RIGHT,
                            Math.atan2(
                                    -this.field_18714.y,
                                    Math.hypot(this.field_18714.x, this.field_18714.z))));
            MountedFlightCameraSpring.Frame groundFrame =
                    MountedFlightCameraSpring.boundRiderLook(
                            new MountedFlightCameraSpring.Frame(
                                    flightVector(((class_4184) (Object) this).method_19326()),
                                    groundView,
                                    flightVector(groundPose.collisionOrigin()),
                                    false),
                            FlightQuaternion.fromHeadingDegrees(groundPose.bodyYawDegrees()),
                            true,
                            pMirror);
            // The ray starts at the pose's collision origin, so a blocked view pulls the camera in
            // toward the dragon.
            this.method_19322(clampAgainstBlocks(pLevel, pCameraEntity,
                    groundPose.collisionOrigin(), vec3(groundFrame.position())));
            bda$setFullRotation(groundFrame.orientation());
            MountedDragonClientControls.captureGroundView(
                    host, groundFrame.orientation().forward(), pMirror);
            BDA_CAMERA_SPRING.reset();
            bda$lastFrameNanos = 0L;
            return;
        }

        // Clamped to 0..1 so the lerps below stay between the dragon's two stored positions and
        // never extrapolate.
        float partialTick = class_3532.method_15363(pPartialTick, 0.0F, 1.0F);
        class_243 bodyOrigin = new class_243(
                class_3532.method_16436(partialTick, dragon.field_6014, dragon.method_23317()),
                class_3532.method_16436(partialTick, dragon.field_6036, dragon.method_23318()),
                class_3532.method_16436(partialTick, dragon.field_5969, dragon.method_23321()));
        MountedDragonCameraPose pose = host.mountedCameraPose(partialTick);
        // Flight uses the full body attitude for the orientation and both anchors; on the ground
        // only the body yaw is used.
        FlightQuaternion bodyToWorld = host.isMountedFlightActive()
                ? host.mountedBodyToWorld(partialTick)
                : FlightQuaternion.fromHeadingDegrees(pose.bodyYawDegrees());
        class_243 anchor = host.isMountedFlightActive()
                ? pose.fullAttitudeFirstPersonAnchor(bodyOrigin, bodyToWorld)
                : pose.firstPersonAnchor();
        class_243 collisionOrigin = host.isMountedFlightActive()
                ? pose.fullAttitudeCollisionOrigin(bodyOrigin, bodyToWorld)
                : pose.collisionOrigin();
        MountedFlightMouseAccumulator.View gaze = MountedFlightMouseAccumulator.view();
        // In first person, a seated eye sample, when present, replaces the anchor and orientation;
        // a seated gaze orientation goes further and also resets the gaze to straight forward.
        if (!pDetached) {
            DragonSeatedCamera.Frame seated =
                    DragonSeatedCamera.sample(host, minecraft.field_1724, partialTick);
            if (seated != null) {
                anchor = seated.eye();
                bodyToWorld = seated.bodyToWorld();
                if (seated.gazeToWorld() != null) {
                    bodyToWorld = seated.gazeToWorld();
                    gaze = new MountedFlightMouseAccumulator.View(
                            0.0D, 0.0D, FlightVector.BODY_FORWARD);
                }
            }
            // Grounded first person without a seated gaze follows the player's own interpolated
            // yaw and pitch, with the gaze reset to straight forward.
            if (!host.isMountedFlightActive()
                    && (seated == null || seated.gazeToWorld() == null)) {
                bodyToWorld = FlightQuaternion.fromHeadingDegrees(class_3532.method_17821(
                        partialTick, minecraft.field_1724.field_5982, minecraft.field_1724.method_36454()))
                        .multiply(FlightQuaternion.fromAxisAngle(
                                FlightVector.BODY_RIGHT,
                                Math.toRadians(class_3532.method_16439(partialTick,
                                        minecraft.field_1724.field_6004,
                                        minecraft.field_1724.method_36455()))));
                gaze = new MountedFlightMouseAccumulator.View(
                        0.0D, 0.0D, FlightVector.BODY_FORWARD);
            }
        }

        // While flying with a retained launch view, the orientation becomes that world direction,
        // bounded against the body attitude but keeping its roll; the last spring argument flags
        // this case.
        FlightVector launchView = MountedDragonClientControls.retainedLaunchWorldView();
        if (host.isMountedFlightActive() && launchView != null) {
            bodyToWorld = MountedFlightCameraSpring.withWorldLookAndBodyRoll(
                    host.mountedBodyToWorld(partialTick),
                    MountedFlightMouseAccumulator.boundedWorldLook(
                            host.mountedBodyToWorld(partialTick), launchView));
            gaze = new MountedFlightMouseAccumulator.View(
                    0.0D, 0.0D, FlightVector.BODY_FORWARD);
        }

        class_243 velocity = dragon.method_18798();
        // Frame time in seconds for the spring; the first frame after a reset uses 1/60 s, and a
        // 20 ms gap between frames gives 0.02.
        long now = System.nanoTime();
        double deltaSeconds = bda$lastFrameNanos == 0L
                ? 1.0D / 60.0D
                : (now - bda$lastFrameNanos) / 1.0E9D;
        bda$lastFrameNanos = now;
        // The spring receives the dragon's id and pose epoch alongside the targets; its distance
        // is the configured third-person distance times the host's bounded scale.
        MountedFlightCameraSpring.Frame frame = BDA_CAMERA_SPRING.update(
                dragon.method_5628(),
                host.mountedFlightPoseEpoch(),
                bodyToWorld,
                flightVector(bodyOrigin),
                gaze,
                flightVector(anchor),
                flightVector(collisionOrigin),
                flightVector(velocity),
                pDetached,
                pMirror,
                DragonConfigValues.thirdPersonCameraDistance()
                        * host.boundedMountedThirdPersonCameraDistanceScale(),
                deltaSeconds,
                DragonConfigValues.flightCameraRollFollowPercent(),
                DragonConfigValues.flightCameraSpringLagPercent(),
                host.isMountedFlightActive() && launchView != null);
        // The spring output is bounded once more, against the body attitude in flight or the body
        // heading on the ground.
        frame = MountedFlightCameraSpring.boundRiderLook(frame,
                host.isMountedFlightActive()
                        ? host.mountedBodyToWorld(partialTick)
                        : FlightQuaternion.fromHeadingDegrees(pose.bodyYawDegrees()),
                pDetached,
                pMirror);

        class_243 desired = vec3(frame.position());
        // Only third person adds the offset, which is computed from the host, the partial tick and
        // the sampled ground clearance.
        if (pDetached) {
            double groundClearance = groundClearance(pLevel, pCameraEntity,
                    collisionOrigin, dragon.field_6012,
                    host.boundedMountedFlightTelemetry().normalizedSpeed());
            MountedFlightCameraEffects.Offset impulse =
                    MountedFlightCameraEffects.offset(host, partialTick, groundClearance);
            desired = desired.method_1031(impulse.x(), impulse.y(), impulse.z());
        }
        // Clamping comes after the offset, so the offset camera is still stopped at blocks along
        // the ray from the frame's collision origin.
        class_243 collisionSafe = clampAgainstBlocks(pLevel, pCameraEntity,
                vec3(frame.collisionOrigin()), desired);
        this.method_19322(collisionSafe);
        bda$setFullRotation(frame.orientation());
        // On the ground the final forward direction is captured for the controls; flight skips
        // this.
        if (!host.isMountedFlightActive()) {
            MountedDragonClientControls.captureGroundView(
                    host, frame.orientation().forward(), false);
        }
        // Aim is captured only in first person, using the block-clamped position that was actually
        // applied.
        if (!pDetached) {
            MountedCameraAimClient.capture(
                    host, partialTick, collisionSafe, frame.orientation().forward());
        }
    }

    /**
     * Yaw and pitch use the same atan2 formulas as the ground path: forward (0,0,1) gives yaw 0
     * and pitch 0, and forward (-1,0,0) gives yaw 90. The full quaternion is written afterwards
     * because yaw and pitch alone carry no roll.
     */
    private void bda$setFullRotation(FlightQuaternion pViewToWorld) {
        FlightVector forward = pViewToWorld.forward();
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.x(), forward.z()));
        float pitch = (float) Math.toDegrees(Math.atan2(
                -forward.y(), Math.hypot(forward.x(), forward.z())));
        this.method_19325(yaw, pitch);
        this.field_21518
                .set((float) pViewToWorld.x(), (float) pViewToWorld.y(),
                        (float) pViewToWorld.z(), (float) pViewToWorld.w())
                .mul(BDA_CAMERA_FORWARD_FRAME);
        // Direction vectors are rebuilt from the final quaternion so they agree with it, roll
        // included.
        this.field_18714.set(0.0F, 0.0F, -1.0F).rotate(this.field_21518);
        this.field_18715.set(0.0F, 1.0F, 0.0F).rotate(this.field_21518);
        this.field_18716.set(1.0F, 0.0F, 0.0F).rotate(this.field_21518);
    }

    /**
     * Clears every piece of cross-frame state, the mouse accumulator included, so nothing carries
     * over from a previous mount.
     */
    private static void bda$resetMountedCameraState() {
        BDA_CAMERA_SPRING.reset();
        bda$mountedCameraEntity = null;
        MountedFlightMouseAccumulator.reset();
        bda$lastFrameNanos = 0L;
        bda$groundSampleTick = Integer.MIN_VALUE;
        bda$groundClearance = Double.POSITIVE_INFINITY;
    }

    /**
     * Ray-casts from pStart toward pDesired against blocks, ignoring the camera entity, and
     * returns the point where the camera may safely sit.
     */
    private static class_243 clampAgainstBlocks(class_1922 pLevel,
                                                class_1297 pCameraEntity,
                                                class_243 pStart,
                                                class_243 pDesired) {
        class_3965 hit = pLevel.method_17742(new class_3959(pStart, pDesired,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, pCameraEntity));
        // A miss leaves the desired point unchanged.
        if (hit.method_17783() == class_239.class_240.field_1333) {
            return pDesired;
        }
        class_243 towardStart = pStart.method_1020(pDesired);
        // Start and desired nearly coincide (squared length under 1e-8), so there is no direction
        // to back off along; the hit point is used as is.
        if (towardStart.method_1027() < 1.0E-8D) {
            return hit.method_17784();
        }
        // Backs off from the hit along the unit vector toward the start: start (0,0,0), desired
        // (0,0,10) and hit (0,0,6) give (0,0,5.92).
        return hit.method_17784().method_1019(
                towardStart.method_1029().method_1021(BLOCK_CLAMP_CLEARANCE));
    }

    private static double groundClearance(class_1922 pLevel,
                                          class_1297 pCameraEntity,
                                          class_243 pOrigin,
                                          int pDragonTick,
                                          double pNormalizedSpeed) {
        // Below 0.45 normalized speed, no ray is cast and the cache is left untouched.
        if (pNormalizedSpeed < 0.45D) {
            return Double.POSITIVE_INFINITY;
        }
        // Sample at most once per dragon tick.
        if (bda$groundSampleTick == pDragonTick) {
            return bda$groundClearance;
        }
        // Casts 16 blocks straight down; an origin at y=80 that hits ground at y=70 stores 10.
        class_3965 hit = pLevel.method_17742(new class_3959(pOrigin,
                pOrigin.method_1031(0.0D, -GROUND_RUSH_SAMPLE_DEPTH, 0.0D),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, pCameraEntity));
        // Keyed by dragon tick count, so every frame within one tick reuses a single ray.
        bda$groundSampleTick = pDragonTick;
        bda$groundClearance = hit.method_17783() == class_239.class_240.field_1333
                ? Double.POSITIVE_INFINITY
                : pOrigin.method_1022(hit.method_17784());
        return bda$groundClearance;
    }

    private static FlightVector flightVector(class_243 pVector) {
        return new FlightVector(pVector.field_1352, pVector.field_1351, pVector.field_1350);
    }

    private static class_243 vec3(FlightVector pVector) {
        return new class_243(pVector.x(), pVector.y(), pVector.z());
    }
}
