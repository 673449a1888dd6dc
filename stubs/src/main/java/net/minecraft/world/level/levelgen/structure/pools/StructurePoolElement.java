// Stand-in for Minecraft's StructurePoolElement: what a jigsaw piece was built from.
package net.minecraft.world.level.levelgen.structure.pools;

public abstract class StructurePoolElement {
}
