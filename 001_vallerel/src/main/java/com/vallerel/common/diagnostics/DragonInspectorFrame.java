/*
 * Immutable, size-bounded inspector frame for one dragon at one tick, holding colored line
 * segments and HUD text lines. The compact constructor rejects any frame outside the limits and
 * stores immutable copies of both lists, so every constructed frame satisfies those limits.
 */
package com.vallerel.common.diagnostics;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_243;

public record DragonInspectorFrame(String dimension, UUID dragon, long tick, int layers,
                                   List<Line> lines, List<String> hud) {
    public static final int MAX_LINES = 512;
    public static final int MAX_HUD = 40;
    public static final int MAX_TEXT = 180;

    public record Line(class_243 from, class_243 to, int color) {
        public Line {
            requirePoint(from);
            requirePoint(to);
        }
    }

    public DragonInspectorFrame {
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(dragon);
        // layers may use only the bits within DragonInspectorLayer.ALL, so bit 9 (value 512) or
        // any higher bit fails.
        if (dimension.length() > 128 || tick < 0
                || (layers & ~DragonInspectorLayer.ALL) != 0
                || lines.size() > MAX_LINES || hud.size() > MAX_HUD) {
            throw new IllegalArgumentException("Inspector frame exceeds bounds");
        }
        lines = List.copyOf(lines);
        hud = List.copyOf(hud);
        // Text lengths are checked on the copied list, after the list sizes have passed.
        for (String text : hud) {
            if (text.length() > MAX_TEXT) throw new IllegalArgumentException("Inspector text exceeds bounds");
        }
    }

    /**
     * Each point must be finite, with field_1352 and field_1350 at most 3.0001E7 and field_1351 at
     * most 8,192 in absolute value; Line applies this to both endpoints when it is built.
     */
    private static void requirePoint(class_243 point) {
        Objects.requireNonNull(point);
        if (!Double.isFinite(point.field_1352) || !Double.isFinite(point.field_1351) || !Double.isFinite(point.field_1350)
                || Math.abs(point.field_1352) > 3.0001E7
                || Math.abs(point.field_1350) > 3.0001E7
                || Math.abs(point.field_1351) > 8_192) {
            throw new IllegalArgumentException("Invalid inspector coordinate");
        }
    }
}
