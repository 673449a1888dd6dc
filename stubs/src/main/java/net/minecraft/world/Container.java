// Stand-in for Minecraft's Container: numbered item slots; everything beyond get and set is built on those.
package net.minecraft.world;

import com.google.gson.JsonArray;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++)
            if (!getItem(i).isEmpty())
                return false;
        return true;
    }

    default ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0)
            return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty())
            setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    /**
     * Does nothing by default, unlike the game's Container, which makes each container implement
     * it.
     */
    default void setChanged() {
    }

    /**
     * Always true by default, unlike the game's Container, which makes each container implement
     * it.
     */
    default boolean stillValid(Player player) {
        return true;
    }

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++)
            setItem(i, ItemStack.EMPTY);
    }

    // Every slot through the item stack codec, as the world saves a container, and back.
    default JsonArray saveItems() {
        JsonArray items = new JsonArray();
        for (int i = 0; i < getContainerSize(); i++)
            items.add(ItemStack.OPTIONAL_CODEC.encode(getItem(i)));
        return items;
    }

    default void loadItems(JsonArray items) {
        for (int i = 0; i < items.size(); i++)
            setItem(i, ItemStack.OPTIONAL_CODEC.decode(items.get(i)));
    }
}
