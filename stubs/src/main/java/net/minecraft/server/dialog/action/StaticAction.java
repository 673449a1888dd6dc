// Stand-in for Minecraft's StaticAction: a dialog action that fires a fixed click event.
package net.minecraft.server.dialog.action;

import net.minecraft.network.chat.ClickEvent;

public record StaticAction(ClickEvent value) {
}
