// Stand-in for Minecraft's Biome: only its registry key (through its holder) matters.
package net.minecraft.world.level.biome;

public final class Biome {
}
