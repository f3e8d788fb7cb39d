// Replacement for DataFixerUpper's Codec: encodes a value into, and parses it from, any DynamicOps format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Builds a codec from format-independent functions (each format's values are handled as Object). */
    @SuppressWarnings("unchecked")
    static <A> Codec<A> of(BiFunction<DynamicOps<Object>, A, DataResult<Object>> encoder,
                           BiFunction<DynamicOps<Object>, Object, DataResult<A>> decoder) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return (DataResult<T>) encoder.apply((DynamicOps<Object>) ops, input);
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decoder.apply((DynamicOps<Object>) ops, input);
            }
        };
    }

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return of((ops, value) -> DataResult.success(ops.createNumeric(value)),
                (ops, input) -> ops.getNumberValue(input).map(convert));
    }

    Codec<Integer> INT = number(Number::intValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<String> STRING = of((ops, value) -> DataResult.success(ops.createString(value)), DynamicOps::getStringValue);
    Codec<Dynamic<?>> PASSTHROUGH = of((ops, value) -> DataResult.success(value.convert(ops).getValue()),
            (ops, input) -> DataResult.success(new Dynamic<>(ops, input)));

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    default <B> Codec<B> flatXmap(Function<? super A, ? extends DataResult<? extends B>> to,
                                  Function<? super B, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return of((ops, value) -> from.apply(value).flatMap(a -> self.encodeStart(ops, a)),
                (ops, input) -> self.parse(ops, input).flatMap(to));
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), b -> DataResult.success(from.apply(b)));
    }

    default <B> Codec<B> comapFlatMap(Function<? super A, ? extends DataResult<? extends B>> to,
                                      Function<? super B, ? extends A> from) {
        return flatXmap(to, b -> DataResult.success(from.apply(b)));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        // Encoding and decoding both stop at the first element that fails and return only that
        // error, with no partial list. DataFixerUpper's list codec goes on past a failing element
        // and can return the elements that did decode along with the error.
        return of((ops, values) -> {
            List<Object> out = new ArrayList<>();
            for (A value : values) {
                DataResult<Object> encoded = self.encodeStart(ops, value);
                if (!encoded.isSuccess()) return encoded;
                out.add(encoded.getOrThrow());
            }
            return DataResult.success(ops.createList(out));
        }, (ops, input) -> ops.getList(input).flatMap(items -> {
            List<A> out = new ArrayList<>();
            for (Object item : items) {
                DataResult<A> decoded = self.parse(ops, item);
                if (!decoded.isSuccess()) return DataResult.<List<A>>error(() -> decoded.errorMessage().orElseThrow());
                out.add(decoded.getOrThrow());
            }
            return DataResult.success(out);
        }));
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((ops, value) -> self.encodeStart(ops, value).map(encoded -> Map.of(name, encoded)),
                (ops, map) -> map.containsKey(name) ? self.parse(ops, map.get(name))
                        : DataResult.error(() -> "No key " + name + " in " + map.keySet()));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((ops, value) -> value.isEmpty() ? DataResult.success(Map.of())
                        : self.encodeStart(ops, value.get()).map(encoded -> Map.of(name, encoded)),
                (ops, map) -> map.containsKey(name) ? self.parse(ops, map.get(name)).map(Optional::of)
                        : DataResult.success(Optional.empty()));
    }
}
