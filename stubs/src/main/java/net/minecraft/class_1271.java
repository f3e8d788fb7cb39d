// Stand-in for Minecraft's TypedActionResult (class_1271): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_1271<T>(class_1269 method_5467, T method_5466) {
    public static <T> class_1271<T> method_22430(T value) { return new class_1271<>(class_1269.field_5811, value); }

    public static <T> class_1271<T> method_22428(T value) { return new class_1271<>(class_1269.field_21466, value); }
}
