// Stand-in for Minecraft's TooltipType (class_1836): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_1836 {
}
