// Stand-in for Minecraft's ChunkAccess: a chunk's structure starts and its references to starts in other chunks.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private final Map<Structure, Set<Long>> references = new LinkedHashMap<>();

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        // The start is only recorded; the game's chunk also flags itself as needing to be saved.
        starts.put(structure, start);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(starts);
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        references.computeIfAbsent(structure, s -> new HashSet<>()).add(reference);
    }

    public Map<Structure, Set<Long>> getAllReferences() {
        return Collections.unmodifiableMap(references);
    }
}
