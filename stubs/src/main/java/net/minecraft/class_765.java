// Stand-in for Minecraft's LightmapTextureManager (class_765): named by the code only as a parameter type.
package net.minecraft;

public class class_765 {
}
