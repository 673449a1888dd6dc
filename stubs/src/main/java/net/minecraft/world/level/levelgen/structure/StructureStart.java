// Stand-in for Minecraft's StructureStart: one generated structure, its pieces and the chunk it started in.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(new ChunkPos(0, 0), List.of());

    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    // The smallest box around every piece.
    public BoundingBox getBoundingBox() {
        // With no pieces, getFirst throws NoSuchElementException here, where Minecraft throws
        // IllegalStateException.
        BoundingBox box = pieces.getFirst().getBoundingBox();
        for (StructurePiece piece : pieces) {
            BoundingBox b = piece.getBoundingBox();
            box = new BoundingBox(Math.min(box.minX(), b.minX()), Math.min(box.minY(), b.minY()), Math.min(box.minZ(), b.minZ()),
                    Math.max(box.maxX(), b.maxX()), Math.max(box.maxY(), b.maxY()), Math.max(box.maxZ(), b.maxZ()));
        }
        return box;
    }
}
