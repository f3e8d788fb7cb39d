// Stand-in for Minecraft's EntityChunkDataAccess (class_5565): named by a mixin only; the stand-in saves no entity chunks.
package net.minecraft;

public class class_5565 {
}
