// Stand-in for Minecraft's StructureManager: finds the structures recorded in a level's loaded chunks.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.LevelChunk;

public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    private static Registry<Structure> registry() {
        return RegistryAccess.SERVER.lookupOrThrow(Registries.STRUCTURE);
    }

    // Follows the references of pos's chunk to their starts; the first start passing the test with a piece
    // around pos wins.
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> test) {
        // An unloaded chunk here gives INVALID_START, and an unloaded origin chunk is skipped;
        // Minecraft's StructureManager instead gets those chunks from the level, loading them if
        // needed.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null)
            return StructureStart.INVALID_START;
        for (Map.Entry<Structure, Set<Long>> refs : chunk.getAllReferences().entrySet()) {
            if (!test.test(registry().wrapAsHolder(refs.getKey())))
                continue;
            for (long ref : refs.getValue()) {
                LevelChunk origin = level.getChunkSource().getChunkNow((int) ref, (int) (ref >> 32));
                StructureStart start = origin == null ? null : origin.getAllStarts().get(refs.getKey());
                if (start != null && start.getPieces().stream().anyMatch(p -> p.getBoundingBox().isInside(pos)))
                    return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        return getStructureWithPieceAt(pos, holder -> holder.is(tag));
    }
}
