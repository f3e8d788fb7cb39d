/*
 * Draws a book-styled menu with two bookmark tabs, a species index and a dragon roster, plus
 * illustrated reference spreads for one chosen species. Every layout constant is in a 400×300
 * texture space. updateBookLayout picks a scale and origin, and textureX, textureY and scaled turn
 * texture coordinates into screen pixels, so the layout must be computed before any button is
 * built. method_25426 rebuilds every button for the current page, and each change of page, roster
 * page or drag preview is followed by method_41843. On the roster page the mouse handlers feed a
 * RosterDragState, dragonRoster holds a preview order while a card is dragged, and release commits
 * the move through DragonRosterClientState. New roster lists arrive through applyDragonRoster and
 * recall progress through applyDragonRecallStatus.
 */
package com.vallerel.common.client.book;

import com.vallerel.common.client.dragon.DragonPreviewEntityCache;
import com.vallerel.common.client.dragon.DragonProfileClientRequests;
import com.vallerel.common.client.dragon.DragonProfilePresentationRules;
import com.vallerel.common.client.dragon.DragonRecallClientState;
import com.vallerel.common.client.dragon.DragonRosterClientState;
import com.vallerel.common.dragon.DragonRosterOrder;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.network.dragon.DragonRecallStatusPayload;
import com.vallerel.common.network.dragon.DragonRosterSnapshotPayload;
import com.vallerel.core.api.Logger;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_5244;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.jetbrains.annotations.Nullable;

/** Player Menu shell containing the readable Book of Dragons and dragon roster. */
public final class BookOfDragonsScreen extends class_437 {

    /**
     * Texture ids resolved through BDAResource. initBookIndexButtons picks a species icon per
     * catalogue entry, and renderBookFoundation picks an illustrated spread texture per species
     * id.
     */
    private static final class_2960 BOOK_BACKGROUND = BDAResource.resource("textures/gui/book/book_of_drag_v5_transp.png");
    private static final class_2960 ACTION_BUTTON_TEXTURE = BDAResource.resource("textures/gui/book/pm_button_regular.png");
    private static final class_2960 ACTION_BUTTON_HOVER_TEXTURE = BDAResource.resource("textures/gui/book/pm_button_hover.png");
    private static final class_2960 TOOTHLESS_ICON_TEXTURE = BDAResource.resource("textures/gui/book/toothless_icon.png");
    private static final class_2960 NADDER_ICON_TEXTURE = BDAResource.resource("textures/gui/book/deadly_nadder_icon.png");
    private static final class_2960 GRONCKLE_ICON_TEXTURE = BDAResource.resource("textures/gui/book/gronckle_icon.png");
    private static final class_2960 NIGHT_FURY_ILLUSTRATED_TEXTURE = BDAResource.resource("textures/gui/book/night_fury_illustrated.png");
    private static final class_2960 NADDER_ILLUSTRATED_TEXTURE = BDAResource.resource("textures/gui/book/deadly_nadder_illustrated.png");
    private static final class_2960 GRONCKLE_ILLUSTRATED_TEXTURE = BDAResource.resource("textures/gui/book/gronckle_illustrated.png");
    private static final class_2960 RED_DEATH_ILLUSTRATED_TEXTURE = BDAResource.resource("textures/gui/book/red_death_illustrated.png");
    private static final class_2960 RED_DEATH_ICON_TEXTURE = BDAResource.resource("textures/gui/book/red_death_icon.png");
    /**
     * Both shell tabs use this icon: a 13×8 source image with a sibling "_hover" texture, built by
     * icon().
     */
    private static final IconSpec BESTIARY_ICON = icon("bestiary_icon", 13, 8);

    private static final class_2960 BOOK_FONT = BDAResource.resource("book");

    /**
     * Size of the book texture and of the coordinate space that every position constant below is
     * measured in; all of them go through textureX, textureY or scaled before drawing.
     */
    private static final int TEXTURE_WIDTH = 400;
    private static final int TEXTURE_HEIGHT = 300;
    /**
     * Caps the upscaling, so on very large windows the book stops growing at 1.35× its texture
     * size.
     */
    private static final float MAX_BOOK_SCALE = 1.35f;

    private static final int LEFT_PAGE_X = 34;
    private static final int RIGHT_PAGE_X = 218;
    private static final int PAGE_WIDTH = 144;
    private static final int PAGE_TOP = 42;
    private static final int NAVIGATION_TOP = 284;

    /**
     * A negative x places the tabs to the left of the book's origin. updateBookLayout reserves
     * SHELL_TAB_PROTRUSION scaled pixels on that side so they stay on screen.
     */
    private static final int SHELL_TAB_X = -112;
    private static final int SHELL_TAB_TOP = 72;
    private static final int SHELL_TAB_STEP = 30;
    private static final int SHELL_TAB_WIDTH = 128;
    private static final int SHELL_TAB_HEIGHT = 22;
    /**
     * Width of the part of a tab that sticks out left of the book. It enters the scale denominator
     * (400 + 112) and the horizontal centring, and renderLeftAlignedBookString uses the same 112
     * to find a tab's visible right edge.
     */
    private static final int SHELL_TAB_PROTRUSION = 112;
    private static final int SHELL_RIGHT_CENTER = 290;
    private static final int SHELL_RIGHT_X = 218;
    private static final int SHELL_RIGHT_WIDTH = 144;
    private static final int ROSTER_TOP = 42;
    /**
     * A row step of 64 against a card height of 58 leaves a 6-unit gap, where renderRoster draws a
     * rule line two units below each card.
     */
    private static final int ROSTER_ROW_HEIGHT = 64;
    /**
     * Six cards per roster page, laid out as three rows of two; even slots sit on the left page,
     * odd slots on the right.
     */
    private static final int ROSTER_PAGE_SIZE = 6;
    private static final int ROSTER_CARD_X = 210;
    private static final int ROSTER_CARD_WIDTH = 146;
    private static final int ROSTER_CARD_HEIGHT = 58;
    private static final int ROSTER_TEXT_X = 265;
    private static final int ROSTER_TEXT_WIDTH = 92;
    /**
     * Matches the y + 43 offset of the Open and Call buttons in initRosterButtons. On release, a
     * press above this offset inside a card opens the profile, while a press at or below it falls
     * in the button row.
     */
    private static final int ROSTER_OPEN_BUTTON_Y_OFFSET = 43;
    private static final int ROSTER_ACTION_GAP = 3;
    private static final int ROSTER_ACTION_WIDTH = 71;

    /**
     * Text colours are plain RGB. The fill and outline colours carry an alpha byte on top, for
     * example 0x80 for PAPER_RULE.
     */
    private static final int PAPER_TEXT = 0x17120E;
    private static final int PAPER_MUTED = 0x33251C;
    private static final int PAPER_HEADING = 0x100B08;
    private static final int PAPER_RULE = 0x80552F1C;
    private static final int CARD_BACKGROUND = 0xD4D8B176;
    private static final int CARD_OUTLINE = 0xA06A4328;
    private static final int AVAILABLE_COLOR = 0x5A360E;

    /**
     * REFERENCE is the only non-shell page, and only openSpecies enters it, with selectedSpecies
     * set.
     */
    private enum Page {
        BOOK_INDEX, ROSTER, REFERENCE;

        private boolean isShell() {
            return this != REFERENCE;
        }
    }

    /**
     * TAB buttons draw nothing in the normal widget pass; they are drawn earlier, behind the book.
     * SPECIES_ICON and SPECIES_PORTRAIT draw an image with a shaped hit area. ACTION, NAVIGATION
     * and CLOSE share the sprite-backed look.
     */
    private enum BookButtonStyle {
        ACTION, SPECIES_ICON, SPECIES_PORTRAIT, NAVIGATION, TAB, CLOSE
    }

    /**
     * width and height give the source image size in pixels. They serve both as the UV region and
     * as the full texture size when the icon is blitted.
     */
    private record IconSpec(class_2960 regularTexture, class_2960 hoverTexture, int width, int height) {}

    /**
     * Per-pixel alpha of an icon image, stored row-major, so clicks and hovers only register on
     * opaque pixels.
     */
    private record IconHitMask(int width, int height, byte[] alpha) {

