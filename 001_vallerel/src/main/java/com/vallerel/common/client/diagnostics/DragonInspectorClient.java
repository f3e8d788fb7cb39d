/*
 * Keeps the latest inspector frame from the server and draws it, as coloured lines in the world
 * and as a text panel on the HUD. accept stores a frame with its receive time and level, or clears
 * all three. current() checks that shared state before either renderer uses it, so a frame stops
 * showing once it is stale.
 */
package com.vallerel.common.client.diagnostics;

import com.vallerel.common.BDAConfig;
import com.vallerel.common.BDAConstants;
import com.vallerel.common.diagnostics.DragonInspectorFrame;
import com.vallerel.common.diagnostics.DragonInspectorPayload;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

public final class DragonInspectorClient {
    private static DragonInspectorFrame frame;
    private static long receivedNanos;
    /**
     * Held only for an identity comparison against the client's current level.
     */
    private static Object level;

    private DragonInspectorClient() {
    }

    public static void accept(DragonInspectorPayload payload) {
        class_310 client = class_310.method_1551();
        // A frame is kept only when its dimension string matches the client's current level id. A
        // null frame, no level or another dimension clears any earlier frame.
        if (payload.frame() != null && client.field_1687 != null
            && payload.frame().dimension().equals(client.field_1687.method_27983().method_29177().toString())) {
            frame = payload.frame();
            receivedNanos = System.nanoTime();
            level = client.field_1687;
            return;
        }
        clear();
    }

    public static void clear() {
        frame = null;
        level = null;
        receivedNanos = 0;
    }

    // A frame is dropped once the level changes, the player is gone or it is older than two seconds.
    private static DragonInspectorFrame current() {
        class_310 client = class_310.method_1551();
        if (frame == null) {
            return null;
        }
        if (client.field_1687 != level || client.field_1724 == null || System.nanoTime() - receivedNanos > 2_000_000_000L) {
            clear();
            return null;
        }
        return frame;
    }

    public static void renderWorld(class_4587 pose, class_243 camera) {
        DragonInspectorFrame sample = current();
        if (sample == null || pose == null) {
            return;
        }
        class_4597.class_4598 buffers = class_310.method_1551().method_22940().method_23000();
        class_4588 vertices = buffers.getBuffer(class_1921.method_23594());
        pose.method_22903();
        for (DragonInspectorFrame.Line line : sample.lines()) {
            class_243 direction = line.to().method_1020(line.from()).method_1029();
            // Lines whose ends coincide give a near-zero direction and are skipped.
            if (direction.method_1027() < 1e-10) {
                continue;
            }
            // Positions are made relative to the camera before being written.
            class_243 from = line.from().method_1020(camera);
            class_243 to = line.to().method_1020(camera);
            // Each line writes two vertices, its start and end, both carrying the same colour and
            // direction.
            vertices.method_56824(pose.method_23760(), (float) from.field_1352, (float) from.field_1351, (float) from.field_1350)
                .method_39415(line.color())
                .method_60831(pose.method_23760(), (float) direction.field_1352, (float) direction.field_1351, (float) direction.field_1350);
            vertices.method_56824(pose.method_23760(), (float) to.field_1352, (float) to.field_1351, (float) to.field_1350)
                .method_39415(line.color())
                .method_60831(pose.method_23760(), (float) direction.field_1352, (float) direction.field_1351, (float) direction.field_1350);
        }
        pose.method_22909();
        // Flushes that render type's buffer so the lines are drawn now.
        buffers.method_22994(class_1921.method_23594());
    }

    public static void renderHud(class_332 graphics) {
        DragonInspectorFrame sample = current();
        if (sample == null || class_310.method_1551().field_1690.field_1842) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_327 font = client.field_1772;
        BDAConfig config = BDAConstants.config;
        // HUD size percent is clamped to 60–160, or 100 when no config is loaded.
        int percent = config == null ? 100 : Math.clamp(config.inspectorHudScalePercent, 60, 160);
        // Example: a method_4495 value of 2 gives 1.8 / 2 = 0.9, 4 gives 0.45, and 8 gives 0.225,
        // raised to 0.25.
        float scale = (float) Math.clamp(1.8 / client.method_22683().method_4495(), 0.25, 0.9) * percent / 100.0F;
        // Text width is 43% of the screen in unscaled units, kept between 100 and 320: width 480
        // at scale 0.9 gives 229.
        int maxText = Math.max(100, Math.min(320, (int) (graphics.method_51421() * 0.43 / scale)));
        // Rows are 11 px with 12 px of padding, at least one and no more than the frame has:
        // height 270 at scale 0.9 gives (129 − 12) / 11 = 10 rows.
        int visibleRows = Math.min(sample.hud().size(), Math.max(1, (int) ((graphics.method_51443() * 0.43 / scale - 12) / 11)));
        // The panel sits on the left only when a config exists and asks for that; otherwise it is
        // right-aligned with a 5 px margin.
        float x = config != null && !config.inspectorHudRight
            ? 5
            : graphics.method_51421() - ((maxText + 12) * scale) - 5;
        graphics.method_51448().method_22903();
        // The x offset never drops below 3, so a panel wider than the screen still starts on it.
        graphics.method_51448().method_46416(Math.max(3, x), 5, 0);
        graphics.method_51448().method_22905(scale, scale, 1);
        graphics.method_25294(0, 0, maxText + 12, visibleRows * 11 + 10, 0xC018202A);
        graphics.method_25294(0, 0, 2, visibleRows * 11 + 10, 0xFF4DE2EF);
        for (int i = 0; i < visibleRows; i++) {
            graphics.method_51433(font, font.method_27523(sample.hud().get(i), maxText), 6, 5 + i * 11, 0xFFE0E8EF, true);
        }
        graphics.method_51448().method_22909();
    }
}
