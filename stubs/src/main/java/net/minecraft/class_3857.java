// Stand-in for Minecraft's ThrownItemEntity (class_3857): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_3857 extends class_1676 {
    private class_1799 item = class_1799.field_8037;

    protected class_3857(class_1299<? extends class_3857> type, class_1937 world) { super(type, world); }

    protected class_3857(class_1299<? extends class_3857> type, double x, double y, double z, class_1937 world) {
        this(type, world);
        method_5814(x, y, z);
    }

    protected class_3857(class_1299<? extends class_3857> type, class_1309 owner, class_1937 world) {
        this(type, owner.method_23317(), owner.method_23320() - 0.1, owner.method_23321(), world);
        method_7432(owner);
    }

    protected abstract class_1792 method_16942();

    /**
     * Keeps the whole copied stack in a plain field; the game stores a copy with a count of one in
     * the tracked data that is synced to clients.
     */
    public void method_16940(class_1799 stack) { item = stack.method_7972(); }

    public class_1799 method_7495() { return item.method_7960() ? new class_1799(method_16942()) : item; }

    @Override
    public void method_5773() {
        super.method_5773();
        moveAndCollide(method_7490(), 0.99F);
    }

    protected float method_7490() { return 0.03F; }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (!item.method_7960()) nbt.method_10566("Item", item.method_57358(method_56673()));
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        item = nbt.method_10545("Item") ? class_1799.method_57359(method_56673(), nbt.method_10562("Item")) : class_1799.field_8037;
    }
}
