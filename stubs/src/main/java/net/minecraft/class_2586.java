// Stand-in for Minecraft's BlockEntity (class_2586): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_2586 {
    final class_2591<?> type;
    @Nullable protected class_1937 field_11863;
    protected final class_2338 field_11867;
    class_2680 cachedState;
    boolean removed;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.cachedState = state;
    }

    public class_2680 method_11010() {
        return cachedState;
    }

    public boolean method_11015() {
        return removed;
    }

    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
    }

    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
    }

    /**
     * Empty in this stub, whereas Minecraft's BlockEntity, when it has a world, marks the block's
     * chunk as needing a save and updates nearby comparators.
     */
    public void method_5431() {
    }
}
