// Replacement for DataFixerUpper's Dynamic: a value together with the ops of its format.
package com.mojang.serialization;

public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> out) {
        return new Dynamic<>(out, ops.convertTo(out, value));
    }
}
