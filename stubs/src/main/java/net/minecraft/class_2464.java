// Stand-in for Minecraft's BlockRenderType (class_2464): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_2464 {
    field_11455, field_11458
}
