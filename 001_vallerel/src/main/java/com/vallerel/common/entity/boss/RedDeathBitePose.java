/*
 * Computes where the bite lands by running hard-coded bone pivots and keyframe values at the hit
 * time through a forward-kinematics chain. Each tip passes through its own bone, then the shared
 * head and neck chain, then the flight root; the midpoint of the two tips is then scaled to
 * blocks. The local origin is computed once at a fixed pitch with no roll or bob. The world
 * helpers rotate that origin about the vertical axis by body yaw, then either add it to a root
 * position or subtract it from a mouth target.
 */
package com.vallerel.common.entity.boss;

import net.minecraft.class_243;

/**
 * Model-space pose of the bite hit point: the center between the lower jaw tip and the upper snout
 * tip at the hit frame. Authored X values are negated when baked.
 */
final class RedDeathBitePose {
    /** Animation time of the bite hit frame, in seconds. */
    static final double HIT_FRAME_SECONDS = 2.0;
    /** Mouth contact radius, in blocks. */
    static final double CONTACT_RADIUS_BLOCKS = 14.0;

    /**
     * The same pitch feeds the cached origin and both tip-at-hit-frame methods, so they describe
     * one pose.
     */
    private static final double CENTRAL_FLIGHT_PITCH_DEGREES = -5.0;
    /**
     * Evaluated once during class initialization; the world helpers reuse it instead of rerunning
     * the bone chain.
     */
    private static final class_243 LOCAL_HIT_ORIGIN = localHitOriginForFlight(CENTRAL_FLIGHT_PITCH_DEGREES,
            0.0,
            0.0);

    private RedDeathBitePose() {
    }

    static class_243 localHitOrigin() {
        return LOCAL_HIT_ORIGIN;
    }

    static class_243 worldHitOrigin(class_243 entityRoot, float yBodyRot) {
        // World mouth point is the root plus the yaw-rotated local offset.
        return entityRoot.method_1019(rotatedLocalOrigin(yBodyRot));
    }

    static class_243 worldHitForward(float yBodyRot) {
        // Normalized root-to-mouth direction; rotation about Y keeps its vertical part, so it is
        // not purely horizontal.
        return rotatedLocalOrigin(yBodyRot).method_1029();
    }

    static class_243 rootPositionForMouthTarget(class_243 mouthTarget, float yBodyRot) {
        // Inverse of worldHitOrigin: feeding this root back with the same yaw reproduces the
        // target, up to rounding.
        return mouthTarget.method_1020(rotatedLocalOrigin(yBodyRot));
    }

    private static class_243 rotatedLocalOrigin(float yBodyRot) {
        // method_1024 rotates about the vertical axis; yaw 180 gives angle 0 and leaves the offset
        // unchanged, while yaw 0 turns it half round, negating X and Z.
        return LOCAL_HIT_ORIGIN.method_1024((float) Math.toRadians(180.0F - yBodyRot));
    }

    /**
     * Mouth center after the flight root transform (pitch, roll and vertical bob), scaled from
     * model units.
     */
    static class_243 localHitOriginForFlight(double pitchDegrees, double bodyZRotDegrees, double rootYOffsetModelUnits) {
        class_243 lowerJawTip = lowerJawTipBeforeFlightRootModelUnits();
        class_243 upperSnoutTip = upperSnoutTipBeforeFlightRootModelUnits();
        // Averaging before the flight root gives the same point as transforming both tips first,
        // because a rotation plus an offset preserves midpoints.
        class_243 midpointBeforeFlightRoot = lowerJawTip.method_1019(upperSnoutTip).method_1021(0.5);
        class_243 midpointAfterFlightRoot = applyFlightRoot(midpointBeforeFlightRoot,
                pitchDegrees,
                bodyZRotDegrees,
                rootYOffsetModelUnits);
        // The result is in model units until this scale is applied.
        return midpointAfterFlightRoot.method_1021(RedDeathModelPose.SCALE);
    }

    static class_243 lowerJawTipAtHitFrameModelUnits() {
        return applyFlightRoot(lowerJawTipBeforeFlightRootModelUnits(),
                CENTRAL_FLIGHT_PITCH_DEGREES,
                0.0,
                0.0);
    }

    private static class_243 lowerJawTipBeforeFlightRootModelUnits() {
        class_243 point = applyTransform(bakedPoint(-0.19219, 60.36132, -101.19439), bakedPoint(0.052, 54.63148, -88.30286), bakedRotation(-11.0, 0.0, 0.0), class_243.field_1353);

        // Jaw pitch keyframe interpolated at the hit time.
        double jawPitch = lerpAt(2.0, 1.8333333333, 27.5, 2.0833333333, 0.0);
        // Keyframe value at 2.0 between 27.5 at 1.8333 and 0 at 2.0833 is about 9.17, so the jaw
        // bone turns by about 16.67 authored degrees before baking.
        point = applyTransform(point, bakedPoint(0.052, 63.33245, -62.70817), bakedRotation(7.5 + jawPitch, 0.0, 0.0), class_243.field_1353);
        return applySharedHeadChain(point);
    }

