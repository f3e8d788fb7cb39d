// Stand-in for Minecraft's EntityData (class_1315): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_1315 { }
