// Stand-in for Minecraft's player-info packet: which entry of the tab list to refresh, for which player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) implements Packet {
    public enum Action {
        UPDATE_DISPLAY_NAME
    }
}
