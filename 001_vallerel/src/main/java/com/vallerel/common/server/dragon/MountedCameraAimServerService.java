/*
 * Keeps, for each dragon mount, the latest first-person camera aim sample the server has accepted,
 * and turns it into a world-space ray for mounted attacks. `request` checks a client payload and
 * stores it in the shared static `SAMPLES` map with the receive tick. The checks are the rider's
 * control of the mount, the pose epoch, the sequence order, a unit direction, an offset near the
 * server's expected eye, and an unobstructed path to the claimed eye. `ray` later re-checks the
 * rider and freshness, and rotates the stored offset and direction by the dragon's current body
 * orientation. It returns null on any failure so the caller can fall back to its own aim.
 * `clearPlayer` and `clearMount` drop entries.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedCameraAimRules;
import com.vallerel.common.entity.dragon.MountedDragonCameraPose;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.network.dragon.MountedCameraAimPayload;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3959;

public final class MountedCameraAimServerService {
    /**
     * Keyed by mount entity; being a `WeakHashMap`, an entry can vanish once the entity key is no
     * longer strongly referenced elsewhere.
     */
    private static final Map<class_1297, Sample> SAMPLES = new WeakHashMap<>();

    private MountedCameraAimServerService() {
    }

    public static void request(class_3222 rider, MountedCameraAimPayload payload) {
        if (!payload.firstPerson()) {
            // A third-person payload removes this rider's sample for the named mount, so `ray`
            // cannot keep using first-person aim after the view changes.
            SAMPLES.entrySet().removeIf(entry -> entry.getKey().method_5667().equals(payload.mount())
                    && entry.getValue().rider().equals(rider.method_5667()));
            return;
        }

        MountedDragonHost host = MountedDragonHost.controlledMount(rider);
        // The epoch must equal the mount's current pose epoch, so aim captured under an older pose
        // is rejected outright.
        if (!(host instanceof DeadlyNadderEntity dragon) || !eligible(dragon, rider)
                || !dragon.method_5667().equals(payload.mount())
                || payload.epoch() != host.mountedFlightPoseEpoch()) {
            return;
        }

        Sample previous = SAMPLES.get(dragon);
        // Sequence numbers must strictly increase per mount: after 7 is stored, a duplicate 7 or a
        // reordered 6 is ignored and 8 is accepted.
        if (previous != null && payload.sequence() <= previous.payload().sequence()) {
            return;
        }

        FlightQuaternion orientation = body(host);
        class_243 expectedEye = expectedEye(host, orientation);
        // The offset is judged in body-local space: the expected eye minus the dragon position is
        // inverse-rotated into the body frame and compared with the claimed offset, together with
        // `dragon.method_55693()`.
        if (!MountedCameraAimRules.unitDirection(payload.direction())
                || !MountedCameraAimRules.validOffset(payload.offset(),
                orientation.inverseRotate(vector(expectedEye.method_1020(dragon.method_19538()))), dragon.method_55693())) {
            return;
        }
        class_243 acceptedEye = dragon.method_19538().method_1019(vec(orientation.rotate(payload.offset())));
        // The segment from the server's expected eye to the claimed eye must pass `clear`, so the
        // accepted eye cannot sit beyond a block from the expected anchor.
        if (!clear(dragon, expectedEye, acceptedEye)) {
            return;
        }
        // Replaces any earlier sample for this mount and records the rider's UUID and the world
        // tick at receipt for later freshness checks.
        SAMPLES.put(dragon, new Sample(rider.method_5667(), dragon.method_37908().method_8510(), payload));
    }

    /**
     * Returns null when the mount's world has `field_9236` set, when no sample exists, or when any
     * check fails. Otherwise it returns an eye and a unit direction.
     */
    public static Ray ray(MountedDragonHost host, class_243 fallbackEye, class_243 fallbackDirection) {
        class_1297 mount = host.mountedDragonEntity();
        if (mount.method_37908().field_9236) {
            return null;
        }
        Sample sample = SAMPLES.get(mount);
        if (!(host instanceof DeadlyNadderEntity dragon) || sample == null) {
            return null;
        }
        if (!(mount.method_31483() instanceof class_3222 rider)
                || !eligible(dragon, rider)
                || !rider.method_5667().equals(sample.rider())
                || !MountedCameraAimRules.fresh(mount.method_37908().method_8510(), sample.received(),
                host.mountedFlightPoseEpoch(), sample.payload().epoch())) {
            // Failing rider or freshness checks evicts the sample, so later calls do not re-check
            // it.
            SAMPLES.remove(mount);
            return null;
        }

        FlightQuaternion orientation = body(host);
        // The stored body-local offset is rotated by the orientation at call time, so the eye
        // follows the dragon's body as it has turned since receipt.
        class_243 eye = mount.method_19538().method_1019(vec(orientation.rotate(sample.payload().offset())));
        // Normalised so that the dot product below is a cosine. For example, directions 20 degrees
        // apart give about 0.940, which is below cos 15° ≈ 0.966, so the aim is rejected.
        class_243 direction = vec(orientation.rotate(sample.payload().direction())).method_1029();
        // Reject aim that deviates more than 15 degrees from the fallback direction
        if (direction.method_1026(fallbackDirection.method_1029()) < Math.cos(Math.toRadians(15.0))
                || !clear(mount, fallbackEye, eye)) {
            // Unlike the checks above, this rejection keeps the sample, so a later call may still
            // use it.
            return null;
        }
        return new Ray(eye, direction);
    }

    /**
     * Shared by `request` and `ray`. The two entities must share a world, the dragon's
     * `method_31483` must be this rider, `method_6171` must accept the rider, and only the
     * `BROAD_WING` life stage qualifies.
     */
    private static boolean eligible(DeadlyNadderEntity dragon, class_3222 rider) {
        return !rider.method_7325() && rider.method_5805()
                && dragon.method_5805() && !dragon.method_31481()
                && dragon.method_37908() == rider.method_37908()
                && dragon.method_31483() == rider
                && dragon.method_6171(rider)
                && dragon.getDragonLifeStage() == DragonLifeStage.BROAD_WING;
    }

    /**
     * In flight this is the full body attitude at partial tick 1.0; otherwise it is a heading-only
     * rotation from the mount's `method_36454`.
     */
    private static FlightQuaternion body(MountedDragonHost host) {
        return host.isMountedFlightActive()
                ? host.mountedBodyToWorld(1.0F)
                : FlightQuaternion.fromHeadingDegrees(host.mountedDragonEntity().method_36454());
    }

    /**
     * The orientation argument matters only in flight; on the ground the pose's plain first-person
     * anchor is used.
     */
    private static class_243 expectedEye(MountedDragonHost host, FlightQuaternion orientation) {
        MountedDragonCameraPose pose = host.mountedCameraPose(1.0F);
        return host.isMountedFlightActive()
                ? pose.fullAttitudeFirstPersonAnchor(host.mountedDragonEntity().method_19538(), orientation)
                : pose.firstPersonAnchor();
    }

    /**
     * Casts a block raycast from start to end in the source's world and is true only when the
     * result type is `field_1333`.
     */
    private static boolean clear(class_1297 source, class_243 start, class_243 end) {
        var result = source.method_37908().method_17742(new class_3959(start, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, source));
        return result.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Removes every sample this player supplied, across all mounts.
     */
    public static void clearPlayer(class_3222 player) {
        SAMPLES.entrySet().removeIf(entry -> entry.getValue().rider().equals(player.method_5667()));
    }

    public static void clearMount(class_1297 mount) {
        SAMPLES.remove(mount);
    }

    private static FlightVector vector(class_243 value) {
        return new FlightVector(value.field_1352, value.field_1351, value.field_1350);
    }

    private static class_243 vec(FlightVector value) {
        return new class_243(value.x(), value.y(), value.z());
    }

    /**
     * The rider's UUID, the world tick at acceptance, and the accepted payload.
     */
    private record Sample(UUID rider, long received, MountedCameraAimPayload payload) {
    }

    public record Ray(class_243 origin, class_243 direction) {
    }
}
