// Stand-in for Minecraft's Player: profile, inventory (holding the equipment), open menu and levels.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Keeps equipment in the inventory: slot lookups go through the inventory's slot indexes, so the
 * main hand is whichever hotbar slot is selected.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.inventoryMenu = new InventoryMenu();
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public boolean isCreative() {
        // Always false here, so creative checks never pass; the game answers from the player's
        // game mode.
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int index = inventory.slotOf(slot);
        return index < 0 ? ItemStack.EMPTY : inventory.getItem(index);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int index = inventory.slotOf(slot);
        if (index >= 0)
            inventory.setItem(index, stack);
    }

    // Throws a stack out into the world, as dying players do with their inventory.
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        return level instanceof net.minecraft.server.level.ServerLevel server ? spawnAtLocation(server, stack) : null;
    }
}
