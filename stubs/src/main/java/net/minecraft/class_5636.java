// Stand-in for Minecraft's CameraSubmersionType (class_5636): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_5636 {
    field_27888
}
