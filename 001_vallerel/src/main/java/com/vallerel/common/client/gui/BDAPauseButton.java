/*
 * A button that draws only its message text, colored by its state and faded by its alpha field.
 */
package com.vallerel.common.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;

public class BDAPauseButton extends class_4185 {
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int FOCUSED_TEXT_COLOR = 0xF1C75B;
    private static final int DISABLED_TEXT_COLOR = 0xA0A0A0;

    public BDAPauseButton(int pX, int pY, int pWidth, int pHeight, class_2561 pMessage, class_4185.class_4241 pOnPress) {
        super(pX, pY, pWidth, pHeight, pMessage, pOnPress, field_40754);
    }

    @Override
    protected void method_48579(class_332 pGuiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        // Inactive buttons get grey. Active ones turn gold when method_25367 is true and are white
        // otherwise.
        int textColor = this.field_22763 ? (this.method_25367() ? FOCUSED_TEXT_COLOR : TEXT_COLOR) : DISABLED_TEXT_COLOR;
        // Shift binds tighter than |, so the clamped field_22765 alpha (0..255) lands in the top
        // byte before it is merged with the RGB color.
        this.method_48589(pGuiGraphics, class_310.method_1551().field_1772, textColor | class_3532.method_15386(class_3532.method_15363(this.field_22765, 0.0F, 1.0F) * 255.0F) << 24);
    }
}
