/*
 * Shows a scrolling credits screen. On setup it flattens a fixed introduction and the credit
 * sections into a list of wrapped text rows. Each tick advances a scroll position and closes the
 * screen once that position has passed the logo, every row and twice the screen height. Each frame
 * draws the background, a vignette, the logo and the visible rows offset by that position, then a
 * fade-from-black overlay. Key press and release handlers set the speed and direction, which both
 * tick and render read through scrollSpeed.
 */
package com.vallerel.common.client.credits;

import com.vallerel.common.internal.BDAResource;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1143;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5195;
import net.minecraft.class_5244;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

public final class BDACreditsScreen extends class_437 {
    private static final class_2960 BDA_TITLE_LOGO = BDAResource.resource("textures/gui/title/dragon_academy.png");
    private static final class_2960 VIGNETTE = class_2960.method_60656("textures/misc/credits_vignette.png");
    /**
     * Number of ticks of age over which the black overlay goes from opaque to fully clear.
     */
    private static final int FADE_IN_TICKS = 20;
    private static final int COLUMN_WIDTH = 256;
    /**
     * Vertical step per row, in pixels. It is used for drawing, culling and both credits-length
     * sums, so changing it keeps those in step.
     */
    private static final int LINE_HEIGHT = 12;
    private static final float SCROLL_PER_TICK = 0.75F;

    private static final List<String> INTRODUCTION = List.of(
        "Thank you for playing Berk's Dragon Academy.",
        "V0.5 is mainly a proof of concept. It is our first chance to put BDA in players' hands, see what works, and build future versions from something real.",
        "A lot of people have been part of this project over the years. Some are still here and others have moved on, but they all helped BDA reach this point. We also want to thank the people who supported the project before it ever had a public release.",
        "We plan to keep building from here. This is only the beginning."
    );

    private static final List<CreditSection> CREDITS = List.of(
        new CreditSection("OWNERS", List.of(
            "Marlowe",
            "Quentin"
        )),
        new CreditSection("CURRENT TEAM", List.of(
            "Nadia",
            "PX_Crumb",
            "Bexley",
            "Tempest",
            "Greystone",
            "Voss",
            "Orinreturns",
            "DuskHeron",
            "LoriTheDraft",
            "Bouncylad",
            "Brick",
            "Othermaybe",
            "CopperGryphon"
        )),
        new CreditSection("PAST TEAM MEMBERS", List.of(
            "Lyra",
            "Windcut",
            "Bertrand",
            "SolarQueenGuard",
            "mavor7",
            "Mothwing",
            "The Ember Lord",
            "Shadowstrike",
            "gnomefeet",
            "Doodle",
            "Varnix",
            "Unifox204",
            "Fangless H",
            "teal",
            "plume",
            "Stellari_PVE",
            "Greenfellow",
            "small gain",
            "wasabi",
            "Team KINDLE"
        )),
        new CreditSection("LEGACY SUPPORTERS", List.of(
            "Marisol",
            "Cloudrunner",
            "CopperGryphon",
            "Valtoro",
            "Ma_Greyrock",
            "Trevvin",
            "Peroxal",
            "Regular_gal",
            "Brick"
        ))
    );

    /**
     * Filled by method_25426 and read by render and both length sums. Blank rows act as spacers.
     */
    private final List<CreditRow> rows = new ArrayList<>();
    /**
     * Control key codes currently held. As a set, a repeated press of one key counts once, while
     * left and right Control count as two.
     */
    private final Set<Integer> speedupModifiers = new HashSet<>();
    /**
     * Pixels scrolled so far; tick clamps it at 0 and the mouse wheel clamps it to a range.
     */
    private float scrollPosition;
    private boolean speedupActive;
    /**
     * Forward is 1; it is -1 only while Up is held.
     */
    private int direction = 1;
    /**
     * Ticks since the screen started, used only by the fade-in.
     */
    private int age;
    private int columnWidth;

    public BDACreditsScreen() {
        super(class_2561.method_43470("BDA Credits"));
    }

    @Override
    protected void method_25426() {
        // Rows are cleared first, so running this again rebuilds the list instead of appending a
        // second copy.
        this.rows.clear();
        // Column is the screen width minus 32, capped at 256 and never below 1: width 200 gives
        // 168, width 20 gives 1.
        this.columnWidth = Math.max(1, Math.min(COLUMN_WIDTH, this.field_22789 - 32));

        this.addSectionHeading("V0.5");
        for (String paragraph : INTRODUCTION) {
            this.addLine(class_2561.method_43470(paragraph), false);
            this.addEmptyLines(2);
        }

        for (CreditSection section : CREDITS) {
            this.addSectionHeading(section.title());
            for (String name : section.names()) {
                // Names are padded with leading spaces and drawn left-aligned, so they sit
                // indented inside the column; wrapping counts the padding too.
                this.addLine(class_2561.method_43470("           " + name), false);
            }
            this.addEmptyLines(3);
        }

        // The closing line is the last row, which render holds at mid-screen.
        this.addLine(class_2561.method_43470("THANK YOU FOR PLAYING").method_27692(class_124.field_1054), true);
    }

