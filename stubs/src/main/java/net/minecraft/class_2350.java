// Stand-in for Minecraft's Direction (class_2350): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;

public enum class_2350 implements class_3542 {
    field_11033("down", -1, 0, -1, 0),
    field_11036("up", -1, 0, 1, 0),
    field_11043("north", 2, 0, 0, -1),
    field_11035("south", 0, 0, 0, 1),
    field_11039("west", 1, -1, 0, 0),
    field_11034("east", 3, 1, 0, 0);

    private static final class_2350[] HORIZONTAL = {field_11035, field_11039, field_11043, field_11034};
    private final String name;
    private final int horizontal;
    private final class_2382 vector;

    class_2350(String name, int horizontal, int x, int y, int z) {
        this.name = name;
        this.horizontal = horizontal;
        this.vector = new class_2382(x, y, z);
    }

    public int method_10148() { return vector.method_10263(); }

    public int method_10164() { return vector.method_10264(); }

    public int method_10165() { return vector.method_10260(); }

    public class_2382 method_10163() { return vector; }

    public String method_10151() { return name; }

    @Override
    public String method_15434() { return name; }

    public int method_10161() { return horizontal; }

    public float method_10144() { return (horizontal & 3) * 90.0F; }

    public class_2351 method_10166() {
        return method_10148() != 0 ? class_2351.field_11048 : method_10164() != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    public class_2352 method_10171() {
        return method_10148() + method_10164() + method_10165() > 0 ? class_2352.field_11060 : class_2352.field_11056;
    }

    public class_2350 method_10153() {
        return switch (this) {
            case field_11033 -> field_11036;
            case field_11036 -> field_11033;
            case field_11043 -> field_11035;
            case field_11035 -> field_11043;
            case field_11039 -> field_11034;
            case field_11034 -> field_11039;
        };
    }

    /**
     * For up and down this returns the same direction, unlike Minecraft, which throws an
     * IllegalStateException. The same holds for the counter-clockwise turn below.
     */
    public class_2350 method_10170() {
        return horizontal < 0 ? this : HORIZONTAL[(horizontal + 1) & 3];
    }

    public class_2350 method_10160() {
        return horizontal < 0 ? this : HORIZONTAL[(horizontal + 3) & 3];
    }

    public static class_2350 method_10139(int index) { return HORIZONTAL[Math.abs(index % 4)]; }

    public static class_2350 method_10156(class_2352 dir, class_2351 axis) {
        for (class_2350 d : values()) if (d.method_10171() == dir && d.method_10166() == axis) return d;
        throw new IllegalArgumentException(dir + " " + axis);
    }

    /**
     * For (0, 0, 0) every dot product is 0, so the first value, down, wins here. Minecraft starts
     * from a tiny positive bound and returns north for that vector.
     */
    public static class_2350 method_10142(double x, double y, double z) {
        class_2350 best = field_11043;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (class_2350 d : values()) {
            double dot = x * d.method_10148() + y * d.method_10164() + z * d.method_10165();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static class_2350 method_50026(int x, int y, int z) {
        for (class_2350 d : values())
            if (d.method_10148() == x && d.method_10164() == y && d.method_10165() == z) return d;
        return null;
    }

    public enum class_2351 implements class_3542, Predicate<class_2350> {
        field_11048("x"), field_11052("y"), field_11051("z");

        private final String name;

        class_2351(String name) { this.name = name; }

        @Override
        public String method_15434() { return name; }

        @Override
        public boolean test(class_2350 d) { return d != null && d.method_10166() == this; }
    }

    public enum class_2352 {
        field_11060(1), field_11056(-1);

        private final int offset;

        class_2352(int offset) { this.offset = offset; }
    }

    public enum class_2353 implements Iterable<class_2350>, Predicate<class_2350> {
        /**
         * Only the horizontal type exists in this stub, while Minecraft's also has a vertical one.
         */
        field_11062(field_11043, field_11034, field_11035, field_11039);

        private final class_2350[] directions;

        class_2353(class_2350... directions) { this.directions = directions; }

        @Override
        public Iterator<class_2350> iterator() { return Arrays.asList(directions).iterator(); }

        public Stream<class_2350> method_29716() { return Arrays.stream(directions); }

        @Override
        public boolean test(class_2350 d) { return d != null && Arrays.asList(directions).contains(d); }
    }
}
