// Stand-in for Minecraft's HugeMushroomFeature (class_4625): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_4625 extends class_3031<Object> {
}
