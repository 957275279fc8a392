// Stand-in for the host (Mojang's DataFixerUpper): a decoded value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public Optional<R> result() { return Optional.ofNullable(error == null ? value : null); }

    public Optional<String> errorMessage() { return error == null ? Optional.empty() : Optional.of(error.get()); }

    /** The value; an error is handed to onError and gives no value (the stand-in keeps no partial results). */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return result();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return error != null ? error(error) : success(f.apply(value));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        return error != null ? error(error) : f.apply(value);
    }
}
