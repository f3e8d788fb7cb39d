// Stand-in for Minecraft's StatusEffectCategory (class_4081): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_4081 { field_18272 }
