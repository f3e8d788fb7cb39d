// Stand-in for Minecraft's CreeperEntity (class_1548): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_1548 extends class_1588 {
    protected class_1548(class_1299<? extends class_1548> type, class_1937 world) { super(type, world); }
}
