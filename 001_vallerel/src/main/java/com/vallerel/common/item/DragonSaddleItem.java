/*
 * Decides which item counts as the dragon saddle, falling back to the vanilla saddle while
 * BDAItems.DRAGON_SADDLE is unresolved, and converts legacy saddle stacks to it.
 */
package com.vallerel.common.item;

import com.vallerel.common.BDAItems;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

public final class DragonSaddleItem extends class_1792 {
    public DragonSaddleItem(class_1792.class_1793 pProperties) {
        super(pProperties);
    }

    public static boolean isDragonSaddle(class_1799 pStack) {
        return pStack != null && pStack.method_31574(resolvedItem());
    }

    public static class_1799 defaultInstance() {
        return resolvedItem().method_7854();
    }

    public static class_1799 transmuteLegacy(class_1799 pLegacySaddle) {
        return pLegacySaddle.method_56701(resolvedItem(), 1);
    }

    public static boolean isLegacyVanillaSaddle(class_1799 pStack) {
        return pStack != null && pStack.method_31574(class_1802.field_8175);
    }

    /**
     * Until resolution, isDragonSaddle and isLegacyVanillaSaddle test the same item, and
     * transmuteLegacy yields a one-item stack of that item.
     */
    private static class_1792 resolvedItem() {
        return BDAItems.DRAGON_SADDLE.isResolved() ? BDAItems.DRAGON_SADDLE.get() : class_1802.field_8175;
    }
}
