/*
 * Returns true for exactly five listed class_3730 spawn-type constants and false for any other
 * value, including null.
 */
package com.vallerel.common.entity.boss;

import net.minecraft.class_3730;

public final class RedDeathSpawnRules {
    private RedDeathSpawnRules() {}

    public static boolean isSandboxSpawn(class_3730 pSpawnType) {
        return pSpawnType == class_3730.field_16465
                || pSpawnType == class_3730.field_16470
                || pSpawnType == class_3730.field_16462
                || pSpawnType == class_3730.field_16469
                || pSpawnType == class_3730.field_47245;
    }
}
