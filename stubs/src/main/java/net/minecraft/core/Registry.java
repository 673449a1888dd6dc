// Stand-in for Minecraft's Registry: ids to values in registration order, each with its holder and tags.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @SafeVarargs
    public final <V extends T> V register(Identifier id, V value, TagKey<T>... tags) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value, Set.of(tags));
        // A repeated id silently replaces the earlier entry here, where the game's registry throws
        // on a duplicate key.
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    public Holder.Reference<T> wrapAsHolder(T value) {
        return byValue.get(value);
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> id) {
        return Optional.ofNullable(byId.get(id.identifier()));
    }

    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        List<Holder<T>> members = byId.values().stream().filter(h -> h.is(tag)).<Holder<T>>map(h -> h).toList();
        // A tag with no members gives empty here, while the game gives a present, empty set for a
        // defined tag.
        return members.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, members));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
