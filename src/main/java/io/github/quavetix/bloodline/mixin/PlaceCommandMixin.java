/*
 * Hooks the command's structure placement to write the structure's start into its origin chunk,
 * and a reference to that origin into each loaded chunk its bounding box overlaps; the start
 * itself passes through unchanged.
 */
package io.github.quavetix.bloodline.mixin;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.commands.PlaceCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * A structure placed by {@code /place structure} never went through world generation:
 * the pieces go into the world directly. This records the structure start and its
 * references in the loaded chunks the structure covers.
 */
@Mixin(PlaceCommand.class)
abstract class PlaceCommandMixin {

    /**
     * Fires when the first StructureStart local is stored, giving access to it without changing
     * the command's flow.
     */
    @ModifyVariable(method = "placeStructure", at = @At("STORE"), ordinal = 0)
    private static StructureStart bloodline$recordPlacedStructure(
            StructureStart start, CommandSourceStack source,
            Holder.Reference<Structure> structure, BlockPos pos) {
        // An invalid start places nothing, so no records are written.
        if (!start.isValid()) {
            return start;
        }

        ServerLevel level = source.getLevel();
        ChunkPos origin = start.getChunkPos();
        BoundingBox box = start.getBoundingBox();

        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives:
        // a box from x -5 to 40 spans chunks -1 to 2.
        for (int chunkX = box.minX() >> 4; chunkX <= box.maxX() >> 4; chunkX++) {
            for (int chunkZ = box.minZ() >> 4; chunkZ <= box.maxZ() >> 4; chunkZ++) {
                // Only chunks that are already loaded get records; the rest are skipped.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                ChunkAccess chunk = level.getChunk(chunkX, chunkZ);
                if (chunkX == origin.x() && chunkZ == origin.z()) {
                    chunk.setStartForStructure(structure.value(), start);
                }
                // Runs for the origin chunk too, keyed by the packed origin position.
                chunk.addReferenceForStructure(structure.value(), origin.pack());
            }
        }
        return start;
    }
}
