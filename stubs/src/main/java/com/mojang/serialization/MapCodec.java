// Stand-in for DataFixerUpper's MapCodec: reads and writes a value as fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /**
     * Encodes straight into a Gson JsonObject, and decode throws IllegalArgumentException on bad
     * input, unlike DataFixerUpper, whose MapCodec works through DynamicOps and reports errors in
     * a DataResult.
     */
    public abstract void encode(A value, JsonObject into);

    public abstract A decode(JsonObject from);

    public Codec<A> codec() {
        return Codec.of(v -> {
            JsonObject o = new JsonObject();
            encode(v, o);
            return o;
        }, j -> decode(object(j)));
    }

    public MapCodec<A> fieldOf(String name) {
        return codec().fieldOf(name);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    // One named field; absent == null makes it required, otherwise absent supplies the value of a missing field.
    static <A> MapCodec<A> field(String name, Codec<A> codec, Supplier<A> absent) {
        return new MapCodec<>() {
            public void encode(A value, JsonObject into) {
                JsonElement j = codec.encode(value);
                if (j != null) into.add(name, j);
            }

            public A decode(JsonObject from) {
                JsonElement j = from.get(name);
                if (j != null && !j.isJsonNull()) return decodeIn(name, codec, j);
                if (absent == null) throw new IllegalArgumentException("Missing field " + name);
                return absent.get();
            }
        };
    }

    static <A> A decodeIn(String name, Codec<A> codec, JsonElement j) {
        try {
            return codec.decode(j);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(name + ": " + e.getMessage(), e);
        }
    }

    static JsonObject object(JsonElement j) {
        if (j instanceof JsonObject o) return o;
        throw new IllegalArgumentException("Not an object: " + j);
    }
}
