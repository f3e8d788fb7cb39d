package com.vallerel.common.entity.dragon;

/**
 * Player-controlled visual head motion for a mounted dragon.
 */
public final class NightFuryMountedLook {
    public static final float HEAD_YAW = 60.0F;
    public static final float HEAD_PITCH = 35.0F;
    public static final float NECK_YAW = 35.0F;
    public static final float NECK_PITCH = 20.0F;

    private NightFuryMountedLook() {
    }

    /**
     * Body-local aim in degrees; the head and neck split is taken from the clamped total.
     */
    public record Aim(float yaw, float pitch) {
        /**
         * The yaw clamp of 95 and pitch clamp of 55 match the limits in reachable(), so an
         * unreachable aim still poses at the nearest edge instead of overreaching.
         */
        private DragonLookPose pose() {
            return DragonLookPose.fromTotal(
                    Math.clamp(yaw, -95.0F, 95.0F),
                    Math.clamp(pitch, -55.0F, 55.0F));
        }

        public float headYaw() { return pose().headYaw(); }

        public float headPitch() { return pose().headPitch(); }

        public float neckYaw() { return pose().neckYaw(); }

        public float neckPitch() { return pose().neckPitch(); }

        /** Whether the aim lies within the reachable yaw/pitch range, limits inclusive. */
        public boolean reachable() {
            return Math.abs(yaw) <= 95.0F
                    && Math.abs(pitch) <= 55.0F;
        }
    }

    /**
     * Converts a world-space gaze direction into body-local yaw and pitch in degrees.
     */
    public static Aim aim(FlightQuaternion pBody, FlightVector pWorldAim) {
        // The inverse body rotation moves the gaze into body space; a zero-length aim stays zero
        // and gives yaw 0 and pitch 0 rather than NaN.
        FlightVector local = pBody.conjugate().rotate(pWorldAim.normalizedOrZero());
        // Yaw is measured from +Z toward +X, so straight ahead is 0 and a gaze along +X is +90.
        float yaw = (float) Math.toDegrees(Math.atan2(local.x(), local.z()));
        // Rounding can push y slightly past ±1; the clamp keeps asin from returning NaN.
        float pitch = (float) Math.toDegrees(Math.asin(Math.clamp(local.y(), -1.0, 1.0)));
        return new Aim(yaw, pitch);
    }

    /** Wraps an angular difference to the shortest equivalent signed 180-degree interval. */
    public static float wrap(float pAngle) {
        // Java's % keeps the dividend's sign, so the result lies in (-360, 360) and needs both
        // corrections below. For example, 190 becomes -170 and -540 becomes 180 before the second
        // check, then stays 180 only if it reaches that check as -180.
        float result = pAngle % 360.0F;
        if (result >= 180.0F) {
            result -= 360.0F;
        }
        if (result < -180.0F) {
            result += 360.0F;
        }
        return result;
    }

    /**
     * Clamps a requested yaw to the limit. A request nearly opposite the body holds the side
     * already committed to once the previous yaw is past half the limit.
     */
    public static double continuousYaw(double pPrevious, double pRequested, double pLimit) {
        double requested = wrap((float) pRequested);
        // Past 165 degrees either way, the sign of the request flips easily between frames, so
        // once the previous yaw is committed beyond half the limit, the gaze holds that side
        // instead of snapping across.
        if (Math.abs(requested) > 165.0 && Math.abs(pPrevious) > pLimit * 0.5) {
            return Math.copySign(pLimit, pPrevious);
        }
        return Math.clamp(requested, -pLimit, pLimit);
    }

    /**
     * Advances a first-order-lagged gaze without letting a large frame debt overshoot the target.
     */
    public static double respond(double pCurrent, double pTarget, double pTicks, double pMaximumPerTick) {
        double elapsed = Math.max(0.0, pTicks);
        // -expm1(-t/2.8) equals 1 - e^(-t/2.8), which stays accurate for tiny t and never goes
        // above 1, so the result cannot pass the target. At t = 2.8 ticks it covers about 63% of
        // the gap. pMaximumPerTick is not used.
        double response = -Math.expm1(-elapsed / 2.8);
        return pCurrent + (pTarget - pCurrent) * response;
    }

    /**
     * Eases the heading toward the gaze along the shortest angular distance, capped per call.
     */
    public static float followHeading(float pCurrent, float pGaze) {
        // A non-finite heading snaps to the gaze, or to 0 if the gaze is also non-finite, so NaN
        // never spreads.
        if (!Float.isFinite(pCurrent)) {
            return Float.isFinite(pGaze) ? pGaze : 0.0F;
        }
        if (!Float.isFinite(pGaze)) {
            return pCurrent;
        }

        float offset = wrap(pGaze - pCurrent);
        // Each call covers 16% of the wrapped offset, capped at 9 degrees. An offset of 30 moves
        // 4.8 and an offset of 100 moves 9.
        return pCurrent + Math.clamp(offset * 0.16F, -MAX_STEP, MAX_STEP);
    }

    private static final float MAX_STEP = 9.0F;
}
