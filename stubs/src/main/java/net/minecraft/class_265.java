// Stand-in for Minecraft's VoxelShape (class_265): a shape held as a list of boxes, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<class_238> method_1090() { return boxes; }

    public boolean method_1110() { return boxes.isEmpty(); }

    public class_238 method_1107() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        class_238 b = boxes.get(0);
        for (class_238 o : boxes) b = b.method_991(o);
        return b;
    }

    public double method_1091(class_2350.class_2351 axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : class_259.min(method_1107(), axis);
    }

    public double method_1105(class_2350.class_2351 axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : class_259.max(method_1107(), axis);
    }

    public class_265 method_1096(double x, double y, double z) {
        List<class_238> out = new ArrayList<>();
        for (class_238 b : boxes) out.add(b.method_989(x, y, z));
        return new class_265(out);
    }

    public class_3965 method_1092(class_243 from, class_243 to, class_2338 pos) {
        class_3965 best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        // Minecraft gives no hit for a ray whose squared length is under 1.0E-7, while this stub
        // has no such check, so a zero-length ray that starts inside a box still hits.
        class_243 dir = to.method_1020(from);
        for (class_238 raw : boxes) {
            class_238 b = raw.method_996(pos);
            if (b.method_1006(from)) return new class_3965(from, class_2350.method_10142(-dir.field_1352, -dir.field_1351, -dir.field_1350), pos, true);
            var hit = b.method_992(from, to);
            if (hit.isEmpty()) continue;
            class_243 p = hit.get();
            double d = p.method_1025(from);
            if (d < bestDist) {
                bestDist = d;
                class_243 c = b.method_1005();
                double ex = Math.abs(p.field_1352 - c.field_1352) / (b.method_17939() / 2), ey = Math.abs(p.field_1351 - c.field_1351) / (b.method_17940() / 2),
                        ez = Math.abs(p.field_1350 - c.field_1350) / (b.method_17941() / 2);
                // The face is guessed from the hit point's offset to the box centre, not taken
                // from the face the ray crossed as in Minecraft, so results at edges and corners
                // may differ.
                class_2350 side = ex >= ey && ex >= ez ? (p.field_1352 > c.field_1352 ? class_2350.field_11034 : class_2350.field_11039)
                        : ey >= ez ? (p.field_1351 > c.field_1351 ? class_2350.field_11036 : class_2350.field_11033)
                        : (p.field_1350 > c.field_1350 ? class_2350.field_11035 : class_2350.field_11043);
                best = new class_3965(p, side, pos, false);
            }
        }
        return best;
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
