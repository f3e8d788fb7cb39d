package com.vallerel.common.entity.dragon;

import net.minecraft.class_238;

/**
 * Admission rules for dragon body combat.
 */
public final class DragonBodyCombat {
    public static final double UPWARD_MELEE_REACH = 0.75D;

    private DragonBodyCombat() {
    }

    public static boolean isCrowdPushable(DragonLifeStage lifeStage) {
        // Every life stage is pushable; only the push scale varies.
        return true;
    }

    public static double crowdPushScale(DragonLifeStage lifeStage) {
        // Adults take 12% of the crowd push.
        return lifeStage.juvenile() ? 1.0D : 0.12D;
    }

    /**
     * Extends the attack bounds upward by {@link #UPWARD_MELEE_REACH} and tests them against the target body.
     */
    public static boolean canReachBody(class_238 vanillaAttackBounds, class_238 targetBody) {
        return vanillaAttackBounds.method_1012(0.0D, UPWARD_MELEE_REACH, 0.0D).method_994(targetBody);
    }
}
