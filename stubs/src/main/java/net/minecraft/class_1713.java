// Stand-in for Minecraft's SlotActionType (class_1713): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_1713 {
    /**
     * Only two of Minecraft's seven click kinds exist here.
     */
    field_7790, field_7794
}
