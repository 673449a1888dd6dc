// Stand-in for Minecraft's GlobalPos: a dimension and a block position, with its map codec.
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final MapCodec<GlobalPos> MAP_CODEC = new MapCodec<>() {
        @Override
        public void encode(GlobalPos value, JsonObject into) {
            into.addProperty("dimension", value.dimension().identifier().toString());
            JsonArray pos = new JsonArray();
            pos.add(value.pos().getX());
            pos.add(value.pos().getY());
            pos.add(value.pos().getZ());
            into.add("pos", pos);
        }

        @Override
        public GlobalPos decode(JsonObject from) {
            try {
                JsonArray pos = from.get("pos").getAsJsonArray();
                return of(ResourceKey.create(Registries.DIMENSION, Identifier.parse(from.get("dimension").getAsString())),
                        new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt()));
            } catch (RuntimeException e) {
                // Malformed input throws here, whereas the game's codecs return an error result
                // instead of throwing.
                throw new IllegalArgumentException("Not a global position: " + from, e);
            }
        }
    };

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
