// Stand-in for Minecraft's NbtComponent (class_9279): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.function.Consumer;

public final class class_9279 {
    public static final class_9279 field_49302 = new class_9279(new class_2487());
    static final Codec<class_9279> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_9279 value) {
            return DataResult.success(class_2509.field_11560.convertTo(ops, value.nbt));
        }

        @Override
        public <T> DataResult<class_9279> parse(DynamicOps<T> ops, T input) {
            return ops.convertTo(class_2509.field_11560, input) instanceof class_2487 c ? DataResult.success(new class_9279(c))
                    : DataResult.error(() -> "Not a compound: " + input);
        }
    };
    private final class_2487 nbt;

    private class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    public static class_9279 method_57456(class_2487 nbt) { return new class_9279(nbt.method_10707()); }

    public static void method_57452(class_9331<class_9279> type, class_1799 stack, Consumer<class_2487> editor) {
        class_2487 copy = stack.method_57825(type, field_49302).method_57461();
        editor.accept(copy);
        if (copy.method_33133()) stack.method_57381(type);
        else stack.method_57379(type, new class_9279(copy));
    }

    public class_2487 method_57461() { return nbt.method_10707(); }

    public boolean method_57450(String key) { return nbt.method_10545(key); }

    @Override
    public boolean equals(Object o) { return o instanceof class_9279 c && c.nbt.equals(nbt); }

    @Override
    public int hashCode() { return nbt.hashCode(); }

    @Override
    public String toString() { return nbt.toString(); }
}
