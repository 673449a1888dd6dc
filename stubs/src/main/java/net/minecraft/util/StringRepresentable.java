// Stand-in for Minecraft's StringRepresentable: an enum constant saved under its serialized name.
package net.minecraft.util;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        // An unknown name throws here, while the game's enum codec returns a failed decode result.
        return Codec.of(e -> new JsonPrimitive(e.getSerializedName()), json -> Arrays.stream(values.get())
                .filter(e -> e.getSerializedName().equals(json.getAsString())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown name: " + json)));
    }
}
