package com.vallerel.common.entity.dragon;

/**
 * Chooses the ground gait and its animation cadence from the measured travel distance.
 */
public final class GronckleGroundAnimationRules {
    private GronckleGroundAnimationRules() {
    }

    public enum Gait {
        IDLE,
        WALK,
        RUN
    }

    public static Gait gait(double pDistance, boolean pReportedMovement, boolean pRunIntent) {
        if (!Double.isFinite(pDistance) || pDistance < 0.0) {
            return Gait.IDLE;
        }
        // Tiny travel counts as standing still unless movement was reported.
        if (pDistance < 0.002 && !pReportedMovement) {
            return Gait.IDLE;
        }
        return pRunIntent ? Gait.RUN : Gait.WALK;
    }

    public static double cadence(Gait pGait, double pDistance, double pStageCadence) {
        if (pGait == Gait.IDLE) {
            return pStageCadence;
        }
        // Non-positive or tiny distance keeps the stage cadence and avoids scaling toward the 0.55
        // floor.
        if (!Double.isFinite(pDistance) || pDistance <= 0.002) {
            return pStageCadence;
        }
        double reference = GronckleFlightRules.BASE_GROUND_SPEED
                * (pGait == Gait.RUN ? 1.10F : 0.85F);
        // Cadence follows actual speed against 1.10 or 0.85 times base ground speed, held to
        // 0.55..1.65 times the stage cadence.
        return pStageCadence * Math.clamp(pDistance / reference, 0.55, 1.65);
    }
}
