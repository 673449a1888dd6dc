// Stand-in for Fabric API's PlayerBlockBreakEvents: BEFORE may cancel a player's block break.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only BEFORE is here; Fabric API's PlayerBlockBreakEvents also has AFTER and CANCELED.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = new Event<>(ls -> (world, player, pos, state, be) -> {
        for (Before l : ls) {
            if (!l.beforeBlockBreak(world, player, pos, state, be))
                return false;
        }
        return true;
    });

    public interface Before {
        boolean beforeBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    private PlayerBlockBreakEvents() {
    }
}
