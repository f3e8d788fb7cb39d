// Stand-in for Minecraft's StructureLiquidSettings (class_9822): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_9822 {
    field_52237,
    field_52238
}
