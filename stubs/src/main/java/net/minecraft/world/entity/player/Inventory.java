// Stand-in for Minecraft's player Inventory: 36 slots, 4 armour (feet..head) and the offhand, 41 in all.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final int SIZE = 41;

    public final Player player;
    private final ItemStack[] items = new ItemStack[SIZE];
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    // The inventory slot of an equipment slot (the main hand is the selected hotbar slot), -1 for none.
    int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> selected;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFFHAND -> 40;
            default -> -1;
        };
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    // Fills matching stacks in the 36 main slots, then empty ones; what fits leaves the given stack.
    public boolean add(ItemStack stack) {
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            ItemStack here = items[i];
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (moved > 0) {
                    here.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items[i] = stack.copyWithCount(moved);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    // Every stack falls into the world and its slot empties.
    public void dropAll() {
        for (int i = 0; i < SIZE; i++) {
            if (!items[i].isEmpty()) {
                player.drop(items[i], true, false);
                items[i] = ItemStack.EMPTY;
            }
        }
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < SIZE; i++)
            items[i] = other.items[i];
        selected = other.selected;
    }
}
