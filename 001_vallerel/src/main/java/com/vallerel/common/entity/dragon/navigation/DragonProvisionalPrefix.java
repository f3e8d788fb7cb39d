/*
 * Walks from a start toward a goal in 0.75-block samples over at most 8 blocks, asking pCheck to
 * judge each sample. When a moving body blocks a sample, it bisects between the last clear
 * distance and the blocked one and stops just short of the body. Other rejections end the walk at
 * the last clear sample, and budget or terrain rejections yield no endpoint.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.function.Function;

import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/** Chooses a provisional route endpoint, refining it short of a moving body if necessary. */
final class DragonProvisionalPrefix {
  private static final double STEP = 0.75D;
  private static final double BODY_CLEARANCE = 0.05D;
  private static final int REFINEMENTS = 6;

  private DragonProvisionalPrefix() {
  }

  @Nullable
  static Endpoint select(class_243 pStart, class_243 pGoal,
                         Function<class_243, DragonNavigationSnapshot.Rejection> pCheck) {
    class_243 offset = pGoal.method_1020(pStart);
    double length = Math.min(8.0D, offset.method_1033());
    if (length < STEP) return null;
    class_243 direction = offset.method_1029();
    class_243 best = null;
    double clearDistance = 0.0D;

    // Steps of 0.75 add up exactly, so an 8-block length samples 0.75 through 7.5, ten points in
    // all.
    for (double distance = STEP; distance <= length; distance += STEP) {
      class_243 candidate = pStart.method_1019(direction.method_1021(distance));
      DragonNavigationSnapshot.Rejection rejection = pCheck.apply(candidate);
      if (rejection == DragonNavigationSnapshot.Rejection.MOVING_BODY) {
        // With no clear sample yet, refinement is only possible from a clear start.
        if (best == null && pCheck.apply(pStart) != null) return null;
        double blockedDistance = distance;
        // Six halvings shrink a 0.75 gap to 0.75 / 64 ≈ 0.012 blocks; for example, clear at 1.5
        // and blocked at 2.25 ends with clearDistance just under the body's edge.
        for (int refinement = 0; refinement < REFINEMENTS; refinement++) {
          double middle = (clearDistance + blockedDistance) * 0.5D;
          DragonNavigationSnapshot.Rejection middleRejection =
              pCheck.apply(pStart.method_1019(direction.method_1021(middle)));
          if (middleRejection == null) {
            clearDistance = middle;
          } else if (middleRejection == DragonNavigationSnapshot.Rejection.MOVING_BODY) {
            blockedDistance = middle;
          } else {
            return null;
          }
        }
        double stopDistance = clearDistance - BODY_CLEARANCE;
        // The point, 0.05 short of the last clear distance, must lie more than 0.1 from the start
        // and pass one final check.
        if (stopDistance <= 0.1D) return null;
        class_243 point = pStart.method_1019(direction.method_1021(stopDistance));
        return pCheck.apply(point) == null
            ? new Endpoint(point, true)
            : null;
      }
      if (rejection == DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED
          || rejection == DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN) return null;
      if (rejection != null) break;
      best = candidate;
      clearDistance = distance;
    }
    return best == null ? null : new Endpoint(best, false);
  }

  /**
   * A body-limited endpoint is captured only within 0.1 of it, or within the ordinary reach if
   * that is smaller.
   */
  static double captureReach(boolean pBodyLimitedProvisional, double pOrdinaryReach) {
    return pBodyLimitedProvisional
        ? Math.min(0.1D, pOrdinaryReach)
        : pOrdinaryReach;
  }

  record Endpoint(class_243 point, boolean bodyLimited) {
  }
}
