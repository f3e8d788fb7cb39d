/*
 * Draws the mounted flight HUD: a small stamina bar with a label near the lower-left corner. For
 * dragons with a held, non-continuous ranged attack, it adds a centered charge bar with a
 * dark-to-light gradient. render gives up when the HUD is off, there is no player or world, a
 * client option flag is set, no mount is controlled, or maximum stamina is not positive. Both bars
 * are drawn inside one scaled pose push and pop, so screen sizes are divided by the scale to get
 * layout coordinates.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.BDAConfig;
import com.vallerel.common.BDAConstants;
import com.vallerel.common.entity.dragon.MountedDragonControlRules;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.NightFuryMountedPlasmaRules;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class MountedDragonHud {
    private static final int BAR_WIDTH = 64;
    private static final int BAR_HEIGHT = 4;
    private static final int PLASMA_BAR_WIDTH = 182;
    private static final int PLASMA_BAR_HEIGHT = 5;
    /**
     * Colors are ARGB with alpha in the top byte, the layout lerpColor unpacks.
     */
    private static final int PLASMA_BACKGROUND = 0xC0160924;
    private static final int PLASMA_DARK = 0xFF3B0B68;
    private static final int PLASMA_LIGHT = 0xFFE2B4FF;
    private static final int BORDER = 0xD0000000;
    private static final int BACKGROUND = 0xB0202730;
    private static final int NORMAL_FILL = 0xFF6CCFE8;
    private static final int ACTIVE_FILL = 0xFFFFFFFF;
    private static final int LOW_FILL = 0xFFE07058;
    private static final int TEXT = 0xFFF4F7FA;

    private MountedDragonHud() {
    }

    public static void render(class_332 graphics) {
        // Entry point that takes the global client instance; the overload below accepts a client
        // directly.
        render(class_310.method_1551(), graphics);
    }

    static void render(class_310 client, class_332 graphics) {
        // Falls back to default config values when none has been loaded.
        BDAConfig config = BDAConstants.config == null ? new BDAConfig() : BDAConstants.config;
        MountedDragonHost dragon = MountedDragonHost.controlledMount(client.field_1724);
        if (!config.mountedHudEnabled || client.field_1724 == null || client.field_1687 == null
                || client.field_1690.field_1842 || dragon == null) {
            return;
        }
        int stamina = dragon.getMountedFlightStamina();
        int maximumStamina = dragon.getMountedFlightMaximumStamina();
        // Also guards the fill-width and low-stamina math below against a zero maximum.
        if (maximumStamina <= 0) {
            return;
        }

        float scale = config.mountedHudScalePercent / 100.0F;
        int left = 8;
        // Example: at 150% scale and a 360-pixel-high screen, top is 240 − 18 = 222 in scaled
        // units.
        int top = Math.round(graphics.method_51443() / scale) - 18;
        int fillWidth = MountedDragonControlRules.hudFillWidth(
                stamina, maximumStamina, BAR_WIDTH);
        // Boost wins over low stamina. Low stamina uses integer division, so with a maximum of 100
        // it turns on at 25 or below.
        int fillColor = dragon.isMountedBoostActive() ? ACTIVE_FILL
                : stamina <= maximumStamina / 4 ? LOW_FILL : NORMAL_FILL;
        // Every early return comes before this push, so the push and pop below stay paired.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905(scale, scale, 1.0F);
        renderPlasmaCharge(graphics, dragon, Math.round(graphics.method_51421() / scale),
                Math.round(graphics.method_51443() / scale));
        graphics.method_25294(left - 1, top - 1, left + BAR_WIDTH + 1, top + BAR_HEIGHT + 1, BORDER);
        graphics.method_25294(left, top, left + BAR_WIDTH, top + BAR_HEIGHT, BACKGROUND);
        if (fillWidth > 0) {
            graphics.method_25294(left, top, left + fillWidth, top + BAR_HEIGHT, fillColor);
        }
        graphics.method_27535(client.field_1772,
                class_2561.method_43471("bda.hud.dragon.flight_energy"),
                left, top - 10, TEXT);
        graphics.method_51448().method_22909();
    }

    private static void renderPlasmaCharge(class_332 graphics, MountedDragonHost dragon,
            int visualWidth, int visualHeight) {
        int chargeTicks = dragon.getMountedRangedChargeTicks();
        if (!dragon.usesHeldMountedRangedAttack()
                || dragon.usesContinuousMountedFire() || chargeTicks < 0) {
            return;
        }
        // The charge fraction is scaled to 182 columns and clamped, so an out-of-range fraction
        // cannot overflow the bar.
        int fillWidth = Math.clamp(Math.round(182.0F
                * NightFuryMountedPlasmaRules.barFraction(chargeTicks)),
                0, PLASMA_BAR_WIDTH);
        // Centered horizontally and placed 88 scaled units above the bottom.
        int left = (visualWidth - PLASMA_BAR_WIDTH) / 2;
        int top = visualHeight - 88;
        graphics.method_25294(left - 1, top - 1, left + PLASMA_BAR_WIDTH + 1,
                top + PLASMA_BAR_HEIGHT + 1, BORDER);
        graphics.method_25294(left, top, left + PLASMA_BAR_WIDTH, top + PLASMA_BAR_HEIGHT,
                PLASMA_BACKGROUND);
        // Draw the fill one column at a time to form a horizontal gradient.
        for (int column = 0; column < fillWidth; column++) {
            // The gradient is measured against the full bar width, not the fill, so a partial
            // charge shows only the darker part; column 181 reaches 1.0.
            float gradient = column / (float) (PLASMA_BAR_WIDTH - 1);
            graphics.method_25294(left + column, top, left + column + 1, top + PLASMA_BAR_HEIGHT,
                    lerpColor(PLASMA_DARK, PLASMA_LIGHT, gradient));
        }
    }

    /**
     * Blends each 8-bit channel linearly after clamping progress to [0, 1]. The unsigned shift
     * keeps alpha from sign-extending; at 0.5, alpha 0xFF to 0xFF stays 0xFF.
     */
    private static int lerpColor(int start, int end, float progress) {
        float clamped = Math.clamp(progress, 0.0F, 1.0F);
        int alpha = Math.round(((start >>> 24) & 0xFF) * (1.0F - clamped)
                + ((end >>> 24) & 0xFF) * clamped);
        int red = Math.round(((start >>> 16) & 0xFF) * (1.0F - clamped)
                + ((end >>> 16) & 0xFF) * clamped);
        int green = Math.round(((start >>> 8) & 0xFF) * (1.0F - clamped)
                + ((end >>> 8) & 0xFF) * clamped);
        int blue = Math.round((start & 0xFF) * (1.0F - clamped)
                + (end & 0xFF) * clamped);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
