// Stand-in for Minecraft's ItemTags: the item tags the mod asks about; Items puts the tools in them.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = tag("swords");
    public static final TagKey<Item> AXES = tag("axes");
    public static final TagKey<Item> PICKAXES = tag("pickaxes");
    public static final TagKey<Item> SHOVELS = tag("shovels");
    public static final TagKey<Item> HOES = tag("hoes");
    public static final TagKey<Item> SPEARS = tag("spears");
    public static final TagKey<Item> MACE_ENCHANTABLE = tag("enchantable/mace");
    public static final TagKey<Item> TRIDENT_ENCHANTABLE = tag("enchantable/trident");

    private ItemTags() {
    }

    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
    }
}
