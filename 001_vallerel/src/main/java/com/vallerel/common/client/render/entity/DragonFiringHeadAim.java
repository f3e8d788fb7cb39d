/*
 * Bends a dragon's neck and head bones for one rendered frame so the mouth points along a firing
 * aim, at a throat endpoint, or toward the local camera, then lets the caller put the bones back.
 * The caller records the model frame with captureFrame (and captureOrigin for the throat-endpoint
 * case), calls apply or applyFrontCameraLook before drawing, and calls restore afterwards. Both
 * apply paths save head and neck rotations in baseline, which restore writes back and clears. All
 * solving runs through frame and point, which rebuild a bone's full parent-chain matrix on top of
 * modelToWorld, and through correct or correctPoint, which rotate one bone in its parent's space.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.client.book.BDAKeyMappings;
import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonBreathSource;
import com.vallerel.common.entity.dragon.DragonLookPose;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.NightFuryMountedLook;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5498;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bluelib.client.utils.RenderUtils;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.AnimationController;
import software.bluelib.loader.cache.model.BoneCache;

/** Bends the neck and head bones so the rendered mouth points along the aim direction. */
final class DragonFiringHeadAim {
    /**
     * Space the solvers work in; it is the identity until captureFrame runs, so solving before any
     * capture works in raw model space.
     */
    private Matrix4f modelToWorld = new Matrix4f();
    /**
     * Subtracted from the throat endpoint so that world point becomes relative to this origin
     * before solving.
     */
    private class_243 renderedOrigin =
        class_243.field_1353;
    private BoneCache head;
    private BoneCache neck;
    /**
     * Head X, Y, Z then neck X, Y, Z rotations saved before a correction, or null when nothing
     * needs restoring; the neck slots hold 0 when there is no neck bone.
     */
    private float[] baseline;
    /**
     * Produces the neck and head yaw and pitch split for the camera look; it is reset whenever the
     * camera look does not apply, so the next engagement starts fresh.
     */
    private final DragonHeadLookController cameraLook =
        new DragonHeadLookController();

    void captureFrame(Matrix4f beforeRoot, Matrix4f afterRoot) {
        captureFrame(beforeRoot, afterRoot, new Vector3f(1.0F));
    }

    /**
     * Keeps only the transform between the stack before the root bone and after it, with
     * inheritedScale applied on the left; for example, if afterRoot is beforeRoot times a
     * translation, the result is that translation, scaled.
     */
    void captureFrame(Matrix4f beforeRoot, Matrix4f afterRoot,
                      Vector3f inheritedScale) {
        modelToWorld =
            new Matrix4f().scaling(inheritedScale)
                .mul(new Matrix4f(beforeRoot).invert().mul(afterRoot));
    }

    /**
     * Writes back the rotations saved by the last successful apply and clears them, so a second
     * restore, or one with no correction since the last, does nothing.
     */
    void restore() {
        if (baseline == null) {
            return;
        }
        head.updateRotation(baseline[0], baseline[1], baseline[2]);
        if (neck != null) {
            neck.updateRotation(baseline[3], baseline[4], baseline[5]);
        }
        baseline = null;
    }

    void captureOrigin(class_243 renderedOrigin) {
        this.renderedOrigin = renderedOrigin;
    }

