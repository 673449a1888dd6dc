// Stand-in for Minecraft's ActionButton: a dialog button and the action it runs, if any.
package net.minecraft.server.dialog;

import java.util.Optional;

import net.minecraft.server.dialog.action.StaticAction;

public record ActionButton(CommonButtonData button, Optional<StaticAction> action) {
}
