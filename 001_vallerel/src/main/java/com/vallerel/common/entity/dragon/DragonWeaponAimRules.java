/*
 * Checks whether a world-space aim direction lies inside a weapon's yaw and pitch limits relative
 * to a body. It rotates the direction into body-local space with FlightQuaternion.inverseRotate
 * and measures the angles there.
 */
package com.vallerel.common.entity.dragon;

public final class DragonWeaponAimRules {
    private DragonWeaponAimRules() {
    }

    public static boolean canTrack(
        final FlightQuaternion bodyOrientation,
        final FlightVector bodyAimDirection,
        final double maximumYawDegrees,
        final double maximumPitchDegrees
    ) {
        // Bad input returns false rather than throwing, and a near-zero direction has no angle, so
        // it can never be tracked.
        if (
            bodyOrientation == null
                || bodyAimDirection == null
                || bodyAimDirection.lengthSquared() < 1.0E-12D
                || !Double.isFinite(maximumYawDegrees)
                || !Double.isFinite(maximumPitchDegrees)
                || maximumYawDegrees < 0.0D
                || maximumPitchDegrees < 0.0D
        ) {
            return false;
        }
        final FlightVector localAim = bodyOrientation.inverseRotate(bodyAimDirection);
        // Yaw is measured from body forward (+z) toward +x; local (1, 0, 1) gives 45°.
        final double yaw = Math.toDegrees(Math.atan2(localAim.x(), localAim.z()));
        final double horizontalLength = Math.hypot(localAim.x(), localAim.z());
        // Using the horizontal length keeps pitch within ±90° whatever the yaw.
        final double pitch = Math.toDegrees(Math.atan2(localAim.y(), horizontalLength));
        // The 1e-8 slack stops a direction exactly on a limit from failing through rounding.
        return Math.abs(yaw) <= maximumYawDegrees + 1.0E-8D && Math.abs(pitch) <= maximumPitchDegrees + 1.0E-8D;
    }
}