        /**
         * Reads the texture once through the client resource manager. The stream and the image are
         * closed by try-with-resources before returning.
         */
        private static IconHitMask load(class_2960 texture) {
            try (var stream = class_310.method_1551().method_1478().open(texture);
                 var image = class_1011.method_4309(stream)) {
                var mask = new byte[image.method_4307() * image.method_4323()];
                for (int y = 0; y < image.method_4323(); y++) {
                    for (int x = 0; x < image.method_4307(); x++) {
                        // Keeps only the top byte of each packed pixel, which is the alpha byte;
                        // zero means fully transparent.
                        mask[y * image.method_4307() + x] = (byte) (image.method_4315(x, y) >>> 24);
                    }
                }
                return new IconHitMask(image.method_4307(), image.method_4323(), mask);
            } catch (IOException failure) {
                Logger.warn(class_2561.method_43470("Could not read Book species icon: " + failure.getMessage()));
                return new IconHitMask(1, 1, new byte[1]);
            }
        }

        /**
         * Takes coordinates normalised to [0, 1) across the icon square. Anything outside that
         * square is a miss before the array is touched.
         */
        private boolean contains(double normalisedX, double normalisedY) {
            if (normalisedX < 0.0d || normalisedX >= 1.0d || normalisedY < 0.0d || normalisedY >= 1.0d) {
                return false;
            }
            // For a 32×32 mask, x = 0.5 and y = 0.25 give row 8 and column 16, so index 8 × 32 +
            // 16 = 272.
            var pixel = alpha[(int) (normalisedY * height) * width + (int) (normalisedX * width)];
            return pixel != 0;
        }
    }

    /**
     * Button drawn in the book's look. Tabs, species icons and action buttons differ only by
     * style, icon and flags, and species buttons narrow the hit test to their visible shape.
     */
    private static final class BookButton extends class_4185 {

        private final BookButtonStyle style;
        private final @Nullable IconSpec icon;
        /**
         * Set by addShellTab for the tab of the page being shown; it keeps that tab drawn in its
         * hovered look.
         */
        private final boolean selected;
        private final boolean scaleLabelToFit;
        /**
         * The book scale at creation time. Icon size, padding and label offsets inside the button
         * are multiplied by it, so buttons must be rebuilt whenever bookScale changes.
         */
        private final float scale;
        private final @Nullable IconHitMask hitMask;
        /**
         * Every button owns a portrait instance, but only the SPECIES_PORTRAIT style draws it.
         */
        private final RedDeathBookPortrait portrait = new RedDeathBookPortrait();

        private BookButton(
                int x,
                int y,
                int width,
                int height,
                class_2561 message,
                class_4185.class_4241 onPress,
                BookButtonStyle style,
                @Nullable IconSpec icon,
                boolean selected,
                boolean scaleLabelToFit,
                float scale
        ) {
            super(x, y, width, height, message, onPress, field_40754);
            this.style = style;
            this.icon = icon;
            this.selected = selected;
            this.scaleLabelToFit = scaleLabelToFit;
            this.scale = scale;
            // Only species icons load a mask, and they do it at construction, which means once per
            // button rebuild.
            this.hitMask = style == BookButtonStyle.SPECIES_ICON && icon != null
                    ? IconHitMask.load(icon.regularTexture()) : null;
        }

        /**
         * Shapes the hit area of species buttons. Styles with no mask, other than the portrait
         * style, accept any point the rectangular test already accepted. The image is a square of
         * 48 × scale pixels centred in the button.
         */
        private boolean containsIconPixel(double mouseX, double mouseY) {
            if (hitMask == null && style != BookButtonStyle.SPECIES_PORTRAIT) {
                return true;
            }
            // Example: at scale 1 the square is 48 pixels. In a 56-pixel button at x = 100 it
            // starts at 100 + (56 − 48) / 2 = 104, so a mouse at x = 128 normalises to 0.5.
            var size = Math.max(1, Math.round(48.0f * scale));
            var left = method_46426() + (method_25368() - size) / 2;
            var top = method_46427() + (method_25364() - size) / 2;
            var normalisedX = (mouseX - left) / size;
            var normalisedY = (mouseY - top) / size;
            if (style == BookButtonStyle.SPECIES_PORTRAIT) {
                // Circle test on the normalised square: squared distance from (0.5, 0.5) must be
                // at most 0.25, which is the inscribed circle of radius 0.5.
                return Math.pow(normalisedX - 0.5d, 2.0d)
                        + Math.pow(normalisedY - 0.5d, 2.0d) <= 0.25d;
            }
            return hitMask.contains(normalisedX, normalisedY);
        }

        @Override
        public boolean method_25405(double mouseX, double mouseY) {
            // Both hit-test overrides require the rectangle test and the shape test to pass, so
            // transparent corners neither hover nor take clicks.
            return super.method_25405(mouseX, mouseY) && containsIconPixel(mouseX, mouseY);
        }

