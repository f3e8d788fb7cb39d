// Stand-in for Minecraft's RegistryWrapper (class_7225): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.stream.Stream;

public interface class_7225<T> {
    Stream<class_6880.class_6883<T>> method_42017();

    interface class_7226<T> extends class_7225<T> {
    }

    interface class_7874 {
        <T> class_7226<T> method_46762(class_5321<? extends class_2378<? extends T>> registryKey);

        default <V> class_6903<V> method_57093(DynamicOps<V> ops) { return class_6903.method_46632(ops, this); }
    }
}
