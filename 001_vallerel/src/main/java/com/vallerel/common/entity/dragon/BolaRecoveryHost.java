/*
 * Gives access to an object's DragonBolaRecovery state for the bolas helpers.
 */
package com.vallerel.common.entity.dragon;

public interface BolaRecoveryHost {
    DragonBolaRecovery bolaRecovery();
}
