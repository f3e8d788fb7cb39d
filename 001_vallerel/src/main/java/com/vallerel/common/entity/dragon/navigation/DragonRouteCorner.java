/*
 * Stateless route-following helpers: a horizontal travel heading, and a test for a corner that
 * must be reached before moving on.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.List;

import net.minecraft.class_243;

/**
 * Heading and corner-capture helpers for route following.
 */
public final class DragonRouteCorner {
  private DragonRouteCorner() {}

  /**
   * Below 1e-8 squared horizontal speed, the yaw supplies the heading: yaw 0 gives (0, 0, 1) and
   * yaw 90 gives (-1, 0, 0).
   */
  public static class_243 travelHeading(class_243 velocity, float bodyYaw) {
    class_243 horizontal = velocity.method_18805(1.0D, 0.0D, 1.0D);
    return horizontal.method_1027() >= 1.0E-8D
        ? horizontal.method_1029()
        : new class_243(
            -Math.sin(Math.toRadians(bodyYaw)),
            0.0D,
            Math.cos(Math.toRadians(bodyYaw)));
  }

  public static boolean requiresCapture(boolean pAirRoute, boolean pProvisional,
                                        List<class_243> pRoute, int pIndex, class_243 pSteeringPoint,
                                        boolean pTerminal, boolean pPeerBypass) {
    // Needs a following route point, and an exact equals match between the route point and the
    // steering point.
    return pAirRoute && !pProvisional && !pTerminal && !pPeerBypass
        && pIndex >= 0 && pIndex + 1 < pRoute.size() && pRoute.get(pIndex).equals(pSteeringPoint);
  }
}