        @Override
        protected boolean method_25361(double mouseX, double mouseY) {
            return super.method_25361(mouseX, mouseY) && containsIconPixel(mouseX, mouseY);
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            if (style == BookButtonStyle.TAB) {
                // Tabs are painted by renderTabBehindBook before the book texture. Drawing them
                // here again would put them on top of the book.
                return;
            } else if (style == BookButtonStyle.SPECIES_PORTRAIT) {
                // The hover flag is refreshed from the shape-aware hit test, so the icon only
                // counts as hovered over its visible pixels.
                field_22762 = method_25405(mouseX, mouseY);
                var size = Math.max(1, Math.round(48.0f * scale));
                portrait.render(
                        graphics,
                        method_46426() + (method_25368() - size) / 2,
                        method_46427() + (method_25364() - size) / 2,
                        size
                );
            } else if (style == BookButtonStyle.SPECIES_ICON) {
                field_22762 = method_25405(mouseX, mouseY);
                var size = Math.max(1, Math.round(48.0f * scale));
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                class_310.method_1551().method_1531().method_4619(icon.regularTexture()).method_4527(false, false);
                // Stretches the whole icon image (icon.width × icon.height texels) into a size ×
                // size square centred in the button, the same square containsIconPixel tests.
                graphics.method_25293(
                        icon.regularTexture(),
                        method_46426() + (method_25368() - size) / 2,
                        method_46427() + (method_25364() - size) / 2,
                        size,
                        size,
                        0.0f,
                        0.0f,
                        icon.width(),
                        icon.height(),
                        icon.width(),
                        icon.height()
                );
                RenderSystem.disableBlend();
            } else {
                // Picks the sprite by state: disabled when field_22763 is false, highlighted when
                // method_25367 is true, and plain otherwise. The label turns grey when disabled.
                var background = !field_22763
                        ? class_2960.method_60656("widget/button_disabled")
                        : method_25367()
                        ? class_2960.method_60656("widget/button_highlighted")
                        : class_2960.method_60656("widget/button");
                graphics.method_52706(
                        background,
                        method_46426(),
                        method_46427(),
                        method_25368(),
                        method_25364()
                );
                renderBookString(graphics, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
            }
        }

        /**
         * Draws a tab as a horizontally mirrored paper strip with its icon and a left-aligned
         * label. method_25394 calls it before the book texture, so the book covers the tab's right
         * part.
         */
        private void renderTabBehindBook(class_332 graphics, int mouseX, int mouseY) {
            // A selected tab always uses the hovered look, so the current page's tab stays
            // highlighted while the mouse is elsewhere.
            var hovered = field_22763 && (method_25405(mouseX, mouseY) || method_25370() || selected);
            var texture = hovered ? ACTION_BUTTON_HOVER_TEXTURE : ACTION_BUTTON_TEXTURE;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            class_310.method_1551().method_1531().method_4619(texture).method_4527(false, false);
            // Dims the paper slightly; the colour is reset to white before the icon is drawn.
            RenderSystem.setShaderColor(0.88f, 0.88f, 0.88f, 1.0f);
            // The negative x scale reverses triangle winding, so face culling is switched off
            // around the flipped draw. The finally block turns it back on even if the blit throws.
            RenderSystem.disableCull();
            graphics.method_51448().method_22903();
            try {
                // Translating by 2x + w and then scaling x by −1 maps a point p to 2x + w − p,
                // which mirrors the strip about the button's centre. For x = 10 and w = 128, p =
                // 10 lands at 138 and p = 138 lands at 10.
                graphics.method_51448().method_46416(method_46426() * 2.0f + method_25368(), 0.0f, 0.0f);
                graphics.method_51448().method_22905(-1.0f, 1.0f, 1.0f);
                blitButtonPaper(graphics, texture);
            } finally {
                graphics.method_51448().method_22909();
                RenderSystem.enableCull();
            }
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            if (icon != null) {
                renderTabIcon(graphics, hovered);
            }
            RenderSystem.disableBlend();
            // Dark ink on the light hovered paper and a pale colour on the regular paper.
            renderLeftAlignedBookString(graphics, hovered ? 0xFF100B08 : 0xFFFFD9A0);
        }

        private void blitButtonPaper(class_332 graphics, class_2960 texture) {
            // The button paper source image is 110×12 texels and is stretched to whatever size the
            // button has.
            graphics.method_25293(texture, method_46426(), method_46427(), method_25368(), method_25364(),
                    0.0f, 0.0f, 110, 12, 110, 12);
        }

        /**
         * The icon is scaled by the book scale from its source size and centred vertically. Its
         * horizontal centre comes from tabIconX.
         */
        private void renderTabIcon(class_332 graphics, boolean hovered) {
            var texture = hovered ? icon.hoverTexture() : icon.regularTexture();
            var renderWidth = Math.max(1, Math.round(icon.width() * scale));
            var renderHeight = Math.max(1, Math.round(icon.height() * scale));
            var iconX = tabIconX(renderWidth);
            var iconY = method_46427() + (method_25364() - renderHeight) / 2;
            class_310.method_1551().method_1531().method_4619(texture).method_4527(false, false);
            graphics.method_25293(texture, iconX, iconY, renderWidth, renderHeight, 0.0f, 0.0f,
                    icon.width(), icon.height(), icon.width(), icon.height());
        }

        /**
         * Draws a centred label. With scaleLabelToFit on, a label wider than the button shrinks to
         * fit instead of overflowing.
         */
        private void renderBookString(class_332 graphics, int color) {
            var font = class_310.method_1551().field_1772;
            var message = method_25369();
            // Leaves at least 4 pixels of padding. For a 71-pixel button at scale 1 the space is
            // 67, so a 90-pixel label is drawn at 67 / 90 ≈ 0.744.
            var availableWidth = Math.max(1, method_25368() - Math.max(4, Math.round(4.0f * scale)));
            if (scaleLabelToFit && font.method_27525(message) > availableWidth) {
                var textScale = (float) availableWidth / font.method_27525(message);
                var scaledTextWidth = font.method_27525(message) * textScale;
                var scaledTextHeight = 8.0f * textScale;
                var scaledTextX = method_46426() + (method_25368() - scaledTextWidth) / 2.0f;
                var scaledTextY = method_46427() + (method_25364() - scaledTextHeight) / 2.0f;
                graphics.method_51448().method_22903();
                graphics.method_51448().method_46416(scaledTextX, scaledTextY, 0.0f);
                graphics.method_51448().method_22905(textScale, textScale, 1.0f);
                graphics.method_51439(font, message, 0, 0, color, false);
                graphics.method_51448().method_22909();
                return;
            }
            // Unscaled path; 8 is the glyph height used to centre the text vertically.
            int textX = method_46426() + (method_25368() - font.method_27525(message)) / 2;
            int textY = method_46427() + (method_25364() - 8) / 2;
            graphics.method_51439(font, message, textX, textY, color, false);
        }

        /**
         * Tab labels start right of the icon, at 40 × scale. When an icon is present they must end
         * before the tab's visible edge at 112 × scale, minus a right padding.
         */
        private void renderLeftAlignedBookString(class_332 graphics, int color) {
            var font = class_310.method_1551().field_1772;
            var textX = method_46426() + Math.max(2, Math.round(40.0f * scale));
            var textY = method_46427() + (method_25364() - 8) / 2;
            var message = method_25369();
            if (icon != null) {
                var rightPadding = Math.max(2, Math.round(4.0f * scale));
                var exposedRight = method_46426() + Math.round(112.0f * scale);
                // At scale 1: textX = x + 40 and exposedRight = x + 112, padding 4, so 68 pixels
                // are left for the label.
                var availableWidth = Math.max(1, exposedRight - rightPadding - textX);
                if (font.method_27525(message) > availableWidth) {
                    if (scaleLabelToFit) {
                        var textScale = (float) availableWidth / font.method_27525(message);
                        var scaledTextHeight = 8.0f * textScale;
                        var scaledTextY = method_46427() + (method_25364() - scaledTextHeight) / 2.0f;
                        graphics.method_51448().method_22903();
                        graphics.method_51448().method_46416(textX, scaledTextY, 0.0f);
                        graphics.method_51448().method_22905(textScale, textScale, 1.0f);
                        graphics.method_51439(font, message, 0, 0, color, false);
                        graphics.method_51448().method_22909();
                        return;
                    }
                    // Without label scaling, the plain string is cut so that it and "..." fit the
                    // available width. The result keeps only the book font, not the message's
                    // original style.
                    var ellipsis = "...";
                    var textWidth = Math.max(1, availableWidth - font.method_1727(ellipsis));
                    message = bookText(class_2561.method_43470(font.method_27523(message.getString(), textWidth) + ellipsis));
                }
            }
            graphics.method_51439(font, message, textX, textY, color, false);
        }

        private int tabIconX(int renderWidth) {
            // The icon is centred 30 × scale pixels from the tab's left edge, for example x + 30
            // at scale 1, and renderWidth / 2 is subtracted to get its left edge.
            var iconCenter = method_46426() + Math.round(30.0f * scale);
            return iconCenter - renderWidth / 2;
        }
    }

    /**
     * The screen passed to method_1507 when this one closes; it may be null.
     */
    private final @Nullable class_437 parent;
    private Page page = Page.BOOK_INDEX;
    /**
     * Non-null only while page is REFERENCE. openShellPage clears it, and requireSelectedSpecies
     * throws when it is missing.
     */
    private @Nullable BookSpeciesCatalog.SpeciesEntry selectedSpecies;
    /**
     * Every button created by this screen, in creation order, so renderTabBookmarksBehindBook can
     * find the tabs. method_25426 clears it before each rebuild.
     */
    private final List<BookButton> bookButtons = new ArrayList<>();
    private int spreadIndex;
    /**
     * Book scale, screen origin and screen size of the 400×300 texture, all recomputed by
     * updateBookLayout at each method_25426.
     */
    private float bookScale;
    private int bookX;
    private int bookY;
    private int bookWidth;
    private int bookHeight;
    /**
     * Roster entries in the order shown. While a card is dragged this holds the preview order, not
     * DragonRosterClientState's order; cancelRosterDrag and release reload it from there.
     */
    private List<DragonRosterSnapshotPayload.Entry> dragonRoster = DragonRosterClientState.entries();
    /**
     * Zero-based page of six cards. clampRosterPage keeps it valid after every roster or page
     * change.
     */
    private int rosterPage;
    private final RosterDragState rosterDrag = new RosterDragState();
    /**
     * Preview entities keyed by dragon id, filled by DragonPreviewEntityCache.resolve.
     * applyDragonRoster removes entries for dragons no longer listed.
     */
    private final Map<UUID, class_1309> rosterPreviewEntities = new HashMap<>();
    /**
     * Call buttons of the cards now visible, keyed by dragon id, so recall status updates can
     * relabel them. Rebuilt at every method_25426.
     */
    private final Map<UUID, class_4185> rosterCallButtons = new HashMap<>();

    public BookOfDragonsScreen() {
        this(null);
    }

    public BookOfDragonsScreen(@Nullable class_437 parent) {
        super(class_2561.method_43471("bda.gui.book.title"));
        this.parent = parent;
    }

    /**
     * Layout comes first because every button position depends on bookScale and the book origin.
     * Tabs are added before page buttons and the close button is added last.
     */
    @Override
    protected void method_25426() {
        updateBookLayout();
        bookButtons.clear();
        rosterCallButtons.clear();
        initShellButtons();
        if (page == Page.REFERENCE) {
            initReferenceButtons();
        }
        if (page == Page.ROSTER) {
            initRosterButtons();
        } else if (page == Page.BOOK_INDEX) {
            initBookIndexButtons();
        }
        initCloseButton();
    }

    @Override
    public void method_25419() {
        // Any drag in progress is cancelled first, so the shown roster goes back to
        // DragonRosterClientState before leaving.
        cancelRosterDrag();
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Each tick advances the cached preview animations. While a card is dragged on the roster
     * page, it also lets the drag state count dwell time over a page-turn zone.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        DragonPreviewEntityCache.advanceAnimations(rosterPreviewEntities);
        if (page == Page.ROSTER && rosterDrag.dragging()) {
            var direction = rosterEdgeDirection();
            // tickEdge gets the zone direction, the current page and the roster size, and returns
            // a non-zero page step once it decides to turn.
            var turn = rosterDrag.tickEdge(direction, rosterPage, dragonRoster.size());
            if (turn != 0) {
                changeRosterPage(turn);
                // After turning forward the dragged card is previewed in slot 0 of the new page;
                // after turning back, in slot 5, the last one.
                previewRosterMove(RosterDragState.slotIndex(
                        rosterPage, turn > 0 ? 0 : ROSTER_PAGE_SIZE - 1, dragonRoster.size()));
            }
        }
    }

