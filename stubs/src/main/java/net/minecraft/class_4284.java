// Stand-in for Minecraft's DataFixTypes (class_4284): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_4284 {
    field_45077
}
