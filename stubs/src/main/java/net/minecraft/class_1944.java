// Stand-in for Minecraft's LightType (class_1944): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * Only one constant, unlike Minecraft's LightType, which has two.
 */
public enum class_1944 {
    field_9282
}
