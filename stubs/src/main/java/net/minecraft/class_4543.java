// Stand-in for Minecraft's BiomeAccess (class_4543): only the type, which a mixin of this mod names.
package net.minecraft;

public class class_4543 {
}
