// Stand-in for Minecraft's VoxelShapes (class_259): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.List;

public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());

    private class_259() {
    }

    public static class_265 method_1073() { return EMPTY; }

    public static class_265 method_1078(class_238 box) { return new class_265(List.of(box)); }

    static double min(class_238 b, class_2350.class_2351 axis) {
        return switch (axis) { case field_11048 -> b.field_1323; case field_11052 -> b.field_1322; case field_11051 -> b.field_1321; };
    }

    static double max(class_238 b, class_2350.class_2351 axis) {
        return switch (axis) { case field_11048 -> b.field_1320; case field_11052 -> b.field_1325; case field_11051 -> b.field_1324; };
    }

    private static boolean overlapsBesides(class_238 a, class_238 b, class_2350.class_2351 axis) {
        for (class_2350.class_2351 o : class_2350.class_2351.values())
            if (o != axis && (max(a, o) <= min(b, o) + 1.0E-7 || min(a, o) >= max(b, o) - 1.0E-7)) return false;
        return true;
    }

    public static double method_1085(class_2350.class_2351 axis, class_238 box, Iterable<class_265> shapes, double distance) {
        for (class_265 shape : shapes) {
            for (class_238 o : shape.method_1090()) {
                if (!overlapsBesides(box, o, axis)) continue;
                if (distance > 0 && min(o, axis) >= max(box, axis) - 1.0E-7) distance = Math.min(distance, min(o, axis) - max(box, axis));
                else if (distance < 0 && max(o, axis) <= min(box, axis) + 1.0E-7) distance = Math.max(distance, max(o, axis) - min(box, axis));
            }
        }
        return distance;
    }

    /**
     * Minecraft throws when the function is true for (false, false) and compares the space the
     * shapes actually fill, so (true, false) holds whenever a sticks out of b, while this stub
     * only checks whether a shape is empty.
     */
    public static boolean method_1074(class_265 a, class_265 b, class_247 function) {
        if (function.apply(true, true))
            for (class_238 x : a.method_1090()) for (class_238 y : b.method_1090()) if (x.method_994(y)) return true;
        if (function.apply(true, false) && !a.method_1110() && b.method_1110()) return true;
        return function.apply(false, true) && !b.method_1110() && a.method_1110();
    }
}
