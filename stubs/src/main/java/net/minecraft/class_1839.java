// Stand-in for Minecraft's UseAction (class_1839): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_1839 {
    /**
     * Only five constants here; the game's enum has more.
     */
    field_8952, field_8949, field_8953, field_8947, field_8951
}
