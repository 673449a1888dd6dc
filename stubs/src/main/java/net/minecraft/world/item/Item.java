// Stand-in for Minecraft's Item: a kind of item with its stack size and default components.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Item {
    final Map<DataComponentType<?>, Object> components;
    private final int maxStackSize;

    public Item(int maxStackSize, Map<DataComponentType<?>, Object> components) {
        this.maxStackSize = maxStackSize;
        this.components = Map.copyOf(components);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Component getName(ItemStack stack) {
        Component name = stack.get(DataComponents.ITEM_NAME);
        if (name != null)
            return name;
        // No language packs: the English name is the id's path in title case.
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return Component.translatableWithFallback("item." + id.getNamespace() + "." + id.getPath(),
                Arrays.stream(id.getPath().split("_")).map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1))
                        .collect(Collectors.joining(" ")));
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
