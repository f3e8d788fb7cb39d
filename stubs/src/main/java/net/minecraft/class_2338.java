// Stand-in for Minecraft's BlockPos (class_2338): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338(class_2382 v) {
        this(v.method_10263(), v.method_10264(), v.method_10260());
    }

    public static long method_10064(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int method_10061(long packed) { return (int) (packed >> 38); }

    public static int method_10071(long packed) { return (int) (packed << 52 >> 52); }

    public static int method_10083(long packed) { return (int) (packed << 26 >> 38); }

    public static class_2338 method_10092(long packed) {
        return new class_2338(method_10061(packed), method_10071(packed), method_10083(packed));
    }

    public long method_10063() { return method_10064(method_10263(), method_10264(), method_10260()); }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static class_2338 method_49638(class_2374 p) {
        return method_49637(p.method_10216(), p.method_10214(), p.method_10215());
    }

    public class_2338 method_10062() { return this; }

    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this
                : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    public class_2338 method_10081(class_2382 v) { return method_10069(v.method_10263(), v.method_10264(), v.method_10260()); }

    public class_2338 method_10059(class_2382 v) { return method_10069(-v.method_10263(), -v.method_10264(), -v.method_10260()); }

    public class_2338 method_10079(class_2350 d, int n) {
        return method_10069(d.method_10148() * n, d.method_10164() * n, d.method_10165() * n);
    }

    public class_2338 method_10093(class_2350 d) { return method_10079(d, 1); }

    public class_2338 method_10084() { return method_10086(1); }

    public class_2338 method_10086(int n) { return method_10069(0, n, 0); }

    public class_2338 method_10074() { return method_10087(1); }

    public class_2338 method_10087(int n) { return method_10069(0, -n, 0); }

    /**
     * This builds the whole box eagerly as a list of fresh immutable positions, with x varying
     * fastest, then z, then y. Minecraft iterates lazily, reuses one mutable position and steps x,
     * then y, then z, so the visiting order differs.
     */
    public static Iterable<class_2338> method_10094(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<class_2338> out = new ArrayList<>();
        for (int y = y0; y <= y1; y++)
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++) out.add(new class_2338(x, y, z));
        return out;
    }

    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
        return method_10094(Math.min(a.method_10263(), b.method_10263()), Math.min(a.method_10264(), b.method_10264()),
                Math.min(a.method_10260(), b.method_10260()), Math.max(a.method_10263(), b.method_10263()),
                Math.max(a.method_10264(), b.method_10264()), Math.max(a.method_10260(), b.method_10260()));
    }

    /**
     * Every position in the box is built at once and sorted by Manhattan distance to the centre,
     * each as its own immutable object. Minecraft yields them lazily through one reused mutable
     * position.
     */
    public static Iterable<class_2338> method_25996(class_2338 c, int rx, int ry, int rz) {
        List<class_2338> out = new ArrayList<>();
        for (class_2338 p : method_10094(c.method_10263() - rx, c.method_10264() - ry, c.method_10260() - rz,
                c.method_10263() + rx, c.method_10264() + ry, c.method_10260() + rz)) out.add(p);
        out.sort(Comparator.comparingInt(p -> p.method_19455(c)));
        return out;
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        public class_2339 method_10103(int x, int y, int z) {
            method_20787(x);
            method_10099(y);
            method_20788(z);
            return this;
        }

        public class_2339 method_33098(int y) {
            method_10099(y);
            return this;
        }

        public class_2339 method_10101(class_2382 v) { return method_10103(v.method_10263(), v.method_10264(), v.method_10260()); }

        public class_2339 method_25504(class_2382 v, int dx, int dy, int dz) {
            return method_10103(v.method_10263() + dx, v.method_10264() + dy, v.method_10260() + dz);
        }

        public class_2339 method_25505(class_2382 v, class_2350 d) {
            return method_25504(v, d.method_10148(), d.method_10164(), d.method_10165());
        }

        public class_2339 method_10100(int dx, int dy, int dz) {
            return method_10103(method_10263() + dx, method_10264() + dy, method_10260() + dz);
        }

        @Override
        public class_2338 method_10069(int dx, int dy, int dz) {
            return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
        }

        @Override
        public class_2338 method_10062() { return new class_2338(this); }
    }
}
