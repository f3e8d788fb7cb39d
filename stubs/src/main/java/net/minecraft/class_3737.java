// Stand-in for Minecraft's Waterloggable (class_3737): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_3737 {
}
