// Stand-in for Minecraft's TreeFeature (class_2944): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2944 extends class_3031<Object> {
}
