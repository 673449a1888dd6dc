// Stand-in for Minecraft's Slot: one slot of a container, as a menu shows it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Forwards each call to its container, even mayPlace, which the game's Slot answers true.
 */
public class Slot {
    public final Container container;
    private final int index;

    public Slot(Container container, int index) {
        this.container = container;
        this.index = index;
    }

    public ItemStack getItem() {
        return container.getItem(index);
    }

    public void set(ItemStack stack) {
        container.setItem(index, stack);
        container.setChanged();
    }

    public ItemStack remove(int amount) {
        return container.removeItem(index, amount);
    }

    public boolean mayPlace(ItemStack stack) {
        return container.canPlaceItem(index, stack);
    }
}
