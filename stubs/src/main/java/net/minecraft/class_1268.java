// Stand-in for Minecraft's Hand (class_1268): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_1268 {
    field_5808, field_5810
}
