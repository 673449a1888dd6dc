// Stand-in for Minecraft's ChestMenu: a container's rows, then the player's inventory (main rows, then hotbar).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Lists container slots, then inventory 9 to 35, then hotbar 0 to 8; three rows put hotbar 0 at
 * 54.
 */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        for (int i = 0; i < rows * 9; i++)
            slots.add(new Slot(container, i));
        for (int i = 9; i < 36; i++)
            slots.add(new Slot(inventory, i));
        for (int i = 0; i < 9; i++)
            slots.add(new Slot(inventory, i));
    }

    public Container getContainer() {
        return container;
    }

    // Shift-clicks are not modelled.
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
