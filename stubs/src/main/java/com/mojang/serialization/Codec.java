// Stand-in for DataFixerUpper's Codec: turns values into Gson JSON trees and back (decode errors are IllegalArgumentException).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

public interface Codec<A> {
    JsonElement encode(A value);

    A decode(JsonElement json);

    static <A> Codec<A> of(Function<A, JsonElement> enc, Function<JsonElement, A> dec) {
        return new Codec<>() {
            public JsonElement encode(A value) { return enc.apply(value); }
            public A decode(JsonElement json) { return dec.apply(json); }
        };
    }

    Codec<Boolean> BOOL = of(JsonPrimitive::new, j -> prim(j, JsonPrimitive::isBoolean, "boolean").getAsBoolean());
    Codec<String> STRING = of(JsonPrimitive::new, j -> prim(j, JsonPrimitive::isString, "string").getAsString());
    Codec<Long> LONG = of(JsonPrimitive::new, j -> prim(j, JsonPrimitive::isNumber, "number").getAsLong());
    Codec<Integer> INT = of(JsonPrimitive::new, j -> {
        long v = LONG.decode(j);
        // Numbers outside the int range are rejected here. DataFixerUpper's INT takes
        // Number.intValue and so wraps them, turning 2147483648 into -2147483648.
        if (v != (int) v) throw new IllegalArgumentException("Not an int: " + j);
        return (int) v;
    });

    private static JsonPrimitive prim(JsonElement j, Predicate<JsonPrimitive> is, String what) {
        if (j instanceof JsonPrimitive p && is.test(p)) return p;
        throw new IllegalArgumentException("Not a " + what + ": " + j);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        // The field is written even when it equals the fallback; DataFixerUpper's optionalFieldOf
        // leaves such a field out when encoding.
        return MapCodec.field(name, this, () -> fallback);
    }

    // An empty Optional encodes to null, which the field leaves out.
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, of(v -> v.map(this::encode).orElse(null), j -> Optional.of(decode(j))),
                Optional::empty);
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            JsonArray a = new JsonArray();
            list.forEach(v -> a.add(encode(v)));
            return a;
        }, j -> {
            if (!(j instanceof JsonArray a)) throw new IllegalArgumentException("Not a list: " + j);
            return a.asList().stream().map(this::decode).toList();
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(s -> encode(from.apply(s)), j -> to.apply(decode(j)));
    }

    // Keys go through the key codec, which must encode them as JSON strings.
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return of(map -> {
            JsonObject o = new JsonObject();
            map.forEach((k, v) -> o.add(prim(keys.encode(k), JsonPrimitive::isString, "string key").getAsString(),
                    values.encode(v)));
            return o;
        }, j -> {
            Map<K, V> map = new LinkedHashMap<>();
            MapCodec.object(j).entrySet().forEach(e -> map.put(keys.decode(new JsonPrimitive(e.getKey())),
                    MapCodec.decodeIn(e.getKey(), values, e.getValue())));
            return Collections.unmodifiableMap(map);
        });
    }

    // Decodes with the first codec, or with the second when the first fails; encodes with the first.
    static <A> Codec<A> withAlternative(Codec<A> first, Codec<? extends A> second) {
        return of(first::encode, j -> {
            try {
                return first.decode(j);
            } catch (RuntimeException e) {
                try {
                    return second.decode(j);
                } catch (RuntimeException e2) {
                    throw new IllegalArgumentException(e.getMessage() + "; alternative: " + e2.getMessage(), e2);
                }
            }
        });
    }
}
