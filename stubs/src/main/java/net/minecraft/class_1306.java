// Stand-in for Minecraft's Arm (class_1306): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_1306 {
    field_6182, field_6183
}
