/*
 * Sends a chronicle that the server opens on the client to ChronicleScreen, built from the pages
 * of the book in the hand the packet names. Any other book, or a stack that BookAccess.fromItem
 * cannot read, falls through to the game's own handler.
 */
package io.github.quavetix.bloodline.mixin;

import io.github.quavetix.bloodline.Chronicle;
import io.github.quavetix.bloodline.client.ChronicleScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A chronicle opens as a {@link ChronicleScreen} instead of the plain book view.
 */
@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {

    /**
     * Injecting after the thread check means the body only runs once the packet is on the client
     * thread. Cancelling skips the rest of handleOpenBook, so the plain view is not opened on top.
     */
    @Inject(method = "handleOpenBook", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread", shift = At.Shift.AFTER),
            cancellable = true)
    private void bloodline$openChronicle(ClientboundOpenBookPacket packet, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // The packet carries only a hand, so the book is read from what the local player holds in
        // that hand.
        ItemStack stack = minecraft.player.getItemInHand(packet.hand());
        BookViewScreen.BookAccess book = BookViewScreen.BookAccess.fromItem(stack);
        // Any other book goes on to the plain view.
        if (book != null && Chronicle.isChronicle(stack)) {
            minecraft.gui.setScreen(new ChronicleScreen(book.pages()));
            ci.cancel();
        }
    }
}
