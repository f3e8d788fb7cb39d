/*
 * solve takes the seat, dragon body and gaze orientations and splits the body's rotation relative
 * to the seat, letting the torso follow at most 45 degrees of it. The gaze is then measured
 * against that torso as a swing away from forward plus a twist about the look direction. When the
 * swing exceeds 95 degrees or the twist exceeds 45, the head is rebuilt from a bounded swing and
 * twist; otherwise it follows the gaze relative to the seat. Torso and head are then carried into
 * the model frame and used to place the head pivot and the eye point.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;

/** Converts dragon and flight-view quaternions into an anatomical rider pose. */
public final class MountedRiderPose {
    public static final double MAXIMUM_TORSO_COUNTERROTATION = Math.toRadians(45.0D);
    public static final double MAXIMUM_HEAD_TURN = Math.toRadians(95.0D);
    public static final double MAXIMUM_HEAD_TWIST = Math.toRadians(45.0D);
    private static final FlightQuaternion MODEL_TO_BODY =
        FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT, Math.PI);

    private MountedRiderPose() {
    }

    public static Pose solve(
        FlightQuaternion seatToWorld,
        FlightQuaternion bodyToWorld,
        FlightQuaternion gazeToWorld,
        FlightVector seatLocalPelvis,
        FlightVector seatLocalHeadPivot,
        FlightVector skinEye) {
        FlightQuaternion seatToBody =
            seatToWorld.conjugate().multiply(bodyToWorld);
        double bodyTwist =
            FlightQuaternion.IDENTITY.angularDistance(seatToBody);
        // The torso takes the fraction of the body twist that fits the limit: a 90 degree twist
        // gives 0.5 and a 45 degree torso, while 30 degrees gives min(1, 1.5) = 1 and is followed
        // fully.
        FlightQuaternion torsoToBody =
            FlightQuaternion.slerp(FlightQuaternion.IDENTITY, seatToBody,
                bodyTwist < 1.0e-12D ? 1.0D
                    : Math.min(1.0D, MAXIMUM_TORSO_COUNTERROTATION / bodyTwist));
        FlightQuaternion torsoToWorld = seatToWorld.multiply(torsoToBody);

        // Head turn and twist are measured relative to the clamped torso.
        FlightQuaternion gazeToTorso = torsoToWorld.conjugate().multiply(gazeToWorld);
        FlightVector gaze = gazeToTorso.forward();
        // Swing angle between the gaze and torso forward, read from the z of the unit forward
        // vector.
        double headTurn = Math.acos(Math.clamp(gaze.z(), -1.0D, 1.0D));
        // Yaw then pitch with no roll, pointing where the gaze points, so its angular distance
        // from the actual gaze is the twist.
        FlightQuaternion normalizedGaze = FlightQuaternion.fromAxisAngle(
            FlightVector.BODY_UP, Math.atan2(gaze.x(), gaze.z()))
            .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT,
                Math.atan2(-gaze.y(), Math.hypot(gaze.x(), gaze.z()))));
        double requestedTwist =
            normalizedGaze.angularDistance(gazeToTorso);
        // Reported counterrotation is the clamped twist: a 90 degree body twist reports 45
        // degrees.
        double bodyDecisionTurn = Math.min(bodyTwist, MAXIMUM_TORSO_COUNTERROTATION);
        FlightQuaternion seatToHead = seatToWorld.conjugate().multiply(gazeToWorld);
        if (headTurn > MAXIMUM_HEAD_TURN + 1.0e-9D
            || requestedTwist > MAXIMUM_HEAD_TWIST + 1.0e-9D) {
            // The swing axis is perpendicular to forward and the gaze; it falls back to up when
            // the gaze lies along forward or against it.
            FlightVector swingAxis = FlightVector.BODY_FORWARD.cross(gaze);
            if (swingAxis.lengthSquared() < 1.0e-12D) {
                swingAxis = FlightVector.BODY_UP;
            }
            FlightVector boundedSwing = FlightQuaternion
                .fromAxisAngle(swingAxis, Math.min(headTurn, MAXIMUM_HEAD_TURN))
                .forward();
            FlightQuaternion swing = FlightQuaternion.fromAxisAngle(
                FlightVector.BODY_UP, Math.atan2(boundedSwing.x(), boundedSwing.z()))
                .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT,
                    Math.atan2(-boundedSwing.y(), Math.hypot(boundedSwing.x(), boundedSwing.z()))));
            FlightQuaternion twist = normalizedGaze.conjugate().multiply(gazeToTorso);
            double twistAngle = FlightQuaternion.IDENTITY.angularDistance(twist);
            FlightQuaternion boundedTwist = FlightQuaternion.slerp(
                FlightQuaternion.IDENTITY,
                twist,
                twistAngle < 1.0e-12D ? 1.0D
                    : Math.min(1.0D, MAXIMUM_HEAD_TWIST / twistAngle));
            FlightQuaternion boundedGaze = swing.multiply(boundedTwist);
            // In this bounded branch the head is built from the torso rotation and the bounded
            // gaze.
            seatToHead = torsoToBody.multiply(boundedGaze);
            headTurn = Math.min(headTurn, MAXIMUM_HEAD_TURN);
        }

        // Seat-space rotations are converted into the model frame, turned half a turn about X.
        FlightQuaternion renderedTorso = modelRotation(torsoToBody);
        FlightQuaternion renderedHead = modelRotation(seatToHead);
        FlightVector headPivot = rotateAbout(seatLocalHeadPivot, seatLocalPelvis, renderedTorso);
        return new Pose(renderedTorso, renderedHead, seatLocalPelvis,
            headPivot, headPivot.add(renderedHead.rotate(skinEye)), bodyDecisionTurn,
            headTurn);
    }

    private static FlightQuaternion modelRotation(FlightQuaternion bodyRotation) {
        // Conjugating by a half turn about the right axis expresses the same rotation in model
        // coordinates.
        return MODEL_TO_BODY.multiply(bodyRotation).multiply(MODEL_TO_BODY.conjugate());
    }

    public static FlightVector rotateAbout(
        FlightVector point,
        FlightVector pivot,
        FlightQuaternion rotation) {
        // Rotates point about pivot rather than about the origin.
        return pivot.add(rotation.rotate(point.subtract(pivot)));
    }

    /** Solved rider pose: model-space torso and head rotations with the resulting points. */
    public record Pose(
        FlightQuaternion torso,
        FlightQuaternion head,
        FlightVector pelvis,
        FlightVector headPivot,
        FlightVector skinEye,
        double torsoCounterrotation,
        double headTurn) {
        public FlightVector upperBodyPoint(FlightVector point) {
            return rotateAbout(point, pelvis, torso);
        }
    }
}
