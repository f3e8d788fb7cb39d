/*
 * Decides how far an animated foot target may be pulled toward a nearby support height, and
 * returns the adjusted point, a weight from 0 to 1 and a reason string. Every rejection returns
 * the authored point unchanged with weight 0 and a reason naming the failed check. A foot counts
 * as in stance while it sits low relative to pNeutralY, is not rising fast, and the yaw rate is
 * small. Only the world y moves, by the support delta times the combined weight.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.FlightVector;

public final class DragonAuthoredFootSupport {
    private DragonAuthoredFootSupport() {
    }

    public record Response(FlightVector target, double weight, String reason) {
    }

    public static Response sample(
            FlightVector pAuthoredWorld,
            FlightVector pAuthoredLocal,
            FlightVector pPreviousLocal,
            double pNeutralY,
            double pDt,
            double pYawRate,
            double pScale,
            boolean pMoving,
            boolean pActive,
            Double pSupportY) {
        if (!pActive) {
            return unchanged(pAuthoredWorld, "authored_inactive");
        }
        if (pScale <= 0.0D || !Double.isFinite(pScale)) {
            return unchanged(pAuthoredWorld, "invalid_scale");
        }
        // While moving, a missing previous sample or a step that is zero, negative, NaN or above
        // 2.0 counts as a discontinuity.
        if (pMoving && (pPreviousLocal == null || !(pDt > 0.0D) || pDt > 2.0D)) {
            return unchanged(pAuthoredWorld, "authored_discontinuity");
        }

        // Full weight up to a yaw rate of 0.5 and zero from 3.0. For example, 1.75 gives
        // smooth(0.5) = 0.5, so the weight is 0.5.
        double turnWeight = 1.0D - smooth((Math.abs(pYawRate) - 0.5D) / 2.5D);
        if (turnWeight == 0.0D) {
            return unchanged(pAuthoredWorld, "authored_turn");
        }

        // With no usable previous sample the rise is 0; past the check above, that can happen only
        // when not moving.
        double rise = pPreviousLocal == null || !(pDt > 0.0D)
                ? 0.0D
                : (pAuthoredLocal.y() - pPreviousLocal.y()) / pDt;
        // Height weight falls from 1 at 0.015 above neutral to 0 at 0.115. Rise weight falls from
        // 1 at 0.005 to 0 at 0.025.
        double heightWeight = 1.0D - smooth((pAuthoredLocal.y() - pNeutralY - 0.015D) / 0.100D);
        double riseWeight = 1.0D - smooth((rise - 0.005D) / 0.020D);
        double stance = heightWeight * riseWeight * turnWeight;
        if (stance <= 0.0D) {
            return unchanged(pAuthoredWorld, "authored_swing");
        }
        if (pSupportY == null || !Double.isFinite(pSupportY)) {
            return unchanged(pAuthoredWorld, "authored_no_local_floor");
        }

        double delta = pSupportY - pAuthoredWorld.y();
        // The limit is 0.1, reduced by scale below 1; scale 0.5 gives 0.05. A delta at or beyond
        // the limit is rejected.
        double limit = Math.min(0.100D, 0.100D * pScale);
        if (Math.abs(delta) >= limit) {
            return unchanged(pAuthoredWorld, "local_support_out_of_range");
        }
        // Full weight up to 60% of the limit, fading to 0 at the limit. Example: scale 1 and delta
        // 0.08 give a ratio of 0.8 and smooth(0.5) = 0.5, so with stance 1 the foot moves 0.04.
        double weight = stance * (1.0D - smooth((Math.abs(delta) / limit - 0.60D) / 0.40D));
        return new Response(new FlightVector(
                pAuthoredWorld.x(),
                pAuthoredWorld.y() + delta * weight,
                pAuthoredWorld.z()), weight, "local_stance_support");
    }

    private static Response unchanged(FlightVector pPoint, String pReason) {
        return new Response(pPoint, 0.0D, pReason);
    }

    /**
     * Smoothstep after clamping to [0, 1]: 0 maps to 0, 0.5 to 0.5, and 1 to 1.
     */
    private static double smooth(double pValue) {
        double t = Math.clamp(pValue, 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }
}
