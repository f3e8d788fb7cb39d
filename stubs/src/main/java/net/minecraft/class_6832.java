// Stand-in for Minecraft's StructureLocator (class_6832): only the type, which this mod's accessors name.
package net.minecraft;

public class class_6832 {
}
