// Stand-in for Minecraft's ChunkBlockLightProvider (class_3552): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_3552 implements class_3562 {
}
