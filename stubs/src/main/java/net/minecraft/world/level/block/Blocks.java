// Stand-in for Minecraft's Blocks: the blocks the mod and the console name, and the ores quests count.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    /**
     * Chest, bell and campfire carry only facing (and lit) here; the game's versions have further
     * properties, such as the chest's type and waterlogged, so naming those in BlockState.parse
     * throws in this stub.
     */
    public static final Block CHEST = register("chest", BlockStateProperties.HORIZONTAL_FACING);
    public static final Block BELL = register("bell", BlockStateProperties.HORIZONTAL_FACING);
    public static final Block CAMPFIRE = register("campfire", BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT);
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate");
    public static final Block POLISHED_DEEPSLATE_SLAB = register("polished_deepslate_slab");
    public static final Block SKELETON_SKULL = register("skeleton_skull");
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks");
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone");
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone");

    static {
        for (String id : ("coal_ore deepslate_coal_ore copper_ore deepslate_copper_ore iron_ore deepslate_iron_ore "
                + "diamond_ore deepslate_diamond_ore sculk_catalyst").split(" "))
            register(id);
    }

    private Blocks() {
    }

    private static Block register(String id, Property<?>... properties) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), new Block(properties));
    }
}
