/*
 * Stateless helpers that turn pitch, motion, turn rate and age into clamped pose angles and wing
 * offsets for species models. Most angle helpers return 0 when any input is NaN or infinite. All
 * of them return 0 when the maximum is not finite and positive, and otherwise clamp their result
 * to plus or minus that maximum. The NADDER and GRONCKLE constants supply per-species limits for
 * those maximums.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonLifeStage;

/** Clamped pose helpers for species presentation. */
final class SpeciesPresentationRules {

    static final float NADDER_MAX_BODY_PITCH_DEGREES = 52.0F;
    static final float NADDER_MAX_BANK_DEGREES = 40.0F;
    static final float GRONCKLE_MAX_BODY_PITCH_DEGREES = 24.0F;
    static final float GRONCKLE_MAX_BANK_DEGREES = 14.0F;

    private SpeciesPresentationRules() {}

    /**
     * The life stage is ignored, and every stage gets NEUTRAL.
     */
    static SilhouetteScale nadderSilhouette(DragonLifeStage stage) {
        return SilhouetteScale.NEUTRAL;
    }

    /**
     * As with nadderSilhouette, the stage is ignored and NEUTRAL is returned.
     */
    static SilhouetteScale gronckleSilhouette(DragonLifeStage stage) {
        return SilhouetteScale.NEUTRAL;
    }

    static float modelPitchFromMinecraft(
        float minecraftPitchDegrees,
        float maxMagnitudeDegrees
    ) {
        if (!Float.isFinite(minecraftPitchDegrees) || !validMaximum(maxMagnitudeDegrees)) return 0.0F;
        // The sign is flipped before clamping: with a maximum of 52, an input of -30 gives 30 and
        // an input of 70 gives -52.
        return clamp(-minecraftPitchDegrees, -maxMagnitudeDegrees, maxMagnitudeDegrees);
    }

    static float modelPitchFromMotion(
        double horizontalSpeed,
        double verticalSpeed,
        float maxMagnitudeDegrees
    ) {
        if (
            !Double.isFinite(horizontalSpeed) || !Double.isFinite(verticalSpeed) ||
            !validMaximum(maxMagnitudeDegrees)
        ) return 0.0F;
        // Negative horizontal speed counts as 0, and any speed is floored at 0.08 so that
        // near-hovering climbs do not snap to ±90. For example, vertical 0.08 with horizontal 0
        // gives atan2(0.08, 0.08) = 45 degrees before clamping.
        double horizontal = Math.max(0.08D, Math.max(0.0D, horizontalSpeed));
        float pitch = (float) Math.toDegrees(Math.atan2(verticalSpeed, horizontal));
        return clamp(pitch, -maxMagnitudeDegrees, maxMagnitudeDegrees);
    }

    static float bankFromTurn(
        float previousYawDegrees,
        float yawDegrees,
        float targetDegreesPerTurnDegree,
        float maxMagnitudeDegrees
    ) {
        if (
            !Float.isFinite(previousYawDegrees) || !Float.isFinite(yawDegrees) ||
            !Float.isFinite(targetDegreesPerTurnDegree) || !validMaximum(maxMagnitudeDegrees)
        ) return 0.0F;
        // Wrapping takes the short way round the seam: previous 350 and current 10 give -340,
        // which folds to 20.
        float turnDelta = wrapDegrees(yawDegrees - previousYawDegrees);
        // A positive turn banks negative: a 20-degree turn with a factor of 0.5 gives -10.
        return clamp(-turnDelta * targetDegreesPerTurnDegree, -maxMagnitudeDegrees, maxMagnitudeDegrees);
    }

    static float dominantBank(
        float authoritativeDegrees,
        float motionDegrees,
        float maxMagnitudeDegrees
    ) {
        if (!validMaximum(maxMagnitudeDegrees)) return 0.0F;
        float authoritative = Float.isFinite(authoritativeDegrees) ? authoritativeDegrees : 0.0F;
        float motion = Float.isFinite(motionDegrees) ? motionDegrees : 0.0F;
        // The larger magnitude wins, and a tie goes to the authoritative value. A non-finite input
        // counts as 0 instead of zeroing the whole result.
        float dominant = Math.abs(authoritative) >= Math.abs(motion) ? authoritative : motion;
        return clamp(dominant, -maxMagnitudeDegrees, maxMagnitudeDegrees);
    }

    static float wingPulseRadians(
        float ageTicks,
        double horizontalSpeed,
        float radiansPerTick,
        float amplitude,
        float calmEnergy
    ) {
        if (
            !Float.isFinite(ageTicks) || !Double.isFinite(horizontalSpeed) ||
            !Float.isFinite(radiansPerTick) || !Float.isFinite(amplitude) ||
            !Float.isFinite(calmEnergy)
        ) return 0.0F;
        // Energy moves from calmEnergy at rest toward 1 as speed nears 0.75. For example, calm 0.3
        // at speed 0.375 gives 0.3 + 0.7 × 0.5 = 0.65, which is then clamped to 0..1.
        float energy = clamp(calmEnergy + ((1.0F - calmEnergy) * (float) (horizontalSpeed / 0.75D)), 0.0F, 1.0F);
        double fundamental = Math.sin(ageTicks * radiansPerTick);
        // A double-frequency term, weighted 0.28 and offset by 0.65 radians, sharpens the stroke.
        // The result's magnitude is bounded by 1.28 × amplitude × energy.
        double snap = Math.sin((ageTicks * radiansPerTick * 2.0F) + 0.65F);
        return (float) ((fundamental + (0.28D * snap)) * amplitude * energy);
    }

    static float headResponseDegrees(
        float requestedDegrees,
        float maxMagnitudeDegrees,
        float response
    ) {
        if (
            !Float.isFinite(requestedDegrees) || !validMaximum(maxMagnitudeDegrees) ||
            !Float.isFinite(response)
        ) return 0.0F;
        // Response is held to 0..1 before scaling: a request of 60 at response 0.5 gives 30, and a
        // maximum of 25 then cuts it to 25.
        return clamp(requestedDegrees * clamp(response, 0.0F, 1.0F), -maxMagnitudeDegrees, maxMagnitudeDegrees);
    }

    private static boolean validMaximum(float maxMagnitudeDegrees) {
        return Float.isFinite(maxMagnitudeDegrees) && maxMagnitudeDegrees > 0.0F;
    }

    private static float wrapDegrees(float degrees) {
        // Java's % keeps the dividend's sign and gives a value in (-360, 360), which the next two
        // steps fold into [-180, 180).
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    record SilhouetteScale(float width, float height) {
        private static final SilhouetteScale NEUTRAL = new SilhouetteScale(1.0F, 1.0F);

        /**
         * Rejects NaN, infinite, zero and negative widths and heights.
         */
        SilhouetteScale {
            if (
                !Float.isFinite(width) || width <= 0.0F ||
                !Float.isFinite(height) || height <= 0.0F
            ) throw new IllegalArgumentException("Silhouette scales must be finite and positive");
        }
    }

}
