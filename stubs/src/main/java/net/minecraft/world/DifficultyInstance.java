// Stand-in for Minecraft's DifficultyInstance: the local difficulty handed to spawns (inert).
package net.minecraft.world;

public final class DifficultyInstance {
}
