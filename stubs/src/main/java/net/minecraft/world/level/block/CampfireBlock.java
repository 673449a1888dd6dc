// Stand-in for Minecraft's CampfireBlock: only its LIT property is used.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class CampfireBlock {
    public static final Property<Boolean> LIT = BlockStateProperties.LIT;

    private CampfireBlock() {
    }
}
