// Stand-in for Minecraft's CompoundTag: named values, kept as a JSON object (the stand-in's one data format).
package net.minecraft.nbt;

import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/**
 * Keeps values as Gson JSON rather than NBT tags, so a boolean stays a JSON boolean instead of the
 * byte 0 or 1 the game stores.
 */
public final class CompoundTag {
    private final JsonObject data;

    public CompoundTag() {
        this(new JsonObject());
    }

    private CompoundTag(JsonObject data) {
        this.data = data;
    }

    public static CompoundTag fromJson(JsonObject json) {
        return new CompoundTag(json.deepCopy());
    }

    public JsonObject toJson() {
        return data.deepCopy();
    }

    public CompoundTag copy() {
        return new CompoundTag(data.deepCopy());
    }

    public boolean contains(String key) {
        return data.has(key);
    }

    public void putString(String key, String value) {
        data.addProperty(key, value);
    }

    public void putBoolean(String key, boolean value) {
        data.addProperty(key, value);
    }

    public String getStringOr(String key, String fallback) {
        JsonElement value = data.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : fallback;
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        data.add(key, codec.encode(value));
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        JsonElement value = data.get(key);
        if (value == null)
            return Optional.empty();
        try {
            return Optional.of(codec.decode(value));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag t && t.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
