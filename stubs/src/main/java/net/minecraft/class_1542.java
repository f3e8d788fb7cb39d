// Stand-in for Minecraft's ItemEntity (class_1542): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public class class_1542 extends class_1297 {
    private static final int NEVER = 32767;
    private class_1799 stack = class_1799.field_8037;
    private int pickupDelay;
    private int itemAge;
    private boolean neverDespawn;
    private boolean coveted;
    @Nullable private UUID owner;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) { super(type, world); }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() { return stack; }

    public void method_6979(class_1799 stack) { this.stack = stack; }

    public void method_6982(int delay) { pickupDelay = delay; }

    public void method_6988() { pickupDelay = 10; }

    public void method_6975() { pickupDelay = 0; }

    public void method_6989() { pickupDelay = NEVER; }

    @Nullable
    public class_1297 method_24921() {
        return owner != null && method_37908() instanceof class_3218 world ? world.method_14190(owner) : null;
    }

    public void method_6981(@Nullable class_1297 thrower) { owner = thrower == null ? null : thrower.method_5667(); }

    public void method_35190() { neverDespawn = true; }

    /**
     * Only sets a flag that nothing reads, so the 6000-tick despawn still applies; Minecraft sets
     * the age to -6000 instead.
     */
    public void method_6976() { coveted = true; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (pickupDelay > 0 && pickupDelay != NEVER) pickupDelay--;
        // Unlike Minecraft, items here never merge with nearby stacks or vanish when their stack
        // is empty.
        if (!method_5740()) method_18799(method_18798().method_1031(0.0, -0.04, 0.0));
        method_5784(class_1313.field_6308, method_18798());
        method_18799(method_18798().method_18805(0.98, 0.98, 0.98));
        if (!neverDespawn && ++itemAge >= 6000 && !method_37908().field_9236) method_31472();
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) { }

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10569("PickupDelay", pickupDelay);
        nbt.method_10569("Age", itemAge);
        if (owner != null) nbt.method_25927("Owner", owner);
        if (!stack.method_7960()) nbt.method_10566("Item", stack.method_57358(method_56673()));
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        pickupDelay = nbt.method_10550("PickupDelay");
        itemAge = nbt.method_10550("Age");
        owner = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        stack = nbt.method_10545("Item") ? class_1799.method_57359(method_56673(), nbt.method_10562("Item")) : class_1799.field_8037;
    }
}
