/*
 * Decides whether a player's interaction may mount the dragon. canMount feeds the player's
 * sneaking, item use and held item's use animation into permits. permits requires the main hand,
 * no sneaking, no item in use, and none of three excluded animations.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1839;

public final class DragonMountInteraction {
    private DragonMountInteraction() {
    }

    public static boolean canMount(class_1657 pPlayer, class_1268 pHand) {
        return permits(
                pHand,
                pPlayer.method_5715(),
                pPlayer.method_6115(),
                pPlayer.method_6047().method_7976()
        );
    }

    static boolean permits(
            class_1268 pHand,
            boolean pSneaking,
            boolean pUsingItem,
            class_1839 pAnimation
    ) {
        return pHand == class_1268.field_5808
                && !pSneaking
                && !pUsingItem
                && pAnimation != class_1839.field_8953
                && pAnimation != class_1839.field_8947
                && pAnimation != class_1839.field_8951;
    }
}
