// Stand-in for Minecraft's AbstractHorseEntity (class_1496): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_1496 extends class_1429 {
    private boolean tame;

    protected class_1496(class_1299<? extends class_1496> type, class_1937 world) { super(type, world); }

    /**
     * Never true in this stub.
     */
    public boolean method_6727() { return tame; }
}
