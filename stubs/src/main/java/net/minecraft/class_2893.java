// Stand-in for Minecraft's GenerationStep (class_2893): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_2893 {
    private class_2893() {
    }

    public enum class_2894 {
        field_13169
    }
}
