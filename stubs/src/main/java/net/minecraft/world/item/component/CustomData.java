// Stand-in for Minecraft's CustomData: an item's free-form tag, copied in and out so the stack's own never changes.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = Codec.of(d -> d.tag.toJson(), json -> {
        if (!json.isJsonObject())
            throw new IllegalArgumentException("Custom data is not an object: " + json);
        return new CustomData(CompoundTag.fromJson(json.getAsJsonObject()));
    });

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData old = stack.get(type);
        CompoundTag tag = (old == null ? EMPTY : old).copyTag();
        updater.accept(tag);
        // The component is set even when the updater leaves the tag empty; the game removes the
        // component from the stack in that case.
        stack.set(type, new CustomData(tag));
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData d && d.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
