// Stand-in for Minecraft's Biome (class_1959): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_1959 {
}
