// Stand-in for Minecraft's PassiveEntity (class_1296): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps age as a plain field with no synced baby flag; unlike Minecraft, method_5619 runs only on
 * becoming adult, and method_5615 never applies field_5948.
 */
public abstract class class_1296 extends class_1314 {
    protected int field_5950;
    protected int field_5948;

    protected class_1296(class_1299<? extends class_1296> type, class_1937 world) { super(type, world); }

    @Nullable
    public abstract class_1296 method_5613(class_3218 world, class_1296 entity);

    public int method_5618() { return field_5950; }

    public void method_5614(int age) {
        boolean wasBaby = method_6109();
        field_5950 = age;
        if (wasBaby != method_6109()) {
            method_18382();
            if (!method_6109()) method_5619();
        }
    }

    public void method_5615(int age) {
        if (field_5950 < 0) method_5614(Math.min(0, field_5950 + age * 20));
    }

    protected void method_5619() { }

    @Override
    public boolean method_6109() { return field_5950 < 0; }

    @Override
    public void method_7217(boolean baby) { method_5614(baby ? -24000 : 0); }

    @Override
    public void method_6007() {
        super.method_6007();
        if (!method_37908().field_9236 && method_5805()) {
            if (field_5950 < 0) method_5614(field_5950 + 1);
            else if (field_5950 > 0) method_5614(field_5950 - 1);
        }
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10569("Age", field_5950);
        nbt.method_10569("ForcedAge", field_5948);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        method_5614(nbt.method_10550("Age"));
        field_5948 = nbt.method_10550("ForcedAge");
    }
}
