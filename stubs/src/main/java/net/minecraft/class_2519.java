// Stand-in for Minecraft's NbtString (class_2519): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_2519(String value) implements class_2520 {
    public static final class_4614<class_2519> field_21045 = new class_4614<>(8);

    public static class_2519 method_23256(String value) { return new class_2519(value); }

    @Override
    public byte method_10711() { return 8; }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return value; }

    /**
     * Always double quotes here; Minecraft may pick single quotes.
     */
    @Override
    public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
