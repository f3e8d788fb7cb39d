// Stand-in for Minecraft's Potion (class_1842): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1842 {
}
