// Stand-in for Minecraft's UUIDUtil: the UUID codec that writes the dashed string form.
package net.minecraft.core;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import java.util.UUID;

public final class UUIDUtil {
    public static final Codec<UUID> STRING_CODEC = Codec.of(uuid -> new JsonPrimitive(uuid.toString()), json -> {
        try {
            return UUID.fromString(json.getAsString());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not a UUID: " + json, e);
        }
    });

    private UUIDUtil() {
    }
}
