// Stand-in for Minecraft's numeric NBT tags (class_2514 and its byte/short/int/long/float/double kinds), plain.
package net.minecraft;

public record class_2514(byte method_10711, Number value) implements class_2520 {
    public static final byte BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6;

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String toString() {
        return value + switch (method_10711) { case BYTE -> "b"; case SHORT -> "s"; case LONG -> "L"; case FLOAT -> "f"; case DOUBLE -> "d"; default -> ""; };
    }
}
