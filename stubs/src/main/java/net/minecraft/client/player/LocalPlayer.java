// Stand-in for Minecraft's client-side player: the server player's id, skin, hands and connection.
package net.minecraft.client.player;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final UUID uuid;
    private final Function<InteractionHand, ItemStack> hands;

    public LocalPlayer(Minecraft minecraft, UUID uuid, Consumer<String> commands,
            Function<InteractionHand, ItemStack> hands) {
        this.connection = new ClientPacketListener(minecraft, commands);
        this.uuid = uuid;
        this.hands = hands;
    }

    public UUID getUUID() {
        return uuid;
    }

    public PlayerSkin getSkin() {
        // The texture id is built from the UUID, not from the downloaded or default skin
        // Minecraft's client uses.
        return new PlayerSkin(Identifier.withDefaultNamespace("skins/" + uuid));
    }

    // The client's copy of what the server player holds.
    public ItemStack getItemInHand(InteractionHand hand) {
        return hands.apply(hand).copy();
    }
}
