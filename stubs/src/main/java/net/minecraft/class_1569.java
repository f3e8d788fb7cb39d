// Stand-in for Minecraft's Monster (class_1569): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_1569 { }
