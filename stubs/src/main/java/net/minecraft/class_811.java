// Stand-in for Minecraft's ModelTransformationMode (class_811): the modes this mod names.
package net.minecraft;

public enum class_811 {
    field_4315,
    field_4316,
    field_4317,
    field_4319,
    field_4320,
    field_4323
}
