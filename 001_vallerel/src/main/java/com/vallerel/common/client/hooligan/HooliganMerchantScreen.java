/*
 * Draws the merchant trading screen for a Hooligan menu. It reuses the superclass rendering, then
 * covers the second payment slot when the menu reports that slot unused. The constructor rejects
 * every other menu type, so hooliganMenu is always set once drawing runs.
 */
package com.vallerel.common.client.hooligan;

import com.vallerel.common.menu.hooligan.HooliganMerchantMenu;

import net.minecraft.class_1661;
import net.minecraft.class_1728;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_492;

public final class HooliganMerchantScreen extends class_492 {
    private static final int PAYMENT_2_TEXTURE_X = 161;
    private static final int PAYMENT_TEXTURE_Y = 36;
    private static final int SLOT_TEXTURE_SIZE = 18;
    private static final int BLANK_BACKGROUND_TEXTURE_X = 120;
    private static final int BLANK_BACKGROUND_TEXTURE_Y = 18;
    private static final class_2960 VILLAGER_TEXTURE =
        class_2960.method_60656("textures/gui/container/villager.png");

    private final HooliganMerchantMenu hooliganMenu;

    public HooliganMerchantScreen(
            final class_1728 menu,
            final class_1661 playerInventory,
            final class_2561 title) {
        super(menu, playerInventory, title);
        // Binding the menu once lets method_2389 call usesSecondPaymentSlot on every frame without
        // a cast; any other menu type fails at construction.
        if (menu instanceof HooliganMerchantMenu hooliganMenu) {
            this.hooliganMenu = hooliganMenu;
        } else {
            throw new IllegalArgumentException(
                "Hooligan merchant screen requires a Hooligan menu");
        }
    }

    @Override
    protected void method_2389(
            final class_332 graphics,
            final float partialTick,
            final int mouseX,
            final int mouseY) {
        // The superclass draws first so the blank patch lands on top of its slot art.
        super.method_2389(graphics, partialTick, mouseX, mouseY);
        // Copies the 18 by 18 patch at (120, 18) of the 512 by 256 villager texture onto the slot
        // at offset (161, 36) from field_2776 and field_2800.
        if (!hooliganMenu.usesSecondPaymentSlot()) {
            // Cover the unused second payment slot with blank background
            graphics.method_25290(
                VILLAGER_TEXTURE,
                field_2776 + PAYMENT_2_TEXTURE_X,
                field_2800 + PAYMENT_TEXTURE_Y,
                BLANK_BACKGROUND_TEXTURE_X,
                BLANK_BACKGROUND_TEXTURE_Y,
                SLOT_TEXTURE_SIZE,
                SLOT_TEXTURE_SIZE,
                512,
                256);
        }
    }
}
