// Stand-in for Fabric API's ServerPlayNetworking: payloads go through their StreamCodec to the local client.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    // True only when the local client plays as this player and listens on this id.
    public static boolean canSend(ServerPlayer player, Identifier id) {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.player != null && client.player.getUUID().equals(player.getUUID())
                && ClientPlayNetworking.getGlobalReceivers().contains(id);
    }

    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>)
                PayloadTypeRegistry.clientboundPlay().codecs.get(id);
        if (codec == null)
            throw new IllegalArgumentException("Payload type not registered: " + id);
        // Fabric API sends regardless of this check; this stub drops the payload silently.
        if (!canSend(player, id))
            return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        CustomPacketPayload copy = codec.decode(buf);
        if (buf.isReadable())
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        buf.release();
        // The receiver runs now, on the calling thread, not queued to the client thread as in
        // Fabric API.
        ClientPlayNetworking.receive(copy);
    }
}
