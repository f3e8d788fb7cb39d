// Stand-in for Minecraft's IronGolemEntity (class_1439): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_1439 extends class_1314 {
    protected class_1439(class_1299<? extends class_1439> type, class_1937 world) { super(type, world); }
}
