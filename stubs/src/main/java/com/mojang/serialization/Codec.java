// Stand-in for the host (Mojang's DataFixerUpper): a decoder from JSON; the mod only parses.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

@FunctionalInterface
public interface Codec<A> {
    Codec<String> STRING = primitive("string", e -> e.getAsJsonPrimitive().isString() ? e.getAsString() : null);
    Codec<Integer> INT = primitive("int", e -> e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : null);
    Codec<Float> FLOAT = primitive("float", e -> e.getAsJsonPrimitive().isNumber() ? e.getAsFloat() : null);
    Codec<Double> DOUBLE = primitive("double", e -> e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : null);
    Codec<Boolean> BOOL = primitive("boolean", e -> e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : null);

    DataResult<A> read(JsonElement json);

    @SuppressWarnings("unchecked")
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return read((JsonElement) input);
    }

    private static <A> Codec<A> primitive(String name, Function<JsonElement, A> reader) {
        return json -> {
            A value = json.isJsonPrimitive() ? reader.apply(json) : null;
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Not a " + name + ": " + json);
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.comapFlatMap(i -> i >= min && i <= max ? DataResult.success(i)
                : DataResult.error(() -> "Not between " + min + " and " + max + ": " + i));
    }

    static <A> Codec<A> unit(A value) {
        return json -> DataResult.success(value);
    }

    /**
     * Takes only the decoding function, while DataFixerUpper's comapFlatMap also takes the
     * function back for encoding.
     */
    default <B> Codec<B> comapFlatMap(Function<? super A, DataResult<B>> to) {
        return json -> read(json).flatMap(to);
    }

    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    default Codec<List<A>> listOf(int min, int max) {
        return json -> {
            if (!json.isJsonArray()) return DataResult.error(() -> "Not a list: " + json);
            if (json.getAsJsonArray().size() < min || json.getAsJsonArray().size() > max)
                return DataResult.error(() -> "List must have between " + min + " and " + max + " elements: " + json);
            List<A> out = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) {
                DataResult<A> r = read(e);
                // Stops at the first bad element and keeps nothing, whereas DataFixerUpper's list
                // codec returns the good elements as a partial result with the errors.
                if (r.result().isEmpty()) return DataResult.error(() -> r.errorMessage().orElseThrow());
                out.add(r.result().get());
            }
            return DataResult.success(List.copyOf(out));
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return json -> {
            if (!json.isJsonObject()) return DataResult.error(() -> "Not a map: " + json);
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                Optional<K> k = keys.read(new com.google.gson.JsonPrimitive(e.getKey())).result();
                DataResult<V> v = values.read(e.getValue());
                if (k.isEmpty() || v.result().isEmpty())
                    return DataResult.error(() -> "Bad map entry " + e.getKey() + ": " + e.getValue());
                out.put(k.get(), v.result().get());
            }
            // Map.copyOf drops the JSON key order kept in the LinkedHashMap, whereas
            // DataFixerUpper returns an ordered ImmutableMap.
            return DataResult.success(Map.copyOf(out));
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return object -> object.has(name) ? read(object.get(name))
                : DataResult.error(() -> "No key " + name + " in " + object);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return object -> object.has(name) ? read(object.get(name)).map(Optional::of) : DataResult.success(Optional.empty());
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return object -> object.has(name) ? read(object.get(name)) : DataResult.success(defaultValue);
    }

    /** Reads one field of a JSON object. */
    @FunctionalInterface
    interface MapCodec<A> {
        DataResult<A> read(JsonObject object);

        default <O> com.mojang.serialization.codecs.RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
            return new com.mojang.serialization.codecs.RecordCodecBuilder<>(this);
        }
    }
}
