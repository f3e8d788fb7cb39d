/*
 * Container screen for a DragonSaddleMenu, drawn with the horse inventory texture and its saddle
 * slot sprite. It also has a back button that closes the screen and asks to reopen the active
 * dragon profile. The constructor fixes the panel size before super init places it. init then adds
 * the button relative to the panel's top-left corner. Each frame, the background pass paints the
 * texture and slot sprite, and tooltips are drawn after the rest. VanillaButton draws its own
 * standard button sprites and label.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.menu.dragon.DragonSaddleMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_8666;

public final class DragonSaddleScreen extends class_465<DragonSaddleMenu> {
    private static final class_2960 HORSE_INVENTORY_TEXTURE =
            class_2960.method_60656("textures/gui/container/horse.png");
    private static final class_2960 SADDLE_SLOT_SPRITE =
            class_2960.method_60656("container/horse/saddle_slot");

    public DragonSaddleScreen(DragonSaddleMenu menu, class_1661 playerInventory, class_2561 title) {
        super(menu, playerInventory, title);
        // The panel is 176 by 166 pixels, the same region drawn from the horse texture in the
        // background pass.
        field_2792 = 176;
        field_2779 = 166;
        field_25270 = 72;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The button is 60 by 20 pixels, placed 108 pixels right of and 18 pixels below the
        // panel's corner, so it moves with the panel.
        method_37063(new VanillaButton(
                field_2776 + 108,
                field_2800 + 18,
                60,
                20,
                class_2561.method_43471("bda.gui.dragon_profile.saddle.back"),
                button -> returnToProfile()
        ));
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super so they sit on top of the slots and items.
        method_2380(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 guiGraphics, float partialTick, int mouseX, int mouseY) {
        int left = field_2776;
        int top = field_2800;
        guiGraphics.method_25302(HORSE_INVENTORY_TEXTURE, left, top, 0, 0, field_2792, field_2779);
        // The 18-pixel sprite starts one pixel up and left of offset (8, 18), so it frames a
        // 16-pixel area at that spot.
        guiGraphics.method_52706(SADDLE_SLOT_SPRITE, left + 8 - 1, top + 18 - 1, 18, 18);
    }

    @Override
    protected void method_2388(class_332 guiGraphics, int mouseX, int mouseY) {
        super.method_2388(guiGraphics, mouseX, mouseY);
    }

    private void returnToProfile() {
        // Closes this screen first, then sends the request to reopen the active profile.
        method_25419();
        DragonProfileClientRequests.requestOpenActive();
    }

    private static final class VanillaButton extends class_4185 {
        /**
         * Normal, disabled and highlighted sprites, picked by active state and hover when drawing.
         */
        private static final class_8666 SPRITES = new class_8666(
                class_2960.method_60656("widget/button"),
                class_2960.method_60656("widget/button_disabled"),
                class_2960.method_60656("widget/button_highlighted")
        );

        private VanillaButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }

        @Override
        protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            class_310 minecraft = class_310.method_1551();
            // Tints the sprite with the widget's alpha; the reset to opaque afterwards keeps the
            // fade from spilling into later drawing.
            guiGraphics.method_51422(1.0F, 1.0F, 1.0F, field_22765);
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            guiGraphics.method_52706(SPRITES.method_52729(field_22763, method_25367()), method_46426(), method_46427(), method_25368(), method_25364());
            guiGraphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
            int textColor = this.field_22763 ? 0xFFFFFF : 0xA0A0A0;
            // White text when active, gray when not, with alpha in the top byte rounded up; alpha
            // 0.5 gives 128, so 0x80FFFFFF.
            this.method_48589(guiGraphics, minecraft.field_1772, textColor | class_3532.method_15386(this.field_22765 * 255.0F) << 24);
        }
    }
}
