// Stand-in for Minecraft's DataComponentType: the kind of a value an item stack carries, with its id and save codec.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {
    private static final Map<String, DataComponentType<?>> BY_ID = new HashMap<>();
    private final String id;
    private final Codec<T> codec;

    DataComponentType(String id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
        BY_ID.put(id, this);
    }

    public static DataComponentType<?> byId(String id) {
        return BY_ID.get(id);
    }

    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return id;
    }
}