    /**
     * Takes a new roster list. The old displayed order is recorded first so an active drag can
     * keep its preview through reconcile. A press on a dragon that has vanished is dropped.
     */
    public void applyDragonRoster(List<DragonRosterSnapshotPayload.Entry> entries) {
        var previewOrder = dragonRoster.stream().map(DragonRosterSnapshotPayload.Entry::dragonId).toList();
        dragonRoster = List.copyOf(entries);
        if (rosterDrag.pressed()) {
            if (entries.stream().noneMatch(entry -> entry.dragonId().equals(rosterDrag.dragon()))) {
                rosterDrag.clear();
            } else if (rosterDrag.dragging()) {
                // DragonRosterOrder.reconcile receives the preview order and the incoming order,
                // and its result becomes the displayed order, so an ongoing drag preview survives
                // the update.
                applyRosterOrder(DragonRosterOrder.reconcile(
                        previewOrder,
                        entries.stream().map(DragonRosterSnapshotPayload.Entry::dragonId).toList()
                ));
            }
        }
        // Drops preview entities for dragons missing from the new list, so the cache only holds
        // listed dragons.
        rosterPreviewEntities.keySet().removeIf(dragonId -> dragonRoster.stream()
                .noneMatch(entry -> entry.dragonId().equals(dragonId)));
        clampRosterPage();
        if (page == Page.ROSTER) {
            method_41843();
        }
    }

    /**
     * Only dragons with a call button on the visible roster page are updated; other ids are
     * ignored until their page is built.
     */
    public void applyDragonRecallStatus(UUID dragonId) {
        var button = rosterCallButtons.get(dragonId);
        if (button != null) {
            updateRecallButton(dragonId, button);
        }
    }