    private void addSectionHeading(String title) {
        this.addLine(class_2561.method_43470("============"), true);
        this.addLine(class_2561.method_43470(title).method_27692(class_124.field_1054), true);
        this.addLine(class_2561.method_43470("============"), true);
        this.addEmptyLines(2);
    }

    private void addLine(class_2561 text, boolean centered) {
        // A long paragraph wraps into several rows, each taking its own LINE_HEIGHT.
        for (class_5481 line : this.field_22793.method_1728(text, this.columnWidth)) {
            this.rows.add(new CreditRow(line, centered));
        }
    }

    private void addEmptyLines(int count) {
        for (int i = 0; i < count; i++) {
            this.rows.add(new CreditRow(class_5481.field_26385, false));
        }
    }

    @Override
    public void method_25393() {
        this.field_22787.method_1538().method_18669();
        this.field_22787.method_1483().method_18670(false);

        this.age++;
        // Reversing with Up can drive the sum negative, so it is clamped at 0 and the text stops
        // at its start.
        this.scrollPosition = Math.max(0.0F, this.scrollPosition + this.scrollSpeed());
        // With 100 rows, a 109 px logo and a 240 px screen, this is 1200 + 109 + 480 + 74 = 1863
        // px before the screen closes.
        int creditsLength = this.rows.size() * LINE_HEIGHT + this.logoHeight() + this.field_22790 * 2 + 74;
        if (this.scrollPosition > creditsLength) {
            this.method_25419();
        }
    }

    // Space speeds scrolling up, each held Control key adds more; Up reverses the direction.
    private float scrollSpeed() {
        // Base 0.75 px per tick; Space gives 0.75 × 5 = 3.75, Space plus one Control 0.75 × 20 =
        // 15, both Controls 26.25. Direction -1 makes each value negative.
        return SCROLL_PER_TICK * this.direction * (this.speedupActive ? 5 + 15 * this.speedupModifiers.size() : 1);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A zero or non-finite wheel delta is left to the parent handler.
        if (!Double.isFinite(scrollY) || scrollY == 0.0) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }

