// Stand-in for DataFixerUpper's RecordCodecBuilder: a record's fields as MapCodecs with getters, grouped into one codec.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    private void write(O value, JsonObject into) {
        codec.encode(getter.apply(value), into);
    }

    // Every field writes into (and reads from) the same object, so a grouped MapCodec lies flat beside the others.
    static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> make) {
        return new RecordCodecBuilder<>(new MapCodec<O>() {
            public void encode(O value, JsonObject into) {
                fields.forEach(f -> f.write(value, into));
            }

            public O decode(JsonObject from) {
                // A field that fails to decode throws and stops the rest, whereas DataFixerUpper's
                // record codec returns a DataResult carrying the error.
                return make.apply(fields.stream().map(f -> f.codec.decode(from)).toArray());
            }
        }, Function.identity());
    }

    /**
     * Offers only group, for one to sixteen fields, unlike DataFixerUpper's Instance, an
     * Applicative that also provides point and stable for constant fields.
     */
    public static final class Instance<O> {
        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) { return new P1<>(List.of(a)); }
        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) { return new P2<>(List.of(a, b)); }
        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) { return new P3<>(List.of(a, b, c)); }
        public <A, B, C, D> P4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) { return new P4<>(List.of(a, b, c, d)); }
        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) { return new P5<>(List.of(a, b, c, d, e)); }
        public <A, B, C, D, E, F> P6<O, A, B, C, D, E, F> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f) { return new P6<>(List.of(a, b, c, d, e, f)); }
        public <A, B, C, D, E, F, G> P7<O, A, B, C, D, E, F, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g) { return new P7<>(List.of(a, b, c, d, e, f, g)); }
        public <A, B, C, D, E, F, G, H> P8<O, A, B, C, D, E, F, G, H> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h) { return new P8<>(List.of(a, b, c, d, e, f, g, h)); }
        public <A, B, C, D, E, F, G, H, I> P9<O, A, B, C, D, E, F, G, H, I> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i) { return new P9<>(List.of(a, b, c, d, e, f, g, h, i)); }
        public <A, B, C, D, E, F, G, H, I, J> P10<O, A, B, C, D, E, F, G, H, I, J> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j) { return new P10<>(List.of(a, b, c, d, e, f, g, h, i, j)); }
        public <A, B, C, D, E, F, G, H, I, J, K> P11<O, A, B, C, D, E, F, G, H, I, J, K> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k) { return new P11<>(List.of(a, b, c, d, e, f, g, h, i, j, k)); }
        public <A, B, C, D, E, F, G, H, I, J, K, L> P12<O, A, B, C, D, E, F, G, H, I, J, K, L> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k, RecordCodecBuilder<O, L> l) { return new P12<>(List.of(a, b, c, d, e, f, g, h, i, j, k, l)); }
        public <A, B, C, D, E, F, G, H, I, J, K, L, M> P13<O, A, B, C, D, E, F, G, H, I, J, K, L, M> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k, RecordCodecBuilder<O, L> l, RecordCodecBuilder<O, M> m) { return new P13<>(List.of(a, b, c, d, e, f, g, h, i, j, k, l, m)); }
        public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> P14<O, A, B, C, D, E, F, G, H, I, J, K, L, M, N> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k, RecordCodecBuilder<O, L> l, RecordCodecBuilder<O, M> m, RecordCodecBuilder<O, N> n) { return new P14<>(List.of(a, b, c, d, e, f, g, h, i, j, k, l, m, n)); }
        public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, P> P15<O, A, B, C, D, E, F, G, H, I, J, K, L, M, N, P> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k, RecordCodecBuilder<O, L> l, RecordCodecBuilder<O, M> m, RecordCodecBuilder<O, N> n, RecordCodecBuilder<O, P> p) { return new P15<>(List.of(a, b, c, d, e, f, g, h, i, j, k, l, m, n, p)); }
        public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, P, Q> P16<O, A, B, C, D, E, F, G, H, I, J, K, L, M, N, P, Q> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k, RecordCodecBuilder<O, L> l, RecordCodecBuilder<O, M> m, RecordCodecBuilder<O, N> n, RecordCodecBuilder<O, P> p, RecordCodecBuilder<O, Q> q) { return new P16<>(List.of(a, b, c, d, e, f, g, h, i, j, k, l, m, n, p, q)); }
    }

    // Group of N fields; apply builds the record from the decoded values (FN below: an N-argument function).
    public record P1<O, A>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, Function<A, O> fn) { return build(f, v -> fn.apply((A) v[0])); } }
    /**
     * These product records are nested here and their apply ignores the Instance argument; in
     * DataFixerUpper they live in com.mojang.datafixers.Products, and apply combines the fields
     * through that Applicative instance, so code that imports them by name must use these nested
     * types instead.
     */
    public record P2<O, A, B>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F2<A, B, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1])); } }
    public record P3<O, A, B, C>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F3<A, B, C, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2])); } }
    public record P4<O, A, B, C, D>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F4<A, B, C, D, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3])); } }
    public record P5<O, A, B, C, D, E>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F5<A, B, C, D, E, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4])); } }
    public record P6<O, A, B, C, D, E, F>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F6<A, B, C, D, E, F, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5])); } }
    public record P7<O, A, B, C, D, E, F, G>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F7<A, B, C, D, E, F, G, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6])); } }
    public record P8<O, A, B, C, D, E, F, G, H>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F8<A, B, C, D, E, F, G, H, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7])); } }
    public record P9<O, A, B, C, D, E, F, G, H, I>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F9<A, B, C, D, E, F, G, H, I, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8])); } }
    public record P10<O, A, B, C, D, E, F, G, H, I, J>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F10<A, B, C, D, E, F, G, H, I, J, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9])); } }
    public record P11<O, A, B, C, D, E, F, G, H, I, J, K>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F11<A, B, C, D, E, F, G, H, I, J, K, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9], (K) v[10])); } }
    public record P12<O, A, B, C, D, E, F, G, H, I, J, K, L>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F12<A, B, C, D, E, F, G, H, I, J, K, L, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9], (K) v[10], (L) v[11])); } }
    public record P13<O, A, B, C, D, E, F, G, H, I, J, K, L, M>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F13<A, B, C, D, E, F, G, H, I, J, K, L, M, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9], (K) v[10], (L) v[11], (M) v[12])); } }
    public record P14<O, A, B, C, D, E, F, G, H, I, J, K, L, M, N>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F14<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9], (K) v[10], (L) v[11], (M) v[12], (N) v[13])); } }
    public record P15<O, A, B, C, D, E, F, G, H, I, J, K, L, M, N, P>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F15<A, B, C, D, E, F, G, H, I, J, K, L, M, N, P, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9], (K) v[10], (L) v[11], (M) v[12], (N) v[13], (P) v[14])); } }
    public record P16<O, A, B, C, D, E, F, G, H, I, J, K, L, M, N, P, Q>(List<RecordCodecBuilder<O, ?>> f) { public RecordCodecBuilder<O, O> apply(Instance<O> i, F16<A, B, C, D, E, F, G, H, I, J, K, L, M, N, P, Q, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9], (K) v[10], (L) v[11], (M) v[12], (N) v[13], (P) v[14], (Q) v[15])); } }

    /**
     * DataFixerUpper takes BiFunction for two fields and Function3 to Function16 from
     * com.mojang.datafixers.util for more, not these nested interfaces; lambdas and constructor
     * references fit either, but a variable declared with these types does not.
     */
    public interface F2<A, B, R> { R apply(A a, B b); }
    public interface F3<A, B, C, R> { R apply(A a, B b, C c); }
    public interface F4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
    public interface F5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }
    public interface F6<A, B, C, D, E, F, R> { R apply(A a, B b, C c, D d, E e, F f); }
    public interface F7<A, B, C, D, E, F, G, R> { R apply(A a, B b, C c, D d, E e, F f, G g); }
    public interface F8<A, B, C, D, E, F, G, H, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h); }
    public interface F9<A, B, C, D, E, F, G, H, I, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i); }
    public interface F10<A, B, C, D, E, F, G, H, I, J, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j); }
    public interface F11<A, B, C, D, E, F, G, H, I, J, K, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k); }
    public interface F12<A, B, C, D, E, F, G, H, I, J, K, L, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l); }
    public interface F13<A, B, C, D, E, F, G, H, I, J, K, L, M, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m); }
    public interface F14<A, B, C, D, E, F, G, H, I, J, K, L, M, N, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n); }
    public interface F15<A, B, C, D, E, F, G, H, I, J, K, L, M, N, P, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n, P p); }
    public interface F16<A, B, C, D, E, F, G, H, I, J, K, L, M, N, P, Q, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n, P p, Q q); }
}
