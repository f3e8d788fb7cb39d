// Stand-in for Minecraft's Block (class_2248): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_2248 extends class_4970 implements class_1935 {
    final class_2689<class_2248, class_2680> stateManager;
    private class_2680 defaultState;
    class_1792 item;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.stateManager = builder.build(class_2680::new);
        this.defaultState = stateManager.getDefaultState();
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends class_2248> method_53969() {
        return method_54094(class_2248::new);
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
    }

    public static class_265 method_9541(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return class_259.method_1078(new class_238(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0));
    }

    /**
     * This hook does nothing in this stub, so breaking a block gives no drops or other after-break
     * effects, unlike Minecraft's Block, which drops the block's stacks for the player and tool
     * here.
     */
    public void method_9556(class_1937 world, class_1657 player, class_2338 pos, class_2680 state,
                            @Nullable class_2586 blockEntity, class_1799 tool) {
    }

    public final class_2680 method_9564() {
        return defaultState;
    }

    protected final void method_9590(class_2680 state) {
        this.defaultState = state;
    }

    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
    }

    public class_1799 method_9574(class_4538 world, class_2338 pos, class_2680 state) {
        return new class_1799(this);
    }

    /**
     * This always returns true and ignores the given feature set, unlike Minecraft, which checks
     * the block's required features against it.
     */
    public boolean method_45382(class_7699 enabledFeatures) {
        return true;
    }

    @Override
    public class_1792 method_8389() {
        return item != null ? item : class_1802.field_8162;
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
