// Stand-in for Minecraft's player skin: the skin texture's id.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture) {
}
