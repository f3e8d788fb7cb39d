// Stand-in for Minecraft's BlockMirror (class_2415): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_2415 {
    field_11302, field_11300, field_11301
}
