// Stand-in for Minecraft's MapItemSavedData: maps are not drawn, so markers are dropped.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public final class MapItemSavedData {
    private MapItemSavedData() {
    }

    public static void addTargetDecoration(ItemStack map, BlockPos pos, String type, Holder<MapDecorationType> decoration) {
    }
}
