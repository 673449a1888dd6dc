// Stand-in for Minecraft's ItemEntity: a dropped stack that despawns after five minutes.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityTypes.ITEM, level);
        this.item = item.copy();
        snapTo(x, y, z);
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public Component getName() {
        return item.getHoverName();
    }

    // A player touching the item takes what fits; an emptied item is gone.
    public void playerTouch(Player player) {
        if (player.getInventory().add(item))
            discard();
    }

    @Override
    public void tick() {
        super.tick();
        if (tickCount >= LIFETIME)
            discard();
    }
}
