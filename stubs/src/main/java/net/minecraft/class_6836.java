// Stand-in for Minecraft's NbtScanner (class_6836): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_6836 {
}
