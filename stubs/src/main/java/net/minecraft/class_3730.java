// Stand-in for Minecraft's SpawnReason (class_3730): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_3730 {
    field_16459, field_16472, field_16462, field_16465, field_16469, field_16470, field_16474, field_47245;

    public static boolean method_54987(class_3730 reason) { return reason == field_47245; }
}
