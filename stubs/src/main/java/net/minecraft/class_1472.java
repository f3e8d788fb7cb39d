// Stand-in for Minecraft's SheepEntity (class_1472): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1472 extends class_1429 {
    private class_1767 color = class_1767.field_7952;
    private boolean sheared;

    public class_1472(class_1299<? extends class_1472> type, class_1937 world) { super(type, world); }

    public static class_5132.class_5133 method_26893() {
        return class_1308.method_26828().method_26868(class_5134.field_23716, 8.0).method_26868(class_5134.field_23719, 0.23);
    }

    /**
     * Always false here, so nothing breeds this sheep; Minecraft accepts wheat.
     */
    @Override
    public boolean method_6481(class_1799 stack) { return false; }

    public class_1767 method_6633() { return color; }

    public void method_6631(class_1767 color) { this.color = color; }

    public boolean method_6629() { return sheared; }

    public float method_6628(float delta) { return 0.0F; }

    @Nullable
    public class_1472 method_6640(class_3218 world, class_1296 other) {
        // Copies only this sheep's colour, while Minecraft derives the lamb's colour from both
        // parents.
        class_1472 child = class_1299.field_6115.method_5883(world);
        if (child != null) child.method_6631(color);
        return child;
    }

    @Nullable
    @Override
    public class_1296 method_5613(class_3218 world, class_1296 other) { return method_6640(world, other); }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10556("Sheared", sheared);
        nbt.method_10569("Color", color.method_7789());
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        sheared = nbt.method_10577("Sheared");
        color = class_1767.method_7791(nbt.method_10550("Color"));
    }
}
