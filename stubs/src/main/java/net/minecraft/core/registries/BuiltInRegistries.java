// Stand-in for Minecraft's BuiltInRegistries: the game's fixed registries, filled by the constant classes.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Identifier> CUSTOM_STAT = new Registry<>(Registries.CUSTOM_STAT);

    static {
        // The constant classes register their entries when loaded, so load them all before any lookup by id.
        for (String name : new String[]{"net.minecraft.world.item.Items",
                "net.minecraft.world.level.block.Blocks", "net.minecraft.world.entity.EntityTypes", "net.minecraft.stats.Stats"}) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {
    }
}
