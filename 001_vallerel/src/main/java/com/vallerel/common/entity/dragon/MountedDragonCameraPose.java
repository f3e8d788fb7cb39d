/*
 * Holds a camera anchor and a collision origin placed using only the body's yaw, and re-places
 * them for a body with full rotation. Each point's offset from the interpolated body origin is
 * un-rotated by the yaw to get a body-local offset. That offset is rotated by the full
 * body-to-world quaternion and added back to the origin. Both public accessors share this
 * reproject step.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_243;

/**
 * Mounted camera frame authored relative to the yaw-only body frame.
 *
 * <p>The first-person anchor and the collision origin are both reprojected through the interpolated
 * body origin by a complete body-to-world quaternion.</p>
 */
public record MountedDragonCameraPose(
        class_243 firstPersonAnchor,
        class_243 collisionOrigin,
        float bodyYawDegrees
) {
    public MountedDragonCameraPose {
        // Construction rejects null or non-finite values, so reproject only has to validate its
        // own arguments.
        if (!finite(firstPersonAnchor)
                || !finite(collisionOrigin)
                || !Float.isFinite(bodyYawDegrees)) {
            throw new IllegalArgumentException("Mounted camera pose must be finite");
        }
    }

    public class_243 fullAttitudeFirstPersonAnchor(
            class_243 interpolatedBodyOrigin,
            FlightQuaternion bodyToWorld
    ) {
        return reproject(firstPersonAnchor, interpolatedBodyOrigin, bodyToWorld);
    }

    public class_243 fullAttitudeCollisionOrigin(
            class_243 interpolatedBodyOrigin,
            FlightQuaternion bodyToWorld
    ) {
        return reproject(collisionOrigin, interpolatedBodyOrigin, bodyToWorld);
    }

    private class_243 reproject(
            class_243 yawAuthoredPoint,
            class_243 interpolatedBodyOrigin,
            FlightQuaternion bodyToWorld
    ) {
        if (!finite(interpolatedBodyOrigin) || bodyToWorld == null) {
            throw new IllegalArgumentException("A finite mounted camera body frame is required");
        }

        // The offset is measured from the interpolated origin passed in, so the stored points must
        // be authored around that same origin.
        FlightVector yawWorldOffset = new FlightVector(
                yawAuthoredPoint.field_1352 - interpolatedBodyOrigin.field_1352,
                yawAuthoredPoint.field_1351 - interpolatedBodyOrigin.field_1351,
                yawAuthoredPoint.field_1350 - interpolatedBodyOrigin.field_1350
        );
        // Undoes only the yaw. If bodyToWorld is that same yaw rotation, the result equals the
        // stored point.
        FlightVector localOffset = FlightQuaternion.fromHeadingDegrees(bodyYawDegrees)
                .inverseRotate(yawWorldOffset);
        FlightVector worldOffset = bodyToWorld.rotate(localOffset);
        return interpolatedBodyOrigin.method_1031(
                worldOffset.x(),
                worldOffset.y(),
                worldOffset.z()
        );
    }

    private static boolean finite(class_243 vector) {
        // A null vector counts as not finite, so callers get IllegalArgumentException rather than
        // a NullPointerException.
        return vector != null
                && Double.isFinite(vector.field_1352)
                && Double.isFinite(vector.field_1351)
                && Double.isFinite(vector.field_1350);
    }
}
