// Stand-in for Minecraft's PistonBehavior (class_3619): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_3619 {
    field_15974, field_15975, field_15972
}
