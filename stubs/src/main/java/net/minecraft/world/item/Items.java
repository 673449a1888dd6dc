// Stand-in for Minecraft's Items: the items the mod names or looks up by id, registered with their stack sizes,
// durability, armour slot and tool tags.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Unlike the game's Items, which registers every item and gives each one a constant, only the
 * items named in this file are registered, and only the fields below have constants.
 */
public final class Items {
    public static final Item AIR = item("air", 64);
    public static final Item ARROW = item("arrow", 64);
    public static final Item BARRIER = item("barrier", 64);
    public static final Item BOOK = item("book", 64);
    public static final Item BREAD = item("bread", 64);
    public static final Item BUNDLE = item("bundle", 1);
    public static final Item CAKE = item("cake", 1);
    public static final Item COAL = item("coal", 64);
    public static final Item COMPASS = item("compass", 64);
    public static final Item COOKED_BEEF = item("cooked_beef", 64);
    public static final Item ECHO_SHARD = item("echo_shard", 64);
    public static final Item EMERALD = item("emerald", 64);
    public static final Item FILLED_MAP = item("filled_map", 64);
    public static final Item HONEY_BOTTLE = item("honey_bottle", 16);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item LANTERN = item("lantern", 64);
    public static final Item LEATHER = item("leather", 64);
    public static final Item LECTERN = item("lectern", 64);
    public static final Item MAP = item("map", 64);
    public static final Item PAPER = item("paper", 64);
    public static final Item POPPY = item("poppy", 64);
    public static final Item PUMPKIN_PIE = item("pumpkin_pie", 64);
    public static final Item SKELETON_SKULL = item("skeleton_skull", 64);
    public static final Item TORCH = item("torch", 64);
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", 1);
    public static final Item WITHER_ROSE = item("wither_rose", 64);
    public static final Item WRITTEN_BOOK = item("written_book", 16);

    /**
     * Tools and armour carry only a durability, an armour slot and, for some tools, a tag; the
     * game's versions also carry attack, mining-speed and armour values, which this stub leaves
     * out.
     */
    public static final Item BOW = tool("bow", 384);
    public static final Item CROSSBOW = tool("crossbow", 465);
    public static final Item SHIELD = tool("shield", 336);
    /**
     * Tags are attached here at registration; in the game, item tags such as swords are loaded
     * from data pack tag files.
     */
    public static final Item STONE_SWORD = tool("stone_sword", 131, ItemTags.SWORDS);
    public static final Item STONE_AXE = tool("stone_axe", 131, ItemTags.AXES);
    public static final Item IRON_SWORD = tool("iron_sword", 250, ItemTags.SWORDS);
    public static final Item IRON_AXE = tool("iron_axe", 250, ItemTags.AXES);
    public static final Item IRON_PICKAXE = tool("iron_pickaxe", 250, ItemTags.PICKAXES);
    public static final Item DIAMOND_SWORD = tool("diamond_sword", 1561, ItemTags.SWORDS);
    public static final Item DIAMOND_AXE = tool("diamond_axe", 1561, ItemTags.AXES);
    public static final Item DIAMOND_PICKAXE = tool("diamond_pickaxe", 1561, ItemTags.PICKAXES);
    public static final Item NETHERITE_SWORD = tool("netherite_sword", 2031, ItemTags.SWORDS);
    public static final Item NETHERITE_AXE = tool("netherite_axe", 2031, ItemTags.AXES);

    public static final Item LEATHER_HELMET = armor("leather_helmet", EquipmentSlot.HEAD, 55);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", EquipmentSlot.CHEST, 80);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", EquipmentSlot.LEGS, 75);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", EquipmentSlot.HEAD, 165);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", EquipmentSlot.CHEST, 240);
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 165);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 240);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 225);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", EquipmentSlot.HEAD, 363);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", EquipmentSlot.CHEST, 528);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", EquipmentSlot.LEGS, 495);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", EquipmentSlot.HEAD, 407);

    static {
        // Items the mod only names by id: quest targets and rewards, deliveries, banners and wool of every dye.
        for (String id : ("apple bone_meal bookshelf cooked_cod cooked_mutton cooked_porkchop cooked_salmon diamond "
                + "enchanted_golden_apple golden_apple golden_carrot name_tag netherite_scrap recovery_compass tnt "
                + "oak_sapling spruce_sapling birch_sapling jungle_sapling acacia_sapling dark_oak_sapling "
                + "cherry_sapling mangrove_propagule pale_oak_sapling").split(" "))
            item(id, 64);
        // Like the ids in the loop above, the ender pearl, the disc, the saddle, the spyglass, the
        // wools, the banners and the tools below get no constant here, though the game's Items has
        // one for each, so code can reach them only by id through the registry.
        item("ender_pearl", 16);
        item("music_disc_cat", 1);
        item("saddle", 1);
        item("spyglass", 1);
        for (DyeColor color : DyeColor.values()) {
            item(color.getSerializedName() + "_wool", 64);
            item(color.getSerializedName() + "_banner", 16);
        }
        tool("iron_shovel", 250, ItemTags.SHOVELS);
        tool("iron_hoe", 250, ItemTags.HOES);
        tool("mace", 500, ItemTags.MACE_ENCHANTABLE);
        tool("trident", 250, ItemTags.TRIDENT_ENCHANTABLE);
    }

    private Items() {
    }

    @SafeVarargs
    private static Item register(String id, int stackSize, Map<DataComponentType<?>, Object> components, TagKey<Item>... tags) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), new Item(stackSize, components), tags);
    }

    private static Item item(String id, int stackSize) {
        return register(id, stackSize, Map.of());
    }

    @SafeVarargs
    private static Item tool(String id, int durability, TagKey<Item>... tags) {
        return register(id, 1, Map.of(DataComponents.MAX_DAMAGE, durability), tags);
    }

    private static Item armor(String id, EquipmentSlot slot, int durability) {
        return register(id, 1, Map.of(DataComponents.MAX_DAMAGE, durability, DataComponents.EQUIPPABLE, new Equippable(slot)));
    }
}
