// Stand-in for Minecraft's FogShape (class_6854): the shape this mod names.
package net.minecraft;

public enum class_6854 {
    field_36351
}
