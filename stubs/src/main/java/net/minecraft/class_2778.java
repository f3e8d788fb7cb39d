// Stand-in for Minecraft's StairShape (class_2778): the values of the stair shape block-state property.
package net.minecraft;

public enum class_2778 implements class_3542 {
    STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT;

    @Override
    public String method_15434() { return name().toLowerCase(java.util.Locale.ROOT); }
}
