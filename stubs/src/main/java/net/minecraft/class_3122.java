// Stand-in for Minecraft's OreFeature (class_3122): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_3122 extends class_3031<Object> {
}
