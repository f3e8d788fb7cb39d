/*
 * Lets an entity expose its retreat state, retreat permission and grounded flag, and receive calls
 * that begin, steer and end retreat movement.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_243;

public interface DragonTerritorialRetreatHost {
  DragonTerritorialRetreatState territorialRetreat();

  boolean canUseTerritorialRetreat();

  boolean territorialRetreatGrounded();

  void beginTerritorialRetreatMovement();

  void steerTerritorialRetreat(class_243 direction, boolean grounded);

  void endTerritorialRetreatMovement();
}
