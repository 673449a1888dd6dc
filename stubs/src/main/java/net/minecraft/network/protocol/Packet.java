// Stand-in for Minecraft's Packet: marks what a player's connection can send.
package net.minecraft.network.protocol;

public interface Packet {
}
