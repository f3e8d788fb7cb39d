// Stand-in for Minecraft's TestFunctions (class_4519): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_4519 {
}
