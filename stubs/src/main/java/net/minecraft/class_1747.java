// Stand-in for Minecraft's BlockItem (class_1747): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1793 settings) {
        super(settings);
        this.block = block;
        block.item = this;
    }

    public class_2248 method_7711() {
        return block;
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        return method_7712(new class_1750(context));
    }

    public class_1269 method_7712(class_1750 context) {
        if (!method_7711().method_45382(context.method_8045().method_45162()) || !context.method_7716()) return class_1269.field_5814;
        class_1750 placeContext = method_16356(context);
        if (placeContext == null) return class_1269.field_5814;
        // Always the block's default state here, unlike Minecraft, which asks the block for its
        // placement state from the context.
        class_2680 state = method_7707(placeContext);
        if (state == null || !method_7709(placeContext, state)) return class_1269.field_5814;
        class_1937 world = placeContext.method_8045();
        class_2338 pos = placeContext.method_8037();
        if (!world.method_8652(pos, state, 11)) return class_1269.field_5814;
        class_1799 stack = placeContext.method_8041();
        class_2680 placed = world.method_8320(pos);
        // The stack's block-entity data reaches the placed block entity before the block hears of the placement.
        class_9279 blockEntityData = stack.method_57824(class_9334.field_49611);
        if (blockEntityData != null && world.method_8321(pos) instanceof class_2586 blockEntity) {
            blockEntity.method_11014(blockEntityData.method_57461(), world.method_30349());
        }
        placed.method_26204().method_9567(world, pos, placed, placeContext.method_8036(), stack);
        stack.method_57008(1, placeContext.method_8036());
        return class_1269.method_29236(world.field_9236);
    }

    @Nullable
    public class_1750 method_16356(class_1750 context) {
        return context;
    }

    @Nullable
    protected class_2680 method_7707(class_1750 context) {
        class_2680 state = method_7711().method_9564();
        return method_7709(context, state) ? state : null;
    }

    protected boolean method_7709(class_1750 context, class_2680 state) {
        // Ignores the player here, unlike Minecraft, which tests collision with the player's shape
        // context when there is a player.
        return state.method_26184(context.method_8045(), context.method_8037())
                && context.method_8045().method_8628(state, context.method_8037(), class_3726.method_16194());
    }

    public static void method_57338(class_1799 stack, class_2591<?> type, class_2487 nbt) {
        nbt.method_10551("id");
        if (nbt.method_33133()) {
            stack.method_57381(class_9334.field_49611);
        } else {
            nbt.method_10582("id", class_7923.field_41181.method_10221(type).toString());
            stack.method_57379(class_9334.field_49611, class_9279.method_57456(nbt));
        }
    }
}