    /**
     * With no recorded status the default call label shows. Each known status has its own label,
     * and the button is disabled while the status reports pending.
     */
    private void updateRecallButton(UUID dragonId, class_4185 button) {
        DragonRecallStatusPayload.Status status = DragonRecallClientState.status(dragonId).orElse(null);
        var label = switch (status) {
            case null -> "bda.gui.player_menu.roster.call";
            case SEARCHING -> "bda.gui.player_menu.roster.searching";
            case COMING -> "bda.gui.player_menu.roster.coming";
            case ARRIVED -> "bda.gui.player_menu.roster.arrived";
            case FAILED -> "bda.gui.player_menu.roster.failed";
        };
        button.method_25355(class_2561.method_43471(label));
        button.field_22763 = status == null || !status.pending();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // On the roster page the scroll is consumed as false without reaching the super
        // implementation, so widgets there never see it.
        if (page == Page.ROSTER) {
            return false;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A left press on a card only records the dragon and the press point in book coordinates
        // and consumes the event. Buttons on the card do not react yet; method_25406 replays the
        // press on release.
        if (page == Page.ROSTER && button == 0) {
            var cardIndex = rosterCardAt(mouseX, mouseY);
            if (cardIndex >= 0) {
                rosterDrag.press(
                        dragonRoster.get(cardIndex).dragonId(),
                        bookMouseX(mouseX),
                        bookMouseY(mouseY)
                );
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Handles every left-button drag while a press is held, even before the drag state reports
        // actual dragging, so widgets never receive these drags.
        if (button == 0 && rosterDrag.pressed()) {
            var started = rosterDrag.dragging();
            rosterDrag.move(bookMouseX(mouseX), bookMouseY(mouseY));
            if (rosterDrag.dragging()) {
                // On the first move that turns a press into a drag, the screen is rebuilt so
                // initRosterButtons leaves out the dragged card's buttons.
                if (!started) {
                    method_41843();
                }
                var cardX = rosterDrag.x();
                var cardY = rosterDrag.y();
                // The drop zone spans both pages, x 30 to 366 and y 42 up to 235. Outside it the
                // preview order is left as it is.
                if (cardX >= 30.0d && cardX <= 366.0d
                        && cardY >= ROSTER_TOP && cardY < 235.0d) {
                    // Row (0–2) times two plus the column, split at x = 200. Example: card at
                    // (250, 120) gives row ⌊78 / 64⌋ = 1 and column 1, so visible slot 3.
                    var visibleSlot = Math.clamp((int) ((cardY - ROSTER_TOP) / ROSTER_ROW_HEIGHT), 0, 2) * 2
                            + (cardX < 200.0d ? 0 : 1);
                    previewRosterMove(RosterDragState.slotIndex(rosterPage, visibleSlot, dragonRoster.size()));
                }
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // The dragon id, drag flag and press point are read before clear(), which resets the drag
        // state.
        if (button == 0 && rosterDrag.pressed()) {
            var dragonId = rosterDrag.dragon();
            var wasDragging = rosterDrag.dragging();
            var pressX = rosterDrag.pressX();
            var pressY = rosterDrag.pressY();
            rosterDrag.clear();
            if (wasDragging) {
                var finalX = bookMouseX(mouseX);
                var finalY = bookMouseY(mouseY);
                // Commits only when the pointer is over the book, x 0 to 400 and y 28 to 278;
                // elsewhere the preview is discarded. Both ways the list is reloaded from
                // DragonRosterClientState afterwards.
                if (finalX >= 0.0d && finalX <= TEXTURE_WIDTH
                        && finalY >= ROSTER_TOP - 14.0d && finalY <= NAVIGATION_TOP - 6.0d) {
                    var visibleOrder = dragonRoster.stream()
                            .map(DragonRosterSnapshotPayload.Entry::dragonId)
                            .toList();
                    // The preview has already moved the dragon in dragonRoster, so its current
                    // index there is the target position to commit.
                    var targetSlot = visibleOrder.indexOf(dragonId);
                    DragonRosterClientState.move(dragonId, targetSlot);
                }
                applyDragonRoster(DragonRosterClientState.entries());
            } else {
                // A click with no drag counts only when released over the same dragon's card.
                var releaseIndex = rosterCardAt(mouseX, mouseY);
                if (releaseIndex >= 0 && dragonRoster.get(releaseIndex).dragonId().equals(dragonId)) {
                    // Replays the press at the recorded point, turned back into screen
                    // coordinates. If a widget takes it, the release is passed on too so the
                    // button completes its press.
                    if (super.method_25402(
                            bookX + pressX * bookScale,
                            bookY + pressY * bookScale,
                            button
                    )) {
                        super.method_25406(mouseX, mouseY, button);
                    } else if ((pressY - ROSTER_TOP) % ROSTER_ROW_HEIGHT < ROSTER_OPEN_BUTTON_Y_OFFSET) {
                        DragonProfileClientRequests.requestOpen(dragonId);
                    }
                }
            }
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 256 with a press held cancels the drag, rebuilds, and consumes the key, so the
        // super implementation never handles it.
        if (keyCode == 256 && rosterDrag.pressed()) {
            cancelRosterDrag();
            method_41843();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Turns screen coordinates into texture space. Example: bookX = 100, scale 1.2, mouseX = 340
     * gives (340 − 100) / 1.2 = 200.
     */
    private double bookMouseX(double mouseX) {
        return (mouseX - bookX) / bookScale;
    }

    private double bookMouseY(double mouseY) {
        return (mouseY - bookY) / bookScale;
    }

    /**
     * Returns the roster index of the card under the mouse, or −1. A slot is only hit when the
     * roster has an entry for it on the current page.
     */
    private int rosterCardAt(double mouseX, double mouseY) {
        var bookMouseX = bookMouseX(mouseX);
        var bookMouseY = bookMouseY(mouseY);
        for (var slot = 0; slot < ROSTER_PAGE_SIZE; slot++) {
            var rosterIndex = rosterPage * ROSTER_PAGE_SIZE + slot;
            // Odd slots sit at RIGHT_PAGE_X − 2 = 216, so a card reaches x 216 to 362 on the right
            // page and 34 to 180 on the left.
            var x = slot % 2 == 0 ? LEFT_PAGE_X : RIGHT_PAGE_X - 2;
            var y = ROSTER_TOP + (slot / 2) * ROSTER_ROW_HEIGHT;
            if (rosterIndex < dragonRoster.size()
                    && bookMouseX >= x && bookMouseX < x + ROSTER_CARD_WIDTH
                    && bookMouseY >= y && bookMouseY < y + ROSTER_CARD_HEIGHT) {
                return rosterIndex;
            }
        }
        return -1;
    }

    /**
     * Page-turn zones for a drag, in book coordinates. The side margins beside the pages (x below
     * 30 or above 366, y 36 to 236) and the Previous/Next button areas below the pages return −1
     * or 1; anywhere else returns 0.
     */
    private int rosterEdgeDirection() {
        var mouseX = rosterDrag.x();
        var mouseY = rosterDrag.y();
        if (mouseY >= PAGE_TOP - 6.0d && mouseY <= 236.0d) {
            if (mouseX >= 0.0d && mouseX < LEFT_PAGE_X - 4.0d) {
                return -1;
            }
            if (mouseX > RIGHT_PAGE_X + PAGE_WIDTH + 4.0d && mouseX <= TEXTURE_WIDTH) {
                return 1;
            }
        }
        if (mouseY >= NAVIGATION_TOP && mouseY <= NAVIGATION_TOP + 15.0d) {
            if (mouseX >= LEFT_PAGE_X && mouseX <= LEFT_PAGE_X + 72.0d) {
                return -1;
            }
            if (mouseX >= RIGHT_PAGE_X && mouseX <= RIGHT_PAGE_X + 60.0d) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Builds the order with the dragged dragon moved to rosterIndex and applies it only if it
     * differs, so mouse moves inside the same slot do not rebuild the screen.
     */
    private void previewRosterMove(int rosterIndex) {
        var currentOrder = dragonRoster.stream()
                .map(DragonRosterSnapshotPayload.Entry::dragonId)
                .toList();
        var previewOrder = DragonRosterOrder.move(
                currentOrder, rosterDrag.dragon(), rosterIndex);
        if (!currentOrder.equals(previewOrder)) {
            applyRosterOrder(previewOrder);
            method_41843();
        }
    }

    /**
     * Rearranges the current entries to follow the given id order. The order is expected to hold
     * the same ids as dragonRoster.
     */
    private void applyRosterOrder(List<UUID> order) {
        var entriesById = new java.util.HashMap<UUID, DragonRosterSnapshotPayload.Entry>();
        for (var entry : dragonRoster) {
            entriesById.put(entry.dragonId(), entry);
        }
        dragonRoster = order.stream().map(entriesById::get).toList();
    }

    /**
     * Does nothing without a held press. Otherwise it throws away the preview order and restores
     * the committed roster from DragonRosterClientState.
     */
    private void cancelRosterDrag() {
        if (!rosterDrag.pressed()) {
            return;
        }
        rosterDrag.clear();
        dragonRoster = DragonRosterClientState.entries();
        clampRosterPage();
    }

    /**
     * Draws the dragged card floating under the pointer, together with a page-turn progress bar
     * while the pointer rests in an edge zone.
     */
    private void renderDraggedRosterCard(class_332 graphics, int mouseX, int mouseY) {
        var entry = dragonRoster.stream()
                .filter(candidate -> candidate.dragonId().equals(rosterDrag.dragon()))
                .findFirst()
                .orElse(null);
        if (entry == null) {
            return;
        }
        var width = scaled(ROSTER_CARD_WIDTH);
        var height = scaled(42);
        // The pointer sits 25 × 18 scaled units into the card, and the card is kept at least 2
        // pixels inside the screen on each side.
        var x = Math.clamp(
                (int) Math.round(bookX + rosterDrag.x() * bookScale) - scaled(25),
                2,
                Math.max(2, field_22789 - width - 2)
        );
        var y = Math.clamp(
                (int) Math.round(bookY + rosterDrag.y() * bookScale) - scaled(18),
                2,
                Math.max(2, field_22790 - height - 2)
        );

        graphics.method_51448().method_22903();
        // Lifted by 300 on z so the floating card lands over the widgets drawn earlier in
        // method_25394.
        graphics.method_51448().method_46416(0.0f, 0.0f, 300.0f);
        graphics.method_25294(x + 3, y + 3, x + width + 3, y + height + 3, 0x60301A08);
        graphics.method_25294(x, y, x + width, y + height, 0xF4DEC69B);
        graphics.method_49601(x, y, width, height, 0xFF8B571E);
        drawScaledToFit(
                graphics,
                class_2561.method_43470(entry.dragonNameText()),
                x + scaled(52),
                y + scaled(14),
                scaled(ROSTER_TEXT_WIDTH - 3),
                PAPER_HEADING
        );
        var preview = rosterPreviewEntities.get(entry.dragonId());
        if (preview != null) {
            class_490.method_2486(
                    graphics,
                    x, y + 2,
                    x + scaled(50), y + height - 2,
                    scaled(10),
                    0.0625f,
                    x + scaled(25),
                    y + scaled(20),
                    preview
            );
        }
        graphics.method_51448().method_22909();

        var edgeDirection = rosterEdgeDirection();
        // The bar grows by a twelfth of scaled(48) per edge tick above the matching navigation
        // button, reaching full width at 12 ticks.
        if (edgeDirection != 0 && rosterDrag.edgeTicks() > 0) {
            var edgeX = textureX(edgeDirection > 0 ? RIGHT_PAGE_X + 4 : LEFT_PAGE_X + 4);
            var edgeY = textureY(NAVIGATION_TOP - 9);
            graphics.method_25294(
                    edgeX,
                    edgeY,
                    edgeX + scaled(48) * rosterDrag.edgeTicks() / 12,
                    edgeY + 2,
                    0xFF8B571E
            );
        }
    }

    @Override
    public class_2561 method_25435() {
        var section = switch (page) {
            case BOOK_INDEX -> class_2561.method_43471("bda.gui.player_menu.tab.book");
            case ROSTER -> class_2561.method_43471("bda.gui.player_menu.tab.roster");
            case REFERENCE -> class_2561.method_43471("bda.gui.book.section.pages");
        };
        return class_5244.method_37111(this.field_22785, section);
    }

    /**
     * Order is layered back to front: background, tab bookmarks, book texture, page contents,
     * widgets, then the dragged card, which must come last to sit on top.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_52752(graphics);
        renderTabBookmarksBehindBook(graphics, mouseX, mouseY);
        renderBookFoundation(graphics);
        switch (page) {
            case BOOK_INDEX -> renderBookIndex(graphics);
            case ROSTER -> renderRoster(graphics);
            case REFERENCE -> renderReferencePages(graphics);
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        if (page == Page.ROSTER && rosterDrag.dragging()) {
            renderDraggedRosterCard(graphics, mouseX, mouseY);
        }
    }

    private void renderTabBookmarksBehindBook(class_332 graphics, int mouseX, int mouseY) {
        for (var button : bookButtons) {
            if (button.style == BookButtonStyle.TAB) {
                button.renderTabBehindBook(graphics, mouseX, mouseY);
            }
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Two tabs spaced 30 units apart vertically, the first for the species index and the second
     * for the roster.
     */
    private void initShellButtons() {
        addShellTab(0, Page.BOOK_INDEX, "bda.gui.player_menu.tab.book", BESTIARY_ICON);
        addShellTab(1, Page.ROSTER, "bda.gui.player_menu.tab.roster", BESTIARY_ICON);
    }

    private void initRosterButtons() {
        // Clamped here because the roster may have shrunk since rosterPage was last set.
        clampRosterPage();
        // Entries shown on this page. Example: 8 dragons on page 1 give min(6, 8 − 6) = 2.
        var visibleEntries = Math.min(ROSTER_PAGE_SIZE, dragonRoster.size() - rosterPage * ROSTER_PAGE_SIZE);
        for (var row = 0; row < visibleEntries; row++) {
            var entry = dragonRoster.get(rosterPage * ROSTER_PAGE_SIZE + row);
            // The dragged card has no buttons; renderRoster draws a drop placeholder in its slot.
            if (rosterDrag.dragging() && entry.dragonId().equals(rosterDrag.dragon())) {
                continue;
            }
            var y = ROSTER_TOP + (row / 2) * ROSTER_ROW_HEIGHT;
            var x = row % 2 == 0 ? LEFT_PAGE_X : RIGHT_PAGE_X - 2;
            // Open and Call sit side by side at the card's y + 43: 71 units each with a 3-unit
            // gap, so on the left page they span 34–105 and 108–179.
            addBookButton(
                    x,
                    y + 43,
                    ROSTER_ACTION_WIDTH,
                    12,
                    class_2561.method_43471("bda.gui.player_menu.roster.open"),
                    button -> DragonProfileClientRequests.requestOpen(entry.dragonId()),
                    BookButtonStyle.ACTION,
                    true
            );
            var callButton = addBookButton(
                    x + ROSTER_ACTION_WIDTH + ROSTER_ACTION_GAP,
                    y + 43,
                    ROSTER_ACTION_WIDTH,
                    12,
                    class_2561.method_43471("bda.gui.player_menu.roster.call"),
                    button -> DragonProfileClientRequests.callDragon(entry.dragonId()),
                    BookButtonStyle.ACTION,
                    true
            );
            // Registered so applyDragonRecallStatus can relabel this button, and labelled at once
            // from any status already known.
            rosterCallButtons.put(entry.dragonId(), callButton);
            updateRecallButton(entry.dragonId(), callButton);
        }
        // Navigation appears only with more than six dragons. Each button is disabled when it has
        // no page to go to.
        if (dragonRoster.size() > ROSTER_PAGE_SIZE) {
            var previous = addBookButton(
                    LEFT_PAGE_X + 4, NAVIGATION_TOP + 2, 64, 12,
                    class_2561.method_43471("bda.gui.book.previous"), button -> changeRosterPage(-1), BookButtonStyle.NAVIGATION);
            var next = addBookButton(
                    RIGHT_PAGE_X + 4, NAVIGATION_TOP + 2, 48, 12,
                    class_2561.method_43471("bda.gui.book.next"), button -> changeRosterPage(1), BookButtonStyle.NAVIGATION);
            previous.field_22763 = rosterPage > 0;
            next.field_22763 = (rosterPage + 1) * ROSTER_PAGE_SIZE < dragonRoster.size();
        }
    }

    private void initCloseButton() {
        // Right-aligned to the right page: 218 + 144 − 44 = 318.
        addBookButton(
                SHELL_RIGHT_X + SHELL_RIGHT_WIDTH - 44, NAVIGATION_TOP + 2, 44, 12,
                class_5244.field_24334, button -> method_25419(), BookButtonStyle.CLOSE);
    }

    private void initBookIndexButtons() {
        // Places catalogue entries in a 2×2 grid. index / 2 picks the page and index % 2 the row,
        // so entries 0 and 1 are on the left page at y 72 and 166, and entries 2 and 3 at x 262 on
        // the right.
        for (var index = 0; index < BookSpeciesCatalog.ALL.size(); index++) {
            var species = BookSpeciesCatalog.ALL.get(index);
            var x = (index / 2 == 0 ? LEFT_PAGE_X : RIGHT_PAGE_X) + 44;
            var y = SHELL_TAB_TOP + (index % 2) * 94;
            var label = class_2561.method_43471(species.nameKey());
            // Catalogue entries not matched by the first three checks all use the last icon
            // texture.
            var icon = species == BookSpeciesCatalog.NIGHT_FURY ? TOOTHLESS_ICON_TEXTURE
                    : species == BookSpeciesCatalog.DEADLY_NADDER ? NADDER_ICON_TEXTURE
                    : species == BookSpeciesCatalog.GRONCKLE ? GRONCKLE_ICON_TEXTURE
                    : RED_DEATH_ICON_TEXTURE;
            // The 56-unit button holds a 48 × scale icon square. The 32×32 IconSpec uses the same
            // texture for hover, and this style loads a hit mask from it.
            var button = new BookButton(
                    textureX(x),
                    textureY(y),
                    scaled(56),
                    scaled(56),
                    label,
                    pressed -> openSpecies(species),
                    BookButtonStyle.SPECIES_ICON,
                    new IconSpec(icon, icon, 32, 32),
                    false,
                    false,
                    bookScale
            );
            button.method_47400(class_7919.method_47407(label));
            bookButtons.add(button);
            method_37063(button);
        }
    }

    private void initReferenceButtons() {
        var species = requireSelectedSpecies();
        // Keeps spreadIndex within the selected species' spreads before renderReferencePages reads
        // it.
        spreadIndex = Math.max(0, Math.min(spreadIndex, species.referenceSpreads().size() - 1));
        // The back button returns to the species index through openShellPage, which clears the
        // species.
        addBookButton(LEFT_PAGE_X + 4, NAVIGATION_TOP + 2, 48, 12,
                class_5244.field_24339,
                button -> openShellPage(Page.BOOK_INDEX),
                BookButtonStyle.NAVIGATION);
    }

    private void renderBookFoundation(class_332 graphics) {
        // Shell pages share one background. A reference page picks the illustrated texture by
        // species id, and an unknown id falls back to the plain background.
        var texture = page != Page.REFERENCE ? BOOK_BACKGROUND : switch (requireSelectedSpecies().id()) {
            case "night_fury" -> NIGHT_FURY_ILLUSTRATED_TEXTURE;
            case "deadly_nadder" -> NADDER_ILLUSTRATED_TEXTURE;
            case "gronckle" -> GRONCKLE_ILLUSTRATED_TEXTURE;
            case "red_death" -> RED_DEATH_ILLUSTRATED_TEXTURE;
            default -> BOOK_BACKGROUND;
        };
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        field_22787.method_1531().method_4619(texture).method_4527(false, false);
        // The full 400×300 texture is stretched to bookWidth × bookHeight at the book origin.
        graphics.method_25293(texture, bookX, bookY, bookWidth, bookHeight,
                0.0f, 0.0f, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        RenderSystem.disableBlend();
    }

    private void renderRoster(class_332 graphics) {
        // With no dragons only a message is drawn, wrapped to at most four lines on the right
        // page.
        if (dragonRoster.isEmpty()) {
            drawWrapped(graphics, class_2561.method_43471("bda.gui.player_menu.roster.empty"),
                    textureX(RIGHT_PAGE_X + 6), textureY(SHELL_TAB_TOP + 20), scaled(SHELL_RIGHT_WIDTH - 12), 4, PAPER_MUTED);
            return;
        }
        var visibleEntries = Math.min(ROSTER_PAGE_SIZE, dragonRoster.size() - rosterPage * ROSTER_PAGE_SIZE);
        for (var row = 0; row < visibleEntries; row++) {
            var entry = dragonRoster.get(rosterPage * ROSTER_PAGE_SIZE + row);
            var y = ROSTER_TOP + (row / 2) * ROSTER_ROW_HEIGHT;
            var x = row % 2 == 0 ? LEFT_PAGE_X : RIGHT_PAGE_X - 2;
            var cardX = textureX(x);
            var cardY = textureY(y);
            var cardWidth = scaled(ROSTER_CARD_WIDTH);
            var cardHeight = scaled(ROSTER_CARD_HEIGHT);
            // The slot of the dragged card shows a tinted outline with a drop label in place of
            // its contents.
            if (rosterDrag.dragging() && entry.dragonId().equals(rosterDrag.dragon())) {
                graphics.method_25294(cardX, cardY, cardX + cardWidth, cardY + cardHeight, 0x406A4328);
                graphics.method_49601(cardX, cardY, cardWidth, cardHeight, 0xFF8B571E);
                drawCentered(
                        graphics,
                        class_2561.method_43471("bda.gui.player_menu.roster.drop"),
                        cardX + cardWidth / 2,
                        cardY + cardHeight / 2 - 4,
                        cardWidth - 8,
                        PAPER_HEADING
                );
            } else {
                // One-unit rule two units below the card, inside the gap between rows.
                graphics.method_25294(cardX, cardY + cardHeight + 2, cardX + cardWidth, cardY + cardHeight + 3, PAPER_RULE);
                // The name moves down to y + 11 when there is no subtitle. The species line turns
                // the available colour when entry.loaded() is true.
                var hasSpeciesText = DragonProfilePresentationRules.showsSpeciesSubtitle(
                        entry.dragonNameText(), entry.speciesNameText());
                drawScaledToFit(
                        graphics,
                        class_2561.method_43470(entry.dragonNameText()),
                        textureX(x + 54),
                        textureY(y + (hasSpeciesText ? 5 : 11)),
                        scaled(ROSTER_TEXT_WIDTH),
                        PAPER_HEADING
                );
                if (hasSpeciesText) {
                    drawScaledToFit(
                            graphics,
                            class_2561.method_43470(entry.speciesNameText()),
                            textureX(x + 54),
                            textureY(y + 17),
                            scaled(ROSTER_TEXT_WIDTH),
                            entry.loaded() ? AVAILABLE_COLOR : PAPER_MUTED
                    );
                }
                // Resolves or reuses a preview entity from the entry's identity and look fields;
                // the result is stored in rosterPreviewEntities under the dragon id.
                var preview = DragonPreviewEntityCache.resolve(
                        field_22787,
                        entry.dragonId(),
                        entry.entityId(),
                        entry.entityTypeId(),
                        entry.lifeStage(),
                        entry.appearanceIdentityHash(),
                        entry.saddled(),
                        entry.dragonNameText(),
                        rosterPreviewEntities
                );
                if (preview != null) {
                    // The preview is drawn in the 50 × 36 unit box at the card's left, centred at
                    // (x + 25, y + 20).
                    class_490.method_2486(
                            graphics,
                            textureX(x), textureY(y + 3),
                            textureX(x + 50), textureY(y + 39),
                            scaled(10),
                            0.0625f,
                            textureX(x + 25),
                            textureY(y + 20),
                            preview
                    );
                }
            }
        }
        drawScaledToFit(graphics, class_2561.method_43471("bda.gui.player_menu.roster.drag_hint"),
                textureX(LEFT_PAGE_X), textureY(NAVIGATION_TOP - 44), scaled(ROSTER_CARD_WIDTH), PAPER_MUTED);
        if (dragonRoster.size() > ROSTER_PAGE_SIZE) {
            // Page count is the size divided by six, rounded up: 13 dragons give (13 + 5) / 6 = 3
            // pages.
            drawCentered(graphics, class_2561.method_43469("bda.gui.player_menu.roster.page",
                            rosterPage + 1, (dragonRoster.size() + ROSTER_PAGE_SIZE - 1) / ROSTER_PAGE_SIZE),
                    textureX(SHELL_RIGHT_CENTER), textureY(NAVIGATION_TOP - 42), scaled(SHELL_RIGHT_WIDTH - 8), PAPER_MUTED);
        }
    }

    private void renderBookIndex(class_332 graphics) {
    }

    private void renderShellHeading(class_332 graphics, class_2561 heading) {
        drawCentered(graphics, heading, textureX(SHELL_RIGHT_CENTER), textureY(PAGE_TOP + 20),
                scaled(SHELL_RIGHT_WIDTH), PAPER_HEADING);
    }

    private void renderReferencePages(class_332 graphics) {
        // spreadIndex was clamped in initReferenceButtons, so this get uses an index that was in
        // range when buttons were last built.
        var species = requireSelectedSpecies();
        var spread = species.referenceSpreads().get(spreadIndex);
        var layout = DragonBookPageLayouts.forSpecies(species.id());

        var title = layout.title();
        var titleText = bookText(class_2561.method_43471(species.nameKey()));
        // The title scale from IllustratedBookLayout depends on the measured title width and is
        // multiplied by the book scale; title.x and title.y are book coordinates.
        var titleScale = bookScale * IllustratedBookLayout.titleScale(
                title,
                field_22793.method_27525(titleText)
        );
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(
                bookX + title.x() * bookScale,
                bookY + title.y() * bookScale,
                0.0f
        );
        graphics.method_51448().method_22905(titleScale, titleScale, 1.0f);
        graphics.method_51439(field_22793, titleText, 0, 0, PAPER_HEADING, false);
        graphics.method_51448().method_22909();

        // The left page's body fills the layout's intro region and the right page's body fills its
        // description region.
        var paragraphs = List.of(
                new IllustratedBookLayout.Paragraph(
                        class_2561.method_43471(spread.leftPage().bodyKey()).getString(),
                        layout.intro()
                ),
                new IllustratedBookLayout.Paragraph(
                        class_2561.method_43471(spread.rightPage().bodyKey()).getString(),
                        layout.description()
                )
        );
        // flow measures text in the book font and returns positioned lines. Each line is drawn at
        // its own book position and its own scale times bookScale.
        for (var line : IllustratedBookLayout.flow(
                paragraphs,
                text -> field_22793.method_27525(bookText(class_2561.method_43470(text)))
        )) {
            graphics.method_51448().method_22903();
            graphics.method_51448().method_46416(
                    bookX + line.x() * bookScale,
                    bookY + line.y() * bookScale,
                    0.0f
            );
            var textScale = bookScale * line.scale();
            graphics.method_51448().method_22905(textScale, textScale, 1.0f);
            graphics.method_51439(field_22793, bookText(class_2561.method_43470(line.text())), 0, 0, PAPER_TEXT, false);
            graphics.method_51448().method_22909();
        }
    }

    private boolean isIllustratedNightFuryPage() {
        return page == Page.REFERENCE
                && selectedSpecies == BookSpeciesCatalog.NIGHT_FURY
                && spreadIndex == 0;
    }

    private void renderReferencePage(class_332 graphics, BookSpeciesCatalog.ReferencePage referencePage, int x, int top,
            int width, int bottom) {
        var title = class_2561.method_43471(referencePage.titleKey());
        if (!title.getString().isBlank()) {
            drawScaledToFit(graphics, title, x + 4, top, width - 8, PAPER_HEADING);
            graphics.method_25294(x + 4, top + 11, x + width - 4, top + 12, PAPER_RULE);
        }
        graphics.method_44379(x + 3, top + 13, x + width - 3, bottom);
        drawWrappedFitted(
                graphics,
                class_2561.method_43471(referencePage.bodyKey()),
                x + 4,
                top + 16,
                width - 8,
                bottom - (top + 16),
                PAPER_TEXT
        );
        graphics.method_44380();
    }

    /**
     * Wraps in the book font at 9 pixels per line and cuts off after maximumLines lines.
     */
    private void drawWrapped(class_332 graphics, class_2561 text, int x, int y, int width, int maximumLines, int color) {
        List<class_5481> lines = field_22793.method_1728(bookText(text), Math.max(1, width));
        for (int line = 0; line < Math.min(lines.size(), maximumLines); line++) {
            graphics.method_51430(field_22793, lines.get(line), x, y + line * 9, color, false);
        }
    }

    private void drawWrappedCompact(
            class_332 graphics, class_2561 text, int x, int y, int width, int maximumLines, int color
    ) {
        var lines = field_22793.method_1728(bookText(text), Math.max(1, width));
        for (int line = 0; line < Math.min(lines.size(), maximumLines); line++) {
            graphics.method_51430(field_22793, lines.get(line), x, y + line * 8, color, false);
        }
    }

    private void drawWrappedFitted(class_332 graphics, class_2561 text, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }

        var fittedText = bookText(text);
        var textScale = 1.0f;
        var lines = field_22793.method_1728(fittedText, Math.max(1, width));
        for (int fit = 0; fit < 12 && !lines.isEmpty(); fit++) {
            var scaledHeight = lines.size() * 9.0f * textScale;
            if (scaledHeight <= height) {
                break;
            }
            var requiredScale = Math.max(0.01f, height / (lines.size() * 9.0f));
            if (requiredScale >= textScale) {
                break;
            }
            textScale = requiredScale;
            lines = field_22793.method_1728(fittedText, Math.max(1, Math.round(width / textScale)));
        }

        if (!lines.isEmpty()) {
            textScale = Math.min(textScale, height / (lines.size() * 9.0f));
        }
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(x, y, 0.0f);
        graphics.method_51448().method_22905(textScale, textScale, 1.0f);
        for (int line = 0; line < lines.size(); line++) {
            graphics.method_51430(field_22793, lines.get(line), 0, line * 9, color, false);
        }
        graphics.method_51448().method_22909();
    }

    private void drawFitted(class_332 graphics, class_2561 text, int x, int y, int width, int color) {
        graphics.method_51439(field_22793, fitToWidth(text, width), x, y, color, false);
    }

    /**
     * Text that fits is drawn as is; wider text is shrunk uniformly to the width. Both paths apply
     * the book font first.
     */
    private void drawScaledToFit(class_332 graphics, class_2561 text, int x, int y, int width, int color) {
        var fittedText = bookText(text);
        var textWidth = field_22793.method_27525(fittedText);
        if (textWidth <= Math.max(1, width)) {
            graphics.method_51439(field_22793, fittedText, x, y, color, false);
            return;
        }
        // Example: width 92 with a 115-pixel text gives scale 0.8, and the line moves down (8 −
        // 6.4) / 2 = 0.8 pixels.
        var textScale = (float) Math.max(1, width) / textWidth;
        // Centre the shrunken line vertically within the unscaled line height.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(x, y + (8.0f - 8.0f * textScale) / 2.0f, 0.0f);
        graphics.method_51448().method_22905(textScale, textScale, 1.0f);
        graphics.method_51439(field_22793, fittedText, 0, 0, color, false);
        graphics.method_51448().method_22909();
    }

    private void drawCentered(class_332 graphics, class_2561 text, int centerX, int y, int width, int color) {
        // The text is trimmed with an ellipsis first and then centred on its fitted width, so
        // centring matches what is drawn.
        var fittedText = fitToWidth(text, width);
        graphics.method_51439(field_22793, fittedText, centerX - field_22793.method_27525(fittedText) / 2, y, color, false);
    }

    private void drawRightAligned(class_332 graphics, class_2561 text, int rightX, int y, int color) {
        var fittedText = bookText(text);
        graphics.method_51439(field_22793, fittedText, rightX - field_22793.method_27525(fittedText), y, color, false);
    }

    /**
     * Returns the text in the book font if it fits. Otherwise the plain string is cut to the width
     * minus the ellipsis width and "..." is added, losing any other styling of the original.
     */
    private class_2561 fitToWidth(class_2561 text, int width) {
        var styledText = bookText(text);
        if (field_22793.method_27525(styledText) <= Math.max(1, width)) {
            return styledText;
        }
        final String ellipsis = "...";
        var stringWidth = Math.max(1, width - field_22793.method_1727(ellipsis));
        return bookText(class_2561.method_43470(field_22793.method_27523(text.getString(), stringWidth) + ellipsis));
    }

    /**
     * Returns the text with BOOK_FONT set on its style, so measuring and drawing use the book's
     * font.
     */
    private static class_2561 bookText(class_2561 text) {
        return text.method_27661().method_27694(style -> style.method_27704(BOOK_FONT));
    }

    /**
     * Builds a tab in texture coordinates at index × 30 below SHELL_TAB_TOP. Its sizes are scaled
     * with a floor of 12 pixels, and the label is scaled to fit.
     */
    private void addShellTab(int index, Page targetPage, String translationKey, IconSpec icon) {
        var button = new BookButton(
                textureX(SHELL_TAB_X),
                textureY(SHELL_TAB_TOP + index * SHELL_TAB_STEP),
                Math.max(12, scaled(SHELL_TAB_WIDTH)),
                Math.max(12, scaled(SHELL_TAB_HEIGHT)),
                bookText(class_2561.method_43471(translationKey)),
                pressed -> openShellPage(targetPage),
                BookButtonStyle.TAB,
                icon,
                page == targetPage || (targetPage == Page.BOOK_INDEX && page == Page.REFERENCE),
                true,
                bookScale
        );
        bookButtons.add(button);
        method_37063(button);
    }

    private class_4185 addBookButton(
            int x,
            int y,
            int width,
            int height,
            class_2561 message,
            class_4185.class_4241 onPress,
            BookButtonStyle style
    ) {
        // Shorthand with label scaling off.
        return addBookButton(x, y, width, height, message, onPress, style, false);
    }

    private class_4185 addBookButton(
            int x,
            int y,
            int width,
            int height,
            class_2561 message,
            class_4185.class_4241 onPress,
            BookButtonStyle style,
            boolean scaleLabelToFit
    ) {
        // Position and size are given in texture units and scaled here, with sizes floored at 12
        // pixels. The button is kept in bookButtons and the method_37063 result is returned.
        var button = new BookButton(
                textureX(x),
                textureY(y),
                Math.max(12, scaled(width)),
                Math.max(12, scaled(height)),
                message,
                onPress,
                style,
                null,
                false,
                scaleLabelToFit,
                bookScale
        );
        bookButtons.add(button);
        return method_37063(button);
    }

    /**
     * Opens a fixed Player Menu shell page. Species pages are unreachable here:
     * only {@link #openSpecies(BookSpeciesCatalog.SpeciesEntry)} may enter {@link Page#REFERENCE}.
     */
    private void openShellPage(Page shellPage) {
        // A drag is cancelled before switching, so no preview order leaks into another page.
        cancelRosterDrag();
        if (!shellPage.isShell()) {
            throw new IllegalArgumentException("Only Player Menu shell pages may be opened as tabs");
        }
        page = shellPage;
        selectedSpecies = null;
        spreadIndex = 0;
        // Opening the roster shows the cached entries at once and asks DragonRosterClientState for
        // a refresh, which later arrives through applyDragonRoster.
        if (shellPage == Page.ROSTER) {
            dragonRoster = DragonRosterClientState.entries();
            clampRosterPage();
            DragonRosterClientState.requestRefresh();
        }
        method_41843();
    }

    private void clampRosterPage() {
        // The last page is (size − 1) / 6. Java division truncates toward zero, so an empty roster
        // gives 0, and 12 dragons give pages 0 to 1.
        rosterPage = Math.clamp(rosterPage, 0, Math.max(0, (dragonRoster.size() - 1) / ROSTER_PAGE_SIZE));
    }

    /**
     * Out-of-range steps are clamped, so pressing Next on the last page leaves the page unchanged.
     */
    private void changeRosterPage(int delta) {
        rosterPage += delta;
        clampRosterPage();
        method_41843();
    }

    private void openSpecies(BookSpeciesCatalog.SpeciesEntry species) {
        // The species is set before the page, and every new species starts at its first spread.
        selectedSpecies = species;
        page = Page.REFERENCE;
        spreadIndex = 0;
        method_41843();
    }

    private void changeSpread(int delta) {
        if (delta == 0) {
            return;
        }

        var spreadCount = page == Page.REFERENCE
                ? requireSelectedSpecies().referenceSpreads().size()
                : 1;
        var targetIndex = Math.max(0, Math.min(spreadCount - 1, spreadIndex + delta));
        if (targetIndex == spreadIndex) {
            return;
        }

        spreadIndex = targetIndex;
        method_41843();
    }

    private BookSpeciesCatalog.SpeciesEntry requireSelectedSpecies() {
        if (selectedSpecies == null) {
            throw new IllegalStateException("A Book of Dragons species page requires a selected species");
        }
        return selectedSpecies;
    }

    private void updateBookLayout() {
        // Leaves 8 pixels of horizontal and 4 pixels of vertical margin, floored at 1 so a tiny
        // window never yields zero or negative space.
        var availableWidth = Math.max(1.0f, field_22789 - 8.0f);
        var availableHeight = Math.max(1.0f, field_22790 - 4.0f);
        // The scale must fit the book plus the tab protrusion in width and the book in height,
        // capped at 1.35. On a 640 × 360 screen: 632 / 512 ≈ 1.234 and 356 / 300 ≈ 1.187, so the
        // scale is about 1.187.
        bookScale = Math.min(MAX_BOOK_SCALE, Math.min(
                availableWidth / (TEXTURE_WIDTH + SHELL_TAB_PROTRUSION),
                availableHeight / TEXTURE_HEIGHT));
        bookWidth = Math.max(1, Math.round(TEXTURE_WIDTH * bookScale));
        bookHeight = Math.max(1, Math.round(TEXTURE_HEIGHT * bookScale));
        var proportionalSpineOffset = scaled(SHELL_TAB_PROTRUSION);
        // Centres book plus tabs together, then shifts right by the protrusion so the tabs fill
        // the space left of the book. In the 640 × 360 example: width 475, offset 133, bookX =
        // (640 − 475 − 133) / 2 + 133 = 149.
        bookX = (field_22789 - bookWidth - proportionalSpineOffset) / 2 + proportionalSpineOffset;
        bookY = (field_22790 - bookHeight) / 2;
    }

    private int textureX(int x) {
        // Texture x to screen x; each length is rounded on its own, so sums of scaled lengths can
        // differ by a pixel from one scaled total.
        return bookX + scaled(x);
    }

    private int textureY(int y) {
        return bookY + scaled(y);
    }

    private int scaled(int length) {
        return Math.round(length * bookScale);
    }

    private static IconSpec icon(String baseName, int width, int height) {
        // The hover texture is the base name with "_hover" added, in the same folder.
        return new IconSpec(
                BDAResource.resource("textures/gui/book/" + baseName + ".png"),
                BDAResource.resource("textures/gui/book/" + baseName + "_hover.png"),
                width,
                height
        );
    }

    private static boolean contains(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
