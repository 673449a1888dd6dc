// Stand-in for Minecraft's AbstractContainerMenu: an open menu's slots and the stack on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Handles only PICKUP clicks, moving items between the carried stack and the menu's slots; other
 * inputs and out-of-range indexes do nothing, where the game drops the carried stack for index
 * -999.
 */
public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType type, int containerId) {
        this.containerId = containerId;
    }

    public abstract boolean stillValid(Player player);

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    // No client to update.
    public void broadcastChanges() {
    }

    public void sendAllDataToRemote() {
    }

    // PICKUP: button 0 takes or puts the whole stack, button 1 half of it or one item; different stacks swap.
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (input != ContainerInput.PICKUP || slotIndex < 0 || slotIndex >= slots.size())
            return;
        Slot slot = slots.get(slotIndex);
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty())
                carried = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
        } else if (slot.mayPlace(carried)) {
            int amount = button == 0 ? carried.getCount() : 1;
            if (inSlot.isEmpty()) {
                slot.set(carried.split(Math.min(amount, carried.getMaxStackSize())));
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                amount = Math.min(amount, inSlot.getMaxStackSize() - inSlot.getCount());
                if (amount > 0) {
                    inSlot.grow(amount);
                    carried.shrink(amount);
                    slot.set(inSlot);
                }
            } else if (carried.getCount() <= inSlot.getMaxStackSize()) {
                slot.set(carried);
                carried = inSlot;
            }
        }
        if (carried.isEmpty())
            carried = ItemStack.EMPTY;
    }
}