        double mouseMultiplier = 12.0;
        int creditsLength = this.rows.size() * LINE_HEIGHT + this.logoHeight() + this.field_22790 + 50;
        // One notch with scrollY 1 moves back 36 px. The upper bound is the screen height plus 24
        // below tick's closing length, so the wheel alone never closes the screen.
        this.scrollPosition = (float) Math.clamp(this.scrollPosition - scrollY * mouseMultiplier * 3.0, 0.0, creditsLength);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Each key set here is undone by the matching branch in the release handler.
        if (keyCode == GLFW.GLFW_KEY_UP) {
            this.direction = -1;
        } else if (keyCode == GLFW.GLFW_KEY_SPACE) {
            this.speedupActive = true;
        } else if (keyCode == GLFW.GLFW_KEY_LEFT_CONTROL || keyCode == GLFW.GLFW_KEY_RIGHT_CONTROL) {
            this.speedupModifiers.add(keyCode);
        } else {
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        return true;
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // Releasing Up restores forward scrolling.
        if (keyCode == GLFW.GLFW_KEY_UP) {
            this.direction = 1;
        } else if (keyCode == GLFW.GLFW_KEY_SPACE) {
            this.speedupActive = false;
        } else if (keyCode == GLFW.GLFW_KEY_LEFT_CONTROL || keyCode == GLFW.GLFW_KEY_RIGHT_CONTROL) {
            this.speedupModifiers.remove(keyCode);
        } else {
            return super.method_16803(keyCode, scanCode, modifiers);
        }
        return true;
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    @Override
    public boolean method_25421() {
        return true;
    }

    @Override
    public class_5195 method_50024() {
        return class_1143.field_5578;
    }

    @Override
    public void method_25432() {
        this.field_22787.method_1538().method_50025(class_1143.field_5578);
    }

    @Override
    public class_2561 method_25435() {
        return class_5244.method_37111(
            this.field_22785,
            class_2561.method_43470("Berk's Dragon Academy V0.5 credits. Owners, current team, past team members and legacy supporters. Use the mouse wheel to scroll, hold Space to scroll faster, Control to speed up further, Up to reverse, or Escape to return.")
        );
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Opaque black fill first, then the texture drawn with half the scroll position as its
        // vertical offset, so it drifts at half the text's speed.
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF000000);
        class_437.method_57737(guiGraphics, class_437.field_49511, 0, 0, 0.0F, this.scrollPosition * 0.5F,
            this.field_22789, this.field_22790);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(guiGraphics, mouseX, mouseY, partialTick);

        RenderSystem.enableBlend();
        // With source factor ZERO and destination factor ONE_MINUS_SRC_COLOR, the result is the
        // background scaled by one minus the vignette colour, so brighter texels darken it more.
        RenderSystem.blendFunc(
            GlStateManager.class_4535.ZERO,
            GlStateManager.class_4534.ONE_MINUS_SRC_COLOR
        );
        guiGraphics.method_25291(VIGNETTE, 0, 0, 0, 0.0F, 0.0F, this.field_22789, this.field_22790, this.field_22789, this.field_22790);
        RenderSystem.disableBlend();
        // Default blending is restored so later drawing is not darkened too.
        RenderSystem.defaultBlendFunc();

        // The scroll is extrapolated by the partial tick for smooth motion and clamped at 0 like
        // the tick update.
        float y = Math.max(0.0F, this.scrollPosition + partialTick * this.scrollSpeed());
        // At scroll 0 the logo's top sits 50 px below the bottom edge; it rises as the scroll
        // grows.
        y = this.field_22790 + 50 - y;
        // Logo width follows the column, capped at 256. Its height comes from logoHeight so the
        // 2048 by 871 source keeps its aspect ratio.
        int logoWidth = Math.min(COLUMN_WIDTH, this.columnWidth);
        int logoHeight = this.logoHeight();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        guiGraphics.method_25293(
            BDA_TITLE_LOGO,
            (this.field_22789 - logoWidth) / 2,
            class_3532.method_15375(y),
            logoWidth,
            logoHeight,
            0.0F,
            0.0F,
            2048,
            871,
            2048,
            871
        );
        RenderSystem.disableBlend();
        // Rows start 24 px below the logo's bottom.
        y += logoHeight + 24;

        for (int i = 0; i < this.rows.size(); i++) {
            CreditRow row = this.rows.get(i);
            // The last row stops at the middle of the screen instead of scrolling off.
            float renderY = i == this.rows.size() - 1 ? Math.max(y, this.field_22790 / 2.0F - LINE_HEIGHT / 2.0F) : y;
            // Rows fully above the top, or starting at or below the bottom edge, are skipped.
            if (!(renderY + LINE_HEIGHT < 0.0F) && !(renderY >= this.field_22790)) {
                if (row.centered()) {
                    guiGraphics.method_35719(
                        this.field_22793,
                        row.text(),
                        this.field_22789 / 2,
                        class_3532.method_15375(renderY),
                        0xFFFFFFFF
                    );
                } else {
                    guiGraphics.method_35720(
                        this.field_22793,
                        row.text(),
                        (this.field_22789 - this.columnWidth) / 2,
                        class_3532.method_15375(renderY),
                        0xFFFFFFFF
                    );
                }
            }
            // y advances for skipped rows too, so every row keeps its fixed offset.
            y += LINE_HEIGHT;
        }

        this.renderFadeIn(guiGraphics, partialTick);
    }

    private int logoHeight() {
        // A 256 px column gives 256 × 871 / 2048 = 108.875, rounded to 109; it is at least 1.
        return Math.max(1, Math.round(Math.min(COLUMN_WIDTH, this.columnWidth) * 871.0F / 2048.0F));
    }

    private void renderFadeIn(class_332 guiGraphics, float partialTick) {
        float progress = class_3532.method_15363((this.age + partialTick) / FADE_IN_TICKS, 0.0F, 1.0F);
        // A smoothstep eases the fade. At age 10 progress is 0.5 and stays 0.5, so alpha comes
        // from (1 - 0.5) × 255 = 127.5.
        float smoothProgress = progress * progress * (3.0F - 2.0F * progress);
        int alpha = class_3532.method_15386((1.0F - smoothProgress) * 255.0F);
        // Once the fade finishes, alpha is 0 and no overlay is drawn.
        if (alpha > 0) {
            guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, alpha << 24);
        }
    }

    private record CreditSection(String title, List<String> names) {
    }

    /**
     * One wrapped line, drawn centred on the screen or left-aligned to the column.
     */
    private record CreditRow(class_5481 text, boolean centered) {
    }
}
