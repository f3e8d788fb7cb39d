// Stand-in for Minecraft's ItemFrameEntity (class_1533): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_1533 extends class_1297 {
    private class_1799 held = class_1799.field_8037;

    protected class_1533(class_1299<? extends class_1533> type, class_1937 world) { super(type, world); }

    /**
     * Always empty in this stub.
     */
    public class_1799 method_6940() { return held; }
}
