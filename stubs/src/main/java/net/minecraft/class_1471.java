// Stand-in for Minecraft's TameableShoulderEntity (class_1471): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_1471 extends class_1321 {
    private int ticks;

    protected class_1471(class_1299<? extends class_1471> type, class_1937 world) { super(type, world); }

    public boolean method_6627(class_3222 player) {
        class_2487 nbt = new class_2487();
        if (!method_5662(nbt) || !player.method_7298(nbt)) return false;
        method_31472();
        return true;
    }

    @Override
    public void method_5773() {
        ticks++;
        super.method_5773();
    }

    public boolean method_6626() { return ticks > 100; }
}
