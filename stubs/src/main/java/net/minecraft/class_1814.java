// Stand-in for Minecraft's Rarity (class_1814): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * Only two of vanilla's four rarities exist here.
 */
public enum class_1814 {
    field_8906, field_8903
}
