/*
 * Geometry for a grid of 5 columns by 3 rows of flame cells that trails a projectile. spread grows
 * with the distance traveled and scales both the gap between cells and the hit radius. offset
 * places each cell on a plane square to the travel direction. contact and closestPoint find where
 * a cell's swept segment meets a target box grown by that radius.
 */
package com.vallerel.common.entity.projectile;

import net.minecraft.class_238;
import net.minecraft.class_243;

public final class RedDeathFlameWallRules {
    public static final int COLUMNS = 5;
    public static final int ROWS = 3;
    public static final int CELLS = COLUMNS * ROWS;
    /**
     * One bit per cell, with all 15 bits set (32767). It is used as the starting value in which
     * every cell is alive.
     */
    public static final int ALL_CELLS = (1 << CELLS) - 1;
    public static final double MAX_RADIUS = 4.5;
    public static final double SPACING = 6.0;
    public static final double MAX_TAIL = 14.0;
    public static final double BOUNDS_RADIUS = 32.0;

    private RedDeathFlameWallRules() {}

    public static double spread(double distance) {
        // Rises linearly from 0.3 at distance 0 to 1.0 at distance 48 and stays at 1.0 after that;
        // for example, a distance of 24 gives 0.65.
        return 0.3 + 0.7 * Math.clamp(distance / 48.0, 0.0, 1.0);
    }

    public static double radius(double distance) {
        return MAX_RADIUS * spread(distance);
    }

    public static double tail(double distance) {
        return Math.min(MAX_TAIL, Math.max(0.0, distance));
    }

    public static class_243 offset(class_243 direction, int cell, double distance) {
        class_243 forward = direction.method_1029();
        class_243 right = new class_243(0.0, 1.0, 0.0).method_1036(forward);
        // When forward points straight up or down, the cross product vanishes, so the x axis is
        // used instead to keep the basis defined.
        if (right.method_1027() < 1.0e-8) {
            right = new class_243(1.0, 0.0, 0.0);
        }
        right = right.method_1029();
        class_243 up = forward.method_1036(right).method_1029();
        double spacing = SPACING * spread(distance);
        // cell % 5 − 2 gives a column of −2 to 2 and cell / 5 − 1 gives a row of −1 to 1. Cell 7
        // therefore sits on the path, and cell 0 lies two spacings along −right and one along −up.
        return right.method_1021((cell % COLUMNS - COLUMNS / 2) * spacing)
            .method_1019(up.method_1021((cell / COLUMNS - ROWS / 2) * spacing));
    }

    public static class_243 contact(class_238 target, class_243 start, class_243 end, double radius) {
        class_238 expanded = target.method_1014(radius);
        // A start already inside the grown box counts as contact at the start. Otherwise the first
        // clip point along start→end is used, or null when the segment misses.
        return expanded.method_1006(start) ? start : expanded.method_992(start, end).orElse(null);
    }

    public static class_243 closestPoint(class_238 box, class_243 point) {
        // Clamps each axis into the box, so a point already inside comes back unchanged.
        return new class_243(
            Math.clamp(point.field_1352, box.field_1323, box.field_1320),
            Math.clamp(point.field_1351, box.field_1322, box.field_1325),
            Math.clamp(point.field_1350, box.field_1321, box.field_1324));
    }
}
