// Replacement for DataFixerUpper's Products: the typed field groups of a record codec, applied to a constructor.
package com.mojang.datafixers;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class Products {
    private Products() {}

    public interface F3<A, B, C, R> { R apply(A a, B b, C c); }
    public interface F5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }
    public interface F7<A, B, C, D, E, F, G, R> { R apply(A a, B b, C c, D d, E e, F f, G g); }

    /** O is the record type; fields may read a subtype of it. */
    abstract static class Group<O> {
        final List<RecordCodecBuilder<?, ?>> fields;

        Group(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T at(Object[] values, int index) {
        return (T) values[index];
    }

    public static final class P1<O, T1> extends Group<O> {
        public P1(List<RecordCodecBuilder<?, ?>> fields) { super(fields); }

        /**
         * The instance argument is ignored here, as in every apply in this class; in
         * DataFixerUpper the fields are combined through that applicative.
         */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, ? extends O> f) {
            return RecordCodecBuilder.build(fields, v -> f.apply(at(v, 0)));
        }
    }

    public static final class P2<O, T1, T2> extends Group<O> {
        public P2(List<RecordCodecBuilder<?, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, ? extends O> f) {
            return RecordCodecBuilder.build(fields, v -> f.apply(at(v, 0), at(v, 1)));
        }
    }

    public static final class P3<O, T1, T2, T3> extends Group<O> {
        public P3(List<RecordCodecBuilder<?, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, F3<T1, T2, T3, ? extends O> f) {
            return RecordCodecBuilder.build(fields, v -> f.apply(at(v, 0), at(v, 1), at(v, 2)));
        }
    }

    public static final class P5<O, T1, T2, T3, T4, T5> extends Group<O> {
        public P5(List<RecordCodecBuilder<?, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, F5<T1, T2, T3, T4, T5, ? extends O> f) {
            return RecordCodecBuilder.build(fields, v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4)));
        }

        public <T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> and(P2<? extends O, T6, T7> more) {
            List<RecordCodecBuilder<?, ?>> all = new ArrayList<>(fields);
            all.addAll(more.fields);
            return new P7<>(all);
        }
    }

    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends Group<O> {
        public P7(List<RecordCodecBuilder<?, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, F7<T1, T2, T3, T4, T5, T6, T7, ? extends O> f) {
            return RecordCodecBuilder.build(fields, v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4), at(v, 5), at(v, 6)));
        }
    }
}
