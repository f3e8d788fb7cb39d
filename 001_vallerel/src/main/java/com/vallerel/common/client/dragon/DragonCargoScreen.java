/*
 * Adds a single back button to the header of the container screen used for a dragon's cargo.
 * Pressing it closes this screen and asks the server to reopen the profile of the last active
 * dragon. The nested button draws its own sprite and label instead of using the inherited
 * rendering.
 */
package com.vallerel.common.client.dragon;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_476;
import net.minecraft.class_8666;

public final class DragonCargoScreen extends class_476 {
    public DragonCargoScreen(class_1707 pMenu, class_1661 pPlayerInventory, class_2561 pTitle) {
        super(pMenu, pPlayerInventory, pTitle);
    }

    @Override
    protected void method_25426() {
        // The parent set-up runs first so the container position fields read on the next line
        // already hold their values.
        super.method_25426();
        // Anchored to the top-right of the container background: 58 pixels in from its right edge
        // leaves an 8-pixel margin beside the 50-pixel-wide button.
        method_37063(new VanillaButton(field_2776 + field_2792 - 58, field_2800 + 3, 50, 14,
                class_2561.method_43471("bda.gui.dragon_profile.cargo.back"), pButton -> returnToProfile()));
    }

    private void returnToProfile() {
        // The screen is closed before the request, so a profile snapshot arriving later finds no
        // screen open and opens a fresh profile screen. If no dragon is active, nothing reopens.
        method_25419();
        DragonProfileClientRequests.requestOpenActive();
    }

    private static final class VanillaButton extends class_4185 {
        private static final class_8666 SPRITES = new class_8666(
                class_2960.method_60656("widget/button"),
                class_2960.method_60656("widget/button_disabled"),
                class_2960.method_60656("widget/button_highlighted"));

        private VanillaButton(int pX, int pY, int pWidth, int pHeight, class_2561 pMessage,
                              class_4185.class_4241 pOnPress) {
            super(pX, pY, pWidth, pHeight, pMessage, pOnPress, field_40754);
        }

        @Override
        protected void method_48579(class_332 pGuiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
            class_310 minecraft = class_310.method_1551();
            pGuiGraphics.method_51422(1.0F, 1.0F, 1.0F, this.field_22765);
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            pGuiGraphics.method_52706(SPRITES.method_52729(this.field_22763, this.method_25367()),
                    this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364());
            pGuiGraphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
            // Inactive buttons get a grey label. The widget alpha, scaled to 0–255 and rounded up,
            // becomes the colour's top byte, so alpha 1.0 on an active button gives 0xFFFFFFFF.
            int textColor = this.field_22763 ? 0xFFFFFF : 0xA0A0A0;
            this.method_48589(pGuiGraphics, minecraft.field_1772,
                    textColor | class_3532.method_15386(this.field_22765 * 255.0F) << 24);
        }
    }
}
