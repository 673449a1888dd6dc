// Stand-in for Minecraft's Structure: a kind of structure; the console builds it as one template piece.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class Structure {
    // One piece from the named template, placed at pos and turned by rotation; size is the template's extent
    // along x, y and z before turning. The start lies in pos's chunk.
    public StructureStart generate(BlockPos pos, Identifier template, Rotation rotation, BlockPos size) {
        BlockPos far = new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
        BoundingBox box = BoundingBox.fromCorners(pos, StructureTemplate.transform(far, Mirror.NONE, rotation, BlockPos.ZERO).offset(pos));
        return new StructureStart(new ChunkPos(pos),
                List.of(new PoolElementStructurePiece(new SinglePoolElement(template), pos, rotation, box)));
    }
}
