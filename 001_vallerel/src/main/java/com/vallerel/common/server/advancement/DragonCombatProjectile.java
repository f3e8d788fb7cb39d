/*
 * Lets a projectile expose the DragonShotCredit used to credit its hits.
 */
package com.vallerel.common.server.advancement;

public interface DragonCombatProjectile {
   DragonShotCredit shotCredit();
}
