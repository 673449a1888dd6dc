// Stand-in for Minecraft's client connection: commands go to the server as this player; opens books.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;

public class ClientPacketListener {
    public final List<String> sent = new ArrayList<>();
    private final Minecraft minecraft;
    private final Consumer<String> commands;

    public ClientPacketListener(Minecraft minecraft, Consumer<String> commands) {
        this.minecraft = minecraft;
        this.commands = commands;
    }

    public void sendCommand(String command) {
        sent.add(command);
        commands.accept(command);
    }

    public void sendUnattendedCommand(String command, Screen screenAfter) {
        // screenAfter is ignored and the command is always sent, whereas Minecraft can hold back a
        // command that needs the player's confirmation.
        sendCommand(command);
    }

    public void handleOpenBook(ClientboundOpenBookPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, minecraft);
        BookViewScreen.BookAccess book = BookViewScreen.BookAccess.fromItem(minecraft.player.getItemInHand(packet.hand()));
        if (book != null) {
            minecraft.gui.setScreen(new BookViewScreen(book));
        }
    }
}
