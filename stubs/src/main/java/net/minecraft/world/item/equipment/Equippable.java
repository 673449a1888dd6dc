// Stand-in for Minecraft's Equippable: the equipment slot an item is worn in.
package net.minecraft.world.item.equipment;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot) {
    public static final Codec<Equippable> CODEC = Codec.of(e -> new JsonPrimitive(e.slot.name()), json -> {
        try {
            return new Equippable(EquipmentSlot.valueOf(json.getAsString()));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Unknown equipment slot: " + json);
        }
    });
}