    /**
     * Turns the head toward the camera only in a quiet mounted state: flight active, the local
     * player controlling this mount, one specific camera perspective, charge ticks below zero, no
     * windup, no firing aim, and the fire key released. Every other case resets the look state and
     * leaves the bones alone.
     */
    void applyFrontCameraLook(DragonBreathSource source,
                              Function<String, BoneCache> bones,
                              float partialTick,
                              float maximumYaw,
                              float maximumPitch) {
        if (!(source instanceof MountedDragonHost mount) ||
            !(source instanceof BlueEntity blue)) {
            return;
        }
        class_1297 dragon = mount.mountedDragonEntity();
        class_310 client = class_310.method_1551();
        if (!mount.isMountedFlightActive() || MountedDragonHost.controlledMount(
            client.field_1724) != mount || client.field_1690.method_31044() !=
            class_5498.field_26666 || mount.getMountedRangedChargeTicks() >= 0 ||
            mount.getMountedRangedWindupTicks() > 0 ||
            source.firingAimDirection().method_1027() > 1.0e-8 ||
            BDAKeyMappings.MOUNTED_FIRE.method_1434()) {
            cameraLook.reset(dragon);
            return;
        }
        // Looks up this dragon's animation manager by entity id; while its action or behavior
        // controller is not stopped, the camera look is suppressed and reset.
        for (Map.Entry<String, AnimationController<BlueAnimatable>> entry
            : blue.getAnimatableInstanceCache()
                .getManagerForId(dragon.method_5628()).getAnimationControllers()
                .entrySet()) {
            if ((entry.getKey().equals("action") ||
                entry.getKey().equals("behavior")) &&
                entry.getValue().getAnimationState() !=
                    AnimationController.State.STOPPED) {
                cameraLook.reset(dragon);
                return;
            }
        }
        head = bones.apply("head_ai");
        neck = bones.apply("neck_ai");
        BoneCache mouth = bones.apply("locator_mouth");
        // Missing bones skip the look without resetting cameraLook.
        if (head == null || mouth == null) {
            return;
        }
        class_243 origin =
            dragon.method_30950(partialTick);
        // Camera position minus the dragon's position at this partial tick; the mouth point is
        // then subtracted from it to get the look target.
        class_243 eye = client.field_1773.method_19418()
            .method_19326().method_1020(origin);
        Vector3f target = eye.method_46409()
            .sub(point(mouth, new Vector3f(), modelToWorld));
        if (!target.isFinite() || target.lengthSquared() < 1.0e-8F) {
            return;
        }
        // The target becomes yaw and pitch relative to the mounted body orientation, which
        // cameraLook samples with the pose epoch, the fractional age and the caller's maximum yaw
        // and pitch.
        FlightQuaternion body = mount.mountedBodyToWorld(partialTick);
        NightFuryMountedLook.Aim aim =
            NightFuryMountedLook.aim(body,
                new FlightVector(target.x, target.y, target.z));
        DragonLookPose pose = cameraLook.sample(dragon,
            mount.mountedFlightPoseEpoch(),
            (double) dragon.field_6012 + partialTick, aim.yaw(), aim.pitch(),
            maximumYaw, maximumPitch, 1.0F, 1.0F, 1.0F, true);
        // The neck and head angles are summed into the total turn the mouth should show, and
        // cameraDirection turns that back into a direction rotated by the body.
        Vector3f direction = cameraDirection(body,
            pose.neckYaw() + pose.headYaw(),
            pose.neckPitch() + pose.headPitch());
        // Saved only after every early return, so restore only undoes a correction that is about
        // to happen.
        baseline = new float[] {
            head.getRotX(), head.getRotY(), head.getRotZ(),
            neck == null ? 0F : neck.getRotX(),
            neck == null ? 0F : neck.getRotY(),
            neck == null ? 0F : neck.getRotZ() };
        // The neck takes 35% of the needed turn first; correct reads the mouth direction afresh on
        // each call, so the head then takes up what the neck left.
        if (neck != null) {
            correct(neck, mouth, direction, 0.35F, modelToWorld);
        }
        correct(head, mouth, direction, 1.0F, modelToWorld);
    }

    /**
     * Builds a unit vector from yaw and pitch in degrees in the body's frame, then rotates it by
     * body: yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (1, 0, 0), pitch 90 gives (0, 1, 0).
     */
    static Vector3f cameraDirection(FlightQuaternion body, float yaw,
                                    float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        FlightVector direction = body.rotate(
            new FlightVector(Math.sin(yawRadians) * Math.cos(pitchRadians),
                Math.sin(pitchRadians),
                Math.cos(yawRadians) * Math.cos(pitchRadians)));
        return new Vector3f((float) direction.x(), (float) direction.y(),
            (float) direction.z());
    }

