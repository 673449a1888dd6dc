// Stand-in for Minecraft's PlainMessage: a text element of a dialog's body, wrapped at a width.
package net.minecraft.server.dialog.body;

import net.minecraft.network.chat.Component;

public record PlainMessage(Component contents, int width) implements DialogBody {
}
