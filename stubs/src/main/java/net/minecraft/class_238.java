// Stand-in for Minecraft's Box (class_238): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Optional;

public class class_238 {
    public final double field_1323, field_1322, field_1321, field_1320, field_1325, field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_1323 = Math.min(x1, x2);
        field_1322 = Math.min(y1, y2);
        field_1321 = Math.min(z1, z2);
        field_1320 = Math.max(x1, x2);
        field_1325 = Math.max(y1, y2);
        field_1324 = Math.max(z1, z2);
    }

    public class_238(class_243 a, class_243 b) {
        this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350);
    }

    public class_238(class_2338 p) {
        this(p.method_10263(), p.method_10264(), p.method_10260(), p.method_10263() + 1, p.method_10264() + 1, p.method_10260() + 1);
    }

    public static class_238 method_19316(class_3341 b) {
        return new class_238(b.method_35415(), b.method_35416(), b.method_35417(), b.method_35418() + 1, b.method_35419() + 1, b.method_35420() + 1);
    }

    public double method_17939() { return field_1320 - field_1323; }

    public double method_17940() { return field_1325 - field_1322; }

    public double method_17941() { return field_1324 - field_1321; }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2);
    }

    public class_238 method_989(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_997(class_243 v) { return method_989(v.field_1352, v.field_1351, v.field_1350); }

    public class_238 method_996(class_2338 p) { return method_989(p.method_10263(), p.method_10264(), p.method_10260()); }

    public class_238 method_1009(double x, double y, double z) {
        return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_1014(double d) { return method_1009(d, d, d); }

    public class_238 method_1011(double d) { return method_1014(-d); }

    public class_238 method_1012(double x, double y, double z) {
        return new class_238(x < 0 ? field_1323 + x : field_1323, y < 0 ? field_1322 + y : field_1322, z < 0 ? field_1321 + z : field_1321,
                x > 0 ? field_1320 + x : field_1320, y > 0 ? field_1325 + y : field_1325, z > 0 ? field_1324 + z : field_1324);
    }

    public class_238 method_18804(class_243 v) { return method_1012(v.field_1352, v.field_1351, v.field_1350); }

    public class_238 method_991(class_238 b) {
        return new class_238(Math.min(field_1323, b.field_1323), Math.min(field_1322, b.field_1322), Math.min(field_1321, b.field_1321),
                Math.max(field_1320, b.field_1320), Math.max(field_1325, b.field_1325), Math.max(field_1324, b.field_1324));
    }

    public class_238 method_999(class_238 b) {
        return new class_238(Math.max(field_1323, b.field_1323), Math.max(field_1322, b.field_1322), Math.max(field_1321, b.field_1321),
                Math.min(field_1320, b.field_1320), Math.min(field_1325, b.field_1325), Math.min(field_1324, b.field_1324));
    }

    public boolean method_994(class_238 b) {
        return field_1323 < b.field_1320 && field_1320 > b.field_1323 && field_1322 < b.field_1325 && field_1325 > b.field_1322
                && field_1321 < b.field_1324 && field_1324 > b.field_1321;
    }

    public boolean method_1006(class_243 v) {
        return v.field_1352 >= field_1323 && v.field_1352 < field_1320 && v.field_1351 >= field_1322 && v.field_1351 < field_1325
                && v.field_1350 >= field_1321 && v.field_1350 < field_1324;
    }

    public double method_49271(class_243 v) {
        double dx = Math.max(Math.max(field_1323 - v.field_1352, v.field_1352 - field_1320), 0);
        double dy = Math.max(Math.max(field_1322 - v.field_1351, v.field_1351 - field_1325), 0);
        double dz = Math.max(Math.max(field_1321 - v.field_1350, v.field_1350 - field_1324), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * A segment that starts inside the box gives its start point here, since tMin stays at 0,
     * while Minecraft's raycast reports only faces crossed on the way in and so gives an empty
     * result.
     */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double[] lo = {field_1323, field_1322, field_1321}, hi = {field_1320, field_1325, field_1324};
        double[] o = {from.field_1352, from.field_1351, from.field_1350};
        double[] d = {to.field_1352 - o[0], to.field_1351 - o[1], to.field_1350 - o[2]};
        double tMin = 0, tMax = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return Optional.empty();
                continue;
            }
            double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return Optional.empty();
        }
        return Optional.of(from.method_35590(to, tMin));
    }

    @Override
    public boolean equals(Object o) {
        // Coordinates are compared with == here, so 0.0 equals -0.0 and NaN never matches, unlike
        // Minecraft, which compares each one with Double.compare.
        return o instanceof class_238 b && b.field_1323 == field_1323 && b.field_1322 == field_1322 && b.field_1321 == field_1321
                && b.field_1320 == field_1320 && b.field_1325 == field_1325 && b.field_1324 == field_1324;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(field_1323, field_1322, field_1321, field_1320, field_1325, field_1324); }

    @Override
    public String toString() {
        return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
