/*
 * Draws textured buttons by choosing a slice from fixed tables of sprite regions and stretching it
 * over the button rectangle. render picks the table from the button's width and active flag, then
 * uses the appearance seed to pick an entry. renderThreeSlice draws that entry as fixed end caps
 * around a stretched middle. renderFocusOutline separately draws a gold outline whose alpha comes
 * from a float.
 */
package com.vallerel.common.client.gui;

import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;

public final class BDAButtonSkin {
    private static final class_2960 WOODEN_SHEET = BDAResource.resource("textures/gui/wooden.png");
    private static final class_2960 MAIN_MENU_SHEET = BDAResource.resource("textures/gui/main_menu.png");
    private static final class_2960 STONE_SHEET = BDAResource.resource("textures/gui/main_menu_rocks.png");
    private static final class_2960 EXIT_SHEET = BDAResource.resource("textures/gui/exit_screen_srgb.png");
    private static final int SHEET_SIZE = 256;
    /**
     * Buttons this wide or narrower use the 100-pixel-wide slices; wider buttons use the
     * 206-pixel-wide ones.
     */
    private static final int SMALL_BUTTON_MAX_WIDTH = 120;
    private static final int FOCUS_COLOR = 0xFFF1C75B;
    private static final ButtonSlice[] WOOD_BUTTONS = new ButtonSlice[]{
            new ButtonSlice(WOODEN_SHEET, 21, 18, 206, 20),
            new ButtonSlice(WOODEN_SHEET, 21, 114, 206, 20),
            new ButtonSlice(MAIN_MENU_SHEET, 21, 18, 206, 20),
            new ButtonSlice(MAIN_MENU_SHEET, 21, 114, 206, 20)
    };
    private static final ButtonSlice[] STONE_BUTTONS = new ButtonSlice[]{
            new ButtonSlice(STONE_SHEET, 21, 42, 100, 20),
            new ButtonSlice(STONE_SHEET, 127, 42, 100, 20),
            new ButtonSlice(STONE_SHEET, 21, 66, 100, 20),
            new ButtonSlice(STONE_SHEET, 127, 66, 100, 20),
            new ButtonSlice(STONE_SHEET, 21, 90, 100, 20),
            new ButtonSlice(STONE_SHEET, 127, 90, 100, 20)
    };
    /**
     * Disabled slices use 12-pixel caps instead of the default 8. This table has one entry, so
     * every seed maps to it.
     */
    private static final ButtonSlice[] DISABLED_WIDE_BUTTONS = new ButtonSlice[]{
            new ButtonSlice(EXIT_SHEET, 11, 115, 206, 20, 12)
    };
    private static final ButtonSlice[] DISABLED_SMALL_BUTTONS = new ButtonSlice[]{
            new ButtonSlice(EXIT_SHEET, 11, 43, 100, 20, 12),
            new ButtonSlice(EXIT_SHEET, 117, 43, 100, 20, 12),
            new ButtonSlice(EXIT_SHEET, 11, 67, 100, 20, 12),
            new ButtonSlice(EXIT_SHEET, 117, 67, 100, 20, 12),
            new ButtonSlice(EXIT_SHEET, 11, 91, 100, 20, 12),
            new ButtonSlice(EXIT_SHEET, 117, 91, 100, 20, 12)
    };

    private BDAButtonSkin() {
    }

    public static void render(class_332 pGuiGraphics, int pX, int pY, int pWidth, int pHeight, boolean pActive, int pAppearanceSeed) {
        boolean small = pWidth <= SMALL_BUTTON_MAX_WIDTH;
        ButtonSlice[] variants = pActive ? (small ? STONE_BUTTONS : WOOD_BUTTONS) : (small ? DISABLED_SMALL_BUTTONS : DISABLED_WIDE_BUTTONS);
        // floorMod keeps the index in range for negative seeds: with the four wood slices, seed -1
        // gives 3, and so does seed 7.
        int variant = Math.floorMod(pAppearanceSeed, variants.length);
        renderThreeSlice(pGuiGraphics, variants[variant], pX, pY, pWidth, pHeight);
    }

    public static void renderFocusOutline(class_332 pGuiGraphics, int pX, int pY, int pWidth, int pHeight, float pAlpha) {
        // Alpha is clamped to 0..1, scaled to 0..255 and shifted into the top byte, so 1.0
        // combined with the gold RGB gives 0xFFF1C75B.
        int alpha = class_3532.method_15386(class_3532.method_15363(pAlpha, 0.0F, 1.0F) * 255.0F) << 24;
        pGuiGraphics.method_49601(pX, pY, pWidth, pHeight, alpha | 0xF1C75B);
    }

    private static void renderThreeSlice(class_332 pGuiGraphics, ButtonSlice pSlice, int pX, int pY, int pWidth, int pHeight) {
        if (pWidth <= 0 || pHeight <= 0) {
            return;
        }
        // The cap is limited to half the width so the caps never overlap. At width 10 with an
        // 8-pixel cap, cap becomes 5 and centerWidth 0, so no middle is drawn.
        int cap = Math.min(pSlice.capWidth(), pWidth / 2);
        int centerWidth = pWidth - cap * 2;
        pGuiGraphics.method_25293(pSlice.texture(), pX, pY, cap, pHeight, pSlice.x(), pSlice.y(), cap, pSlice.height(), SHEET_SIZE, SHEET_SIZE);
        if (centerWidth > 0) {
            // The middle always samples the slice between its full-size caps, stretched to
            // centerWidth. A 206-wide slice with cap 8 gives 190 source columns, drawn 134 wide on
            // a 150-pixel button.
            pGuiGraphics.method_25293(
                    pSlice.texture(),
                    pX + cap,
                    pY,
                    centerWidth,
                    pHeight,
                    pSlice.x() + pSlice.capWidth(),
                    pSlice.y(),
                    pSlice.width() - pSlice.capWidth() * 2,
                    pSlice.height(),
                    SHEET_SIZE,
                    SHEET_SIZE
            );
        }
        // The right cap samples the slice's last cap columns, so it stays aligned to the slice's
        // right edge even when cap was shrunk.
        pGuiGraphics.method_25293(
                pSlice.texture(),
                pX + pWidth - cap,
                pY,
                cap,
                pHeight,
                pSlice.x() + pSlice.width() - cap,
                pSlice.y(),
                cap,
                pSlice.height(),
                SHEET_SIZE,
                SHEET_SIZE
        );
    }

    /**
     * A region on a 256x256 sheet, plus the width of its end caps, which are not stretched
     * horizontally.
     */
    private record ButtonSlice(class_2960 texture, int x, int y, int width, int height, int capWidth) {
        private ButtonSlice(class_2960 pTexture, int pX, int pY, int pWidth, int pHeight) {
            this(pTexture, pX, pY, pWidth, pHeight, 8);
        }
    }
}
