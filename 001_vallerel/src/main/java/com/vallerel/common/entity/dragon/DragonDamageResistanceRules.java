/*
 * Incoming damage is scaled by attacker kind and fire. The rules take priority in order: boss
 * damage is unchanged, then dragon attacks take 0.4. Fire takes 0.5 only otherwise, so 10 fire
 * damage from a dragon becomes 4, not 2.
 */
package com.vallerel.common.entity.dragon;

public final class DragonDamageResistanceRules {
    public static final float DRAGON_ATTACK_MULTIPLIER = 0.4F;
    public static final float FIRE_MULTIPLIER = 0.5F;

    private DragonDamageResistanceRules() {}

    public static float incoming(float damage, boolean ordinaryDragonAttacker, boolean bossAttacker, boolean fire) {
        if (bossAttacker) return damage;
        if (ordinaryDragonAttacker) return damage * DRAGON_ATTACK_MULTIPLIER;
        return fire ? damage * FIRE_MULTIPLIER : damage;
    }
}
