/*
 * capture records the rider's eye offset and look direction relative to the dragon's body, for
 * Deadly Nadder mounts only, together with the world tick and flight pose epoch. tick sends the
 * aim to the server each tick while that capture is still fresh for the same host, no screen is
 * open and the camera option check passes. When the reported mount changes or stops being valid,
 * one inactive payload releases it first. sequence rises with every payload; clearCapture stops
 * sending, and reset also forgets the mount and sequence.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedCameraAimRules;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.network.dragon.MountedCameraAimPayload;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/** Captures the mounted eye direction and keeps it synchronized without any client camera mutation. */
public final class MountedCameraAimClient {
    private static MountedDragonHost capturedHost;
    private static long capturedTick;
    private static long capturedEpoch;
    private static long sequence;
    private static UUID sentMount;
    private static FlightVector offset;
    private static FlightVector direction;

    private MountedCameraAimClient() {
    }

    public static void capture(MountedDragonHost host, float partial, class_243 eye, FlightVector forwardRead) {
        if (!(host instanceof DeadlyNadderEntity)) {
            // Only Deadly Nadder mounts are captured; any other mount drops a stale capture.
            capturedHost = null;
            return;
        }
        class_1297 entity = host.mountedDragonEntity();
        // Position blended between the previous and current tick by partial, to match the frame
        // the eye was read on.
        class_243 origin = new class_243(
                class_3532.method_16436(partial, entity.field_6014, entity.method_23317()),
                class_3532.method_16436(partial, entity.field_6036, entity.method_23318()),
                class_3532.method_16436(partial, entity.field_5969, entity.method_23321()));
        FlightQuaternion body = body(host, partial);
        class_243 unrotated = eye.method_1020(origin);
        // Inverse-rotating into the body frame keeps offset and direction valid as the dragon
        // turns.
        offset = body.inverseRotate(new FlightVector(unrotated.field_1352, unrotated.field_1351, unrotated.field_1350));
        direction = body.inverseRotate(forwardRead).normalizedOrZero();
        capturedHost = host;
        capturedEpoch = host.mountedFlightPoseEpoch();
        capturedTick = entity.method_37908().method_8510();
    }

    public static void tick(class_310 client, MountedDragonHost host) {
        boolean valid = client.field_1687 != null && client.field_1724 != null && client.field_1755 == null
                && client.field_1690.method_31044().method_31034() && host == capturedHost
                && host != null && MountedCameraAimRules.fresh(
                        client.field_1687.method_8510(), capturedTick, host.mountedFlightPoseEpoch(), capturedEpoch);
        UUID current = valid ? host.mountedDragonEntity().method_5667() : null;
        // Releases the mount sent last time when the current one differs or is null: epoch 0,
        // inactive, zero offset, body forward.
        if (sentMount != null && !sentMount.equals(current)) {
            BDANetwork.sendToServer(new MountedCameraAimPayload(
                    sentMount, 0L, ++sequence, false, FlightVector.ZERO, FlightVector.BODY_FORWARD));
            sentMount = null;
        }
        if (valid) {
            // Pre-increment gives the release and the new payload in the same tick consecutive
            // sequence numbers.
            BDANetwork.sendToServer(new MountedCameraAimPayload(
                    current, capturedEpoch, ++sequence, true, offset, direction));
            sentMount = current;
        }
    }

    public static FlightQuaternion body(MountedDragonHost host, float partial) {
        class_1297 entity = host.mountedDragonEntity();
        // Uses the full flight rotation while flying; otherwise only a heading from yaw blended
        // between previous and current.
        return host.isMountedFlightActive() ? host.mountedBodyToWorld(partial)
                : FlightQuaternion.fromHeadingDegrees(class_3532.method_17821(partial, entity.field_5982, entity.method_36454()));
    }

    public static void clearCapture() {
        capturedHost = null;
    }

    public static void reset() {
        capturedHost = null;
        // With sentMount null, the next tick sends no release for the forgotten mount.
        sentMount = null;
        sequence = 0L;
    }
}
