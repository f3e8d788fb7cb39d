/*
 * Computes the leading part of a route, measured by distance from a start point, for drawing.
 */
package com.vallerel.common.diagnostics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

public final class DragonInspectorGeometry {
    private DragonInspectorGeometry() {
    }

    /**
     * Walks from start through the route from index onward until length is used up, cutting the
     * last segment by passing remaining / distance to method_35590. The index is clamped, a
     * negative length becomes zero, and points under 1.0E-6 away are skipped. E.g. a start at the
     * origin, a route of one point 10 away and length 4 end at fraction 0.4.
     */
    public static List<class_243> routePrefix(class_243 start, List<class_243> route, int index, double length) {
        List<class_243> result = new ArrayList<>();
        result.add(start);
        class_243 previous = start;
        double remaining = Math.max(0, length);
        for (int i = Math.clamp(index, 0, route.size()); i < route.size() && remaining > 1.0E-6; i++) {
            class_243 point = route.get(i);
            double distance = previous.method_1022(point);
            if (distance < 1.0E-6) continue;
            if (distance >= remaining) {
                result.add(previous.method_35590(point, remaining / distance));
                break;
            }
            result.add(point);
            remaining -= distance;
            previous = point;
        }
        return List.copyOf(result);
    }
}
