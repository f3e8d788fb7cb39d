// Replacement for DataFixerUpper's RecordCodecBuilder: a record codec assembled from fields and their getters.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /** The record codec of these fields, whose decoded values are handed to the constructor in order. */
    @SuppressWarnings("unchecked")
    public static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<?, ?>> fields, Function<Object[], ? extends O> constructor) {
        List<RecordCodecBuilder<Object, Object>> all = (List<RecordCodecBuilder<Object, Object>>) (Object) fields;
        MapCodec<O> codec = MapCodec.of((ops, value) -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (RecordCodecBuilder<Object, Object> field : all) {
                DataResult<Map<String, Object>> encoded = field.codec.encode(field.getter.apply(value), ops);
                if (!encoded.isSuccess()) return encoded;
                out.putAll(encoded.getOrThrow());
            }
            return DataResult.success(out);
        }, (ops, map) -> {
            Object[] values = new Object[all.size()];
            for (int i = 0; i < values.length; i++) {
                // Decoding stops at the first field that fails and reports only that field's
                // message. DataFixerUpper's record codec goes on and joins the errors of every
                // failing field.
                DataResult<Object> decoded = all.get(i).codec.decode(ops, map);
                if (!decoded.isSuccess()) return DataResult.error(() -> decoded.errorMessage().orElseThrow());
                values[i] = decoded.getOrThrow();
            }
            return DataResult.success(constructor.apply(values));
        });
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    /**
     * Only groups of one, two, three and five fields exist here, while DataFixerUpper's Instance
     * has group overloads for every count from one to sixteen.
     */
    public static final class Instance<O> {
        public <X, T1> Products.P1<X, T1> group(RecordCodecBuilder<X, T1> a) {
            return new Products.P1<>(List.of(a));
        }

        public <X, T1, T2> Products.P2<X, T1, T2> group(RecordCodecBuilder<X, T1> a, RecordCodecBuilder<X, T2> b) {
            return new Products.P2<>(List.of(a, b));
        }

        public <X, T1, T2, T3> Products.P3<X, T1, T2, T3> group(RecordCodecBuilder<X, T1> a, RecordCodecBuilder<X, T2> b,
                RecordCodecBuilder<X, T3> c) {
            return new Products.P3<>(List.of(a, b, c));
        }

        public <X, T1, T2, T3, T4, T5> Products.P5<X, T1, T2, T3, T4, T5> group(RecordCodecBuilder<X, T1> a,
                RecordCodecBuilder<X, T2> b, RecordCodecBuilder<X, T3> c, RecordCodecBuilder<X, T4> d, RecordCodecBuilder<X, T5> e) {
            return new Products.P5<>(List.of(a, b, c, d, e));
        }
    }
}
