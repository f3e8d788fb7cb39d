/*
 * Builds and applies a seated pose for a player model riding a dragon. sample chooses body and
 * gaze orientations from the host's state, measures hips and eye from the model's torso and head
 * cubes, and asks MountedRiderPose.solve for joint rotations. It returns those rotations as a Plan
 * together with seat offsets. apply later writes the plan into the model's parts, but only when
 * the plan held by DragonRiderRenderState belongs to that same player and model. render snapshots
 * every touched part before a render call and restores them afterwards, so the pose lasts only for
 * that call.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.client.dragon.MountedFlightCameraSpring;
import com.vallerel.common.client.dragon.MountedFlightMouseAccumulator;
import com.vallerel.common.client.dragon.MountedRiderPose;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.NaturalTamingContact;
import com.vallerel.common.mixin.client.MountedRiderModelPartAccessor;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1007;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5603;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Poses a player's vanilla model to sit on a mounted dragon. */
public final class DragonMountedRiderPose {
    /**
     * Both offsets are in rendered block units from the seat: originInSeat shifts the hips onto
     * the seat origin, and eyeInSeat is where the eye lands after that shift.
     */
    public record Plan(class_1657 player, class_591<?> model, MountedRiderPose.Pose joints,
                       com.vallerel.common.entity.dragon.FlightQuaternion bodyToWorld,
                       com.vallerel.common.entity.dragon.FlightQuaternion gazeToWorld,
                       com.vallerel.common.entity.dragon.FlightVector originInSeat,
                       com.vallerel.common.entity.dragon.FlightVector eyeInSeat,
                       float vehicleBodyYaw) {
        Vector3f eyeVector() {
            return new Vector3f((float) this.eyeInSeat.x(), (float) this.eyeInSeat.y(), (float) this.eyeInSeat.z());
        }

        class_243 originVector() {
            return new class_243(this.originInSeat.x(), this.originInSeat.y(), this.originInSeat.z());
        }
    }

    /**
     * Stores head-look state per player; the weak keys let an entry go once nothing else refers to
     * that player object.
     */
    private static final Map<class_1657, MountedRiderHeadLook> HEAD_LOOKS = new WeakHashMap<>();
    private DragonMountedRiderPose() {
    }

    static Plan sample(MountedDragonHost host, class_1657 player, float partialTick, Matrix4f seatToWorld,
                       float vehicleBodyYaw) {
        return sample(host, player, partialTick, seatToWorld, vehicleBodyYaw, false);
    }

    static Plan sampleForRendering(MountedDragonHost host, class_1657 player, float partialTick,
                                   Matrix4f seatToWorld, float vehicleBodyYaw) {
        return sample(host, player, partialTick, seatToWorld, vehicleBodyYaw, true);
    }

