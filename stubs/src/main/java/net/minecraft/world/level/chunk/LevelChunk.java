// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level; its block entities are the level's within it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final ServerLevel level;

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> inside = new LinkedHashMap<>();
        level.blockEntities().forEach((pos, entity) -> {
            if (new ChunkPos(pos).equals(getPos()))
                inside.put(pos, entity);
        });
        return inside;
    }
}
