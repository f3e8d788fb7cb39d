// Stand-in for Minecraft's AttributeModifierSlot (class_9274): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_9274 {
    field_49217
}
