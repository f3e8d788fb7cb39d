// Stand-in for Minecraft's MovementType (class_1313): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_1313 { field_6308 }
