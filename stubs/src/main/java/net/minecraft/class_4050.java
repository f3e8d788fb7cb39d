// Stand-in for Minecraft's EntityPose (class_4050): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_4050 { field_18076, field_18078, field_18081, field_18082 }