    /**
     * Without renderAnyRider, a plan is made only for the player equal to client.field_1724 while
     * mounted flight is active, unless the host has an anatomy frame; with renderAnyRider, any
     * rider qualifies. Null means no pose, for example when there is no seat matrix, the player is
     * not a class_742, or the renderer is not a class_1007.
     */
    private static Plan sample(MountedDragonHost host, class_1657 player, float partialTick,
                               Matrix4f seatToWorld, float vehicleBodyYaw, boolean renderAnyRider) {
        class_310 client = class_310.method_1551();
        boolean canonical = host.mountedAnatomyFrame(partialTick) != null;
        if (seatToWorld == null
                || !renderAnyRider && !canonical
                && (!host.isMountedFlightActive()
                || player != client.field_1724)
                || !(player instanceof class_742 abstractClientPlayer)
                || !(client.method_1561().method_3953(abstractClientPlayer)
                instanceof class_1007 renderer)) {
            return null;
        }
        class_591<?> model = renderer.method_4038();
        List<class_630.class_628> headCubes =
                ((MountedRiderModelPartAccessor) model.field_3398).bda$mountedRiderCubes();
        List<class_630.class_628> bodyCubes =
                ((MountedRiderModelPartAccessor) model.field_3391).bda$mountedRiderCubes();
        // The hip and eye measurements below read the first cube of each list, so an empty list
        // gives up.
        if (headCubes.isEmpty() || bodyCubes.isEmpty()) {
            return null;
        }
        // The seat rotation is normalized and turned half a turn about Y to form the pose root.
        Quaternionf root = seatToWorld.getUnnormalizedRotation(new Quaternionf()).normalize()
                .rotateY((float) Math.PI);
        float renderedScale = player.method_55693() * NaturalTamingContact.PLAYER_RENDER_SCALE;
        // A non-finite root or a non-positive or non-finite scale is rejected, because both feed
        // the solver and the offsets below.
        if (!root.isFinite() || !Float.isFinite(renderedScale) || renderedScale <= 0.0F) {
            return null;
        }
        com.vallerel.common.entity.dragon.FlightQuaternion body;
        com.vallerel.common.entity.dragon.FlightQuaternion gaze;
        // The body orientation prefers the dragon's anatomy body, then the host's flight body,
        // then a plain heading from vehicleBodyYaw. A host with an anatomy frame that is not a
        // DragonEntity falls through to the later choices.
        if (canonical && host instanceof com.vallerel.common.entity.dragon.DragonEntity dragon) {
            body = dragon.mountedAnatomyBody(partialTick);
        } else if (host.isMountedFlightActive()) {
            body = host.mountedBodyToWorld(partialTick);
        } else {
            body = com.vallerel.common.entity.dragon.FlightQuaternion.fromHeadingDegrees(vehicleBodyYaw);
        }
        // Gaze uses the host's gaze when an anatomy frame exists. Otherwise the local flying
        // player gets the camera spring with the accumulated mouse view. Anyone else gets their
        // own interpolated yaw and pitch, with the pitch applied about BODY_RIGHT after the
        // heading.
        if (canonical) {
            gaze = host.mountedGazeToWorld(partialTick);
        } else if (host.isMountedFlightActive() && player == client.field_1724) {
            gaze = MountedFlightCameraSpring.withLocalView(body, MountedFlightMouseAccumulator.view());
        } else {
            float gazeYaw = class_3532.method_17821(partialTick, player.field_5982, player.method_36454());
            float gazePitch = class_3532.method_16439(partialTick, player.field_6004, player.method_36455());
            gaze = com.vallerel.common.entity.dragon.FlightQuaternion.fromHeadingDegrees(gazeYaw)
                    .multiply(com.vallerel.common.entity.dragon.FlightQuaternion.fromAxisAngle(
                            com.vallerel.common.entity.dragon.FlightVector.BODY_RIGHT, Math.toRadians(gazePitch)));
        }
        class_630.class_628 head = headCubes.getFirst();
        class_630.class_628 torso = bodyCubes.getFirst();
        // The hips sit at the body part's initial pivot plus the torso cube's centre in x and z,
        // taken at field_3647 in y.
        com.vallerel.common.entity.dragon.FlightVector hips = initialPosition(model.field_3391)
                .add(new com.vallerel.common.entity.dragon.FlightVector((torso.field_3645 + torso.field_3648) / 2.0D,
                        torso.field_3647, (torso.field_3643 + torso.field_3646) / 2.0D));
        // The eye is at the head cube's x centre and on its field_3643 face. In y it sits 4.5/8 of
        // the way from field_3644 to field_3647; with those at -8 and 0 it lands at -3.5.
        com.vallerel.common.entity.dragon.FlightVector measuredEye =
                new com.vallerel.common.entity.dragon.FlightVector((head.field_3645 + head.field_3648) / 2.0D,
                        head.field_3644 + (head.field_3647 - head.field_3644) * 4.5D / 8.0D,
                        head.field_3643);
        com.vallerel.common.entity.dragon.FlightQuaternion headGaze = gaze;
        // Only the any-rider path smooths the head through the per-player look, keyed by the
        // dragon's method_5667 value and a time of field_6012 plus partialTick.
        if (renderAnyRider) {
            MountedRiderHeadLook look = HEAD_LOOKS.computeIfAbsent(player, unused -> new MountedRiderHeadLook());
            headGaze = look.sample(host.mountedDragonEntity().method_5667(),
                    (double) player.field_6012 + partialTick, body, gaze);
        }
        // The JOML root is passed in w, x, y, z order.
        MountedRiderPose.Pose joints = MountedRiderPose.solve(
                new com.vallerel.common.entity.dragon.FlightQuaternion(root.w, root.x, root.y, root.z),
                body, headGaze, hips, initialPosition(model.field_3398), measuredEye);
        if (joints == null) {
            return null;
        }
        // Negating the rendered hips puts them at the seat origin, and the eye offset is the
        // rendered eye measured with that same shift.
        com.vallerel.common.entity.dragon.FlightVector bodyRenderOffset =
                renderedModelPoint(hips, renderedScale).scale(-1.0D);
        com.vallerel.common.entity.dragon.FlightVector eyeOffset = bodyRenderOffset
                .add(renderedModelPoint(joints.skinEye(), renderedScale));
        return new Plan(player, model, joints, body, gaze, bodyRenderOffset, eyeOffset,
                vehicleBodyYaw);
    }

