// Stand-in for Minecraft's EntitySpawnReason: why an entity was created (recorded only).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    EVENT
}
