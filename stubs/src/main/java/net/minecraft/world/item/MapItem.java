// Stand-in for Minecraft's MapItem: hands out filled maps; nothing is drawn on them.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;

public final class MapItem {
    private MapItem() {
    }

    public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackPosition, boolean unlimitedTracking) {
        return new ItemStack(Items.FILLED_MAP);
    }

    public static void renderBiomePreviewMap(ServerLevel level, ItemStack map) {
    }
}
