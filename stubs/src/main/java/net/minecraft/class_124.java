// Stand-in for Minecraft's Formatting (class_124): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_124 {
    field_1077(0x00AA00), field_1065(0xFFAA00), field_1080(0xAAAAAA), field_1063(0x555555), field_1060(0x55FF55),
    field_1061(0xFF5555), field_1054(0xFFFF55);

    private final Integer color;

    class_124(Integer color) { this.color = color; }

    public Integer color() { return color; }
}
