// Stand-in for Minecraft's TypeFilter (class_5575): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_5575<B, T extends B> {
    T method_31796(B obj);

    static <B, T extends B> class_5575<B, T> method_31795(Class<T> type) {
        return new class_5575<>() {
            @Override
            public T method_31796(B obj) { return type.isInstance(obj) ? type.cast(obj) : null; }
        };
    }
}