    /**
     * Converts a model point at 16 units per block into rendered space. x is mirrored, y is
     * measured down from 1.501 blocks, and every axis is scaled. For example, (8, 24, 0) at scale
     * 1 gives (-0.5, about 0.001, 0).
     */
    static com.vallerel.common.entity.dragon.FlightVector renderedModelPoint(
            com.vallerel.common.entity.dragon.FlightVector point, double renderedScale) {
        return new com.vallerel.common.entity.dragon.FlightVector(
                -point.x() * renderedScale / 16.0D,
                (1.5010000467300415D - point.y() / 16.0D) * renderedScale,
                point.z() * renderedScale / 16.0D);
    }

    public static void apply(class_591<?> model, class_1657 player) {
        Plan plan = DragonRiderRenderState.mountedRiderPose();
        // The identity checks stop a pending plan from being written into a different player's or
        // model's render.
        if (plan == null || plan.player() != player || plan.model() != model) {
            return;
        }
        MountedRiderPose.Pose p = plan.joints();
        // The torso is moved and turned first, then the head, then both arms, which are placed
        // relative to the posed torso.
        setPosition(model.field_3391, p.upperBodyPoint(initialPosition(model.field_3391)));
        setRotation(model.field_3391, p.torso());
        setPosition(model.field_3398, p.headPivot());
        setRotation(model.field_3398, p.head());
        poseArm(model.field_3401, p);
        poseArm(model.field_27433, p);
        // These four parts are set from the posed head, body and arms through method_17138, so
        // they must come after the posing above.
        model.field_3394.method_17138(model.field_3398);
        model.field_3483.method_17138(model.field_3391);
        model.field_3486.method_17138(model.field_3401);
        model.field_3484.method_17138(model.field_27433);
    }

    /** Restore every part touched by a transient model-only mounted pose. */
    static void render(Plan plan, Runnable renderCall) {
        if (plan == null) {
            renderCall.run();
            return;
        }
        class_591<?> model = plan.model();
        List<class_630> parts = List.of(model.field_3391, model.field_3398, model.field_3401,
                model.field_27433, model.field_3394, model.field_3483, model.field_3486,
                model.field_3484);
        // Each part's transform is captured before the render call runs.
        List<class_5603> states = parts.stream().map(class_630::method_32084).toList();
        try {
            renderCall.run();
        } finally {
            // Restoring in finally puts every part back even if the render call throws.
            for (int i = 0; i < parts.size(); i++) {
                parts.get(i).method_32085(states.get(i));
            }
        }
    }

    /**
     * The arm's current angles, read in Z, Y, X order, become its bind rotation, so it keeps its
     * own bend but relative to the posed torso. Its pivot is carried along by upperBodyPoint.
     */
    private static void poseArm(class_630 part, MountedRiderPose.Pose pose) {
        Quaternionf translated = new Quaternionf().rotationZYX(
                part.field_3674, part.field_3675, part.field_3654);
        com.vallerel.common.entity.dragon.FlightQuaternion bind =
                new com.vallerel.common.entity.dragon.FlightQuaternion(
                        translated.w, translated.x, translated.y, translated.z);
        setPosition(part, pose.upperBodyPoint(new com.vallerel.common.entity.dragon.FlightVector(
                part.field_3657, part.field_3656, part.field_3655)));
        setRotation(part, pose.torso().multiply(bind));
    }

    private static com.vallerel.common.entity.dragon.FlightVector initialPosition(class_630 part) {
        class_5603 initial = part.method_41921();
        return new com.vallerel.common.entity.dragon.FlightVector(
                initial.field_27702, initial.field_27703, initial.field_27704);
    }

    private static void setPosition(class_630 part,
                                    com.vallerel.common.entity.dragon.FlightVector p) {
        part.method_2851((float) p.x(), (float) p.y(), (float) p.z());
    }

    /**
     * Converts a rotation back to the part's three angles in the same Z, Y, X order that poseArm
     * reads. field_3675 comes from right.z. Near the ±90° case, when right has almost no x or y,
     * field_3654 is zeroed and the whole remaining turn goes into field_3674 from the up vector.
     * For example, right (1, 0, 0) gives 0 for both field_3675 and field_3674.
     */
    private static void setRotation(class_630 part,
                                    com.vallerel.common.entity.dragon.FlightQuaternion q) {
        com.vallerel.common.entity.dragon.FlightVector right = q.right();
        com.vallerel.common.entity.dragon.FlightVector up = q.up();
        com.vallerel.common.entity.dragon.FlightVector forward = q.forward();
        double horizontal = Math.hypot(right.x(), right.y());
        part.field_3675 = (float) Math.atan2(-right.z(), horizontal);
        if (horizontal > 1.0E-7D) {
            part.field_3654 = (float) Math.atan2(up.z(), forward.z());
            part.field_3674 = (float) Math.atan2(right.y(), right.x());
        } else {
            part.field_3654 = 0.0F;
            part.field_3674 = (float) Math.atan2(-up.x(), up.y());
        }
    }

}
