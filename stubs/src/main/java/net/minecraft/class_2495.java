// Stand-in for Minecraft's byte, int and long array NBT tags (class_2479, class_2495, class_2501), plain.
package net.minecraft;

import java.lang.reflect.Array;
import java.util.Objects;

public record class_2495(byte method_10711, Object array) implements class_2520 {
    public static final byte BYTES = 7, INTS = 11, LONGS = 12;

    @Override
    public class_2520 method_10707() {
        Object copy = Array.newInstance(array.getClass().getComponentType(), Array.getLength(array));
        System.arraycopy(array, 0, copy, 0, Array.getLength(array));
        return new class_2495(method_10711, copy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2495 a && a.method_10711 == method_10711 && Objects.deepEquals(a.array, array);
    }

    @Override
    public int hashCode() { return Objects.hash(method_10711, Array.getLength(array)); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(method_10711 == BYTES ? "[B;" : method_10711 == INTS ? "[I;" : "[L;");
        // Elements print bare here, while Minecraft's text form adds a B suffix to bytes and an L
        // suffix to longs.
        for (int i = 0; i < Array.getLength(array); i++) b.append(i > 0 ? "," : "").append(Array.get(array, i));
        return b.append(']').toString();
    }
}
