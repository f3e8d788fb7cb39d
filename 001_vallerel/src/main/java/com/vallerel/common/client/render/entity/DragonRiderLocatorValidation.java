/*
 * Checks the seat bone and the rider attachment offset before the rider layer uses them. Each
 * checked value must be finite and within an absolute bound, and each scale must lie in (0, 4].
 * isSafeSeatBone also requires the seat bone name, then passes the bone's pivot, position,
 * rotation and scale to isSafeTransform, which chains the per-component checks. Any failure makes
 * the caller skip drawing.
 */
package com.vallerel.common.client.render.entity;

import net.minecraft.class_243;

import software.bluelib.loader.cache.model.BoneCache;

/// Validates the authored rider seat bone and the vehicle attachment offset before they are used
/// for rendering: every component must be finite and within fixed bounds, and scales must be
/// positive.
final class DragonRiderLocatorValidation {

    /**
     * The rider layer uses this name as its first filter, and isSafeSeatBone checks it again.
     */
    static final String SEAT_BONE = "locator_seat";

    private static final double MAXIMUM_MODEL_COMPONENT = 256.0;
    private static final double MAXIMUM_ATTACHMENT_COMPONENT = 16.0;
    /**
     * Allows rotations up to two full turns either way, a magnitude of 4π, about 12.57 radians.
     */
    private static final double MAXIMUM_ROTATION_RADIANS = 4.0 * Math.PI;
    private static final double MAXIMUM_SCALE = 4.0;

    private DragonRiderLocatorValidation() {
    }

    static boolean isSafeSeatBone(BoneCache pBone) {
        return pBone != null
                && SEAT_BONE.equals(pBone.getName())
                && isSafeTransform(
                        pBone.getPivotX(), pBone.getPivotY(), pBone.getPivotZ(),
                        pBone.getPosX(), pBone.getPosY(), pBone.getPosZ(),
                        pBone.getRotX(), pBone.getRotY(), pBone.getRotZ(),
                        pBone.getScaleX().floatValue(), pBone.getScaleY().floatValue(),
                        pBone.getScaleZ().floatValue());
    }

    static boolean isSafeTransform(
            double pPivotX, double pPivotY, double pPivotZ,
            double pPositionX, double pPositionY, double pPositionZ,
            double pRotationX, double pRotationY, double pRotationZ,
            double pScaleX, double pScaleY, double pScaleZ) {
        return bounded(pPivotX, MAXIMUM_MODEL_COMPONENT)
                && bounded(pPivotY, MAXIMUM_MODEL_COMPONENT)
                && bounded(pPivotZ, MAXIMUM_MODEL_COMPONENT)
                && bounded(pPositionX, MAXIMUM_MODEL_COMPONENT)
                && bounded(pPositionY, MAXIMUM_MODEL_COMPONENT)
                && bounded(pPositionZ, MAXIMUM_MODEL_COMPONENT)
                && bounded(pRotationX, MAXIMUM_ROTATION_RADIANS)
                && bounded(pRotationY, MAXIMUM_ROTATION_RADIANS)
                && bounded(pRotationZ, MAXIMUM_ROTATION_RADIANS)
                && safeScale(pScaleX)
                && safeScale(pScaleY)
                && safeScale(pScaleZ);
    }

    static boolean isSafeVehicleAttachment(class_243 pAttachment) {
        return pAttachment != null
                && bounded(pAttachment.field_1352, MAXIMUM_ATTACHMENT_COMPONENT)
                && bounded(pAttachment.field_1351, MAXIMUM_ATTACHMENT_COMPONENT)
                && bounded(pAttachment.field_1350, MAXIMUM_ATTACHMENT_COMPONENT);
    }

    private static boolean bounded(double pValue, double pMaximum) {
        // NaN and infinities fail the finite test, and the bound is inclusive: 16.0 passes for an
        // attachment while 16.01 fails.
        return Double.isFinite(pValue) && Math.abs(pValue) <= pMaximum;
    }

    private static boolean safeScale(double pValue) {
        // Zero and negative scales are rejected along with values above 4, so 0.0 and -1.0 fail
        // while 4.0 passes.
        return Double.isFinite(pValue)
                && pValue > 0.0
                && pValue <= MAXIMUM_SCALE;
    }
}
