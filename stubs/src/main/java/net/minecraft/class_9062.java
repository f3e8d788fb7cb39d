// Stand-in for Minecraft's ItemActionResult (class_9062): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_9062 {
    field_47731, field_47732
}