    /**
     * A null, non-finite or near-zero aim leaves the bones untouched and saves no baseline.
     */
    void apply(DragonBreathSource source,
               Function<String, BoneCache> bones) {
        class_243 aim = source.firingAimDirection();
        if (aim == null || !Double.isFinite(aim.method_1027()) ||
            aim.method_1027() < 1.0e-8) {
            return;
        }
        head = bones.apply("head_ai");
        neck = bones.apply("neck_ai");
        BoneCache mouth = bones.apply("locator_mouth");
        if (head == null || mouth == null) {
            return;
        }
        baseline = new float[] {
            head.getRotX(), head.getRotY(), head.getRotZ(),
            neck == null ? 0F : neck.getRotX(),
            neck == null ? 0F : neck.getRotY(),
            neck == null ? 0F : neck.getRotZ() };
        Vector3f desired = aim.method_1029().method_46409();
        // A Deadly Nadder aims at a point instead of a direction: its throat endpoint, made
        // relative to the origin from captureOrigin, is solved against a ray leaving (0, 0, 1) in
        // the mouth locator's pivot space, in a frame moved 0.01 along model Y; desired is not
        // used here.
        if (source instanceof DeadlyNadderEntity nadder) {
            Matrix4f correctionFrame =
                new Matrix4f(modelToWorld).translate(0F, 0.01F, 0F);
            class_243 targetWorld =
                DeadlyNadderFireThroat.endpoint(nadder);
            class_243 target =
                targetWorld.method_1020(renderedOrigin);
            correctPoint(head, neck, mouth, target.method_46409(),
                new Vector3f(0F, 0F, 1F), correctionFrame);
            return;
        }
        if (neck != null) {
            correct(neck, mouth, desired, 0.35F, modelToWorld);
        }
        correct(head, mouth, desired, 1.0F, modelToWorld);
    }

    /**
     * Turns the neck partway toward target, then solves the head so the ray leaving the mouth from
     * localThroatPoint along the mouth's −Z passes through target, not merely parallel to it. The
     * head-solve vectors are moved into the head's parent space and made relative to the head
     * pivot, the space the head rotation acts in.
     */
    static void correctPoint(BoneCache aiHead, BoneCache aiNeck,
                             BoneCache mouth, Vector3f target,
                             Vector3f localThroatPoint, Matrix4f frame) {
        Vector3f mountedAim = new Vector3f(target)
            .sub(point(mouth, localThroatPoint, frame));
        if (!mountedAim.isFinite() || mountedAim.lengthSquared() < 1.0e-8F) {
            return;
        }
        if (aiNeck != null) {
            // normalize changes mountedAim in place; it is not read again below.
            correct(aiNeck, mouth, mountedAim.normalize(), 0.35F, frame);
        }

        Matrix4f parentFrame = aiHead.getParent() == null ? frame :
            frame(aiHead.getParent(), frame);
        Matrix4f inverseParent = new Matrix4f(parentFrame).invert();
        Vector3f localPivot = inverseParent.transformPosition(
            point(aiHead, new Vector3f(), frame));
        // Measured again after the neck turn instead of reusing the first mouth point, so the head
        // solves from the neck's corrected pose.
        Vector3f mouthPoint = point(mouth, localThroatPoint, frame);
        Vector3f localOrigin = inverseParent.transformPosition(mouthPoint)
            .sub(localPivot);
        Vector3f localForward = inverseParent.transformDirection(
            frame(mouth, frame).transformDirection(new Vector3f(0F, 0F, -1F)))
            .normalize();
        Vector3f localTarget = inverseParent.transformPosition(
            new Vector3f(target)).sub(localPivot);
        Quaternionf correction =
            rayPointCorrection(localOrigin, localForward, localTarget);
        if (correction == null) {
            return;
        }
        // The correction goes on the left of the existing rotation, so it acts in parent space
        // after the bone's own pose.
        Quaternionf corrected = correction
            .mul(new Quaternionf().rotationZYX(aiHead.getRotZ(),
                aiHead.getRotY(), aiHead.getRotX()));
        Vector3f angles = DragonSeatedHeadAim.zyxAngles(corrected.normalize());
        aiHead.updateRotation(angles.x, angles.y, angles.z);
        aiHead.resetStateChanges();
    }