    /** Upper snout tip at the hit frame. */
    static class_243 upperSnoutTipAtHitFrameModelUnits() {
        return applyFlightRoot(upperSnoutTipBeforeFlightRootModelUnits(),
                CENTRAL_FLIGHT_PITCH_DEGREES,
                0.0,
                0.0);
    }

    private static class_243 upperSnoutTipBeforeFlightRootModelUnits() {
        // Only one local bone precedes the shared chain here, while the jaw tip passes through
        // two.
        class_243 point = applyTransform(bakedPoint(0.25062, 65.662, -95.70665), bakedPoint(0.052, 66.32008, -84.05246), bakedRotation(-7.5, 0.0, 0.0), class_243.field_1353);
        return applySharedHeadChain(point);
    }

    private static class_243 applyFlightRoot(class_243 point,
            double pitchDegrees,
            double bodyZRotDegrees,
            double rootYOffsetModelUnits) {
        // Root angles are used as given, not passed through bakedRotation, so their signs are not
        // flipped.
        class_243 rootRotation = new class_243(pitchDegrees, 0.0, bodyZRotDegrees);
        class_243 rootOffset = new class_243(0.0, rootYOffsetModelUnits, 0.0);
        // The flight root is the outermost transform, applied after the whole head and neck chain.
        return applyTransform(point, bakedPoint(-0.1, 0.76252, -18.43992), rootRotation, rootOffset);
    }

    private static class_243 applySharedHeadChain(class_243 inputPoint) {
        // Head, then neck2, then neck transforms at the hit time.
        double neck2Position = lerpAt(2.0, 1.0, -1.0, 2.5, 0.0);
        // Alpha is 1.3333 / 1.8333, about 0.727, so the pitch is about 3.41.
        double neck2Pitch = lerpAt(2.0, 0.6666666667, 12.5, 2.5, 0.0);
        class_243 point = applyTransform(inputPoint, bakedPoint(0.052, 69.38297, -61.90119), bakedRotation(2.4620700000000006, -0.43399, 9.99067), new class_243(0.0, 0.0, neck2Position));
        point = applyTransform(point, bakedPoint(0.052, 65.002, -37.37184), bakedRotation(2.5 + neck2Pitch, 0.0, 0.0), class_243.field_1353);

        // Alpha is 0.25 / 0.3333 = 0.75, giving -11.25 and a total of -13.75 authored degrees,
        // plus a -4 Y offset.
        double neckPitch = lerpAt(2.0, 1.75, -30.0, 2.0833333333, -5.0);
        return applyTransform(point, bakedPoint(0.052, 61.32307, -24.09404), bakedRotation(-2.5 + neckPitch, 0.0, 0.0), new class_243(0.0, -4.0, 0.0));
    }

    private static class_243 bakedPoint(double authoredX, double y, double z) {
        // Mirrors authored X; Y and Z are kept.
        return new class_243(-authoredX, y, z);
    }

    private static class_243 bakedRotation(double bedrockX, double bedrockY, double bedrockZ) {
        // Flips the X and Y angles and keeps Z.
        return new class_243(-bedrockX, -bedrockY, bedrockZ);
    }

    /**
     * Rotates the point around the pivot (X, then Y, then Z, in degrees) and then offsets it by the
     * position.
     */
    private static class_243 applyTransform(class_243 point, class_243 pivot, class_243 rotationDegrees, class_243 position) {
        // The position offset is added after rotating, so this bone does not rotate its own
        // offset, though parent bones applied later do.
        class_243 relative = point.method_1020(pivot);
        relative = rotateX(relative, rotationDegrees.field_1352);
        relative = rotateY(relative, rotationDegrees.field_1351);
        relative = rotateZ(relative, rotationDegrees.field_1350);
        return pivot.method_1019(relative).method_1019(position);
    }

    private static class_243 rotateX(class_243 point, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Rotation about X; e.g. (0,1,0) at 90 degrees becomes (0,0,1).
        return new class_243(point.field_1352, point.field_1351 * cos - point.field_1350 * sin, point.field_1351 * sin + point.field_1350 * cos);
    }

    private static class_243 rotateY(class_243 point, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Rotation about Y; e.g. (1,0,0) at 90 degrees becomes (0,0,-1).
        return new class_243(point.field_1352 * cos + point.field_1350 * sin, point.field_1351, -point.field_1352 * sin + point.field_1350 * cos);
    }

    private static class_243 rotateZ(class_243 point, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Rotation about Z; e.g. (1,0,0) at 90 degrees becomes (0,1,0).
        return new class_243(point.field_1352 * cos - point.field_1351 * sin, point.field_1352 * sin + point.field_1351 * cos, point.field_1350);
    }

    /** Linear interpolation between two keyframes at the given time. */
    private static double lerpAt(
            double time,
            double previousTime,
            double previousValue,
            double nextTime,
            double nextValue) {
        // Alpha is not clamped, so a time outside the two keyframes extrapolates linearly.
        double alpha = (time - previousTime) / (nextTime - previousTime);
        return previousValue + (nextValue - previousValue) * alpha;
    }
}
