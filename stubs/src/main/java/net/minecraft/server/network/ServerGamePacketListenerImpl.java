// Stand-in for Minecraft's player connection: records packets; a book to open goes on to the attached local client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final List<Packet> sent = new ArrayList<>();
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet packet) {
        sent.add(packet);
        player.show(packet);
        Minecraft client = Minecraft.getInstance();
        if (packet instanceof ClientboundOpenBookPacket book && client != null && client.player.getUUID().equals(player.getUUID()))
            client.player.connection.handleOpenBook(book);
    }
}
