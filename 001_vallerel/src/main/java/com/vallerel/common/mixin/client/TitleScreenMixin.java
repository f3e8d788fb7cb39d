/*
 * Swaps the logo renderer call inside the target screen's render for a draw of this mod's logo
 * texture, sized to fit between the top of the screen and the first button row at height / 4 + 32.
 * The logo keeps the texture's aspect ratio, is capped at 300 wide with a 10-pixel margin on each
 * side, is centred horizontally and is faded with the transparency the original call would have
 * received.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.internal.BDAResource;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_8020;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_442.class)
@SuppressWarnings("unused")
public abstract class TitleScreenMixin extends class_437 {
    @Unique
    private static final class_2960 BDA_TITLE_LOGO =
        BDAResource.resource("textures/gui/title/dragon_academy.png");

    /** Pixel dimensions of the title logo texture. */
    @Unique
    private static final int BDA_LOGO_TEXTURE_WIDTH = 2048;
    @Unique
    private static final int BDA_LOGO_TEXTURE_HEIGHT = 871;

    /** Largest logo width and the margin kept on each side of it. */
    @Unique
    private static final int BDA_LOGO_MAX_WIDTH = 300;
    @Unique
    private static final int BDA_LOGO_SIDE_MARGIN = 10;
    /** Gap between the logo and the first button. */
    @Unique
    private static final int BDA_LOGO_BUTTON_GAP = 3;
    /** Shifts the logo down. */
    @Unique
    private static final int BDA_LOGO_VERTICAL_OFFSET = 4;

    protected TitleScreenMixin(class_2561 pTitle) {
        super(pTitle);
    }

    @Redirect(method = "render", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/components/LogoRenderer;renderLogo(Lnet/minecraft/client/gui/GuiGraphics;IF)V"))
    private void bda$renderTitleLogo(class_8020 pOriginal, class_332 pGuiGraphics, int pScreenWidth, float pTransparency) {
        int firstButtonY = this.field_22790 / 4 + 32;
        // Example: a 427 by 240 screen puts the first button at 92, leaving 89 rows; the width cap
        // allows 300 but the height allows floor(89 * 2.351) = 209, so the logo is 209 by 89 at
        // (109, 4). The max(1, ...) guards keep every size positive on very small screens.
        int availableHeight = Math.max(1, firstButtonY - BDA_LOGO_BUTTON_GAP);
        int maxWidth = Math.max(1, Math.min(BDA_LOGO_MAX_WIDTH, pScreenWidth - BDA_LOGO_SIDE_MARGIN * 2));
        float aspectRatio = (float) BDA_LOGO_TEXTURE_WIDTH / BDA_LOGO_TEXTURE_HEIGHT;
        // Derive the height from the chosen width so the logo keeps its aspect ratio.
        int logoWidth = Math.max(1, Math.min(maxWidth, (int) Math.floor(availableHeight * aspectRatio)));
        int logoHeight = Math.max(1,
            Math.min(availableHeight, Math.round(logoWidth * (float) BDA_LOGO_TEXTURE_HEIGHT / BDA_LOGO_TEXTURE_WIDTH)));
        int logoX = (pScreenWidth - logoWidth) / 2;
        int logoY = Math.max(0, (availableHeight - logoHeight) / 2) + BDA_LOGO_VERTICAL_OFFSET;

        // The first flag is true here, unlike the pause menu's nearest filtering, for this large
        // texture drawn well below its own size.
        this.field_22787.method_1531().method_4619(BDA_TITLE_LOGO).method_4527(true, false);
        pGuiGraphics.method_51422(1F, 1F, 1F, pTransparency);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        pGuiGraphics.method_25293(BDA_TITLE_LOGO, logoX, logoY, logoWidth, logoHeight,
            0F, 0F, BDA_LOGO_TEXTURE_WIDTH, BDA_LOGO_TEXTURE_HEIGHT,
            BDA_LOGO_TEXTURE_WIDTH, BDA_LOGO_TEXTURE_HEIGHT);
        // Tint and blend are restored afterwards so later draws in render are not faded by the
        // logo's transparency.
        pGuiGraphics.method_51422(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
    }
}
