// Replacement for DataFixerUpper's MapCodec: encodes a value as named fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /**
     * Here decode takes a plain Map, where DataFixerUpper's takes a MapLike. Encode returns the
     * field map instead of writing into a RecordBuilder.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Returns the fields this value is written as. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops);

    @SuppressWarnings("unchecked")
    public static <A> MapCodec<A> of(BiFunction<DynamicOps<Object>, A, DataResult<Map<String, Object>>> encoder,
                                     BiFunction<DynamicOps<Object>, Map<String, Object>, DataResult<A>> decoder) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return decoder.apply((DynamicOps<Object>) ops, (Map<String, Object>) input);
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops) {
                return (DataResult<Map<String, T>>) (Object) encoder.apply((DynamicOps<Object>) ops, input);
            }
        };
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return of((ops, ignored) -> DataResult.success(Map.of()), (ops, map) -> DataResult.success(value.get()));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return of((ops, value) -> self.encode(from.apply(value), ops), (ops, map) -> self.decode(ops, map).map(to));
    }

    /** Checks each decoded and encoded value. The result type follows the check, so a codec built without a target type can take it here. */
    @SuppressWarnings("unchecked")
    public <B> MapCodec<B> validate(Function<? super B, DataResult<B>> check) {
        MapCodec<B> self = (MapCodec<B>) this;
        return of((ops, value) -> check.apply(value).flatMap(valid -> self.encode(valid, ops)),
                (ops, map) -> self.decode(ops, map).flatMap(check));
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of((ops, value) -> self.encode(value, ops).map(ops::createMap),
                (ops, input) -> ops.getMap(input).flatMap(map -> self.decode(ops, map)));
    }
}