    /** Only intersects the forward part of the ray (non-negative distances);
     * of the hits, picks the one needing the smallest rotation. */
    static Quaternionf rayPointCorrection(Vector3f origin, Vector3f direction,
                                          Vector3f point) {
        if (!origin.isFinite() || !direction.isFinite() ||
            !point.isFinite() || direction.lengthSquared() < 1.0e-10F ||
            point.lengthSquared() < 1.0e-10F) {
            return null;
        }
        Vector3f forward = new Vector3f(direction).normalize();
        double projected = origin.x * (double) forward.x +
            origin.y * (double) forward.y +
            origin.z * (double) forward.z;
        double pointLengthSquared = point.x * (double) point.x +
            point.y * (double) point.y + point.z * (double) point.z;
        double originLengthSquared = origin.x * (double) origin.x +
            origin.y * (double) origin.y + origin.z * (double) origin.z;
        // A turn about the pivot can carry a ray point onto the target only if both are the same
        // distance from the pivot, so this solves |origin + t·forward|² = |point|², giving t =
        // −projected ± √discriminant. Example: origin (0, 1, 0), forward (0, 0, 1), point (0, 0,
        // 2) give projected 0, discriminant 3, t ≈ ±1.732; the negative one is skipped, the hit is
        // (0, 1, 1.732), and the result is a 30° turn about X.
        double discriminant = projected * projected + pointLengthSquared -
            originLengthSquared;
        // A negative discriminant means the ray never reaches the target's distance from the
        // pivot, so no rotation fits.
        if (!Double.isFinite(discriminant) || discriminant < 0.0) {
            return null;
        }
        double root = Math.sqrt(discriminant);
        Quaternionf best = null;
        for (double distance : new double[] { -projected + root,
            -projected - root }) {
            if (distance < 0.0) {
                continue;
            }
            Vector3f hit = new Vector3f(origin).fma((float) distance, forward);
            if (!hit.isFinite() || hit.lengthSquared() < 1.0e-10F) {
                continue;
            }
            Quaternionf candidate = new Quaternionf()
                .rotationTo(hit.normalize(), new Vector3f(point).normalize());
            // |w| is the cosine of half the rotation angle, so the larger |w| marks the smaller
            // turn.
            if (candidate.isFinite() && (best == null ||
                Math.abs(candidate.w) > Math.abs(best.w))) {
                best = candidate;
            }
        }
        return best;
    }

    /** Transforms a point relative to the bone's pivot through its whole
     * parent chain. */
    static Vector3f point(BoneCache mouth, Vector3f localPoint,
                          Matrix4f modelToWorld) {
        class_4587 stack = new class_4587();
        stack.method_34425(frame(mouth, modelToWorld));
        // Moving to the pivot means a localPoint of (0, 0, 0) yields the pivot itself, which
        // correctPoint uses for the head.
        RenderUtils.translateToPivotPoint(stack, mouth);
        return stack.method_23760().method_23761()
            .transformPosition(new Vector3f(localPoint));
    }

    /**
     * Rebuilds the matrix a bone is drawn with: modelToWorld followed by each bone transform from
     * the topmost collected ancestor down to the bone. Walking parents pushes each onto the front
     * of the deque, so iteration starts at the top; the walk keeps at most the 64 nearest bones,
     * which also bounds any parent loop.
     */
    static Matrix4f frame(BoneCache bone, Matrix4f modelToWorld) {
        ArrayDeque<BoneCache> chain = new ArrayDeque<>();
        for (BoneCache current = bone; current != null && chain.size() < 64;
             current = current.getParent()) {
            chain.push(current);
        }
        class_4587 stack = new class_4587();
        stack.method_34425(modelToWorld);
        for (BoneCache current : chain) {
            RenderUtils.prepMatrixForBone(stack, current);
        }
        return new Matrix4f(stack.method_23760().method_23761());
    }

    /** Converts a desired world direction into this bone's local ZYX pose. */
    static void correct(BoneCache bone, BoneCache mouth, Vector3f desired,
                        float strength, Matrix4f modelToWorld) {
        // The mouth locator's −Z axis is taken as the direction the mouth faces.
        Vector3f mouthForward = frame(mouth, modelToWorld)
            .transformDirection(new Vector3f(0F, 0F, -1F)).normalize();
        // A bone without a parent uses modelToWorld itself as its parent frame.
        Matrix4f parent = bone.getParent() == null ? modelToWorld :
            frame(bone.getParent(), modelToWorld);
        Matrix4f inverse = new Matrix4f(parent).invert();
        Vector3f localCurrent =
            inverse.transformDirection(mouthForward).normalize();
        Vector3f localDesired =
            inverse.transformDirection(new Vector3f(desired)).normalize();
        // A slerp from identity by strength turns only that fraction of the angle; for example, a
        // 60° gap at strength 0.35 turns the bone 21°.
        Quaternionf correction =
            new Quaternionf().slerp(
                new Quaternionf().rotationTo(localCurrent, localDesired),
                strength);
        Quaternionf pose = new Quaternionf(correction)
            .mul(new Quaternionf().rotationZYX(bone.getRotZ(),
                bone.getRotY(), bone.getRotX()));
        Vector3f angles = DragonSeatedHeadAim.zyxAngles(pose.normalize());
        bone.updateRotation(angles.x, angles.y, angles.z);
        bone.resetStateChanges();
    }
}
