// Stand-in for Minecraft's Enchantment (class_1887): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_1887 {
}
