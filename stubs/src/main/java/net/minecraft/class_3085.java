// Stand-in for Minecraft's LakeFeature (class_3085): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_3085 extends class_3031<Object> {
}
