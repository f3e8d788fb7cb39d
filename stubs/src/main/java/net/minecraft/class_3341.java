// Stand-in for Minecraft's BlockBox (class_3341): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Iterator;
import java.util.Optional;

public class class_3341 {
    private int minX, minY, minZ, maxX, maxY, maxZ;

    public class_3341(int x1, int y1, int z1, int x2, int y2, int z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public class_3341(class_2338 p) {
        this(p.method_10263(), p.method_10264(), p.method_10260(), p.method_10263(), p.method_10264(), p.method_10260());
    }

    public int method_35415() { return minX; }

    public int method_35416() { return minY; }

    public int method_35417() { return minZ; }

    public int method_35418() { return maxX; }

    public int method_35419() { return maxY; }

    public int method_35420() { return maxZ; }

    public boolean method_14657(class_3341 b) {
        return maxX >= b.minX && minX <= b.maxX && maxZ >= b.minZ && minZ <= b.maxZ && maxY >= b.minY && minY <= b.maxY;
    }

    public boolean method_47593(int x, int y, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= minY && y <= maxY;
    }

    public boolean method_14662(class_2382 v) { return method_47593(v.method_10263(), v.method_10264(), v.method_10260()); }

    public class_2338 method_22874() {
        return new class_2338(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
    }

    public class_3341 method_34389(class_2338 p) {
        minX = Math.min(minX, p.method_10263());
        minY = Math.min(minY, p.method_10264());
        minZ = Math.min(minZ, p.method_10260());
        maxX = Math.max(maxX, p.method_10263());
        maxY = Math.max(maxY, p.method_10264());
        maxZ = Math.max(maxZ, p.method_10260());
        return this;
    }

    public class_3341 method_35412(class_3341 b) {
        minX = Math.min(minX, b.minX);
        minY = Math.min(minY, b.minY);
        minZ = Math.min(minZ, b.minZ);
        maxX = Math.max(maxX, b.maxX);
        maxY = Math.max(maxY, b.maxY);
        maxZ = Math.max(maxZ, b.maxZ);
        return this;
    }

    public static Optional<class_3341> method_35413(Iterable<class_3341> boxes) {
        Iterator<class_3341> it = boxes.iterator();
        if (!it.hasNext()) return Optional.empty();
        class_3341 f = it.next();
        class_3341 out = new class_3341(f.minX, f.minY, f.minZ, f.maxX, f.maxY, f.maxZ);
        it.forEachRemaining(out::method_35412);
        return Optional.of(out);
    }

    public class_3341 method_59718(int x, int y, int z) {
        return new class_3341(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_3341 b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX
                && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }

    @Override
    public String toString() { return "BlockBox[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
