// Stand-in for Minecraft's DyeColor (class_1767): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * Only one of vanilla's sixteen colours exists here, so every id maps to it.
 */
public enum class_1767 {
    field_7952;

    public int method_7789() { return ordinal(); }

    public static class_1767 method_7791(int id) { return id >= 0 && id < values().length ? values()[id] : field_7952; }
}
