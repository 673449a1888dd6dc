// Stand-in for Minecraft's MobEffect: a status effect kind, known by its id.
package net.minecraft.world.effect;

public record MobEffect(String id) {
}
