// Stand-in for the host (Mojang's DataFixerUpper): builds a record codec from its fields'
// codecs; group(...).apply(instance, constructor) reads every field, then calls the constructor.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    /**
     * Holds only the field's decoder, and forGetter drops the getter that DataFixerUpper keeps for
     * encoding.
     */
    private final Codec.MapCodec<F> field;

    public RecordCodecBuilder(Codec.MapCodec<F> field) {
        this.field = field;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return json -> json.isJsonObject() ? record.field.read(json.getAsJsonObject())
                : DataResult.error(() -> "Not an object: " + json);
    }

    /** Reads each field in turn, the first error stopping the record, then builds it. */
    private static <O> RecordCodecBuilder<O, O> of(RecordCodecBuilder<?, ?>[] fields, Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>(object -> {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                DataResult<?> r = fields[i].field.read(object);
                if (r.result().isEmpty()) return DataResult.error(() -> r.errorMessage().orElseThrow());
                values[i] = r.result().get();
            }
            return DataResult.success(constructor.apply(values));
        });
    }

    /**
     * Offers group for three or nine fields only, whereas DataFixerUpper's Instance has group for
     * one to sixteen.
     */
    public static final class Instance<O> {
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3) {
            return new P3<>(new RecordCodecBuilder<?, ?>[] {f1, f2, f3});
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9) {
            return new P9<>(new RecordCodecBuilder<?, ?>[] {f1, f2, f3, f4, f5, f6, f7, f8, f9});
        }
    }

    public interface Function3<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    public interface Function9<A, B, C, D, E, F, G, H, I, R> {
        R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i);
    }

    public record P3<O, T1, T2, T3>(RecordCodecBuilder<?, ?>[] fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<T1, T2, T3, O> constructor) {
            return of(fields, v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    public record P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9>(RecordCodecBuilder<?, ?>[] fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance,
                Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> constructor) {
            return of(fields, v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4],
                    (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
        }
    }
}
