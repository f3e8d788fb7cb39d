// Stand-in for Minecraft's BlockWithEntity (class_2237): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_2237 extends class_2248 {
    protected class_2237(class_2251 settings) {
        super(settings);
    }

    @Override
    protected abstract com.mojang.serialization.MapCodec<? extends class_2237> method_53969();

    @Nullable
    public abstract class_2586 method_10123(class_2338 pos, class_2680 state);

    @Nullable
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        return null;
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    protected static <E extends class_2586, A extends class_2586> class_5558<A> method_31618(class_2591<A> givenType, class_2591<E> expectedType,
                                                                                           class_5558<? super E> ticker) {
        return expectedType == givenType ? (class_5558<A>) ticker : null;
    }
}
