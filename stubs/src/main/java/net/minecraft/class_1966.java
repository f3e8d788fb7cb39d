// Stand-in for Minecraft's BiomeSource (class_1966): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_1966 implements class_6780 {
}
