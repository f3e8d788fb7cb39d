// Stand-in for Minecraft's ForestRockFeature (class_2950): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2950 extends class_3031<Object> {
}
