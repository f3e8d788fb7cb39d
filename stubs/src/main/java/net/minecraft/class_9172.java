// Stand-in for Minecraft's ChunkPosKeyedStorage (class_9172): named by a mixin only; the stand-in keeps no region files.
package net.minecraft;

public class class_9172 {
}
