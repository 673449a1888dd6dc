// Stand-in for Minecraft's Level: the dimension keys and what the mod asks of any level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    /**
     * This is abstract here for each subclass to supply, whereas the game's Level stores the key
     * it was built with and returns it.
     */
    public abstract ResourceKey<Level> dimension();

    public abstract MinecraftServer getServer();

    public abstract BlockState getBlockState(BlockPos pos);
}
